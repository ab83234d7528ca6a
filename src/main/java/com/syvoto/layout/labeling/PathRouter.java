/*
 * Collects edges of a graph by visiting route views in post order, keeping either primary or
 * secondary edges depending on a mode, or instead checks that the graph is connected at every
 * visited view. Each static entry point builds a fresh router, lets the mode method do the
 * routing, and then calls execute to release the shared workspace. The workspace must go through
 * reset, prepare, begin, the traversal, end and finish in that order. Visitors reach the router's
 * graph, mode and result through their outer reference.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.PortCounter;

class PathRouter {
	private NodeComparator graph;
	private NodeOrdering settings;
	private RouteWorkspace context;
	/**
	 * Gathers the edges of every view visited in one routing pass, in visiting order.
	 */
	private EdgeList result;
	/**
	 * Read by RoutingVisitor to choose which edges to collect; the setters only ever store one of
	 * the two constants.
	 */
	private int mode;
	private static final int MODE_PRIMARY = 0;
	private static final int MODE_SECONDARY = 1;

	public PathRouter(NodeComparator orthogonalGraph, NodeOrdering pf) {
		this.graph = orthogonalGraph;
		this.settings = pf;
		this.context = new RouteWorkspace(this.graph, this.settings);
		this.result = new EdgeList();
	}
	/**
	 * Does no routing itself and only releases the workspace, so the static entry points call it
	 * after the mode method has run.
	 */
	public void execute() {
		context.release();
	}
	public EdgeList getResult() {
		return result;
	}
	public static final EdgeList routePrimary(NodeComparator g, NodeOrdering orientations) {
		PathRouter instance = new PathRouter(g, orientations);
		instance.usePrimaryMode();
		instance.execute();
		return instance.getResult();
	}
	public static final EdgeList routeSecondary(NodeComparator g, NodeOrdering orientations) {
		PathRouter instance = new PathRouter(g, orientations);
		instance.useSecondaryMode();
		instance.execute();
		return instance.getResult();
	}

	/**
	 * Runs the connectivity check instead of routing, so the result list stays empty; one view
	 * that leaves the graph unconnected makes the answer false.
	 */
	public static final boolean routeSucceeds(NodeComparator g, NodeOrdering orientations) {
		boolean ret;
		PathRouter instance = new PathRouter(g, orientations);
		ret = instance.tryRouteEdges();
		instance.execute();
		return ret;
	}
	private void useSecondaryMode() {
		mode = MODE_SECONDARY;
		routeEdges();
	}
	private void usePrimaryMode() {
		mode = MODE_PRIMARY;
		routeEdges();
	}
	private void routeEdges() {
		// Clearing first keeps edges from an earlier pass out of this pass's result.
		result.clear();
		context.reset();
		context.prepare();
		visitRoutes();
		context.finish();
	}
	private void visitRoutes() {
		context.begin();
		RoutingVisitor instance = new RoutingVisitor(this);
		TraversalUtils.visitPostOrderNode(instance, context);
		context.end();
	}

	private boolean tryRouteEdges() {
		context.reset();
		context.prepare();
		context.begin();

		ConnectivityCheck instance = new ConnectivityCheck(this);
		TraversalUtils.visitPostOrderNode(instance, context);

		context.end();
		context.finish();
		// true if the graph was connected in every visited step
		return instance.succeeded;
	}
	private static class ConnectivityCheck implements RouteVisitor {
		RouteWriter writer;

		boolean succeeded = true;

		@Override
		public void visit(GraphView gv) {
			writer = (RouteWriter) gv;

			// Views already marked done are skipped, so they neither count in the check nor are
			// written again.
			if (writer.isDone())
				return;

			writer.begin(outer.graph);

			// Once a view fails, succeeded stays false; later connected views never set it back.
			if (!com.syvoto.geom.ConnectivityCheck.isConnected(outer.graph))
				succeeded = false;

			writer.end(outer.graph);
		}

		private final PathRouter outer;

		ConnectivityCheck(PathRouter outer) {
			this.outer = outer;
		}
	}
	private static class RoutingVisitor implements RouteVisitor {
		RouteWriter writer;

		EdgeList routes;

		@Override
		public void visit(GraphView gv) {

			writer = (RouteWriter) gv;

			if (writer.isDone())
				return;

			writer.begin(outer.graph);

			switch (outer.mode) {
				case MODE_PRIMARY :
					routes = PortCounter.collectPrimaryEdges(outer.graph);
					break;
				case MODE_SECONDARY :
					routes = PortCounter.collectSecondaryEdges(outer.graph);
					break;
				default :
					throw new RuntimeException("Bad connection mode!");
			}

			// Each collected edge is both kept in the result and routed through the writer,
			// between the writer's begin and end.
			for (EdgeCursor ec = routes.cursor(); ec.ok(); ec.next()) {
				outer.result.add(ec.current());
				writer.route(ec.current());
			}

			writer.end(outer.graph);
		}

		private final PathRouter outer;

		RoutingVisitor(PathRouter outer) {
			this.outer = outer;
		}
	}
}
