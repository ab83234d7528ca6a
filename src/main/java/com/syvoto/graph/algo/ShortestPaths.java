package com.syvoto.graph.algo;

import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeQueue;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.RingBuffer;
import com.syvoto.geom.SelectionHelper;
import com.syvoto.geom.TopologicalSorting;

/**
 * Basic algorithms for the shortest path problem.
 * <p>
 * This class provides algorithms to solve the single-source shortest path
 * problem, the all-pairs shortest path problem and the disjoint paths
 * problem. It also collects helpers for shortest paths, such as
 * 'pathEdges()', 'pathNodes()' and the preprocessing algorithm
 * 'markCriticalEdges()'.
 * </p>
 * <p>
 * Methods whose names end with 'WithMaps' or 'WithMap' read their input
 * from data providers and store their results in data maps instead of arrays.
 * </p>
 */
public final class ShortestPaths
{
    private ShortestPaths()
    {
    }

    /** 
     * Computes shortest paths in an unweighted graph.
     * 
     * @param graph the input graph
     * @param source the source node
     * @param directed <code>true</code> if edges should be treated as directed
     * @param distances an array that receives the distances
     *  from <code>source</code> to any reachable node in the graph
     */
    public final static void bfsDistances(final NodeComparator graph,
        final Node source, final boolean directed, final double[] distances)
    {
        bfsDistances(graph,source,directed,distances,(Edge[])null);
    }
    
    /** 
     * Computes shortest paths in an unweighted graph.
     * 
     * @param graph the input graph
     * @param source the source node
     * @param directed <code>true</code> if edges should be treated as directed
     * @param distances an array that receives the distances
     *  from <code>source</code> to any reachable node in the graph
     * @param parents an array that receives the parent edge of each node,
     *  may be <code>null</code>
     */
    public final static void bfsDistances(final NodeComparator graph,
        final Node source, final boolean directed, 
        final double[] distances, final Edge[] parents)
    {
        final Edge[] mark = parents != null ? parents : 
            new Edge[graph.nodeCount()];
        
        // A node is pushed only when its mark turns non-null, which happens once, so nc + 1 slots
        // are enough.
        final int nc = graph.nodeCount();
        final RingBuffer queue = new RingBuffer(nc + 1);

        for (int i = 0;i<nc; i++) {
            mark[i] = null;
            distances[i] = Double.POSITIVE_INFINITY;
        }
        distances[source.index()] = 0;

        // a non-null entry keeps the source from being reached again
        mark[source.index()] = graph.firstEdge();
        queue.add(source);

        while (!queue.isEmpty()) {
            final Node candidate = (Node)queue.removeFirst();
            // Every node found from candidate is one edge further away; the neighbours of source
            // get 1.
            final double dist = distances[candidate.index()] + 1;
            for (Edge edge = candidate.firstOutEdge(); edge != null;
                edge = edge.nextOutEdge())
            {
                final int index = edge.target().index();
                if (mark[index] == null) {
                    mark[index] = edge;
                    distances[index] = dist;
                    queue.add(edge.target());
                }
            }
            if (!directed) {
                for (Edge edge = candidate.firstInEdge(); edge != null;
                    edge = edge.nextInEdge())
                {
                    final int index = edge.source().index();
                    if (mark[index] == null) {
                        mark[index] = edge;
                        distances[index] = dist;
                        queue.add(edge.source());
                    }
                }
            }
        }
        // Clearing the placeholder ends every parent chain at source. Unreached nodes also keep
        // null and an infinite distance.
        mark[source.index()] = null;
    }

    /** 
     * Computes shortest paths in an unweighted graph 
     * using data map storage for the results. Calling this method is equivalent 
     * to
     * <pre>
     * double[] distances = newNodeDoubles(graph);
     * Edge[] parents = newEdgeArray(graph);
     * bfsDistances(graph, source, directed, distances, parents);
     * storeDoubles(graph, distances, distanceMap);
     * storeEdges(graph, parents, parentMap);
     * </pre>
     * @param graph the input graph
     * @param source the source node
     * @param directed <code>true</code> if edges should be treated as directed
     * @param distanceMap the node map that receives the distances
     *  from <code>source</code> to any reachable node in the graph
     * @param parentMap a node map to store parent edges
     */
    public final static void bfsWithMaps(final NodeComparator graph, final Node source,
        final boolean directed, final DataMap distanceMap,
        final DataMap parentMap)
    {
        final double[] distances = newNodeDoubles(graph);
        final Edge[] parents = newEdgeArray(graph);
        bfsDistances(graph,source,directed,distances,parents);
        storeDoubles(graph,distances,distanceMap);
        storeEdges(graph,parents,parentMap);
    }

    /** 
     * Computes shortest paths in a directed acyclic graph.
     * @param graph the input graph
     * @param source the source node
     * @param edgeDistances the distances of the edges, indexed by edge index
     * @param nodeDistances an array that receives the distances of the nodes
     * @return <code>false</code> if <code>graph</code> could not be sorted
     * topologically, <code>true</code> otherwise
     */
    public final static boolean potentials(final NodeComparator graph,
        final Node source, final double[] edgeDistances,
        final double[] nodeDistances)
    {
        return potentials(graph,source,edgeDistances,nodeDistances,(Edge[])null);
    }

    /** 
     * Computes shortest paths in a directed acyclic graph.
     * @param graph the input graph
     * @param source the source node
     * @param edgeDistances the distances of the edges, indexed by edge index
     * @param nodeDistances an array that receives the distances of the nodes
     * @param parents an array that receives the parent edge of each node,
     *  may be <code>null</code>
     * @return <code>false</code> if <code>graph</code> could not be sorted
     * topologically, <code>true</code> otherwise
     */
    public final static boolean potentials(final NodeComparator graph,
        final Node source, final double[] edgeDistances,
        final double[] nodeDistances, final Edge[] parents)
    {
        final Edge[] mark = parents != null ? parents :
            new Edge[graph.nodeCount()];

        final int n = graph.nodeCount();
        final int[] orderMap = new int[n];
        // A cyclic graph returns false before nodeDistances or parents are touched.
        if (!TopologicalSorting.isAcyclic(graph, orderMap)) {
            return false;
        }
        // orderMap[v.index()] serves as v's position, so order lists the nodes by position.
        final Node[] order = new Node[n];
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node v = nc.node();
            order[orderMap[v.index()]] = v;
        }

        final double infinity = Double.POSITIVE_INFINITY;
        int i;
        for (i = 0;i<n; i++) {
            nodeDistances[i] = infinity;
            mark[i] = null;
        }
        nodeDistances[source.index()] = 0;
        // a non-null entry marks the source as reached
        mark[source.index()] = graph.edgeCount() == 0 ? null : graph.firstEdge();

