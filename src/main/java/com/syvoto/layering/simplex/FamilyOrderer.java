/*
 * Order wishes for the nodes of one layer, made by SimplexLayouter.createFamilyOrderer for one
 * graph: a node placed before (after) a reference node is moved right in front of (behind) it
 * whenever the layouter orders a layer that holds both. dispose drops the wishes.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Node;
import com.syvoto.layout.core.GraphData;

import java.util.ArrayList;
import java.util.List;

public class FamilyOrderer {
  private final SimplexLayouter layouter;
  private final GraphData graph;
  private final List<Node[]> wishes = new ArrayList<Node[]>();
  private final List<Boolean> before = new ArrayList<Boolean>();

  FamilyOrderer(SimplexLayouter layouter, GraphData graph) {
    this.layouter = layouter;
    this.graph = graph;
  }

  public void placeBefore(Node reference, Node node) {
    wishes.add(new Node[]{reference, node});
    before.add(Boolean.TRUE);
  }

  public void placeAfter(Node reference, Node node) {
    wishes.add(new Node[]{reference, node});
    before.add(Boolean.FALSE);
  }

  public void dispose() {
    wishes.clear();
    before.clear();
    layouter.removeFamilyOrderer(this);
  }

  GraphData getGraph() {
    return graph;
  }

  /**
   * Applies the wishes, in the order they were made, to one layer.
   */
  void apply(List<Node> layer) {
    for (int i = 0; i < wishes.size(); i++) {
      Node reference = wishes.get(i)[0];
      Node node = wishes.get(i)[1];
      if (reference == node || !layer.contains(reference) || !layer.remove(node)) {
        continue;
      }
      int at = layer.indexOf(reference);
      layer.add(before.get(i).booleanValue() ? at : at + 1, node);
    }
  }
}
