/*
 * Label positions with fixed integer codes 1 to 4, where fromValue maps a code back to its
 * constant and throws for any other code.
 */
package com.syvoto.tree.layout;

public enum LabelPosition {
	TOP(1), CORNER(2), CORNER_SIDE(3), CORNER_TOP(4);

	private final int value;

	private LabelPosition(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	public static final LabelPosition fromValue(int i) {
		for (final LabelPosition side : values()) {
			if (i == side.value) {
				return side;
			}
		}
		throw new IllegalArgumentException("Enum has no value " + i);
	}
}
