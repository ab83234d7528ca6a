/*
 * Direction in which the edges from a parent to the rows of its subtree leave the parent:
 * HORIZONTAL runs them sideways to a bus beside the rows, VERTICAL straight down.
 */
package com.syvoto.tree.layout;

public enum RoutingPolicy {
	HORIZONTAL(0), VERTICAL(1);

	private final int value;

	private RoutingPolicy(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	public static final RoutingPolicy fromValue(final int value) {
		for (final RoutingPolicy elem : RoutingPolicy.values()) {
			if (value == elem.value) {
				return elem;
			}
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
