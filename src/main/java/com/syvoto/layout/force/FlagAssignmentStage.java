/*
 * Adds a routing step that copies spanning-tree structure into per-node layout state. configure
 * runs the base setup, disables the context and registers the visitor. The visitor builds a
 * SpanningTree over the graph, flags tree nodes that have children, and links a node's state to
 * its tree parent's element state.
 */
package com.syvoto.layout.force;

import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.SpanningTree;

class FlagAssignmentStage extends RoutingStage {

    @Override
    public void configure(RoutingContext context) {
        super.configure(context);
        context.setEnabled(false);
        context.addStage(new FlagAssignmentVisitor());
    }

    static class FlagAssignmentVisitor implements LayoutStage {
        @Override
        public void process(LayoutContext context, LayoutData data) {
            final int flag = Constants.FLAG;
            GraphData graph = data.getGraph();
            // Graphs without grouping data are left unchanged and no tree is built.
            if(!SpanningTree.isGrouped(graph)) {
                return;
            }

            SpanningTree tree = new SpanningTree(graph);

            try {
                NodeCursor nc = graph.nodes();
                while (true) {
                    if (nc.ok()) {
                        Node node = nc.node();
                        LayoutData.NodeState nodeState = data.getState(node);

                        if(flag != 0) {
                            break;
                        }

                        if (tree.isGroupNode(node)) {
                            // nodes of the tree that have children are flagged
                            if (tree.getChildren(node).size() > 0) {
                                nodeState.setFixed(true);
                            }
                        }
                        // Checked whether or not the node is in the tree; children of the root get
                        // no parent link.
                        if (tree.getParent(node) != tree.root()) {
                            nodeState.setParent(data.getState(tree.getParent(node)));
                        }

                        nc.next();
                    } else {
                        break;
                    }
                }
            } finally {
                // In finally, so the tree is disposed even if a state update throws.
                tree.dispose();
            }
        }
    }
}
