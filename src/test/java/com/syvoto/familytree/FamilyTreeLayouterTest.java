/*
 * Checks the rule the family tree layout rests on: two parents, their children and one child's
 * own family come out in generations, each generation on its own layer below the one before, with
 * every family node between the layer of its partners and the layer of its children, and the
 * helper group nodes gone again.
 */
package com.syvoto.familytree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.Node;
import com.syvoto.layout.core.DefaultGraph;
import org.junit.jupiter.api.Test;

class FamilyTreeLayouterTest {

  private static Node person(DefaultGraph graph, DataMap kinds, NodeKind kind) {
    Node node = graph.createNode();
    graph.setSize(node, 30, 30);
    kinds.set(node, kind);
    return node;
  }

  private static Node family(DefaultGraph graph, DataMap kinds, Node... parents) {
    Node node = graph.createNode();
    graph.setSize(node, 10, 10);
    kinds.set(node, NodeKind.FAMILY);
    for (Node parent : parents) {
      graph.createEdge(parent, node);
    }
    return node;
  }

  private static double top(DefaultGraph graph, Node node) {
    return graph.getY(node);
  }

  private static double bottom(DefaultGraph graph, Node node) {
    return graph.getY(node) + graph.getHeight(node);
  }

  @Test
  void generationsLieOnSeparateLayers() {
    DefaultGraph graph = new DefaultGraph();
    DataMap kinds = graph.createNodeMap();
    Node father = person(graph, kinds, NodeKind.MALE);
    Node mother = person(graph, kinds, NodeKind.FEMALE);
    Node parents = family(graph, kinds, father, mother);
    Node son = person(graph, kinds, NodeKind.MALE);
    Node daughter = person(graph, kinds, NodeKind.FEMALE);
    graph.createEdge(parents, son);
    graph.createEdge(parents, daughter);
    Node wife = person(graph, kinds, NodeKind.FEMALE);
    Node sons = family(graph, kinds, son, wife);
    Node grandchild = person(graph, kinds, NodeKind.MALE);
    graph.createEdge(sons, grandchild);
    graph.addDataProvider(FamilyTreeLayouter.familyTypeKey, kinds);
    int nodeCount = graph.nodeCount();

    new FamilyTreeLayouter().visitGraph(graph);

    assertEquals(nodeCount, graph.nodeCount());
    assertEquals(top(graph, father), top(graph, mother));
    assertEquals(top(graph, son), top(graph, daughter));
    assertEquals(top(graph, son), top(graph, wife));
    assertTrue(bottom(graph, father) < top(graph, son));
    assertTrue(bottom(graph, son) < top(graph, grandchild));
    assertTrue(top(graph, parents) >= top(graph, father) && bottom(graph, parents) < top(graph, son));
    assertTrue(top(graph, sons) >= top(graph, son) && bottom(graph, sons) < top(graph, grandchild));
    // the partners and their family node do not overlap within their layer
    assertTrue(graph.getX(father) + graph.getWidth(father) <= graph.getX(parents)
        || graph.getX(mother) + graph.getWidth(mother) <= graph.getX(parents));
  }

  @Test
  void loweredFamilyKeepsItsPartnerOnTheLayerOfHisSister() {
    DefaultGraph graph = new DefaultGraph();
    DataMap kinds = graph.createNodeMap();
    Node parents = family(graph, kinds, person(graph, kinds, NodeKind.MALE),
        person(graph, kinds, NodeKind.FEMALE));
    Node son = person(graph, kinds, NodeKind.MALE);
    Node daughter = person(graph, kinds, NodeKind.FEMALE);
    graph.createEdge(parents, son);
    graph.createEdge(parents, daughter);
    family(graph, kinds, son, person(graph, kinds, NodeKind.FEMALE));
    graph.addDataProvider(FamilyTreeLayouter.familyTypeKey, kinds);
    FamilyTreeLayouter layouter = new FamilyTreeLayouter();
    layouter.setForceStraight(true);

    layouter.visitGraph(graph);

    // the son's group node keeps the room reserved for his lowered family node
    assertEquals(top(graph, son), top(graph, daughter));
  }

  @Test
  void familyWithThreeParentsIsRejected() {
    DefaultGraph graph = new DefaultGraph();
    DataMap kinds = graph.createNodeMap();
    family(graph, kinds, person(graph, kinds, NodeKind.MALE), person(graph, kinds, NodeKind.FEMALE),
        person(graph, kinds, NodeKind.MALE));
    graph.addDataProvider(FamilyTreeLayouter.familyTypeKey, kinds);

    assertThrows(FamilyTreeException.class, () -> new FamilyTreeLayouter().visitGraph(graph));
  }
}
