/*
 * Adds edges to the embedding of a label layout graph, the lightest first (by the weight given;
 * without one in list order), and traces the faces anew. embedPlain adds the edges of port index
 * 0 the same way, at most level of them when level is not negative.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap2;

class EmbeddingBuilder {
  private final LabelLayoutGraph graph;
  private EdgeMap2 weight;

  EmbeddingBuilder(LabelLayoutGraph graph) {
    this.graph = graph;
  }

  public void setWeight(EdgeMap2 weight) {
    this.weight = weight;
  }

  public void addEdges(EdgeList edges) {
    add(edges, -1);
  }

  public void embedPlain(int level, EdgeList plain) {
    add(plain, level);
  }

  private void add(EdgeList edges, int max) {
    EdgeList sorted = new EdgeList(edges);
    if (weight != null) {
      sorted.sort((a, b) -> Integer.compare(weight.asInt(a), weight.asInt(b)));
    }
    int count = 0;
    for (EdgeCursor ec = sorted.cursor(); ec.ok() && (max < 0 || count < max); ec.next()) {
      Edge e = ec.edge();
      if (graph.getGraph().contains(e)) {
        graph.addEdge(e);
        count++;
      }
    }
    graph.update();
  }
}
