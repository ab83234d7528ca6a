/*
 * Routes edges whose port ids cross group boundaries, with GraphData as the graph and SpanningTree
 * as the group hierarchy. cacheEndpoints records each tagged edge end's current point, keyed by
 * port id and node. refreshActiveNodes then marks the nodes that routeEdges will turn into
 * PortConstraint lists. rerouteSplitEdges wraps the port, bend and label providers and replaces
 * each crossing edge with a chain through the groups between its ends. applyEdgeSplits folds each
 * chain back into its original edge, and restoreHandlers puts the saved providers back and drops
 * all per-run maps.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.Bounds;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.DataProvider;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.GenericMap;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;

class EdgeRouter2 {
    /**
     * Tolerance used by computeSide when testing whether a point lies on a side of the node box; a
     * coordinate within 0.1 of a half extent counts as on that side.
     */
    private static final double EPSILON = 0.1;

    private final GraphData graph;
    private SpanningTree groupProvider;

    /**
     * Keyed by PointKey(port id, source node), filled by storeSourcePoint; backwardCache holds the
     * target-end points the same way.
     */
    private GenericMap forwardCache;
    private GenericMap backwardCache;
    /**
     * Per-node Boolean written by refreshActiveNodes and read through isActiveNode by routeEdges.
     */
    private DataMap activeNodes;

    /**
     * Crossing edges collected by rerouteSplitEdges in graph order; applyEdgeSplits walks the same
     * list to undo the splits.
     */
    private EdgeList pendingEdges;
    /**
     * Maps an original edge to the EdgeList of helper edges created for it by splitEdge; the
     * original itself is not in that list.
     */
    private EdgeMap splitEdges;
    /**
     * For every chain edge and for the original edge, prevLinks holds the original edge and
     * nextLinks the chain's last edge, which the lookup wrappers compare against.
     */
    private EdgeMap prevLinks;
    private EdgeMap nextLinks;

    /**
     * Providers found before wrapping, so the wrappers can delegate to them and restoreHandlers
     * can put them back.
     */
    private EdgeMap2 origSourceLookup;
    private EdgeMap2 origTargetLookup;
    private EdgeMap2 origSourceBendLookup;
    private EdgeMap2 origTargetBendLookup;
    private EdgeMap2 origLabelLookup;
    /**
     * Set by installHandlers so that restoreHandlers only touches the bend and label keys after
     * they were actually swapped.
     */
    private boolean installed;

    EdgeRouter2(GraphData graph, SpanningTree spanningTree) {
        this.graph = graph;
        groupProvider = spanningTree;
        forwardCache = LabelMapFactory.newGenericMap();
        backwardCache = LabelMapFactory.newGenericMap();
        activeNodes = LabelMapFactory.newNodeMap();
        splitEdges = LabelMapFactory.newEdgeMap();
        prevLinks = LabelMapFactory.newEdgeMap();
        nextLinks = LabelMapFactory.newEdgeMap();
        pendingEdges = new EdgeList();
        installed = false;
    }

    /**
     * Must run before routeEdges, since a node absent from activeNodes makes routeEdges report its
     * whole degree as unassigned.
     */
    void refreshActiveNodes() {
        boolean stop = GraphData.stopRequested;

        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            activeNodes.put(n, groupProvider.isGroupNode(n) && hasRoutableEdges(n));
            if (stop) break;
        }
    }

    /**
     * Reads the port maps from the node's comparator rather than from the graph, and picks one of
     * three scans by which maps exist. With both maps it scans every edge and needs either id.
     * With only the source map it scans out-edges, and with only the target map in-edges. An edge
     * counts when the spanning tree has a connection from the far node to n; the scans keep going
     * after a hit, and the result is true if any edge qualified.
     */
    private boolean hasRoutableEdges(Node n) {
        boolean result = false;

        boolean stop = GraphData.stopRequested;

        NodeComparator c = n.getGraph();
        EdgeMap2 first = c.getDataProvider(GroupingDelegate.sourcePortKey);

        EdgeMap2 second = c.getDataProvider(GroupingDelegate.targetPortKey);
        if (first != null && second != null) {
            for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                if (stop) {
                    return result;
                }

                if (first.getObject(e) != null || second.getObject(e) != null) {
                    if (groupProvider.getConnection(e.opposite(n), n) != null) {
                        result = true;
                    }
                }
                if (stop) break;
            }
            if (!stop) return result;
        }

        if (first != null) {
            for (EdgeCursor ec = n.outEdges(null); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                if (stop) {
                    return result;
                }

                if (first.getObject(e) != null
                        && groupProvider.getConnection(e.target(), n) != null) {
                    result = true;
                }
                if (stop) break;
            }
            if (!stop) return result;
        }

        if (second == null) return result;

        for (EdgeCursor ec = n.inEdges(null); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (second.getObject(e) != null
                    && groupProvider.getConnection(e.source(), n) != null) {
                result = true;
            }
            if (stop) break;
        }

        return result;
    }

    /**
     * A null node is never active.
     */
    boolean isActiveNode(Node n) {
        return n != null && activeNodes.asBoolean(n);
    }

    boolean isPortEdge(Edge e) {
        return hasSourcePort(e) || hasTargetPort(e);
    }

    /**
     * False both when no source port provider is installed and when the edge has no id in it.
     */
    boolean hasSourcePort(Edge e) {
        EdgeMap2 sourcePorts = graph.getDataProvider(GroupingDelegate.sourcePortKey);
        return sourcePorts != null && sourcePorts.getObject(e) != null;
    }

    boolean hasTargetPort(Edge e) {
        EdgeMap2 targetPorts = graph.getDataProvider(GroupingDelegate.targetPortKey);
        return targetPorts != null && targetPorts.getObject(e) != null;
    }

    /**
     * Looks in backwardCache first and falls back to forwardCache, so a point cached as a target
     * end for the same id and node wins. A null id returns null before any PointKey is built,
     * which keeps PointKey from hashing a null key.
     */
    private Point findSourcePoint(Object key, Node n) {
        if (key != null) {
            Point point = (Point) backwardCache.get(new PointKey(key, n));
            if (point == null) return (Point) forwardCache.get(new PointKey(key, n));
            return point;
        }
        return null;
    }

    private void storeSourcePoint(Object key, Node node, Point point) {
        forwardCache.put(new PointKey(key, node), point);
    }

    /**
     * Mirror of findSourcePoint with the caches searched in the opposite order.
     */
    private Point findTargetPoint(Object key, Node n) {
        if (key != null) {
            Point point = (Point) forwardCache.get(new PointKey(key, n));
            if (point == null) return (Point) backwardCache.get(new PointKey(key, n));
            return point;
        }
        return null;
    }

    private void storeTargetPoint(Object key, Node node, Point point) {
        backwardCache.put(new PointKey(key, node), point);
    }

    /**
     * Returns how many edge ends at n got no port; an inactive node returns n.getDegree(), e.g. 3
     * for a node with three edges. Each found point becomes a one-element CoordinateList stored in
     * outPoints or inPoints and is also appended to allPoints.
     */
    int routeEdges(Node n, CoordinateList allPoints, EdgeMap outPoints, EdgeMap inPoints) {
        boolean stop = GraphData.stopRequested;
        int numUnassigned = 0;

        EdgeMap2 sourcePorts = graph.getDataProvider(GroupingDelegate.sourcePortKey);
        EdgeMap2 targetPorts = graph.getDataProvider(GroupingDelegate.targetPortKey);
        if (isActiveNode(n)) {
            for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                Node src = e.source();
                Node tgt = e.target();

                // The do/while(false) only gives a break target: once the source end is handled,
                // break skips the target branch, so a self-loop at n is handled only as a source.
                do {
                    if (src == n && sourcePorts != null) {
                        Point point = findSourcePoint(sourcePorts.getObject(e), n);
                        if (point != null) {
                            int side = computeSide(src, point);
                            PortConstraint port =
                                    PortConstraint.create(point.getX(), point.getY(),
                                            PortSide3.fromValue(side), 0.0);
                            CoordinateList ds = new CoordinateList();
                            ds.add(port);
                            outPoints.set(e, ds);
                            allPoints.add(port);
                            if (stop) numUnassigned++;
                        } else {
                            ++numUnassigned;
                        }

                        if (!stop) break;
                    }

                    // Reached when n is not this edge's source or no source provider exists; an
                    // edge that does not end at n under an available provider adds one to
                    // numUnassigned.
                    if (tgt == n && targetPorts != null) {
                        Point point = findTargetPoint(targetPorts.getObject(e), n);
                        if (point != null) {
                            int side = computeSide(tgt, point);
                            PortConstraint port =
                                    PortConstraint.create(point.getX(), point.getY(),
                                            PortSide3.fromValue(side), 0.0);
                            CoordinateList ds = new CoordinateList();
                            ds.add(port);
                            inPoints.set(e, ds);
                            allPoints.add(port);
                            if (stop) numUnassigned++;
                        } else {
                            ++numUnassigned;
                        }

                        if (stop) numUnassigned++;
                    } else {
                        ++numUnassigned;
                    }
                } while (false);

                if (stop) break;
            }

            return numUnassigned;
        } else {
            return n.degree();
        }
    }

    /**
     * Treats p as an offset from the node center and compares it with the box's half extents. A
     * point within EPSILON of the top or bottom edge gives NORTH or SOUTH, and one near the left
     * or right edge gives WEST or EAST. Corners and interior points give ANY. Example: a 40x20 box
     * has half extents 20 and 10, so (5,-10) is NORTH, while the corner (20,-10) fails every test
     * and yields ANY.
     */
    private int computeSide(Node n, Point p) {
        BoundingBox box = graph.getLayout(n);
        double halfWidth = 0.5 * box.getWidth();
        double halfHeight = 0.5 * box.getHeight();
        double px = p.getX();
        double py = p.getY();

        if (Math.abs(py + halfHeight) < EPSILON
                && (Math.abs(px - halfWidth) > EPSILON && Math.abs(px + halfWidth) > EPSILON)) {
            return PortSide3.NORTH.getValue();
        } else if (Math.abs(py - halfHeight) < EPSILON
                && (Math.abs(px - halfWidth) > EPSILON && Math.abs(px + halfWidth) > EPSILON)) {
            return PortSide3.SOUTH.getValue();
        } else if (Math.abs(px + halfWidth) < EPSILON
                && (Math.abs(py - halfHeight) > EPSILON && Math.abs(py + halfHeight) > EPSILON)) {
            return PortSide3.WEST.getValue();
        } else if (Math.abs(px - halfWidth) < EPSILON
                && (Math.abs(py - halfHeight) > EPSILON && Math.abs(py + halfHeight) > EPSILON)) {
            return PortSide3.EAST.getValue();
        } else {
            return PortSide3.ANY.getValue();
        }
    }

    /**
     * Records each tagged end's current source or target point before routing changes it;
     * routeEdges later turns these points into ports. Returns at once when neither port provider
     * exists.
     */
    void cacheEndpoints() {
        boolean stop = GraphData.stopRequested;

        EdgeMap2 sourcePorts = graph.getDataProvider(GroupingDelegate.sourcePortKey);
        EdgeMap2 targetPorts = graph.getDataProvider(GroupingDelegate.targetPortKey);
        if (sourcePorts == null && targetPorts == null) return;
        else {
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                Object sourcePortId = sourcePorts != null ? sourcePorts.getObject(e) : null;
                if (sourcePortId != null) {
                    storeSourcePoint(sourcePortId, e.source(), graph.getSourcePoint(e));
                }

                Object targetPortId = targetPorts != null ? targetPorts.getObject(e) : null;
                if (targetPortId != null) {
                    storeTargetPoint(targetPortId, e.target(), graph.getTargetPoint(e));
                }

                if (stop) break;
            }

        }
    }

    /**
     * Returns true when at least one edge was split; returns false without installing anything
     * when neither port provider exists.
     */
    boolean rerouteSplitEdges() {
        boolean stop = GraphData.stopRequested;
        EdgeMap2 sourcePorts = graph.getDataProvider(GroupingDelegate.sourcePortKey);
        EdgeMap2 targetPorts = graph.getDataProvider(GroupingDelegate.targetPortKey);
        if (sourcePorts == null && targetPorts == null) {
            return false;
        }

        // Bend and label wrappers go in first, then the port wrappers, which save the current port
        // providers and return the empty maps that splitEdge fills.
        installHandlers();

        EdgeMap origSources = installSourceHandler();
        EdgeMap origTargets = installTargetHandler();
        // Re-read after installing, so these are the chain wrappers; for untouched edges they fall
        // back to the saved originals.
        EdgeMap2 sourceMap = graph.getDataProvider(GroupingDelegate.sourcePortKey);
        EdgeMap2 targetMap = graph.getDataProvider(GroupingDelegate.targetPortKey);

        boolean more = false;
        // true while the edge under the cursor is to be split
        boolean splitting;
        EdgeCursor cur = graph.edges();
        // All crossing edges are gathered before any split, so helper edges created by splitEdge
        // are never scanned. When the graph cursor runs out, the cursor switches to pendingEdges
        // with splitting false.
        while (true) {
            if (cur.ok()) {
                Edge e = cur.edge();
                more = isCrossingEdge(e, sourceMap, targetMap);
                if (stop) {
                    splitting = true;
                    break;
                }

                if (more) {
                    pendingEdges.add(e);
                }

                cur.next();
                if (!stop) continue;
            }

            cur = pendingEdges.cursor();
            splitting = false;
            break;
        }

        // Alternates two states: with splitting false it records whether the cursor still has an
        // edge, then with splitting true it splits that edge. When the list is exhausted it
        // returns whether anything was pending.
        while (true) {
            if (splitting) {
                if (more) {
                    Edge origEdge = cur.edge();
                    // Read before splitEdge, because splitting redirects the original edge and the
                    // id must be moved to the chain's last edge.
                    Object targetPortId = targetMap.getObject(origEdge);
                    splitEdge(origEdge, origSources, origTargets, targetPortId);
                    cur.next();
                    if (stop) {
                        return false;
                    }

                    splitting = false;
                    continue;
                }

                if (pendingEdges.isEmpty()) {
                    return false;
                } else {
                    return true;
                }
            }

            more = cur.ok();
            splitting = true;
        }
    }

    /**
     * An edge crosses when it has a port id at either end, its ends lie in different groups, and
     * neither end is the other end's group. An edge from a group node into its own child therefore
     * does not count.
     */
    private boolean isCrossingEdge(Edge e, EdgeMap2 sourceMap, EdgeMap2 targetMap) {
        Node src = e.source();
        Node tgt = e.target();
        Node a = groupProvider.getParent(src);
        Node b = groupProvider.getParent(tgt);
        return (sourceMap.getObject(e) != null || targetMap.getObject(e) != null)
                && a != b
                && a != tgt
                && b != src;
    }

    // Replaces the edge by a chain of edges that passes through every group between its end nodes.
    private void splitEdge(Edge e, EdgeMap origSources, EdgeMap origTargets, Object targetPortId) {
        // Example: src in G1 and tgt in H1, both under common group G0, gives targetPath [H1] and
        // sourcePath [G1, H1]. The original edge becomes src->G1, and new edges G1->H1 and H1->tgt
        // are added. Only the last new edge gets the original target port id and target point.
        boolean stop = GraphData.stopRequested;

        Node src = e.source();
        Node tgt = e.target();
        Node group = groupProvider.commonGroup(src, tgt);
        Point targetPoint = graph.getTargetPoint(e);
        EdgeList newEdges = new EdgeList();
        CoordinateList sourcePath = new CoordinateList();
        CoordinateList targetPath = new CoordinateList();
        // Climbs from the target's group to the common group, prepending, so targetPath ends next
        // to the target.
        Node node = groupProvider.getParent(tgt);

        do {
            if (node == group) {
                node = groupProvider.getParent(src);
                break;
            }

            targetPath.addFirst(node);
            node = groupProvider.getParent(node);
        } while (!stop);

        // Climbs from the source's group upward in order, then appends targetPath, giving the full
        // group sequence from source side to target side.
        do {
            if (node == group) {
                sourcePath.addAll(targetPath);
                break;
            }

            sourcePath.addLast(node);
            node = groupProvider.getParent(node);
        } while (!stop);

        // An empty path means no group lies between the ends; the edge is left as it is and gets
        // no splitEdges entry.
        if (sourcePath.size() > 0) {
            Node prev = src;
            Node end = tgt;

            Bounds cur = sourcePath.firstCell();
            do {
                if (cur == null) {
                    break;
                }

                Node group1 = (Node) cur.value();
                if (stop) {
                    end = src;
                    break;
                }

                // The first group reuses the original edge by moving its target; each later group
                // gets a new edge from the previous group. For every such edge the port maps store
                // the original edge.
                if (prev != src) {
                    Edge ne = graph.createEdge(prev, group1);
                    newEdges.add(ne);
                    origSources.set(ne, e);
                    origTargets.set(ne, e);
                    if (stop) {
                        graph.changeEdge(e, src, group1);
                        origTargets.set(e, e);
                    }
                } else {
                    graph.changeEdge(e, src, group1);
                    origTargets.set(e, e);
                }

                prev = group1;
                cur = cur.next();
            } while (!stop);

            // Closes the chain with an edge into the real target that carries the saved target
            // port id and target point; otherwise the last created edge receives them.
            if (prev != end) {
                Edge ne = graph.createEdge(prev, tgt);
                newEdges.add(ne);
                origSources.set(ne, e);
                origTargets.set(ne, targetPortId);
                graph.setTargetPoint(ne, targetPoint);
            } else {
                Edge ne = newEdges.lastEdge();
                origTargets.set(ne, targetPortId);
                graph.setTargetPoint(ne, targetPoint);
            }

            Edge lastEdge = newEdges.lastEdge();
            EdgeCursor ec = newEdges.cursor();

            // Links every new edge and finally the original to the original edge and the chain's
            // last edge, which lets the wrappers report the source constraint only on the original
            // edge, and the target constraint and labels only on that last edge.
            do {
                if (!ec.ok()) {
                    prevLinks.set(e, e);
                    nextLinks.set(e, lastEdge);
                    break;
                }

                Edge ne = ec.edge();
                prevLinks.set(ne, e);
                nextLinks.set(ne, lastEdge);
                ec.next();
            } while (!stop);

            splitEdges.set(e, newEdges);
        }
    }

    /**
     * Saves the current source port provider and installs a SourceLookupChain whose primary map is
     * returned for splitEdge to fill.
     */
    private EdgeMap installSourceHandler() {
        EdgeMap sourcePortEdgeMap = LabelMapFactory.newEdgeMap();
        origSourceLookup = graph.getDataProvider(GroupingDelegate.sourcePortKey);

        graph.addDataProvider(GroupingDelegate.sourcePortKey,
                new SourceLookupChain(this, sourcePortEdgeMap));
        return sourcePortEdgeMap;
    }

    /**
     * Target-side counterpart of installSourceHandler.
     */
    private EdgeMap installTargetHandler() {
        EdgeMap targetPortEdgeMap = LabelMapFactory.newEdgeMap();
        origTargetLookup = graph.getDataProvider(GroupingDelegate.targetPortKey);

        graph.addDataProvider(GroupingDelegate.targetPortKey,
                new TargetLookupChain(this, targetPortEdgeMap));
        return targetPortEdgeMap;
    }

    /**
     * Each bend or label key is wrapped only when a provider existed; a saved null still lets
     * restoreHandlers remove the key.
     */
    private void installHandlers() {
        installed = true;
        origSourceBendLookup = graph.getDataProvider(GraphKeys.SOURCE_PORT_CONSTRAINT_KEY);

        if (origSourceBendLookup != null) {
            graph.addDataProvider(GraphKeys.SOURCE_PORT_CONSTRAINT_KEY, new SourceBendLookup(this));
        }

        origTargetBendLookup = graph.getDataProvider(GraphKeys.TARGET_PORT_CONSTRAINT_KEY);

        if (origTargetBendLookup != null) {
            graph.addDataProvider(GraphKeys.TARGET_PORT_CONSTRAINT_KEY, new TargetEndpointLookup(this));
        }

        origLabelLookup = graph.getDataProvider(EdgeKeys.edgeLabelLayout);
        if (origLabelLookup != null) {
            graph.addDataProvider(EdgeKeys.edgeLabelLayout, new SourceEndpointLookup(this));
        }
    }

    // Merges the bends of each split chain back into its original edge and removes the helper edges.
    void applyEdgeSplits() {
        // For each split edge, appends every chain edge's bends to the original's bends in chain
        // order and removes the helper edges. It remembers the last chain edge's target and end
        // point, then reconnects the original to that target and sets that point as its target
        // point. restoreHandlers nulls pendingEdges and splitEdges, so this must run before
        // it.
        boolean stop = GraphData.stopRequested;

        EdgeCursor restorePoint = pendingEdges.cursor();

        while (restorePoint.ok()) {
            Edge e = restorePoint.edge();
            EdgeList newEdges = (EdgeList) splitEdges.get(e);
            BendList b = graph.getBends(e);
            Node target = null;
            Point targetPoint = null;

            for (EdgeCursor ec = newEdges.cursor(); ec.ok(); ec.next()) {
                Edge f = ec.edge();
                BendList fb = graph.getBends(f);
                if (stop) {
                    return;
                }

                for (int i = 0; i < fb.size(); ++i) {
                    Point q = fb.getPoint(i);
                    b.addPoint(q.getX(), q.getY());
                }

                targetPoint = graph.getTargetPoint(f);
                target = f.target();
                if (e != f) {
                    graph.removeEdge(f);
                }
            }

            graph.changeEdge(e, e.source(), target);
            graph.setTargetPoint(e, targetPoint);
            restorePoint.next();
            if (stop) {
                return;
            }
        }

    }

    /**
     * Each wrapped key gets its saved provider back, or is removed when none was saved. The port
     * keys are handled whether or not rerouteSplitEdges ran, while the bend and label keys are
     * touched only when installed is set.
     */
    void restoreHandlers() {
        boolean stop = GraphData.stopRequested;

        forwardCache = null;
        backwardCache = null;
        activeNodes = null;
        pendingEdges = null;
        splitEdges = null;
        prevLinks = null;
        nextLinks = null;
        if (origSourceLookup != null) {
            graph.addDataProvider(GroupingDelegate.sourcePortKey, origSourceLookup);
            if (stop) graph.removeDataProvider(GroupingDelegate.sourcePortKey);
        } else {
            graph.removeDataProvider(GroupingDelegate.sourcePortKey);
        }

        origSourceLookup = null;
        if (origTargetLookup != null) {
            graph.addDataProvider(GroupingDelegate.targetPortKey, origTargetLookup);
            if (stop) graph.removeDataProvider(GroupingDelegate.targetPortKey);
        } else {
            graph.removeDataProvider(GroupingDelegate.targetPortKey);
        }

        origTargetLookup = null;
        if (installed) {
            if (origSourceBendLookup != null) {
                graph.addDataProvider(GraphKeys.SOURCE_PORT_CONSTRAINT_KEY, origSourceBendLookup);
                if (stop) graph.removeDataProvider(GraphKeys.SOURCE_PORT_CONSTRAINT_KEY);
            } else {
                graph.removeDataProvider(GraphKeys.SOURCE_PORT_CONSTRAINT_KEY);
            }

            origSourceBendLookup = null;
            if (origTargetBendLookup != null) {
                graph.addDataProvider(GraphKeys.TARGET_PORT_CONSTRAINT_KEY, origTargetBendLookup);
                if (stop) graph.removeDataProvider(GraphKeys.TARGET_PORT_CONSTRAINT_KEY);
            } else {
                graph.removeDataProvider(GraphKeys.TARGET_PORT_CONSTRAINT_KEY);
            }

            origTargetBendLookup = null;
            if (origLabelLookup != null) {
                graph.addDataProvider(EdgeKeys.edgeLabelLayout, origLabelLookup);
                if (stop) graph.removeDataProvider(EdgeKeys.edgeLabelLayout);
            } else {
                graph.removeDataProvider(EdgeKeys.edgeLabelLayout);
            }

            origLabelLookup = null;
            installed = false;
        }

    }

    /**
     * Replaces the group hierarchy used by later calls; the caches and link maps are not reset.
     */
    void setGroupProvider(SpanningTree spanningTree) {
        groupProvider = spanningTree;
    }

    /**
     * Cache key pairing a port id with the node at that end; equals and hashCode dereference both
     * fields, so neither may be null.
     */
    private static class PointKey {
        private final Object key;
        private final Node node;

        PointKey(Object id, Node endpoint) {
            key = id;
            node = endpoint;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && this.getClass() == o.getClass()) {
                PointKey d = (PointKey) o;
                return key.equals(d.key) && node.equals(d.node);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            int result = key.hashCode();
            return 31 * result + node.hashCode();
        }
    }

    /**
     * Label provider wrapper: an unsplit edge gets its own label, the last chain edge gets the
     * original edge's label, and every other chain edge gets null.
     */
    private final static class SourceEndpointLookup extends DataProvider {
        private final EdgeRouter2 router;

        public SourceEndpointLookup(EdgeRouter2 router) {
            this.router = router;
        }

        @Override
        public Object getObject(Object edge) {
            if (edge instanceof Edge) {
                Edge e = (Edge) edge;
                Edge prevEdge = (Edge) this.router.prevLinks.get(e);
                Edge nextEdge = (Edge) this.router.nextLinks.get(e);
                if (prevEdge == null) {
                    return this.router.origLabelLookup.getObject(e);
                } else {
                    return e == nextEdge ? this.router.origLabelLookup.getObject(prevEdge) : null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Same scheme as SourceEndpointLookup, applied to the target bend provider.
     */
    private final static class TargetEndpointLookup extends DataProvider {
        private final EdgeRouter2 router;

        public TargetEndpointLookup(EdgeRouter2 router) {
            this.router = router;
        }

        @Override
        public Object getObject(Object edge) {
            if (edge instanceof Edge) {
                Edge e = (Edge) edge;
                Edge prevEdge = (Edge) this.router.prevLinks.get(e);
                Edge nextEdge = (Edge) this.router.nextLinks.get(e);
                if (prevEdge == null) {
                    return this.router.origTargetBendLookup.getObject(e);
                } else {
                    return e == nextEdge ?
                            this.router.origTargetBendLookup.getObject(prevEdge) : null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Same scheme, applied to the source bend provider, except that the original edge, the chain's
     * first segment, gets the original constraint.
     */
    private final static class SourceBendLookup extends DataProvider {
        private final EdgeRouter2 router;

        public SourceBendLookup(EdgeRouter2 router) {
            this.router = router;
        }

        @Override
        public Object getObject(Object edge) {
            if (edge instanceof Edge) {
                Edge e = (Edge) edge;
                Edge prevEdge = (Edge) this.router.prevLinks.get(e);
                Edge nextEdge = (Edge) this.router.nextLinks.get(e);
                if (prevEdge == null) {
                    return this.router.origSourceBendLookup.getObject(e);
                } else {
                    return e == prevEdge ?
                            this.router.origSourceBendLookup.getObject(prevEdge) : null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Answers from the map filled by splitEdge first, then from the saved original target
     * provider, else null.
     */
    private final static class TargetLookupChain extends DataProvider {
        private final EdgeMap primary;
        private final EdgeRouter2 router;

        public TargetLookupChain(EdgeRouter2 router, EdgeMap primary) {
            this.router = router;
            this.primary = primary;
        }

        @Override
        public Object getObject(Object edge) {
            Object obj = primary.get(edge);
            return obj == null ?
                    (this.router.origTargetLookup != null ?
                            this.router.origTargetLookup.getObject(edge) : null) : obj;
        }
    }

    /**
     * Source-side counterpart of TargetLookupChain.
     */
    private final static class SourceLookupChain extends DataProvider {
        private final EdgeMap primary;
        private final EdgeRouter2 router;

        public SourceLookupChain(EdgeRouter2 router, EdgeMap primary) {
            this.router = router;
            this.primary = primary;
        }

        @Override
        public Object getObject(Object edge) {
            Object obj = primary.get(edge);
            return obj == null ?
                    (this.router.origSourceLookup != null ?
                            this.router.origSourceLookup.getObject(edge) : null) : obj;
        }
    }
}
