/*
 * Mirrors a graph as Vertex objects for the force layout and manages the springs between them. The
 * constructor wraps nodes as vertices indexed by node.index(), sized by node size plus margin and
 * marked fixed from the FIXED_NODES provider. Springs come from a pool: reset drops them
 * logically, addEdge reuses pooled ones before allocating, and relaxEdges sums their energy.
 * applyBounds writes movable vertices' centers back to the graph.
 */
package com.syvoto.layout.force;

import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.GraphData;

import java.util.ArrayList;

class PointSet {
    private final GraphData graph;
    private final Vertex[] nodes;
    private final CoordinateList nodeSet;

    private ArrayList edgePool; // of Spring
    private ArrayList movableNodes; // of Vertex (the non-fixed ones)
    private int edgeCount;

    PointSet(GraphData graph, double margin) {
        final int flag = Constants.FLAG;
        this.graph = graph;

        edgeCount = 0;
        // Only an initial capacity of four springs per node; the pool itself starts empty.
        edgePool = new ArrayList(graph.nodeCount() * 4);
        // Indexed by node.index(), so node indices must lie in 0..nodeCount-1.
        nodes = new Vertex[graph.nodeCount()];
        movableNodes = new ArrayList(graph.nodeCount());
        nodeSet = new CoordinateList();

        EdgeMap2 edgeMap = graph.getDataProvider(LayoutKeys.FIXED_NODES);

        // create a vertex for every node of the graph
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node node = nc.node();
            // Without a FIXED_NODES provider no node is fixed; fixed vertices go into nodes and
            // nodeSet but not movableNodes.
            boolean fixed = edgeMap != null && edgeMap.asBoolean(node);
            // A 30×20 node with margin 10 gets a 40×30 vertex.
            Vertex vertex = new Vertex(node, fixed, graph.getCenter(node),
                    graph.getWidth(node) + margin,
                    graph.getHeight(node) + margin);
            if (!fixed) movableNodes.add(vertex);
            nodes[node.index()] = vertex;
            nodeSet.add(vertex);

            if (flag != 0) {
                break;
            }
        }
    }

    public GraphData getGraph() {
        return graph;
    }

    public Point getNodeCenter(Node node) {
        return getNode(node).getCenter();
    }

    public Vertex getNode(Node node) {
        return getNodeAt(node.index());
    }

    public Vertex getNodeAt(int i) {
        return nodes[i];
    }

    public Vertex[] copyNodes() {
        // The array is new, but the Vertex objects are shared with this set.
        Vertex[] copy = new Vertex[nodes.length];
        System.arraycopy(nodes, 0, copy, 0, nodes.length);
        return copy;
    }

    // returns the summed energy of all springs that have at least one movable end
    public double relaxEdges() {
        final int flag = Constants.FLAG;
        double energy = 0.0;

        for (int i=0; i < nodes.length; ++i) {
            Vertex node = nodes[i];
            // Moves are reset first so they don't carry over from the previous call.
            node.commitMove();
            if (flag != 0) {
                break;
            }
        }

        // Only the first edgeCount pool entries are live; later ones are leftovers kept for reuse.
        for (int i=0; i < edgeCount; ++i) {
            Spring edge = (Spring) edgePool.get(i);

            Vertex na = edge.getFrom();
            Vertex nb = edge.getTo();
            // springs between two fixed vertices are skipped
            if (!na.isFixed() || !nb.isFixed()) {
                // The same energy goes to both ends' moves and once into the total.
                double delta = edge.computeEnergy();
                na.addMove(delta);
                nb.addMove(delta);
                energy += delta;
            }

            if (flag != 0) {
                break;
            }
        }

        return energy;
    }

    public Spring getEdge(int i) {
        // Meaningful only for i below getEdgeCount(); higher slots hold pooled springs not in use.
        return (Spring) edgePool.get(i);
    }

    public int getNodeCount() {
        return nodes.length;
    }

    public int getEdgeCount() {
        return edgeCount;
    }

    public ArrayList getMovableNodes() {
        // Returns the internal list, so changes by a caller affect this set.
        return movableNodes;
    }

    public CoordinateList getNodeSet() {
        return nodeSet;
    }

    public Spring addEdge(Vertex na, Vertex nb) {
        Spring edge;
        // A free pooled slot gets new ends; otherwise a new spring is appended. Either way both
        // vertices register the spring.
        if (edgeCount < edgePool.size()) {
            // reuse a pooled spring
            edge = (Spring) edgePool.get(edgeCount);
            edge.setFrom(na);
            edge.setTo(nb);
            if (Constants.FLAG == 0) {
                edgeCount++;
                na.addEdge(edge);
                nb.addEdge(edge);
                return edge;
            }
        }
        edge = new Spring(na, nb);
        edgePool.add(edge);

        edgeCount++;
        na.addEdge(edge);
        nb.addEdge(edge);
        return edge;
    }

    public void applyBounds() {
        final int flag = Constants.FLAG;

        for (int i = 0; i < movableNodes.size(); ++i) {
            Vertex vertex = (Vertex) movableNodes.get(i);
            graph.setCenterXY(vertex.getNode(), vertex.getCenterX(), vertex.getCenterY());

            if (flag != 0) {
                break;
            }
        }
    }

    public void reset() {
        final int flag = Constants.FLAG;

        // The pooled springs stay for addEdge to reuse; vertex edge lists are cleared so adjacency
        // doesn't carry over.
        edgeCount = 0;
        for (int i=0; i < nodes.length; ++i) {
            nodes[i].clearEdges();

            if (flag != 0) {
                break;
            }
        }
    }
}
