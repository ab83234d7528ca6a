/*
 * Base layouter that stores the maps and graph handed to createContext in fields, then delegates
 * to layoutAt. Subclasses read per-node results through getNodeCell and getPortCell during that
 * call. visitNode records sideOf for each child, and graph is set only while that loop runs.
 */
package com.syvoto.tree.layout;

import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;
import com.syvoto.geom.GenericMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.layout.core.GraphData;
import com.syvoto.annotations.Copyable;

public abstract class AbstractLayouter implements EdgeRouter, Copyable,
		Cloneable {
	/**
	 * Set only by createContext, so getNodeCell or getPortCell called before then dereferences
	 * null.
	 */
	private EdgeMap2 nodeData;

	private EdgeMap2 portData;

	protected GraphData graph;

	@Override
	public PathVisitor createCallback(
			RoutingStrategy instance, GraphData graph, Node root) {
		return null;
	}

	protected RoutingStrategy.RoutingResult getNodeCell(Node sub) {
		return (RoutingStrategy.RoutingResult) nodeData.getObject(sub);

	}

	protected RoutingStrategy.RoutingResult getPortCell(Node sub) {
		return (RoutingStrategy.RoutingResult) portData.getObject(sub);
	}

	@Override
	public void visitNode(Node n, GenericMap subMap) {
		// graph is exposed so sideOf can use it, and the finally block clears it even if sideOf
		// throws.
		graph = (GraphData) n.getGraph();
		try {
			Edge e = n.firstOutEdge();
			while (e != null) {
				Node s = e.target();
				subMap.put(s, (byte) (sideOf(s).getValue()));
				e = e.nextOutEdge();
			}
		} finally {
			graph = null;
		}
	}

	abstract protected PortSide sideOf(Node child);

	abstract protected RoutingStrategy.RoutingResult layoutAt(Node child, PortSide side);

	@Override
	public RoutingStrategy.RoutingResult createContext(final EdgeMap2 portMap,
			final EdgeMap2 nodeMap, GraphData instance, Node n, PortSide side) {
		this.nodeData = nodeMap;
		this.portData = portMap;
		this.graph = instance;
		return layoutAt(n, side);
	}

	/**
	 * Shallow clone; the copy shares the stored maps and graph reference.
	 */
	@Override
	public AbstractLayouter clone() {
		try {
			return (AbstractLayouter) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
		}
	}
}
