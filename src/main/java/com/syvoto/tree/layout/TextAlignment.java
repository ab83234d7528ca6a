/*
 * Lists text alignments whose codes do not follow declaration order (CENTERED is 4, JUSTIFY is 3);
 * fromValue matches the code, not the ordinal.
 */
package com.syvoto.tree.layout;

public enum TextAlignment {
	LEADING(1), CENTERED(4), JUSTIFY(3), TRAILING(2);

	private final int value;

	private TextAlignment(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	public static final TextAlignment fromValue(final int value) {
		for (final TextAlignment elem : TextAlignment.values()) {
			if (value == elem.value) {
				return elem;
			}
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
