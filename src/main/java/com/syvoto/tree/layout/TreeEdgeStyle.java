/*
 * Lists tree edge styles with codes 1 to 4; fromValue maps a code back by linear search, so 0 or 5
 * throws IllegalArgumentException.
 */
package com.syvoto.tree.layout;

public enum TreeEdgeStyle {
	FORK(1), FORK_AT_ROOT(2), STRAIGHT(3), POLYLINE(4);

	private final int value;

	private TreeEdgeStyle(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	public static final TreeEdgeStyle fromValue(final int value) {
		for (final TreeEdgeStyle elem : TreeEdgeStyle.values()) {
			if (value == elem.value) {
				return elem;
			}
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
