/*
 * Lists port sides with codes -2 to 3, including the NONE and ANY markers; fromValue throws for
 * other codes.
 */
package com.syvoto.tree.layout;

public enum PortSide {
	NONE(-2), ANY(-1), NORTH(0), EAST(1), SOUTH(2), WEST(3);

	private final int value;

	private PortSide(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	public static final PortSide fromValue(final int value) {
		for (final PortSide elem : PortSide.values()) {
			if (value == elem.value) {
				return elem;
			}
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
