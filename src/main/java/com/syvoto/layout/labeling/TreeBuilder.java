/*
 * Copies a SpanningTree of the graph into a NodeOrdering, giving each spanning-tree node a
 * TreeNodeItem child under the item of its parent. It walks depth first with two stacks pushed and
 * popped in lockstep: one holds spanning-tree nodes and the other their matching items. The
 * spanning tree is disposed once the copy is done, and only the ordering is returned.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.SpanningTree;

class TreeBuilder {

    public static final NodeOrdering buildTree(GraphData graph) {
        boolean aborted = LabelLayoutGraph.aborted;
        SpanningTree tc = new SpanningTree(graph);
        NodeOrdering fo = new NodeOrdering(graph);
        CoordinateList sp = new CoordinateList();
        CoordinateList bp = new CoordinateList();
        // The ordering's root item and the spanning tree's root form the first pair of stack
        // entries.
        fo.setRoot((TreeNodeItem)null);
        bp.push(fo.getRoot());
        sp.push(tc.root());

        // depth-first walk of the spanning tree, mirroring it into the ordering
        outer:
        while(true) {
            boolean flag = sp.isEmpty();
            inner:
            while(true) {
                if (!flag) {
                    Node n = (Node)sp.pop();
                    TreeNodeItem ac = (TreeNodeItem)bp.pop();
                    if (aborted) {
                        break;
                    }

                    NodeCursor children = tc.getChildren(n).cursor();
                    while(children.ok()) {
                        Node m = children.node();
                        TreeNodeItem mc = fo.createChild(ac, null, m);
                        ac.addChild(mc);
                        // Only nodes with children go on the stacks; leaves get their item here
                        // and need no further visit.
                        flag = !tc.getChildren(m).isEmpty();
                        if (aborted) {
                            continue inner;
                        }

                        if (flag) {
                            bp.push(mc);
                            sp.push(m);
                        }

                        children.next();
                        if (aborted) {
                            break;
                        }
                    }

                    if (!aborted) {
                        continue outer;
                    }
                }

                break;
            }

            tc.dispose();
            return fo;
        }
    }
}
