/*
 * Lists selection scopes, each with a fixed integer code; fromValue searches the values and throws
 * IllegalArgumentException for any unknown code, such as 3.
 */
package com.syvoto.tree.layout;

public enum SelectionScope {
	OFF(0), ALL_NODES(1), MARKED_NODES(2);

	private final int value;

	private SelectionScope(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	public static final SelectionScope fromValue(final int value) {
		for (final SelectionScope elem : SelectionScope.values()) {
			if (value == elem.value) {
				return elem;
			}
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
