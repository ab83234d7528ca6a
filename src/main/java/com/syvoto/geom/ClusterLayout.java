/*
 * Splits a graph into clusters by repeatedly removing the candidate edge with the highest weight,
 * and keeps the cluster assignment with the best modularity score. computeOrdering drives the
 * process. It groups nodes by their starting cluster index and lets ComponentSplitter fill a
 * per-edge weight map for each cluster. It then loops: select an edge, remove it, check with
 * splitComponent whether its cluster fell apart, and rescore. The node-to-cluster DataMap, the
 * per-cluster node lists and the per-cluster BestCandidate list stay aligned, so position i always
 * describes cluster i. Each helper reads CoordinateList.stopRequested once on entry and cuts its
 * loops short when it is set.
 */
package com.syvoto.geom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ClusterLayout {
    /**
     * Holds the heaviest edge of one cluster with its weight; bestValue stays -1 and bestEdge null
     * when the cluster offered no edge, so such an entry loses to any non-negative weight in
     * selectBestEdge.
     */
    private static class BestCandidate {
        double bestValue;
        Edge   bestEdge;
        BestCandidate() {
          super();
        }
    }

    /** Set edge weight to 0 for those edges that have leaves as target or source. */
    private static void zeroLeafWeights(final List<Object> currentCandidates, final EdgeMap weight) {
        final boolean b = CoordinateList.stopRequested;
        for (final  Edge e: (List<Edge>)(List)currentCandidates) {
            // A node of degree 1 has only this edge, so cutting it would split off a single node;
            // weight 0 ranks such edges below every positively weighted candidate.
            if (e.source().degree() == 1 || e.target().degree() == 1) {
                weight.setWeight(e, 0.0);
            }
            if (b) return;
        }
    }

    /** Add all edges that were deleted from the EdgeList. */
    private void restoreEdges(final NodeComparator graph, final Edge[] edges) {
        final boolean b = CoordinateList.stopRequested;
        // Only edges missing from the graph are added back, so edges that were never removed are
        // not added twice.
        for (int i = (edges.length - 1); i >= 0; i--) {
            if (!graph.contains(edges[i])) {
                graph.restoreEdge(edges[i]);
            }
            if (b) return;
        }
    }

    /** Copy all node indices to a snapshot. */
    private void copyIndices(final NodeComparator graph, final DataMap index,final DataMap indexCopy) {
        final boolean b = CoordinateList.stopRequested;
        // computeOrdering uses this in both directions: to snapshot the best clustering, and to
        // write that snapshot back into the caller's map at the end.
        for (NodeCursor nc= graph.nodes(); nc.ok(); nc.next()) {
            indexCopy.setIndex(nc.node(), index.getIndex(nc.node()));if (b) break;
        }
    }

    /** Collect all edges of the given nodes in a list. */
    private static ArrayList flattenEdgeChains(final List<Object> nodes) {
        final boolean b = CoordinateList.stopRequested;
        final ArrayList list = new ArrayList();
        for (final Node node: (List<Node>)(List)nodes) {
            // Follows each node's own edge chain from firstEdge through next; the collected edges
            // become the candidate set that the weight helpers and ComponentSplitter work on.
            for (Edge f = node.firstOutEdge(); f != null; f = f.nextOutEdge()) {
                list.add(f);
                if (b) {
                    break;
                }
            }
            if (b) break;
        }
        return list;
    }

    /** Set weight to 0 for the given edges. */
    private void zeroWeights(final List<Object> edges, final EdgeMap weight) {
        final boolean b = CoordinateList.stopRequested;
        // Clears the old weights of a cluster's candidates before ComponentSplitter reweights them
        // after a removal.
        for (final Object next: edges) {
            weight.setWeight(next, 0.0);if (b) break;
        }
    }

    /** Get a shallow copy of the given list. */
    private ArrayList copyList(final ArrayList elist) {
        final boolean b = CoordinateList.stopRequested;
        // The copy lets splitComponent loop over a cluster's nodes while it removes split-off
        // nodes from the live list held in nodelist.
        final ArrayList copy = new ArrayList();
        for (Iterator i = elist.iterator(); i.hasNext(); ) {
            if (b)
                return copy;
            copy.add(i.next());
            if (b) {
                break;
            }
        }
        return copy;
    }

    /** Get a list of candidate lists. */
    private List<Object> partitionNodes(final NodeComparator graph, final DataMap index,final int components) {
        final boolean b = CoordinateList.stopRequested;

        final List candidateLists = new ArrayList();

        // One empty list per cluster is created first, so list position equals cluster index;
        // every node's index must therefore lie in 0 to components - 1, or get throws
        // IndexOutOfBoundsException.
        for (int j = 0; j < components; j++) {
            candidateLists.add(new ArrayList());
            if (b) {
                break;
            }
        }

        if (components == 1) {
            final ArrayList candidateList = (ArrayList)candidateLists.get(0);
            for (NodeCursor nc= graph.nodes(); nc.ok(); nc.next()) {
                if (b) return candidateList;
                candidateList.add(nc.node());
            }
            return candidateLists;
        }

        for (NodeCursor nc= graph.nodes(); nc.ok(); nc.next()) {
            // Each node is appended to the list at its cluster index, e.g. nodes with indices 0,
            // 1, 0 give lists [n0, n2] and [n1].
            final ArrayList a = (ArrayList)candidateLists.get(index.getIndex(nc.node()));
            if (b) return a;
            a .add(nc.node());

        }
        return candidateLists;
    }

    /** Compute the modularity. */
    private double modularity(final Edge[] edges, final DataMap index,final int components,final boolean undirected) {
        final boolean b  =CoordinateList.stopRequested;
        final int edgeCount = edges.length;
        // Compute adjacency matrix.

        final double[][] adjacencyMatrix = new double[components][components];
        int i = 0;
        int compI = 0;
        int srcIndex = 0;

        // Entry [p][q] counts edges from cluster p to cluster q. With undirected set, each edge is
        // counted once at [source][target]. Otherwise it is counted at both [p][q] and [q][p], and
        // the diagonal is halved afterwards, so an edge inside one cluster still counts once.
        if (undirected) {
            for (i = edgeCount - 1; i >= 0; i--) {
                compI = index.getIndex(edges[i].source());
                srcIndex = index.getIndex(edges[i].target());
                adjacencyMatrix[compI][srcIndex]++;
                if (b) break;
            }
        } else {
            for (i = edgeCount - 1; i >= 0; i--) {
                compI = index.getIndex(edges[i].source());
                srcIndex = index.getIndex(edges[i].target());
                adjacencyMatrix[compI][srcIndex]++;
                adjacencyMatrix[srcIndex][compI]++;
                if (b) break;
            }

            for (i = components - 1; i >= 0; i--) {
                adjacencyMatrix[i][i] /= 2.0;
                if (b) break;
            }
        }

        // Computes modularity

        double edgeSum = 0.0;
        double expected = 0.0;
        double rows = 0;
        double cols = 0;
        // The score is the sum of a[i][i] divided by m, minus the sum over clusters of rowSum(i)
        // times colSum(i) divided by m squared. Example, undirected, m = 4, matrix [[2,1],[0,1]]:
        // 3/4 - (3*2 + 1*2)/16 = 0.75 - 0.5 = 0.25.
        for (i = components - 1; i >= 0; i--) {
            edgeSum += adjacencyMatrix[ i][ i];
            rows = 0;
            cols = 0;
            if (b) break;
            for (int j = components - 1; j >= 0; j--) {
                rows += adjacencyMatrix[i][j];
                cols += adjacencyMatrix[j][i];
                if (b) break;
            }
            expected += rows * cols;
            if (b) break;
        }
        // edgeCount is never 0 here, because computeOrdering returns before scoring when the graph
        // has no edges.
        edgeSum /= edgeCount;
        expected /= (double) (edgeCount * edgeCount);
        return edgeSum - expected;
    }

    /** Split component. */
    private int splitComponent(final NodeComparator graph, final List child,final DataMap index,
                               final List nodelist,final int components) {
        final boolean b = CoordinateList.stopRequested;
        boolean v =false;
        // visited is indexed by Node.index(), so node indices must stay below nodeCount. It is
        // filled starting from the first node of child after the selected edge has already left
        // the graph.
        final boolean[] visited = new boolean[graph.nodeCount()];

        // compute all nodes of the component marked by the starting nodes

        PortCounter.markReachable(graph, (Node)child.get(0),false, visited, (boolean[])null);

        //now add a new list to nodelist with all nodes that are not visited
        for (final Node w: (List<Node>)child) {
            // The first unmarked node shows the cluster fell apart. All unmarked nodes then get
            // index components, move into a new list appended to nodelist, and components + 1 is
            // returned; if every node was marked, components is returned unchanged, which the
            // caller reads as no split.
            v = visited[w.index()];
            if(!v){
                final List h = new ArrayList();
                // hNodelist is the live list of the cluster being split, while child is a copy, so
                // removing from hNodelist does not disturb the loop over child.
                final List hNodelist = (List)nodelist.get(index.getIndex((Node)child.get(0)));
                for (final Node k: (List<Node>)child) {
                    v = visited[k.index()];if (b) return v ? 1 : 0;
                    if(!v){
                        index.setIndex(k, components);
                        h.add(k);
                        final int r = hNodelist.indexOf(k);
                        if (r >= 0) {
                            hNodelist.remove(r);
                        }
                    }
                    if (b) break;
                }
                // The new list lands at position components, matching the index just given to its
                // nodes.
                nodelist.add(h);
                return components + 1;
            }
        }
        return components;
    }

    /** Find edge with maximum weight. */
    private BestCandidate findMaxEdge(final List<Object> candidates, final EdgeMap weight) {
        final boolean b  =CoordinateList.stopRequested;
        double evalue;
        // The first edge with the strictly greatest weight is kept, so ties go to the earlier
        // edge; an empty list leaves bestValue -1 and bestEdge null.
        double bestValueMax = -Double.MAX_VALUE;
        final BestCandidate bestedge = new BestCandidate();
        bestedge.bestValue = -1.0;
        for (final Object next: candidates) {
            if (weight.getWeight(next) > bestValueMax) {
                evalue = weight.getWeight(next);
                bestValueMax = evalue;
                bestedge.bestValue = evalue;
                bestedge.bestEdge = (Edge)next;
            }
            if (b) break;
        }
        return bestedge;
    }

    /** Select an edge from the cluster to remove. */
    private Edge selectBestEdge(final List<Object> bestCandidates, final List<Object> candidatesList,
                                final EdgeMap weight, final DataMap index, final boolean splitCluster,
                                final int choosenCluster) {
        final boolean b  =CoordinateList.stopRequested;
        double evalue;
        // choosenCluster is -1 only on the first call; the entries built by computeOrdering are
        // then compared as they are, and candidatesList is not read.
        if (choosenCluster != -1) {
            if (!splitCluster) {
                // The last removal did not split the choosen cluster,
                // so only its best edge is recomputed.
                double bestValueMax1 = -Double.MAX_VALUE;
                final BestCandidate bestEdge =new BestCandidate();

                bestEdge.bestValue = -1.0;

                for (final Edge currentEdge: (List<Edge>)(List)candidatesList) {
                    evalue = weight.getWeight(currentEdge);if (b) return null;
                    if (evalue > bestValueMax1) {
                        evalue = weight.getWeight(currentEdge);
                        bestValueMax1 = evalue;
                        bestEdge.bestValue = evalue;
                        bestEdge.bestEdge = currentEdge;
                    }
                    if (b) break;
                }

                bestCandidates.set(choosenCluster, bestEdge);
            } else {
                // Candidates List contains edges of just splitted
                // choosen cluster.
                double bestValueMax1 = -Double.MAX_VALUE;
                double maxFree = -Double.MAX_VALUE;
                final BestCandidate bestEdge =new BestCandidate(); //container for the real best edge
                final BestCandidate freeEdge =new BestCandidate(); //container for the best free  edge
                bestEdge.bestValue = -1.0;
                freeEdge.bestValue = -1.0;

                Edge currentEdge;
                for (final Iterator j = candidatesList.iterator(); j.hasNext(); ) {
                    currentEdge = (Edge)j.next();
                    // An edge whose source still carries choosenCluster belongs to the part that
                    // kept the old index; any other edge belongs to the part split off. That
                    // part's best goes into an entry appended at the end, which lands at position
                    // components because the list held one entry per old cluster.
                    if ((index.getIndex(currentEdge.source())) == choosenCluster) {
                        //current edge is an edge in the choosen cluster,
                        //therefor we add current edge to bestedge if appropriate
                        if (weight.getWeight(currentEdge) > bestValueMax1) {
                            bestValueMax1 = weight.getWeight(currentEdge);
                            bestEdge.bestEdge = currentEdge;
                            bestEdge.bestValue = bestValueMax1;

                        }
                    } else if (weight.getWeight(currentEdge) > maxFree) {
                        // edges outside the choosen cluster are candidates
                        // for the best free edge
                        maxFree = weight.getWeight(currentEdge);
                        freeEdge.bestEdge = currentEdge;
                        freeEdge.bestValue = maxFree;
                    }
                    if (b) break;
                }
                bestCandidates.set(choosenCluster, bestEdge);
                bestCandidates.add(freeEdge);

            }
        }

        // Returns the heaviest edge among all per-cluster bests, ties keeping the earlier cluster;
        // e.g. bests of 0.4, -1 and 0.7 pick the 0.7 edge.
        double bestValue = -Double.MAX_VALUE;
        Edge bestEdge = null;
        final Iterator e = bestCandidates.iterator(); //contains best cluster edge, the best free edge
        while (e.hasNext()) {
         final BestCandidate currBestEdge= (BestCandidate)e.next();
            evalue = currBestEdge.bestValue;

         if (evalue > bestValue) {
          bestValue=evalue;
             bestEdge = currBestEdge.bestEdge;
             if (b) break;
         }
        }
        return bestEdge;
    }

    /**
     * commIndex is read as each node's starting cluster and, on return, holds the best-scoring
     * assignment seen. The result is that assignment's cluster count, or 0 if no assignment was
     * scored; a non-null weight is handed to ComponentSplitter as an extra input.
     */
    int computeOrdering(final NodeComparator graph, final DataMap commIndex,final int minCount, final int maxCount,
                        final boolean undirected,final EdgeMap2 weight)  {
        final boolean b = CoordinateList.stopRequested;
        // With no edges nothing can be removed, so the starting component count is returned
        // directly.
        if (graph.edgeCount() == 0) {
            return PortCounter.count(graph, commIndex);
        }
        // Store all edges of the graph g in a list edges
        final Edge[] edges = graph.getEdgeArray();

        // Determine the components.
        int components = PortCounter.count(graph, commIndex);

        //maps components with listofNodes
        final List nodelist = partitionNodes(graph, commIndex, components);

        final List candidate  = new ArrayList();
        int compClust = 0;
        double modMax = -Double.MAX_VALUE;

        // Overwritten only when a strictly higher modularity is seen, so the earliest of equally
        // good partitions is kept.
        final DataMap bestClustering = LabelMapFactory.nodeMapOf(new int[graph.nodeCount()]);

        // The starting partition is checked only against minCount; partitions found later must
        // also stay at or below maxCount.
        if (components >= minCount) {
            final double modularity = modularity(edges, commIndex, components, undirected);
            copyIndices(graph, commIndex, bestClustering);
            modMax = modularity;
            compClust = components;
        }

        // Compute candidatelist for connectivity in each cluster
        // and remember the best candidate for each cluster.
        final EdgeMap weightCopy = graph.createEdgeMap();
        ArrayList currentCandidates = null;
        boolean splitCluster = false;
        int choosenCluster = -1;
        double evalue;
        // One BestCandidate per cluster is appended in nodelist order, giving the index alignment
        // selectBestEdge relies on.
        for (final Iterator i =nodelist.iterator();i.hasNext();) {
            final List candidateList = (List)i.next();

            currentCandidates = flattenEdgeChains(candidateList);

            if (weight == null) {
                ComponentSplitter.split(graph, candidateList, currentCandidates, weightCopy, undirected);
                if (b) {
                    ComponentSplitter.split(graph, candidateList, currentCandidates, weightCopy, undirected, weight);
                }
            } else {
                ComponentSplitter.split(graph, candidateList, currentCandidates, weightCopy, undirected, weight);

            }

            // Zero weights for leaves
            zeroLeafWeights(currentCandidates, weightCopy);

            final BestCandidate c = findMaxEdge(currentCandidates, weightCopy);
            candidate.add(c);
            if (b) break;
        }
        final LayoutSession session = LayoutSession.forGraph(graph);

        for (;;) {
            final Edge ee = selectBestEdge(candidate, currentCandidates, weightCopy, commIndex, splitCluster, choosenCluster);
            // remove selected edge from graph and store it for later reinsertion
            graph.hideEdge(ee);

            // The cluster is read from the source's index after removal but before splitComponent
            // can renumber any node.
            choosenCluster = commIndex.getIndex(ee.source());
            final ArrayList clusterNodes = copyList((ArrayList)nodelist.get(choosenCluster));
            //split the selected cluster and update data containers
            final int newMax = splitComponent(graph, clusterNodes, commIndex, nodelist, components);

            // check if split was successful
            final boolean splitSuccess = (newMax > components);
            if (splitSuccess) {
                components = newMax;
                splitCluster = true;

            } else {
                //we have done an illegal cut
                splitCluster = false;
            }

            if (splitCluster) {
                // just a new cluster to be evaluated.
                if (components >= minCount && components <= maxCount) {
                    // if k is in range, compute modularity.
                    final double modularity = modularity(edges, commIndex, components, undirected);
                    evalue = modularity;
                    if (evalue > modMax) {
                        evalue = modularity;
                        modMax = evalue;
                        compClust = components;
                        copyIndices(graph, commIndex, bestClustering);
                    }
                }
                components = newMax;
            } else {
                //the cluster was not split, ignore modularity.
                components = newMax;
            }

            // Recompute the candidate edges of the choosen cluster.
            currentCandidates = flattenEdgeChains(clusterNodes);

            // Reset the weights of the candidate edges to 0.0
            zeroWeights(currentCandidates, weightCopy);
            // clusterNodes still lists both halves after a split, so the rebuilt candidates cover
            // both; the next selectBestEdge call sorts them into the two clusters by source index.
            if (weight == null) {
                ComponentSplitter.split(graph, clusterNodes, currentCandidates, weightCopy, undirected);if (b) {
                    ComponentSplitter.split(graph, clusterNodes, currentCandidates, weightCopy, undirected, weight);
                }
            } else {
                ComponentSplitter.split(graph, clusterNodes, currentCandidates, weightCopy, undirected, weight);

            }

            // Zero weights for leaves
            zeroLeafWeights(currentCandidates, weightCopy);

            // The loop continues while the session is incomplete, fewer than maxCount clusters
            // exist and edges remain. On exit every removed edge is restored, the best snapshot
            // overwrites commIndex and the private weight map is released, so the caller sees the
            // graph with all its edges.
            if (!session.isCancelled() && components < maxCount && graph.edgeCount() != 0) {
            } else {
                // session is complete, the maximum count is reached or no edges are left:
                // restore the state with the best modularity value.
                restoreEdges(graph, edges); //reinsert edges
                copyIndices(graph, bestClustering, commIndex); //cluster for best modularity
                graph.disposeEdgeMap(weightCopy);
                return compClust;
            }
        }
    }

}