        // Only out-edges are relaxed, in topological order, so every edge into a node is handled
        // before the node itself. No cycles exist, so negative weights are allowed here.
        for (i = 0;i<n; i++) {
            final Node candidate = order[i];
            final int index = candidate.index();
            // Nodes not reached from source keep infinity and are skipped. With no edges the
            // source is skipped too, which changes nothing because it has no out-edges.
            if (mark[index] == null) {
                continue;
            }
            final double dist = nodeDistances[index];
            for (Edge edge = candidate.firstOutEdge(); edge != null; edge =
                edge.nextOutEdge())
            {
                final int index2 = edge.index();
                final int index3 = edge.target().index();
                final Edge altEdge = mark[index3];
                // On first reach the edge is taken whatever the sum; later edges replace it only
                // when they give a shorter distance.
                if (altEdge == null || dist + edgeDistances[index2] <
                    nodeDistances[index3])
                {
                    mark[index3] = edge;
                    nodeDistances[index3] = dist + edgeDistances[index2];
                }
            }
        }
        // Clearing the marker ends every parent chain at source.
        mark[source.index()] = null;
        return true;
    }

    /** 
     * Computes shortest paths in a directed acyclic graph 
     * using data map storage for the results. Calling this method is equivalent 
     * to
     * <pre>
     * double[] edgeDistArray = edgeWeights(graph, edgeDistances)
     * double[] nodeDistances = newNodeDoubles(graph);
     * Edge[] parents = newEdgeArray(graph);
     * boolean result = potentials(graph, source, edgeDistArray, nodeDistances, parents);
     * storeDoubles(graph, nodeDistances, nodeDistancesMap);
     * storeEdges(graph, parents, parentMap);
     * return result;
     * </pre>
     * @param graph the input graph
     * @param source the source node
     * @param edgeDistances the data provider that provides edge distances
     * @param nodeDistancesMap the node map that receives node distances
     * @param parentMap a node map that receives parent edges
     * @return <code>false</code> if <code>graph</code> could not be sorted
     * topologically, <code>true</code> otherwise
     */
    public final static boolean potentialsWithMaps(final NodeComparator graph,
        final Node source, final EdgeMap2 edgeDistances,
        final DataMap nodeDistancesMap, final DataMap parentMap)
    {
        final double[] edgeDistArray = edgeWeights(graph,edgeDistances);
        final double[] nodeDistances = newNodeDoubles(graph);
        final Edge[] parents = newEdgeArray(graph);
        final boolean result = potentials(graph,source,edgeDistArray,
            nodeDistances,parents);
        storeDoubles(graph,nodeDistances,nodeDistancesMap);
        storeEdges(graph,parents,parentMap);
        return result;
    }

    /** 
     * Computes a shortest paths tree with Dijkstra's algorithm.
     * @param graph the input graph
     * @param source the source node
     * @param directed <code>true</code> if edges should be treated as directed
     * @param edgeDistances the distances of the edges, indexed by edge index
     * @param nodeDistances an array that receives the distances of the nodes
     */
    public final static void dijkstra(final NodeComparator graph,
        final Node source, final boolean directed,
        final double[] edgeDistances, final double[] nodeDistances)
    {
        dijkstra(graph,source,directed,edgeDistances,nodeDistances,
                (Edge[])null);
    }

    /** 
     * Computes a shortest paths tree with Dijkstra's algorithm.
     * @param graph the input graph
     * @param source the source node
     * @param directed <code>true</code> if edges should be treated as directed
     * @param edgeDistances the distances of the edges, indexed by edge index
     * @param nodeDistances an array that receives the distances of the nodes
     * @param parents an array that receives the parent edges of the shortest
     *  path tree, may be <code>null</code>
     */
    public final static void dijkstra(final NodeComparator graph,
                                      final Node source, final boolean directed,
                                      final double[] edgeDistances, final double[] nodeDistances, final Edge[] parents)
    {
        // Distances are shortest only for non-negative weights; dijkstraOrSolveWithParents checks
        // this before calling.
        final Edge[] mark = parents != null ? parents :
            new Edge[graph.nodeCount()];

        final NodeQueue queue = new NodeQueue(graph);

        final int nc = graph.nodeCount();
        // An empty graph leaves the output arrays untouched.
        if (nc == 0) {
            return;
        }

        final double infinity = Double.POSITIVE_INFINITY;
        int i;
        for (i = 0;i<nc; i++) {
            mark[i] = null;
            nodeDistances[i] = infinity;
        }
        nodeDistances[source.index()] = 0;
        // Only the source starts in the queue, so nodes never reached keep infinity and a null
        // parent.
        queue.insert(source, 0);
        while (!queue.isEmpty()) {
            final Node candidate = queue.removeFirst();
            final double dist = nodeDistances[candidate.index()];
            Edge edge = candidate.firstOutEdge();
            // The do/while(true) body runs once; the breaks let directed mode skip the in-edge
            // pass.
            do {
                while (edge != null) {
                    final Node node = edge.target();
                    final int index = node.index();
                    final double alt = dist + edgeDistances[edge.index()];
                    final Edge altEdge=mark[index];
                    // A null parent means not yet queued. The source also has a null parent, but
                    // it is excluded so that it is not inserted a second time.
                    if (altEdge==null
                            && node!=source) {
                        nodeDistances[index]=alt;
                        queue.insert(node,alt);
                        mark[index]=edge;
                    } else if (alt<nodeDistances[index]) {
                        nodeDistances[index]=alt;
                        queue.decreaseKey(node,alt);
                        mark[index]=edge;
                    }
                    edge=edge.nextOutEdge();
                }
                if (directed)
                    break;
                edge = candidate.firstInEdge();
                while (edge != null) {
                    final Node node = edge.source();
                    final int index = node.index();
                    final double alt = dist + edgeDistances[edge.index()];
                    final Edge altEdge=mark[index];
                    if (altEdge==null
                            && node!=source) {
                        nodeDistances[index]=alt;
                        queue.insert(node,alt);
                        mark[index]=edge;
                    } else if (alt<nodeDistances[index]) {
                        nodeDistances[index]=alt;
                        queue.decreaseKey(node,alt);
                        mark[index]=edge;
                    }
                    edge=edge.nextInEdge();
                }
                break;
            } while (true);
        }
    }

    /** 
     * Computes a shortest paths tree with Dijkstra's algorithm 
     * using data map storage for the results. Calling this method is equivalent
     * to:
     * <pre>
     * double[] edgeDistArray = edgeWeights(graph, edgeDistances)
     * double[] nodeDistances = newNodeDoubles(graph);
     * Edge[] parents = newEdgeArray(graph);
     * dijkstra(graph, source, directed, edgeDistArray, nodeDistances, parents);
     * storeDoubles(graph, nodeDistances, nodeDistancesMap);
     * storeEdges(graph, parents, parentMap);
     * </pre>
     * @param graph the input graph
     * @param source the source node
     * @param directed <code>true</code> if edges should be treated as directed
     * @param edgeDistances the data provider that provides edge distances
     * @param nodeDistancesMap a node map receiving the distances
     * @param parentMap a node map storing parent edges
     */
    public final static void dijkstraWithMaps(final NodeComparator graph,
        final Node source, final boolean directed,
        final EdgeMap2 edgeDistances, final DataMap nodeDistancesMap, final DataMap parentMap)
    {
        final double[] edgeDistArray = edgeWeights(graph,edgeDistances);
        final double[] nodeDistances = newNodeDoubles(graph);
        final Edge[] parents = newEdgeArray(graph);
        dijkstra(graph,source,directed,edgeDistArray,nodeDistances,parents);
        storeDoubles(graph,nodeDistances,nodeDistancesMap);
        storeEdges(graph,parents,parentMap);
    }

    /**
     * Computes the shortest path length between the given source and target 
     * nodes.
     *
     * @param graph the input graph.
     * @param source the start vertex.
     * @param target the end vertex.
     * @param directed <code>true</code> if edges should be treated as directed
     * @param edgeDists an array of edge distances.
     * @param parents an array that receives the parent edges of the path.
     * @return the distance of the shortest path between the given
     *  start and end vertices. The result is infinite if no path
     *  has been found.
     */
    public final static double pathLength(
        final NodeComparator graph,
        final Node source,
        final Node target,
        final boolean directed,
        final double[] edgeDists,
        final Edge[] parents)
    {
        // Only path entries of parents are written, and the source entry must already be null for
        // pathEdges to stop there.
        return bidirectionalDistance(
            graph,source,target,directed,edgeDists,parents);
    }

    /**
     * Computes a shortest path between the given source and target nodes.
     *
     * @param graph the input graph.
     * @param source the start vertex.
     * @param target the end vertex.
     * @param directed <code>true</code> if edges should be treated as directed
     * @param edgeDists an array of edge distances.
     * @return the edges of the shortest path between the given
     *  <code>source</code> and <code>target</code> vertices. The result will
     *  be an empty list if no path has been found.
     */
    public final static EdgeList shortestPath(final NodeComparator graph,
        final Node source, final Node target, final boolean directed,
        final double[] edgeDists)
    {
        // A fresh array holds null for source, so pathEdges stops there.
        final Edge[] mark = new Edge[graph.nodeCount()];
        return Double.POSITIVE_INFINITY != pathLength(
            graph,source,target,directed,edgeDists,mark) ?
            pathEdges(source,target,mark) : new EdgeList();
    }

    /**
     * Computes a shortest path between two vertices using edge distances 
     * from a data provider. This method is equivalent to calling 
     * {@link #shortestPath(Graph, Node, Node, boolean, double[]) }
     * with a weights array created from <code>edgeDistanceMap</code>.
     *
     * @param graph the input graph.
     * @param source the start vertex.
     * @param target the end vertex.
     * @param directed <code>true</code> if edges should be treated as directed
     * @param edgeDistanceMap the data provider that provides edge distances.
     * @return the edges of the shortest path between the given start and end
     *  vertices. The result will be an empty list if no path has been found.
     */
    public final static EdgeList shortestPath(final NodeComparator graph,
        final Node source, final Node target, final boolean directed,
        final EdgeMap2 edgeDistanceMap)
    {
        return shortestPath(graph,source,target,directed,
            edgeWeights(graph,edgeDistanceMap));
    }

    /**
     * Computes the shortest path length between the given source and target 
     * nodes using a data map storage for the paths. Calling this method is 
     * equivalent to
     * <pre>
     * double[] edgeDistances = edgeWeights(graph, edgeDistanceMap);
     * Edge[] parents = newEdgeArray(graph);
     * double result = pathLength(graph, source, target, directed, edgeDistances, parents);
     * storeEdges(graph, parents, parentEdgeMap);
     * return result;
     * </pre>
     *
     * @param graph the input graph.
     * @param source the start vertex.
     * @param target the end vertex.
     * @param directed <code>true</code> if edges should be treated as directed
     * @param edgeDistanceMap the data provider that provides edge distances.
     * @param parentEdgeMap a node map that receives the parent edges of the path.
     * @return the distance of the shortest path between the given
     *  start and end vertices. The result is infinite if no path
     *  has been found.
     */
    public final static double pathLengthWithMap(final NodeComparator graph,
        final Node source, final Node target, final boolean directed,
        final EdgeMap2 edgeDistanceMap, final DataMap parentEdgeMap)
    {
        final double[] edgeDistances = edgeWeights(graph,edgeDistanceMap);
        final Edge[] parents = newEdgeArray(graph);
        final double d = pathLength(graph,source,target,directed,edgeDistances,
            parents);
        storeEdges(graph,parents,parentEdgeMap);
        return d;
    }

    /**
     * Computes the shortest distance between the given source and
     * target nodes with a bidirectional Dijkstra search.
     * @param graph the input graph
     * @param source the start node
     * @param target the end node
     * @param directed <code>true</code> if edges should be treated as directed
     * @param edgeDistances the edge weights
     * @param mark an array that receives the parent edges of the path
     * @return the shortest distance between the given source and
     *  target nodes. The result is infinite if no path has been found.
     */
    private static double bidirectionalDistance(final NodeComparator graph,
        final Node source, final Node target, final boolean directed,
        final double[] edgeDistances, final Edge[] mark)
    {
        // Only the entries of path nodes other than source are written to mark. All other entries
        // keep what the caller stored, so pathEdges stops at source only if the caller's entry for
        // it is null.
        final Node[] startPoint = new Node[2];
        startPoint[0] = source;
        startPoint[1] = target;

        final double[][] nodeDistances = new double[2][graph.nodeCount()];
        final Edge[][] parents = new Edge[2][graph.nodeCount()];
        final NodeQueue[] queues = new NodeQueue[2];
        queues[0] = new NodeQueue(graph);
        queues[1] = new NodeQueue(graph);
        queues[0].insert(startPoint[0], 0);
        queues[1].insert(startPoint[1], 0);
        // stays true as long as both searches have not met
        boolean infinity = (source != target);
        // When source equals target, infinity starts false and best starts at 0. The join test
        // then succeeds once the backward search extracts the shared node, and the result is 0.
        double best = 0;
        while (!queues[0].isEmpty() || !queues[1].isEmpty()) {
            // Each round extracts at most one node per direction, so the two searches grow
            // alternately.
            for (int currentIndex = 0;currentIndex<2; currentIndex++) {
                final NodeQueue queue = queues[currentIndex];
                if (queue.isEmpty()) {
                    continue;
                }
                final Node currentNode = queue.removeFirst();
                final int currentNodeIndex = currentNode.index();
                // The searches join here only when the node was already taken from the other
                // search's queue, either as its start node or as a node it reached, and the two
                // distances add up to the best meeting value. nodeDistances entries start at 0, so
                // they are read only for nodes the other search has reached or for its start node.
                if ((currentNode == startPoint[1 - currentIndex]
                    || parents[1 - currentIndex][currentNodeIndex] != null)
                    && !queues[1 - currentIndex].contains(currentNode)
                    && nodeDistances[0][currentNodeIndex] +
                    nodeDistances[1][currentNodeIndex] == best)
                {
                    // join the paths of both searches at the current node
                    Node node = currentNode;
                    // Copies the forward tree from the meeting node back to source into mark.
                    while (node != source) {
                        final int nodeIndex = node.index();
                        mark[nodeIndex] = parents[0][nodeIndex];
                        node = mark[nodeIndex].opposite(node);
                    }
                    node = currentNode;
                    Edge treeEdge;
                    // The backward tree points toward target. Each of its edges is stored at the
                    // node on its far side, so the new mark entries still point back toward
                    // source. For a path s-a-t that meets at a, mark[a] comes from the forward
                    // tree and mark[t] is the edge a-t.
                    while ((treeEdge = parents[1][node.index()]) != null) {
                        node = treeEdge.opposite(node);
                        mark[node.index()] = treeEdge;
                    }
                    return best;
                }
                // In directed mode the search from source goes forward over out-edges and the
                // search from target goes backward over in-edges. In undirected mode both searches
                // take out-edges first and then in-edges.
                boolean inEdges = false;
                Edge edge;
                if (!directed) {
                    edge = currentNode.firstOutEdge();
                    // A node without out-edges starts directly on its in-edges, because the switch
                    // below happens only after an out-edge.
                    if (edge == null) {
                        edge = currentNode.firstInEdge();
                        inEdges = true;
                    }
                } else if (currentIndex == 0) {
                    edge = currentNode.firstOutEdge();
                } else {
                    edge = currentNode.firstInEdge();
                    inEdges = true;
                }
                while (edge != null) {
                    final Node oppositeNode = edge.opposite(currentNode);
                    final int oppositeNodeIndex = oppositeNode.index();
                    final double dist = nodeDistances[currentIndex][currentNodeIndex] +
                        edgeDistances[edge.index()];
                    boolean improved = true;
                    if (parents[currentIndex][oppositeNodeIndex] == null
                        && oppositeNode != startPoint[currentIndex])
                    {
                        nodeDistances[currentIndex][oppositeNodeIndex] = dist;
                        queue.insert(oppositeNode, dist);
                    } else if (dist < nodeDistances[currentIndex][oppositeNodeIndex]) {
                        queue.decreaseKey(oppositeNode, dist);
                        nodeDistances[currentIndex][oppositeNodeIndex] = dist;
                    } else {
                        improved = false;
                    }
                    if (improved) {
                        parents[currentIndex][oppositeNodeIndex] = edge;
                        // A node reached by both searches, or the other search's start node, is a
                        // meeting candidate. best keeps the smallest sum of both distances seen so
                        // far, and the first candidate clears infinity.
                        if ((oppositeNode == startPoint[1 - currentIndex]
                            || parents[1 - currentIndex][oppositeNodeIndex] != null)
                            && (infinity || nodeDistances[0][oppositeNodeIndex] +
                            nodeDistances[1][oppositeNodeIndex] < best))
                        {
                            infinity = false;
                            best =
                                nodeDistances[0][oppositeNodeIndex] +
                                nodeDistances[1][oppositeNodeIndex];
                        }
                    }
                    if (inEdges) {
                        edge = edge.nextInEdge();
                    }else{
                        edge = edge.nextOutEdge();
                    }
                    // After the last out-edge of an undirected node the walk continues with its
                    // in-edges. inEdges keeps this switch from happening twice.
                    if (edge == null && !directed && !inEdges) {
                        edge = currentNode.firstInEdge();
                        inEdges = true;
                    }
                }
            }
        }
        // Clears the target entry so that pathEdges returns an empty list for a target that cannot
        // be reached.
        mark[target.index()] = null;
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Computes, for every node, the shortest path length from the source
     * in a graph whose edge weights may be negative.
     *
     * @param graph the input graph.
     * @param source the start node.
     * @param directed <code>true</code> if edges should be treated as directed
     * @param edgeDistances the edge weights of the graph, may contain negative values.
     * @param nodeDistances an array that receives the distances
     *  from <code>source</code> to all reachable nodes in the graph.
     * @return <code>false</code> if a negative cycle has been found,
     *  <code>true</code> otherwise.
     */
    public final static boolean solveDistances(final NodeComparator graph,
                                               final Node source, final boolean directed,
                                               final double[] edgeDistances, final double[] nodeDistances)
    {
        return solveDistances(graph,source,directed,edgeDistances, nodeDistances,(Edge[])null);
    }

    /**
     * Computes, for every node, the shortest path length from the source
     * in a graph whose edge weights may be negative.
     *
     * @param graph the input graph.
     * @param source the start node.
     * @param directed <code>true</code> if edges should be treated as directed
     * @param edgeDistances the edge weights of the graph, may contain negative values.
     * @param nodeDistances an array that receives the distances
     *  from <code>source</code> to all reachable nodes in the graph.
     * @param parents an array that receives the parent edges of the
     *  shortest path tree, may be <code>null</code>.
     * @return <code>false</code> if a negative cycle has been found,
     *  <code>true</code> otherwise.
     */
    public final static boolean solveDistances(final NodeComparator graph,
        final Node source, final boolean directed, final double[] edgeDistances,
        final double[] nodeDistances, final Edge[] parents)
    {
        final Edge[] mark = parents != null ? parents :
            new Edge[graph.nodeCount()];
        final int nc = graph.nodeCount();
        if (nc == 0) {
            return true;
        }
        int count = 0;
        // The queued flags keep each node in the queue at most once, so nc + 1 slots hold all
        // nodes plus the separator.
        final RingBuffer workQueue1 = new RingBuffer(nc + 1);
        final boolean[] queued = new boolean[nc];
        final double infinity = Double.POSITIVE_INFINITY;
        int i;
        for (i = 0;i<nc; i++) {
            mark[i] = null;
            nodeDistances[i] = infinity;
        }
        nodeDistances[source.index()] = 0;
        workQueue1.add(source);
        queued[source.index()] = true;

        // null separates the rounds in the queue
        workQueue1.add(null);
        // Each polled separator ends one relaxation round. Without a negative cycle the queue
        // drains by the nc-th separator and the method returns true. Example with nc = 2 and one
        // edge source->b: round 1 queues b, round 2 changes nothing, and the second separator
        // finds the queue empty. If nc rounds end with nodes still queued, the loop exits and
        // false follows.
        while (count<nc) {
            final Node candidate = (Node)workQueue1.removeFirst();
            if (candidate == null) {
                count++;
                if (workQueue1.isEmpty()) {
                    // we are done
                    return true;
                }
                workQueue1.add(null);
                continue;
            }
            final int currentIndex = candidate.index();
            // Clearing the flag lets the node be queued again if a later relaxation shortens its
            // distance.
            queued[currentIndex] = false;
            final double currentDist = nodeDistances[currentIndex];
            for (Edge edge = candidate.firstOutEdge(); edge != null; edge =
                edge.nextOutEdge())
            {
                final Node node = edge.target();
                final int oppositeIndex = node.index();
                final double alt = currentDist + edgeDistances[edge.index()];
                // A node takes an edge on first reach or when its path gets shorter. The source
                // takes a parent only through a path back to itself of length below 0.
                if ((mark[oppositeIndex] == null && node != source) || alt <
                    nodeDistances[oppositeIndex])
                {
                    nodeDistances[oppositeIndex] = alt;
                    mark[oppositeIndex] = edge;
                    if (!queued[oppositeIndex]) {
                        workQueue1.add(node);
                        queued[oppositeIndex] = true;
                    }
                }
            }
            if (directed) {
                continue;
            }
            for (Edge edge = candidate.firstInEdge(); edge != null; edge =
                edge.nextInEdge())
            {
                final Node node = edge.source();
                final int oppositeIndex = node.index();
                final double alt = currentDist + edgeDistances[edge.index()];
                if ((mark[oppositeIndex] == null && node != source) || alt <
                    nodeDistances[oppositeIndex])
                {
                    nodeDistances[oppositeIndex] = alt;
                    mark[oppositeIndex] = edge;
                    if (!queued[oppositeIndex]) {
                        workQueue1.add(node);
                        queued[oppositeIndex] = true;
                    }
                }
            }
        }
        // Reaching this point means the rounds ran out, and the method returns false either way. A
        // parent on the source means the cycle runs through it, and the parent edges are then left
        // as they are.
        if (mark[source.index()] != null) {
            return false;
        }
        final boolean[] reachable = new boolean[graph.nodeCount()];
        final boolean[] nonTreeEdges = new boolean[graph.edgeCount()];

        // nonTreeEdges is set for every edge that is not the parent edge of its target. The
        // undirected pass also sets it for every edge that is not the parent edge of its source.
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge edge = ec.edge();
            if (edge != mark[edge.target().index()]) {
                nonTreeEdges[edge.index()] = true;
            }
        }
        if (!directed) {
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                final Edge edge = ec.edge();
                if (edge != mark[edge.source().index()]) {
                    nonTreeEdges[edge.index()] = true;
                }
            }
        }
        Reachability.findReachable(graph,source,directed,nonTreeEdges,reachable);
        final boolean[] visited = new boolean[graph.nodeCount()];
        // Only parent edges change from here on. Each node still queued and not yet visited starts
        // a depth-first walk.
        for (NodeCursor nc1 = graph.nodes(); nc1.ok(); nc1.next()) {
            final Node candidate = nc1.node();
            final int index = candidate.index();
            if (queued[index] && !visited[index]) {
                markReachable(graph,candidate,directed,reachable,visited,mark);
            }
        }
        return false;
    }

    /**
     * Computes, for every node, the shortest path length from the source
     * in a graph whose edge weights may be negative, using data maps to store
     * the result. Calling this method is equivalent to:
     * <pre>
     * double[] edgeValues = edgeWeights(graph, edgeDistanceMap);
     * double[] nodeDistances = newNodeDoubles(graph);
     * Edge[] parents = newEdgeArray(graph);
     * boolean result = solveDistances(graph, source, directed, edgeValues, nodeDistances, parents);
     * storeDoubles(graph, nodeDistances, nodeDistancesMap);
     * storeEdges(graph, parents, parentMap);
     * return result;
     * </pre>
     *
     * @param graph the input graph
     * @param source the start node
     * @param directed <code>true</code> if edges should be treated as directed
     * @param edgeDistanceMap the edge weights of the graph, may contain negative values
     * @param nodeDistancesMap a node map that receives the distances
     *  from <code>source</code> to all reachable nodes in the graph
     * @param parentMap a node map that receives the parent edges
     * @return <code>false</code> if a negative cycle has been found,
     *  <code>true</code> otherwise
     */
    public final static boolean solveDistancesWithMaps(final NodeComparator graph,
        final Node source, final boolean directed,
        final EdgeMap2 edgeDistanceMap, final DataMap nodeDistancesMap,
        final DataMap parentMap)
    {
        final double[] edgeValues = edgeWeights(graph,edgeDistanceMap);
        final double[] nodeDistances = newNodeDoubles(graph);
        final Edge[] parents = newEdgeArray(graph);
        final boolean b = solveDistances(graph,source,directed,
            edgeValues,nodeDistances,parents);
        storeDoubles(graph,nodeDistances,nodeDistancesMap);
        storeEdges(graph,parents,parentMap);
        return b;
    }

    /**
     * Visits all nodes reachable from <code>node</code> that have not been
     * visited yet and stores the connecting edge as parent edge of every
     * newly visited node that is marked in <code>reached</code>.
     * @param graph the input graph
     * @param node the start node
     * @param directed <code>true</code> if edges should be treated as directed
     * @param reached marks the nodes whose parent edge is replaced
     * @param visited marks the visited nodes
     * @param mark the parent edges
     */
    private static void markReachable(final NodeComparator graph, final Node node,
        final boolean directed, final boolean[] reached, final boolean[] visited,
        final Edge[] mark)
    {
        // Each node is visited once. Nodes marked in reached take the edge through which this walk
        // first enters them, and all other nodes keep their parent edge.
        visited[node.index()] = true;
        for (Edge edge = node.firstOutEdge(); edge != null;
            edge = edge.nextOutEdge())
        {
            final Node node1 = edge.target();
            final int index = node1.index();
            if (!visited[index]) {
                if (reached[index]) {
                    mark[index] = edge;
                }
                markReachable(graph,node1,directed,reached,visited,mark);
            }
        }
        if (!directed) {
            for (Edge edge = node.firstInEdge(); edge != null;
                edge = edge.nextInEdge())
            {
                final Node node1 = edge.source();
                final int index = node1.index();
                if (!visited[index]) {
                    if (reached[index]) {
                        mark[index] = edge;
                    }
                    markReachable(graph,node1,directed,reached,visited,mark);
                }
            }
        }
    }

    /**
     * Computes, for every node, the shortest path length from the source,
     * using Dijkstra's algorithm if no edge weight is negative.
     *
     * @param graph the input graph.
     * @param source the start node.
     * @param directed <code>true</code> if edges should be treated as directed
     * @param edgeDistances the edge weights of the graph, may contain negative values.
     * @param nodeDistances an array that receives the distances
     *  from <code>source</code> to all reachable nodes in the graph.
     * @return <code>false</code> if a negative cycle has been found,
     *  <code>true</code> otherwise.
     */
    public final static boolean dijkstraOrSolve(final NodeComparator graph,
        final Node source, final boolean directed,
        final double[] edgeDistances, final double[] nodeDistances)
    {
        return dijkstraOrSolveWithParents(graph,source,directed,edgeDistances,
            nodeDistances,(Edge[])null);
    }

    /**
     * Computes, for every node, the shortest path length from the source.
     * For directed graphs the algorithm for acyclic graphs is tried first;
     * otherwise Dijkstra's algorithm is used if no edge weight is negative.
     *
     * @param graph the input graph.
     * @param source the start node.
     * @param directed <code>true</code> if edges should be treated as directed
     * @param edgeDistances the edge weights of the graph, may contain negative values.
     * @param nodeDistances an array that receives the distances
     *  from <code>source</code> to all reachable nodes in the graph.
     * @param parents an array that receives the parent edges,
     *  may be <code>null</code>.
     * @return <code>false</code> if a negative cycle has been found,
     *  <code>true</code> otherwise.
     */
    public final static boolean dijkstraOrSolveWithParents(
        final NodeComparator graph, final Node source, final boolean directed,
        final double[] edgeDistances, final double[] nodeDistances,
        final Edge[] parents)
    {
        final Edge[] parents0 = parents != null ? parents :
            new Edge[graph.nodeCount()];
        // Directed graphs try the acyclic algorithm first, which accepts negative weights. For a
        // graph with a cycle it returns false without writing anything, and the checks below take
        // over. Undirected graphs never use it.
        if (directed && potentials(graph,source,edgeDistances,
            nodeDistances,parents0))
        {
            return true;
        }
        boolean useDijkstra = true;

        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (edgeDistances[ec.edge().index()]<0) {
                useDijkstra = false;
                break;
            }
        }
        // This branch cannot detect a negative cycle, so it always reports true.
        if (useDijkstra) {
            dijkstra(graph,source,directed,edgeDistances,nodeDistances,
                parents0);
            return true;
        } else {
            return solveDistances(graph,source,directed,edgeDistances,
                nodeDistances,parents0);
        }
    }

    /**
     * Computes, for every node, the shortest path length from the source
     * with data maps to store the result. Calling this method is equivalent to:
     * <pre>
     * double[] edgeValues = edgeWeights(graph, edgeDistanceMap);
     * double[] nodeDistances = newNodeDoubles(graph);
     * Edge[] parents = newEdgeArray(graph);
     * boolean result = dijkstraOrSolveWithParents(graph, source, directed, edgeValues, nodeDistances, parents);
     * storeDoubles(graph, nodeDistances, nodeDistancesMap);
     * storeEdges(graph, parents, parentMap);
     * return result;
     * </pre>
     *
     * @param graph the input graph
     * @param source the start vertex
     * @param directed <code>true</code> if edges should be treated as directed
     * @param edgeDistanceMap the edge weights of the graph, may contain negative values
     * @param nodeDistancesMap a node map that receives the distances
     *  from <code>source</code> to all reachable nodes in the graph
     * @param parentMap a node map that receives the parent edges
     * @return <code>false</code> if a negative cycle has been found,
     *  <code>true</code> otherwise
     */
    public final static boolean dijkstraOrSolveWithMaps(final NodeComparator graph,
        final Node source, final boolean directed,
        final EdgeMap2 edgeDistanceMap, final DataMap nodeDistancesMap,
        final DataMap parentMap)
    {
        final double[] edgeValues = edgeWeights(graph,edgeDistanceMap);
        final double[] nodeDistances = newNodeDoubles(graph);
        final Edge[] parents = newEdgeArray(graph);
        final boolean b = dijkstraOrSolveWithParents(graph,source,directed,
            edgeValues,nodeDistances,parents);
        storeDoubles(graph,nodeDistances,nodeDistancesMap);
        storeEdges(graph,parents,parentMap);
        return b;
    }

    /** 
     * Computes shortest paths for all pairs of nodes in a graph whose edge
     * weights may be negative.
     * @param graph the input graph
     * @param directed <code>true</code> if edges should be treated as directed
     * @param edgeCosts the possibly negative costs of the edges
     * @param nodeDistances receives the distances for all pairs of nodes
     * @return <code>false</code> if a negative cycle has been found,
     *  <code>true</code> otherwise
     */
    public final static boolean allPairs(final NodeComparator graph,
        final boolean directed, final double[] edgeCosts,
        final double[][] nodeDistances)
    {
        // Edge count before any extra edge is added; only this many costs are copied from
        // edgeCosts.
        final int edgeCount = graph.edgeCount();

        // a temporary node connected to all other nodes serves as common source
        final Node extraNode = graph.createNode();
        final EdgeList removeList = new EdgeList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node node = nc.node();
            if (node != extraNode) {
                removeList.push(graph.createEdge(extraNode,node));
            }
        }
        // Sized after the extra edges exist. The first edgeCount entries get the original costs
        // and the remaining entries stay 0, which gives the extra edges weight 0.
        final double[] addedWeights = new double[graph.edgeCount()];
        final double[] nodeMapWeights = new double[graph.nodeCount()];
        final Edge[] mark = new Edge[graph.nodeCount()];

        System.arraycopy(edgeCosts,0,addedWeights,0,edgeCount);
        final boolean b = solveDistances(graph,extraNode,directed,addedWeights,
            nodeMapWeights,mark);
        // The graph is restored before the result is checked, so the extra node and its edges are
        // gone even when a negative cycle makes the method return false.
        while (!removeList.isEmpty()) {
            graph.removeEdge(removeList.pollEdge());
        }
        graph.removeNode(extraNode);
        if (!b) {
            return false;
        }
        // reweight the edges so that no weight is negative
        for (final EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge altEdge = ec.edge();
            final int id = altEdge.index();
            // The new weight h(u) + w - h(v) is never negative, because the distances from the
            // extra node satisfy h(v) <= h(u) + w. Example: h(u) = -3, w = 2, h(v) = -1 gives 0.
            addedWeights[id] = nodeMapWeights[altEdge.source().index()] +
                edgeCosts[id] - nodeMapWeights[altEdge.target().index()];
        }
        for (NodeCursor nc1 = graph.nodes(); nc1.ok(); nc1.next()) {
            final Node startNode = nc1.node();
            // mark only holds scratch parent edges and is overwritten by every run. Each row
            // nodeDistances[i] needs one entry per node.
            dijkstra(graph,startNode,directed,addedWeights,nodeDistances
                [startNode.index()],mark);
        }
        // Undoes the reweighting: d(s,t) = d'(s,t) - h(s) + h(t). Example: d' = 4, h(s) = -2, h(t)
        // = -5 gives 1. Unreachable pairs stay infinite, and the bounds use Math.min because
        // nodeMapWeights still has a slot for the removed extra node.
        for (int j = 0, nodeLength = Math.min(graph.nodeCount(), nodeDistances.length);
            j<nodeLength; j++)
        {
            final double subWeight = nodeMapWeights[j];
            for (int weightIndex = 0, nodeCount1 = Math.min(graph.nodeCount(),nodeMapWeights.length);
                weightIndex<nodeCount1; weightIndex++)
            {
                nodeDistances[j][weightIndex] +=
                    (nodeMapWeights[weightIndex] - subWeight);
            }
        }
        return true;
    }

    /** 
     * Marks the edges that lie on at least one shortest path (counted in
     * edges) between source and target.
     * @param graph the input graph
     * @param source the source node
     * @param target the target node
     * @param directed <code>true</code> if edges should be treated as directed
     * @param criticalEdges an edge map that receives <code>true</code> for
     *  every marked edge
     */
    public final static void markCriticalEdges(final NodeComparator graph,
        final Node source, final Node target, final boolean directed,
        final EdgeMap criticalEdges)
    {
        if (graph.isEmpty()) {
            return;
        }
        final DataMap nodeLayers = LabelMapFactory.nodeMapOf(new int[graph.
            nodeCount()]);
        final DataMap visited = LabelMapFactory.nodeMapOf(new boolean[graph.
            nodeCount()]);
        // nodeLayers receives a layer number for each node, and layers lists the nodes of each
        // layer, starting from source.
        final NodeStack[] layers = Layering.computeLayers(graph,new NodeStack(source),directed,
            nodeLayers,0);

        final int maxLayer = nodeLayers.asInt(target);
        // Marks the edges into target that come from the layer just below it. visited flags their
        // sources as lying on a marked path.
        for (Edge e = target.firstInEdge(); e != null; e = e.nextInEdge()) {
            if (nodeLayers.asInt(e.source()) + 1 == nodeLayers.asInt(e.target())) {
                criticalEdges.setBool(e,true);
                visited.setBool(e.source(),true);
            }
        }
        if (!directed) {
            for (Edge e = target.firstOutEdge(); e != null; e = e.nextOutEdge())
            {
                if (nodeLayers.asInt(e.target()) + 1 == nodeLayers.asInt(e.source())) {
                    criticalEdges.setBool(e,true);
                    visited.setBool(e.target(),true);
                }
            }
        }
        // Walks the layers downward, so a node is handled only after every higher layer that could
        // flag it. Layers below 1 are not walked.
        for (int currentLayer = maxLayer - 1; currentLayer > 0; currentLayer--) {
            for (final NodeCursor nc = layers[currentLayer].cursor(); nc.ok();
                nc.next())
            {
                final Node node = nc.node();
                if (visited.asBoolean(node)) {
                    for (Edge e = node.firstInEdge(); e != null; e = e.
                        nextInEdge())
                    {
                        if (nodeLayers.asInt(e.source()) + 1 ==
                            nodeLayers.asInt(e.target()))
                        {
                            criticalEdges.setBool(e,true);
                            visited.setBool(e.source(),true);
                        }
                    }
                    if (!directed) {
                        for (Edge f = node.firstOutEdge(); f != null; f =
                            f.nextOutEdge())
                        {
                            if (nodeLayers.asInt(f.target()) + 1 ==
                                nodeLayers.asInt(f.source()))
                            {
                                criticalEdges.setBool(f,true);
                                visited.setBool(f.target(),true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects a path between source and target with a {@link PathSearch}.
     *
     * @param graph the input graph
     * @param allowedParts a data provider for the search
     * @param source the start node
     * @param target the end node
     * @param mode an integer parameter passed to the search
     * @return the collected path
     */
    public final static CoordinateList pathList(final NodeComparator graph,
        final EdgeMap2 allowedParts, final Node source, final Node target,
        final int mode)
    {
        return new PathSearch().collect(graph,allowedParts,source,target,
            mode);
    }

    /** 
     * Returns an iterator over a path between source and target computed by
     * a {@link PathSearch}.
     * @param graph the input graph
     * @param allowedParts a data provider for the search
     * @param source the start node
     * @param target the end node
     * @param mode an integer parameter passed to the search
     * @return an iterator over the path
     */
    public final static CoordinateIterator pathIterator(final NodeComparator graph,
        final EdgeMap2 allowedParts, final Node source, final Node target,
        final int mode)
    {
        return new PathSearch().iterate(graph,allowedParts,source,target,
            mode);
    }

    /** 
     * Creates an edge weight array in which every weight is <code>1.0</code>.
     * @param graph the input graph
     * @return an array with one entry per edge
     */
    public final static double[] unitWeights(final NodeComparator graph)
    {
        final double[] weights = new double[graph.edgeCount()];
        for (int i = 0; i<graph.edgeCount(); ++i) {
            weights[i] = 1.0;
        }
        return weights;
    }

    /**
     * Creates a node list of the path given by the parent edges, starting at
     * the target node.
     */
    public final static NodeStack pathNodes(final Node source,
        final Node target, final Edge[] parents)
    {
        return pathNodes(source,target,SelectionHelper.nodeObjects(parents));
    }

    /**
     * Creates a node list of the path given by the parent edges, starting at
     * the target node.
     */
    public final static NodeStack pathNodes(final Node source,
        Node target, final EdgeMap2 parents)
    {
        final NodeStack path = new NodeStack();
        Edge e = (Edge)parents.getObject(target);
        // A target without a parent gives an empty list, which includes target equal to source.
        // The walk ends at the first node without a parent, not at source.
        if (e != null) {
            path.push(target);
            while (e != null) {
                target = e.opposite(target);
                path.push(target);
                e = (Edge)parents.getObject(target);
            }
        }
        return path;
    }

    /**
     * Creates an edge list of the path given by the parent edges.
     */
    public final static EdgeList pathEdges(final Node source,
        final Node target, final Edge[] parents)
    {
        return pathEdges(source,target,SelectionHelper.nodeObjects(parents)); 
    }

    /**
     * Creates an edge list of the path given by the parent edges.
     */
    public final static EdgeList pathEdges(final Node source,
        Node target, final EdgeMap2 mark)
    {
        final EdgeList path = new EdgeList();
        // The walk ends at the first node whose entry is null.
        for (Edge e = (Edge)mark.getObject(target); e != null; e = (Edge)mark.getObject(
            target))
        {
            path.push(e);
            target = e.opposite(target);
        }
        return path;
    }

    /**
     * Copies the edge weights of a data provider into an array.
     * @param graph the input graph.
     * @param wrapee the data provider that holds the edge weights.
     * @return an array indexed by edge index.
     */
    private static double[] edgeWeights(final NodeComparator graph, 
            final EdgeMap2 wrapee)
    {
        final double[] dist = new double[graph.edgeCount()];
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge id = ec.edge();
            dist[id.index()] = wrapee.asDouble(id);
        }
        return dist;
    }

    /**
     * Copies the node weights of a data provider into an array.
     * @param graph the input graph.
     * @param wrapee the data provider that holds the node weights.
     * @return an array indexed by node index.
     */
    private static double[] nodeWeights(final NodeComparator graph, final EdgeMap2 wrapee)
    {
        final double[] dist = new double[graph.nodeCount()];
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node id = nc.node();
            dist[id.index()] = wrapee.asDouble(id);
        }
        return dist;
    }

    private static double[] newNodeDoubles(final NodeComparator graph) {
        return new double[graph.nodeCount()];
    }

    private static Edge[] newEdgeArray(final NodeComparator graph) {
        // Holds one parent edge per node, hence the node count.
        return new Edge[graph.nodeCount()];
    }

    private static void storeDoubles(final NodeComparator graph, final double[] values,
        final DataMap map)
    {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node id = nc.node();
            map.setDouble(id,values[id.index()]);
        }
    }

    private static void storeEdges(final NodeComparator graph, final Edge[] values,
        final DataMap map)
    {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node id = nc.node();
            // The source and unreached nodes get null.
            map.set(id,values[id.index()]);
        }
    }

    /** 
     * Collects the nodes and edges that are within a certain number of edges
     * from a start node. If <code>nodeSet</code> is given, only the nodes and
     * edges on shortest paths from the start node to the collected nodes
     * accepted by <code>nodeSet</code> are kept.
     * @param graph the input graph
     * @param startNode the node from which the search is started
     * @param nodeSet tells which collected nodes are targets, may be <code>null</code>
     * @param directed <code>true</code> if edges should be treated as directed
     * @param dist the maximum number of edges
     * @param etl receives the collected edges, may be <code>null</code>
     * @param ntl receives the collected nodes, may be <code>null</code>
     */
    public final static void collectNodes(final NodeComparator graph,
        final Node startNode, final EdgeMap2 nodeSet, final boolean directed,
        final int dist, final EdgeList etl, final NodeStack ntl)
    {
        // With no output list, or a distance below 1, the method returns before clearing, so the
        // given lists keep their content.
        if (startNode == null || dist < 1 || (etl == null && ntl == null)) {
            return;
        }

        if(ntl != null)
            ntl.clear();
        if(etl != null){
            etl.clear();
        }

        // Without ntl the collected nodes still need a list for the second phase.
        final NodeStack tmpList =  ntl != null ? ntl : new NodeStack();
        // nodeMap stores the edge count plus 1, so 0 means not seen: the start node has 1 and its
        // neighbours get 2.
        final DataMap nodeMap = LabelMapFactory.nodeMapOf(new int[graph.nodeCount()]);
        // Each node enters the queue once, plus the fence, so node count + 1 slots are enough.
        final RingBuffer queue = new RingBuffer(graph.nodeCount() + 1);
        // separates the nodes of consecutive distances in the queue
        final Object fence = new Object();
        queue.add(startNode);
        queue.add(fence);
        nodeMap.setInt(startNode,1);
        tmpList.add(startNode);
        // edgeDist is the value given to the nodes found next, one more than the value of the
        // nodes being expanded.
        int edgeDist = 2;
        // The fence never leaves the queue, so a size of 1 means only the fence is left.
        while (queue.size() > 1) {
            // Meeting the fence means one level is finished, and the fence moves to the back.
            // Example with dist = 1: the start node's neighbours get 2, then the fence is met with
            // edgeDist 2 > 1 and the search stops with only nodes one edge away.
            if (queue.peek() == fence) {
                queue.add(queue.removeFirst());
                if (edgeDist > dist) {
                    break;
                }
                edgeDist++;
            }
            final Node node = (Node)queue.removeFirst();
            for (Edge edge = node.firstOutEdge(); edge != null;
                edge = edge.nextOutEdge())
            {
                final Node neighbour = edge.target();
                final int nodeEdgeDist = nodeMap.asInt(neighbour);
                if (nodeEdgeDist == 0) {
                    queue.add(neighbour);
                    nodeMap.setInt(neighbour,edgeDist);
                    if(etl != null)
                        etl.add(edge);
                    tmpList.add(neighbour);
                } else if (nodeEdgeDist == edgeDist) {
                    if(etl != null)
                        etl.add(edge);
                }
            }
            if (directed) {
                continue;
            }
            for (Edge edge = node.firstInEdge(); edge != null;
                edge = edge.nextInEdge())
            {
                final Node neighbour = edge.source();
                final int nodeEdgeDist = nodeMap.asInt(neighbour);
                if (nodeEdgeDist == 0) {
                    queue.add(neighbour);
                    nodeMap.setInt(neighbour,edgeDist);
                    if(etl != null)
                        etl.add(edge);
                    tmpList.add(neighbour);
                } else if (nodeEdgeDist == edgeDist) {
                    if(etl != null)
                        etl.add(edge);
                }
            }
        }
        if (nodeSet == null) {
            return;
        }
        // walk back from the accepted nodes; negative values mark kept nodes
        queue.clear();
        // tmpList may be ntl itself, so it is read fully before ntl is cleared below.
        for (final NodeCursor nc = tmpList.cursor(); nc.ok(); nc.next()) {
            final Node candidate = nc.node();
            if (nodeSet.asBoolean(candidate)) {
                // A negative value marks a node as kept and queued; its absolute value is still
                // its level.
                nodeMap.setInt(candidate,-nodeMap.asInt(candidate));
                queue.add(candidate);
            }
        }
        if(ntl != null)
            ntl.clear();
        if(etl != null)
            etl.clear();
        while (!queue.isEmpty()) {
            final Node node = (Node)queue.removeFirst();
            final int nodeDist = -nodeMap.asInt(node);
            if (ntl != null) {
                ntl.add(node);
            }

            for (Edge edge = node.firstInEdge(); edge != null; edge =
                edge.nextInEdge())
            {
                final Node neighbour = edge.source();
                final int nodeEdgeDist = nodeMap.asInt(neighbour);
                // A neighbour already kept one level closer adds the edge but is not queued again.
                if (nodeEdgeDist < 0 && (-nodeEdgeDist + 1) == nodeDist) {
                    if (etl != null) {
                        etl.add(edge);
                    }
                } else if (nodeEdgeDist > 0 && (nodeEdgeDist + 1) == nodeDist) {
                    if(etl != null)
                        etl.add(edge);
                    queue.add(neighbour);
                    nodeMap.setInt(neighbour,-nodeEdgeDist);
                }
            }
            if (directed) {
                continue;
            }
            for (Edge edge = node.firstOutEdge(); edge != null; edge =
                edge.nextOutEdge())
            {
                final Node neighbour = edge.target();
                final int nodeEdgeDist = nodeMap.asInt(neighbour);
                if (nodeEdgeDist < 0 && (-nodeEdgeDist + 1) == nodeDist) {
                    if (etl != null) {
                        etl.add(edge);
                    }
                } else if (nodeEdgeDist > 0 && (nodeEdgeDist + 1) == nodeDist) {
                    if(etl != null)
                        etl.add(edge);
                    queue.add(neighbour);
                    nodeMap.setInt(neighbour,-nodeEdgeDist);
                }
            }
        }
    }

	/**
	 * Computes two edge disjoint shortest paths in a graph.
	 *
	 * @param graph the input graph
	 * @param source the start node of the paths
	 * @param target the end node of the paths
	 * @param directed <code>true</code> if edges should be treated as directed
	 * @param edgeDistances the edge costs
	 * @return an <code>EdgeList[]</code> with the two edge disjoint paths or
	 * <code>null</code> if no two such paths have been found.
	 */
    public final static EdgeList[] disjointPaths(final NodeComparator graph,
        final Node source, final Node target, final boolean directed, final EdgeMap2 edgeDistances)
    {
        final ReducedGraph reducedGraph = new ReducedGraph(graph);
        final EdgeMap distances = LabelMapFactory.newEdgeMap();
        reducedGraph.reduceCosts(reducedGraph.edges(),edgeDistances,distances);
        final EdgeList[] disjointPaths = disjointPathPair(reducedGraph,
            reducedGraph.mapNode(source),reducedGraph.mapNode(target),
            directed,distances);
        // The paths were found on reducedGraph, and mapEdges translates them back to edges of
        // graph.
        return disjointPaths != null ?
            new EdgeList[]{reducedGraph.mapEdges(disjointPaths[0]),reducedGraph.mapEdges(disjointPaths[1])} : 
            null;
    }

    /**
     * Computes two edge disjoint paths between the given 
     * source and target nodes.
     *
     * @param graph the input graph
     * @param source the start vertex
     * @param target the end vertex
     * @param directed <code>true</code> if edges should be treated as directed
     * @param edgeDists the edge costs
     * @return an <code>EdgeList[]</code> with the two edge disjoint paths or
     * <code>null</code> if no two such paths have been found.
     */
    private static EdgeList[] disjointPathPair(final NodeComparator graph,
        final Node source, final Node target, final boolean directed, EdgeMap2 edgeDists)
    {
        final EdgeList reverseEdges = new EdgeList();
        EdgeMap reducedCosts = LabelMapFactory.newEdgeMap();
        EdgeMap originalEdges = null;

        // in the undirected case every edge gets a reversed twin
        if (!directed) {
            originalEdges = LabelMapFactory.newEdgeMap();
            final EdgeCursor ec = graph.edges();
            // The loop runs a fixed count of the original edges instead of running until the
            // cursor ends, so twins created in this loop are not handled themselves.
            for (int count = graph.edgeCount(); count > 0; count--) {
                final Edge id = ec.edge();
                reducedCosts.setDouble(id,edgeDists.asDouble(id));
                final Edge opposite = graph.createEdge(id.target(),id.source());
                // originalEdges lets mapEdge report the original edge wherever a path uses a twin.
                originalEdges.set(opposite,id);
                reverseEdges.add(opposite);
                reducedCosts.setDouble(opposite,edgeDists.asDouble(id));
                ec.next();
            }
            // From here on edgeDists also covers the twins, and reducedCosts becomes a fresh map
            // for the reduced costs.
            edgeDists = reducedCosts;
            reducedCosts = LabelMapFactory.newEdgeMap();
        }

        final DataMap distanceMap = LabelMapFactory.newNodeMap();
        final DataMap parentMap = LabelMapFactory.newNodeMap();

        // compute shortest path from source to target
        dijkstraOrSolveWithMaps(graph,source,true,edgeDists,
            distanceMap,parentMap);
        // Without a first path the twins are removed at once, and the graph is left as it was.
        if (parentMap.getObject(target) == null) {
            for (EdgeCursor re = reverseEdges.cursor(); re.ok(); re.next())
            {
                graph.removeEdge(re.edge());
            }
            return null;
        }

        // compute reduced costs and hide the edges into the source
        final EdgeRestorer restorer = new EdgeRestorer(graph);
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge id = ec.edge();
            final double sourceDistance = distanceMap.asDouble(id.source());
            final double targetDistance = distanceMap.asDouble(id.target());
            // The reduced cost c + d(u) - d(v) is 0 on every edge of the first path. Example: d(u)
            // = 2, c = 3, d(v) = 5 gives 0.
            reducedCosts.setDouble(id,edgeDists.asDouble(id) - targetDistance +
                sourceDistance);
            // Edges into source are of no use to a path that starts there. They stay hidden until
            // restore().
            if (id.target() == source) {
                restorer.add(id);
            }
        }

        // reverse the edges of the first path; 1 marks a reversed edge
        final EdgeMap pathMarks = LabelMapFactory.newEdgeMap();
        for (EdgeCursor e = pathEdges(source,target,parentMap).cursor(); e.ok();
            e.next())
        {
            final Edge id = e.edge();
            // Path edges have reduced cost 0, so reversing them adds no negative weight for the
            // second search.
            graph.reverseEdge(id);
            pathMarks.setInt(id,1);
        }

        // compute the second path
        final DataMap parentMap2 = LabelMapFactory.newNodeMap();
        dijkstraOrSolveWithMaps(graph,source,true,reducedCosts,
            LabelMapFactory.newNodeMap(),parentMap2);
        EdgeList[] paths = null;
        if (parentMap2.getObject(target) != null) {
            // 2 marks reversed edges that are used by the second path
            for (EdgeCursor pe = pathEdges(source,target,parentMap2).cursor(); pe.ok();
                pe.next())
            {
                final Edge id = pe.edge();
                // A first-path edge that the second path walks backward cancels out. Mark 2 tells
                // pathEdgesFrom to switch trees at that edge.
                if (pathMarks.asInt(id) == 1) {
                    pathMarks.setInt(id,2);
                }
            }

            paths = new EdgeList[2];
            // paths[0] follows parentMap2 from target and switches to parentMap at edges marked 2.
            // paths[1] does the reverse.
            paths[0] = pathEdgesFrom(graph,source,target,parentMap2,parentMap,
                pathMarks,originalEdges);
            paths[1] = pathEdgesFrom(graph,source,target,parentMap,parentMap2,
                pathMarks,originalEdges);
        }

        restorer.restore();

        // undo the reversal of the first path
        for (EdgeCursor candidate = graph.edges(); candidate.ok();
            candidate.next())
        {
            final Edge id = candidate.edge();
            // Marks 1 and 2 both denote reversed first-path edges, so all of them are turned back.
            if (pathMarks.asInt(id) != 0) {
                graph.reverseEdge(id);
            }
        }

        // remove the reversed twins
        for (EdgeCursor candidate = reverseEdges.cursor(); candidate.ok();
            candidate.next())
        {
            // The twins are removed last, after the reversal has been undone.
            graph.removeEdge(candidate.edge());
        }

        return paths;
    }

    /** 
     * Creates a path, represented by an edge list, by following parent edges
     * from target back to source. Where an edge marked with 2 is met, the
     * walk continues with the other parent map.
     */
    private static EdgeList pathEdgesFrom(
        final NodeComparator graph, final Node source, final Node target,
        DataMap treePred, DataMap treeSucc,
        final EdgeMap2 offTree, final EdgeMap2 reverse)
    {
        final EdgeList path = new EdgeList();
        // Callers only ask for a path whose target has a parent in treePred, so first is not null.
        final Edge first = (Edge)treePred.getObject(target);
        path.push(mapEdge(first,reverse));
        Node v = first.opposite(target);
        while (v != source) {
            Edge id = (Edge)treePred.getObject(v);
            // At an edge marked 2 the walk changes to the other tree and takes that tree's parent
            // of v instead.
            if (offTree.asInt(id) == 2) {
                final DataMap tmp = treePred;
                treePred = treeSucc;
                treeSucc = tmp;
                id = (Edge)treePred.getObject(v);
            }
            path.push(mapEdge(id,reverse));
            v = id.opposite(v);
        }
        return path;
    }

    private static Edge mapEdge(final Edge id, final EdgeMap2 reverse) {
        // In directed mode there are no twins and reverse is null.
        if (reverse != null) {
            final Edge i = (Edge)reverse.getObject(id);
            if (i != null) {
                return i;
            }
        }
        return id;
    }
}
