/*
 * Orders child edges by the Comparable values that the graph's NODE_ORDER_KEY map holds for their
 * opposite nodes.
 */
package com.syvoto.tree.layout;

import com.syvoto.geom.IntMath;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.TypedKey;

import java.util.Comparator;

/**
 * {@link Comparator} for edges that compares the {@link Comparable} values held for their
 * opposite nodes under {@link #NODE_ORDER_KEY}; nodes without such a value come first.
 */
public class NodeOrderComparator implements Comparator<Object>, IntMath.NaturalOrderTag {
	/**
	 * Key for the {@link Comparable} objects that define the order of the nodes.
	 */
	public static final TypedKey<Comparable> NODE_ORDER_KEY = new TypedKey<Comparable>(
			NodeOrderComparator.class, "NodeOrderComparableDpKey");

	@Override
	@SuppressWarnings("unchecked")
	public int compare(Object e1, Object e2) {
		// the opposite nodes of both edges
		Node child1 = ((Edge) e1).target();
		Node child2 = ((Edge) e2).target();

		// retrieve the data
		EdgeMap2 order = child1.getGraph().getDataProvider(NODE_ORDER_KEY);
		// Without a map every pair compares equal, so a stable sort keeps the incoming edge order.
		if (null == order) {
			// no order given
			return 0;
		}

		Object c1 = order.getObject(child1);
		Object c2 = order.getObject(child2);
		// Only instanceof decides: a stored value that is not Comparable counts as absent, and two
		// absent values compare equal.
		if (c1 instanceof Comparable) {
			// compareTo may throw ClassCastException when the two stored values are of types that
			// cannot be compared with each other.
			final Comparable o1 = (Comparable) c1;
			if (c2 instanceof Comparable) {
				// compare both values
				return o1.compareTo(c2);
			}
			// only child1 has a value, so child2 comes first
			return 1;
		}
		if (c2 instanceof Comparable) {
			// only child2 has a value, so child1 comes first
			return -1;
		}
		// neither has a value
		return 0;
	}

}
