/*
 * Planarizes a label layout graph by routing its pending edges one at a time, then repairs each
 * node's first-incoming and first-outgoing edge slots so they point at edges with a matching port
 * index. planarize runs the whole pipeline and needs setInfo and handle to have been called first.
 * It returns early for a graph with no components, and for a connected graph it only orders
 * adjacency lists. Otherwise it merges groups, orders the edges, splits them by group index into
 * fixed and pending lists, routes the pending ones, resolves conflicts, updates sides and builds
 * the embedding. A per-call edge map tags source edges and their mirrors, and timings and counts
 * from the last run stay readable through the getters.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.ConnectivityCheck;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.LayoutSession;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Stopwatch;
import com.syvoto.geom.DataProvider;
import java.util.Comparator;

class Planarizer2 implements RoutingCallback {

    /**
     * Gives an edge weight 1 when the marks map contains it and 10 otherwise, so the embedding
     * builder that receives it sees marked edges as the lighter ones.
     */
    static class NodeWeight extends DataProvider {

        public NodeWeight(final EdgeMap marks) {
            this.marks = marks;
        }

        @Override
        public int asInt(final Object e) {
            return marks.asBoolean(e) ? 1 : 10;
        }

        private EdgeMap marks;
    }

    /**
     * Compares two objects by the int each has in the map; with the sort classes from classify,
     * class 0 edges come first, then 1, then 2.
     */
    private static final class NodeOrder implements Comparator<Object> {

        public NodeOrder(final EdgeMap markers) {
            this.markers = markers;
        }

        @Override
        public final int compare(final Object o1, final Object o2) {
            return IntMath.compareInts(markers.getInt(o1), markers.getInt(o2));
        }

        private final EdgeMap markers;
    }

    /**
     * Only the timer is created here, so setInfo and handle must be called before planarize, which
     * dereferences both info and editor.
     */
    public Planarizer2() {
        editor = null;
        frozen = null;
        selection = null;
        blocked = null;
        excluded = null;
        factory = null;
        pinned = null;
        timer = new Stopwatch();
    }

    @Override
    public void setLayerContext(final LabelLayoutGraph info) {
        this.info = info;
    }

    /**
     * When true, planarize hands the port-0 edges and the level to embedPlain, but only if the
     * layout session has not expired.
     */
    public void setRecordSteps(final boolean yesno) {
        recordSteps = yesno;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(final int level) {
        this.level = level;
    }

    public boolean isSorted() {
        return sorted;
    }

    public void setSorted(final boolean yesno) {
        sorted = yesno;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Passed to the ordering stage before it visits the sequencer; the default is 50.
     */
    public void setLimit(final int lim) {
        limit = lim;
    }

    /**
     * The sequencer supplies the port indices and first-slot edges that every step below reads and
     * writes.
     */
    @Override
    public void handle(final EdgeSequencer ed) {
        editor = ed;
    }

    public void setSelection(final EdgeMap sel) {
        selection = sel;
    }

    public void setFactory(final DataMap f) {
        factory = f;
    }

    public void setFrozen(final EdgeMap f) {
        frozen = f;
    }

    public void setExcluded(final EdgeMap ex) {
        excluded = ex;
    }

    public void setBlocked(final EdgeMap ends) {
        blocked = ends;
    }

    public void setPinned(final EdgeMap pins) {
        pinned = pins;
    }

    public int getBuildTime() {
        return buildTime;
    }

    public int getSearchTime() {
        return searchTime;
    }

    public int getFinishTime() {
        return finishTime;
    }

    /**
     * Size of the pending list just before routing starts, before any edge is removed from it.
     */
    public int getPendingEdgeCount() {
        return pendingEdgeCount;
    }

    /**
     * Size of the fixed list (group index 0) once it has been added to the embedding.
     */
    public int getReducedEdgeCount() {
        return reducedEdgeCount;
    }

    @Override
    public void layout() {
        // Read once per call; every loop in this method stops early when the flag is set.
        final boolean bail_out = LabelLayoutGraph.bailOut;
        if (info == null) {
            throw new RuntimeException("Forgot to set PlanarInformation!");
        }
        editor.setHost(info);

        final NodeComparator graph = info.getGraph();
        // These marks must be released on every exit, which is why both early returns below
        // release them as well.
        final EdgeMap marks = graph.createEdgeMap();
        final EdgeMap2 groups = editor.createIndexComparator();
        GraphCleaner cleaner = new GraphCleaner(info);
        cleaner.removeFlagged();

        // Collect the edges with port index 0
        final EdgeList plain = new EdgeList();
        // The collected port-0 edges are used only by embedPlain at the very end.
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            final int p = editor.portIndex(e);
            if (bail_out) {
                break;
            }
            if (p == 0) {
                plain.add(e);
            }
        }
        // With no components, the method only merges chains and attaches the context root, with no
        // routing or embedding.
        if (graph.nodeCount() == 0) {
            cleaner.mergeChains();
            ((LabelAware)info).attach(info.getContext().getRoot());
            graph.disposeEdgeMap(marks);
            return;
        }
        // A connected graph needs no routing: its adjacency lists are ordered by port index and
        // chains are merged.
        if (ConnectivityCheck.isConnected(graph)) {
            assignPlanarOrder(graph, editor);
            cleaner.mergeChains();
            graph.disposeEdgeMap(marks);
            return;
        }

        GroupMerger merger = new GroupMerger(graph, groups, selection);
        merger.mergeGroups();
        // Because the timer is reset after group merging, buildTime covers only the configuration
        // and start of the ordering stage.
        timer.reset();

        // Determine processing order for planarization
        OrderingStage o_s = new OrderingStage();
        o_s.setSorted(sorted);
        o_s.setLimit(limit);
        o_s.visit(editor);
        o_s.applyGroups(selection);
        o_s.begin(info);
        buildTime = (int)timer.elapsed();

        // Split the edges by their group index
        final EdgeList fixed = new EdgeList();
        final EdgeList pending = new EdgeList();
        // Iterates the ordering stage's graph, not the original one; group index 0 sends an edge
        // to fixed and any other value sends it to pending.
        for (EdgeCursor ec = o_s.getGraph().cursor(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            if (bail_out) {
                break;
            }
            if (groups.asInt(e) == 0) {
                fixed.add(e);
            } else {
                pending.add(e);
            }
        }
        merger.partition(info, fixed, pending);
        merger.release();

        RoutingStep s_step = new RoutingStep(factory, editor, frozen);
        s_step.prepare(info);

        // Mark the source edges and their mirrors
        EdgeList custom = o_s.getSourceEdges();
        // Marked edges later get port index 0 in resolveConflicts and weight 1 in the embedding,
        // and they are skipped when first slots are chosen.
        for (EdgeCursor ec = custom.cursor(); ec.ok(); ec.next()) {
            marks.set(ec.current(), true);
            marks.set(((LabelAware)info).getReverse(ec.edge()), true);
            if (bail_out) {
                break;
            }
        }
        FlagPropagator props = new FlagPropagator(
                info, selection, excluded, marks, frozen, pinned);
        // The listener stays registered through routing, embedding and commit, and is removed as
        // the last step of the method.
        info.addListener(props);

        final Node source = o_s.getSourceNode();
        final Node target = o_s.getTargetNode();
        // searchTime spans routing, conflict resolution, side updates, the routing step and the
        // adding of fixed edges.
        timer.reset();
        final EdgePlanarizer ep = new EdgePlanarizer(info, editor, target, source);
        ep.setStartInfo(selection);
        ep.setEndInfo(blocked);
        pendingEdgeCount = pending.size();

        final LayoutSession run = LayoutSession.forGraph(graph);
        // The pending list is also passed to planarizeEdge; the loop ends only when the list is
        // empty or bail_out is set.
        while (!pending.isEmpty()) {
            run.isCancelled();
            final Edge e = (Edge)pending.removeFirst();
            ep.planarizeEdge(e, pending, custom);
            if (bail_out) {
                break;
            }
        }

        // The order matters: resolveConflicts resets marked edges to port 0 before updateSides
        // moves the first slots onto edges with port 1 or 2.
        resolveConflicts(editor, marks, target, source);
        cleaner.mergeChains();
        updateSides(o_s.edgeCursor());
        // Kept in a field so cleanup can later remove the marked graph edges it holds.
        result = s_step.compute(info);

        EmbeddingBuilder emb = new EmbeddingBuilder(info);
        final NodeWeight weights = new NodeWeight(marks);
        emb.setWeight(weights);
        emb.addEdges(fixed);
        reducedEdgeCount = fixed.size();
        searchTime = (int)timer.elapsed();
        timer.reset();

        // The plain embedding needs both an unexpired session and recordSteps; otherwise
        // finishTime measures almost nothing.
        if (!run.isCancelled()) {
            if (recordSteps) {
                emb.embedPlain(level, plain);
            }
        }

        finishTime = (int)timer.elapsed();

        info.update();

        // Runs after commit and clears the marks only when source edges exist.
        unmarkEdges(custom, marks);

        graph.disposeEdgeMap(marks);
        info.removeListener(props);
    }

    /**
     * Maps a port index to its sort class: 0 becomes 1, 1 becomes 0 and anything else becomes 2.
     */
    private static int classify(final Edge e, final EdgeSequencer sequencer) {
        int port = sequencer.portIndex(e);
        if (port == 0) {
            return 1;
        } else if (port == 1) {
            return 0;
        }
        return 2;
    }

    /**
     * Used for connected graphs. It first gives each edge's reverse the mirrored port index, then
     * sorts each node's edges by sort class and sets the first slots. Example: ports 2, 1, 0 give
     * classes 2, 0, 1, so the sorted order is the port-1 edge, the port-0 edge, then the port-2
     * edge. The port-1 edge becomes first outgoing and the port-2 edge first incoming.
     */
    private void assignPlanarOrder(final NodeComparator graph, final EdgeSequencer sequencer) {
        final boolean bail_out = LabelLayoutGraph.bailOut;
        // This local info comes from the sequencer's host and shadows the field of the same name.
        final LabelLayoutGraph info = sequencer.getHost();

        // Give each reverse edge the mirrored port index
        Edge[] all = graph.getEdgeArray();
        for (int i = 0; i < all.length; ++i) {
            Edge e = all[i];
            sequencer.setPortIndex(
                    ((LabelAware)info).getReverse(e),
                    EdgeSequencer.mirrorSide(sequencer.portIndex(e)));
            if (bail_out) {
                break;
            }
        }
        // Sort class of each edge
        final EdgeMap classes = LabelMapFactory.newEdgeMap();
        // Simple node reordering
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node n = nc.node();
            if (bail_out) {
                // Returning here skips finishLayout and attaching the root, not just the rest of
                // the loop.
                return;
            }
            // Mark edges with order value
            for (EdgeCursor ec = n.outEdges((Edge)null); ec.ok(); ec.next()) {
                final Edge e = ec.edge();
                classes.set(e, classify(e, sequencer));
            }
            // Reorder node adjacency list
            n.sortOutEdges(new NodeOrder(classes));
            // The first edge of class 0 becomes the first outgoing edge, the first later edge of
            // class 2 the first incoming edge
            boolean first = false;
            // Because the edges are sorted, the class-0 edges lead; the first class-2 edge sets
            // the incoming slot and ends the scan whether or not an outgoing slot was found.
            for (EdgeCursor ec = n.outEdges((Edge)null); ec.ok(); ec.next()) {
                final Edge e = ec.edge();
                final int order = classes.getInt(e);
                if (order == 0 && !first) {
                    sequencer.setFirstOutgoing(n, e);
                    first = true;
                } else if (classes.getInt(e) == 2) {
                    sequencer.setFirstIncoming(n, e);
                    break;
                }
            }
        }
        info.finishLayout();
        ((LabelAware)info).attach(info.getContext().getRoot());
    }

    /**
     * For every node except source and target, it skips the leading port-0 edges. It takes the
     * next edge's port as the first kind and looks for an edge of the other kind, then for the
     * next edge of the first kind, setting a slot for each by its port. Example: ports 0, 1, 1, 2
     * give first = 1 and kind = 2, so the port-2 edge becomes first incoming. Then, for all nodes,
     * each slot is moved to an unmarked edge of its port, and marked edges finally get port 0.
     */
    public void resolveConflicts(
            final EdgeSequencer sequencer,
            final EdgeMap marks,
            final Node target,
            final Node source) {
        final boolean bail_out = LabelLayoutGraph.bailOut;
        final NodeComparator graph = info.getGraph();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node u = nc.node();
            if (!target.equals(u) && !source.equals(u)) {
                // Skip the leading edges with port index 0
                EdgeCursor ec = u.outEdges((Edge)null);
                for (; ec.ok(); ec.cyclicNext()) {
                    if (bail_out) {
                        break;
                    }
                    if (sequencer.portIndex(ec.edge()) != 0) {
                        break;
                    }
                }
                final int first = sequencer.portIndex(ec.edge());
                int kind;
                // Without bail_out, a first port of 2 makes 1 the other kind; any other first port
                // makes 2 the other kind.
                if (first == 2) {
                    kind = bail_out ? 2 : 1;
                } else {
                    kind = 2;
                }
                // Advance to the next edge of the other kind
                for (; ec.ok(); ec.cyclicNext()) {
                    if (bail_out) {
                        break;
                    }
                    if (sequencer.portIndex(ec.edge()) == kind) {
                        break;
                    }
                }
                if (sequencer.portIndex(ec.edge()) == 2) {
                    sequencer.setFirstIncoming(nc.node(), ec.edge());
                } else {
                    sequencer.setFirstOutgoing(nc.node(), ec.edge());
                }
                // Advance to the next edge of the first kind
                for (; ec.ok(); ec.cyclicNext()) {
                    if (bail_out) {
                        break;
                    }
                    if (sequencer.portIndex(ec.edge()) == first) {
                        break;
                    }
                }
                if (sequencer.portIndex(ec.edge()) == 2) {
                    sequencer.setFirstIncoming(nc.node(), ec.edge());
                } else {
                    sequencer.setFirstOutgoing(nc.node(), ec.edge());
                }
            }
            // Out edge: first unmarked edge with port index 1
            {
                // The slot is cleared first and refilled only by an unmarked port-1 edge found by
                // scanning from the old slot. The scan stops at the first edge that is not port 1
                // or back at the start, so the slot can end up null.
                final Edge start = editor.getFirstOutgoing(u);
                if (start != null) {
                    editor.setFirstOutgoing(u, null);
                    EdgeCursor ec = u.outEdges(start);
                    while (true) {
                        final Edge e = ec.edge();
                        if (editor.portIndex(e) != 1) {
                            break;
                        }
                        if (!marks.asBoolean(e)) {
                            editor.setFirstOutgoing(u, e);
                            // With bail_out set the scan goes on, so the last unmarked port-1 edge
                            // seen wins.
                            if (!bail_out) {
                                break;
                            }
                        }
                        ec.cyclicNext();
                        if (ec.current() == start) {
                            break;
                        }
                    }
                }
            }
            // In edge: first unmarked edge with port index 2
            {
                // Mirrors the outgoing case for port-2 edges and the first-incoming slot.
                final Edge start = editor.getFirstIncoming(u);
                if (start != null) {
                    editor.setFirstIncoming(u, (Edge)null);
                    EdgeCursor ec = u.outEdges(start);
                    while (true) {
                        final Edge e = ec.edge();
                        if (editor.portIndex(e) != 2) {
                            break;
                        }
                        if (!marks.asBoolean(e)) {
                            editor.setFirstIncoming(u, e);
                            if (!bail_out) {
                                break;
                            }
                        }
                        ec.cyclicNext();
                        if (ec.current() == start) {
                            break;
                        }
                    }
                }
            }
            if (bail_out) {
                break;
            }
        }
        // Runs after the slots were chosen, so resetting marked edges to port 0 does not affect
        // which edges were picked.
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            if (marks.asBoolean(e)) {
                editor.setPortIndex(e, 0);
            }
            if (bail_out) {
                break;
            }
        }
    }

    /**
     * Points info at the source edges and clears the mark of every edge in its graph before
     * committing; an empty list leaves everything unchanged, and bail_out returns before the
     * commit.
     */
    private void unmarkEdges(final EdgeList custom, final EdgeMap marks) {
        final boolean bail_out = LabelLayoutGraph.bailOut;
        if (!custom.isEmpty()) {
            info.setEdges(custom);
            for (EdgeCursor nc = info.getGraph().edges(); nc.ok(); nc.next()) {
                marks.set(nc.current(), false);
                if (bail_out) {
                    return;
                }
            }
            info.update();
        }
    }

    /**
     * Resets port 0 on the given edges, their related edges and those edges' mirrors. Then, for
     * each node, it scans around from the current first slot to the first edge of the matching
     * port, starting with the slot edge itself. Example: if the incoming slot edge has port 0 and
     * the next edge has port 2, the slot moves to that next edge. A full circle with no match sets
     * the slot to null.
     */
    private void updateSides(final EdgeCursor ec) {
        final boolean bail_out = LabelLayoutGraph.bailOut;
        // Reset the port index of the given edges, their related edges and the mirrors of those
        while (ec.ok()) {
            editor.setPortIndex(ec.edge(), 0);
            if (bail_out) {
                break;
            }
            for (EdgeCursor rc = info.relatedEdges(ec.edge()); rc.ok(); rc.next()) {
                editor.setPortIndex(rc.edge(), 0);
                editor.setPortIndex(
                        ((LabelAware)info).getReverse(rc.edge()),
                        0);
            }
            ec.next();
        }
        // Move the first incoming and outgoing slots to edges of the matching port index
        for (NodeCursor nc = info.getGraph().nodes(); nc.ok(); nc.next()) {
            final Node u = nc.node();
            final Edge firstIn = editor.getFirstIncoming(u);
            Edge e = null;
            if (firstIn != null) {
                // Mark one of the incoming edges as being first
                EdgeCursor ic = u.outEdges(firstIn);
                // The loop stops either on a match or when the cursor comes back to the starting
                // edge, which covers a node where no edge has port 2.
                for (;;) {
                    final Edge f = ic.edge();
                    if (editor.portIndex(f) == 2) {
                        e = f;
                    }
                    ic.cyclicNext();
                    if (ic.current() == firstIn || (e != null)) {
                        break;
                    }
                }
            }
            // Update marker
            editor.setFirstIncoming(u, e);
            // Same with outgoing edges
            final Edge firstOut = editor.getFirstOutgoing(u);
            e = null;
            if (firstOut != null) {
                EdgeCursor ic = u.outEdges(firstOut);
                for (;;) {
                    final Edge f = ic.edge();
                    if (editor.portIndex(f) == 1) {
                        e = f;
                    }
                    ic.cyclicNext();
                    if (ic.current() == firstOut || (e != null)) {
                        break;
                    }
                }
            }
            editor.setFirstOutgoing(u, e);
            if (bail_out) {
                break;
            }
        }
    }

    /**
     * Removes those edges of the last routing result that the graph reports as marked. result is
     * set only by a planarize run that reached the routing step, so it is null before any such
     * run.
     */
    @Override
    public void cleanup() {
        final boolean bail_out = LabelLayoutGraph.bailOut;
        info.beginUpdate();
        info.endUpdate();

        final NodeComparator graph = info.getGraph();
        if (graph != null && result != null) {
            for (EdgeCursor ec = result.cursor(); ec.ok(); ec.next()) {
                final Edge e = ec.edge();
                if (graph.contains(e)) {
                    graph.removeEdge(e);
                }
                if (bail_out) {
                    break;
                }
            }
        }
    }

    /**
     * Passed to embedPlain; it stays -1 unless setLevel is called.
     */
    private int level = -1;

    private int limit = 50;
    private boolean recordSteps;
    private boolean sorted;

    private LabelLayoutGraph info;

    private EdgeSequencer editor;

    private EdgeMap frozen;

    private EdgeMap selection;
    private EdgeMap blocked;
    private EdgeMap excluded;

    private DataMap factory;

    private EdgeMap pinned;

    /**
     * Edges computed by the routing step in the last full planarize run and read by cleanup.
     */
    private EdgeList result;

    private int buildTime = 0;
    private int searchTime = 0;
    private int finishTime = 0;
    private int pendingEdgeCount = 0;
    private int reducedEdgeCount = 0;
    /**
     * Reset before each timed phase; the three time fields hold the elapsed values cast to int.
     */
    private Stopwatch timer;
}
