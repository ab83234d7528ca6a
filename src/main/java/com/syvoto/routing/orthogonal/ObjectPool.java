/*
 * Recycles the edges and nodes of one graph. Released elements are hidden in that graph and pushed
 * onto array stacks, and newEdge or newNode pops and restores them. Fresh elements are created
 * through the graph only when a stack is empty. Both stacks start at 200 slots and double when
 * full. releaseNode hands the node's in- and out-edges to releaseEdge before hiding the node, so
 * those edges become reusable too.
 */
package com.syvoto.routing.orthogonal;

import com.syvoto.geom.Edge;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.Node;

class ObjectPool {
    Edge[] edgePool;
    Node[] nodePool;
    int edgePoolSize;
    int nodePoolSize;
    private NodeComparator graph;

    public ObjectPool(NodeComparator graph) {
        this.graph = graph;
        this.edgePool = new Edge[200];
        this.edgePoolSize = 0;
        this.nodePool = new Node[200];
        this.nodePoolSize = 0;
    }

    public Edge newEdge(Node source, Node target) {
        if (this.edgePoolSize == 0) {
            return this.graph.createEdge(source, target);
        } else {
            Edge result = this.edgePool[--this.edgePoolSize];
            // A pooled edge with an endpoint that now reports a different graph is discarded and a
            // new edge is created instead. Otherwise the edge is restored and reconnected to the
            // requested ends by changeEdge.
            if (result.source().getGraph() != this.graph || result.target().getGraph() != this.graph) { return this.graph.createEdge(source, target); } else { this.graph.restoreEdge(result); }
            this.graph.changeEdge(result, source, target);
            return result;
        }
    }

    public void releaseEdge(Edge edge) {
        this.graph.hideEdge(edge);
        // The new size is twice the current count, which equals the array length at this point;
        // for example, 200 stored edges grow the array to 400.
        if (this.edgePoolSize >= this.edgePool.length) {
            Edge[] newEdgePool = new Edge[2 * this.edgePoolSize];
            System.arraycopy(this.edgePool, 0, newEdgePool, 0, this.edgePool.length);
            this.edgePool = newEdgePool;
        }

        this.edgePool[this.edgePoolSize++] = edge;
    }

    public Node newNode() {
        if (this.nodePoolSize == 0) {
            return this.graph.createNode();
        } else {
            // Unlike newEdge, the node's graph is not checked before it is restored.
            Node result = this.nodePool[--this.nodePoolSize];
            this.graph.restoreNode(result);
            return result;
        }
    }

    public void releaseNode(Node node) {
        int flag = RoutingConstants.FLAG;
        // release all adjacent edges before the node itself is disposed
        detach:
        {
            // The same first in-edge is fetched on each pass, so the loop depends on hideEdge
            // removing that edge from inDegree.
            while (node.inDegree() > 0) {
                this.releaseEdge(node.firstInEdge());
                if (flag != 0) {
                    break detach;
                }
            }

            while (node.outDegree() > 0) {
                this.releaseEdge(node.firstOutEdge());
                if (flag != 0) {
                    break detach;
                }
            }

            this.graph.hideNode(node);
        }

        if (this.nodePoolSize >= this.nodePool.length) {
            Node[] newNodePool = new Node[2 * this.nodePoolSize];
            System.arraycopy(this.nodePool, 0, newNodePool, 0, this.nodePool.length);
            this.nodePool = newNodePool;
        }

        this.nodePool[this.nodePoolSize++] = node;
    }
}
