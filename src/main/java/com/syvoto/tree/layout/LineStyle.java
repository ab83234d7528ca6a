/*
 * Lists line styles with codes 0 and 1; fromValue maps a code back and throws
 * IllegalArgumentException otherwise.
 */
package com.syvoto.tree.layout;

public enum LineStyle {
	STRAIGHT(0), ORTHOGONAL(1);

	private final int value;

	private LineStyle(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	public static final LineStyle fromValue(final int value) {
		for (final LineStyle elem : LineStyle.values()) {
			if (value == elem.value) {
				return elem;
			}
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
