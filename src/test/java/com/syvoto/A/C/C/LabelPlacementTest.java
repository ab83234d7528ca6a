/*
 * Checks the rule the label search rests on: where candidates that overlap nothing exist, every
 * label ends on one, clear of all nodes and of the other labels.
 */
package com.syvoto.A.C.C;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.syvoto.A.C.FreeLabelModel;
import com.syvoto.geom.Bounds2;
import com.syvoto.geom.BoxPlacement;
import com.syvoto.geom.Node;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.DefaultGraph;
import com.syvoto.layout.core.DefaultPortCandidateProvider;
import com.syvoto.layout.core.PortCandidateHolder;
import org.junit.jupiter.api.Test;

class LabelPlacementTest {

    /** A free label model that the search places on a grid around its node. */
    static class FreeModel extends DefaultPortCandidateProvider implements FreeLabelModel {
    }

    @Test
    void labelsEndOnCandidatesThatOverlapNothing() {
        DefaultGraph graph = new DefaultGraph();
        Node[] nodes = {graph.createNode(), graph.createNode()};
        graph.createEdge(nodes[0], nodes[1]);
        PortCandidateHolder[] labels = new PortCandidateHolder[2];
        for (int i = 0; i < 2; i++) {
            graph.setSize(nodes[i], 40, 40);
            graph.setLocation(nodes[i], 60 * i, 0);
            labels[i] = new PortCandidateHolder();
            labels[i].setCandidateProvider(new FreeModel());
            labels[i].setParameter(Point.ORIGIN);
            // centered on its node, so the label starts on a node
            labels[i].setGeometry(new BoxPlacement(60 * i + 5, 15, 30, 10));
            graph.addNodeLabel(nodes[i], labels[i]);
        }

        new GreedyLabelSearch().visitGraph(graph);

        for (int i = 0; i < 2; i++) {
            Bounds2 box = labels[i].getBox().getBounds();
            for (int j = 0; j < 2; j++) {
                assertFalse(Bounds2.intersects(box, graph.getBounds(nodes[j])), "label " + i + " on node " + j);
            }
        }
        assertFalse(Bounds2.intersects(labels[0].getBox().getBounds(), labels[1].getBox().getBounds()));
    }

    @Test
    void labelWithoutModelKeepsItsPlacement() {
        DefaultGraph graph = new DefaultGraph();
        Node node = graph.createNode();
        graph.setSize(node, 40, 40);
        PortCandidateHolder label = new PortCandidateHolder();
        label.setGeometry(new BoxPlacement(5, 15, 30, 10));
        graph.addNodeLabel(node, label);

        new GreedyLabelSearch().visitGraph(graph);

        assertEquals(new BoxPlacement(5, 15, 30, 10).getBounds(), label.getBox().getBounds());
    }
}
