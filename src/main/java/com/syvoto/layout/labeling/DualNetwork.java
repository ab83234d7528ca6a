/*
 * The dual network of a label environment's embedding as the path searches use it: the copy
 * graph of NodeMapping (one node per face, one edge per face edge towards the face across it),
 * under the name network, with embedding, the view of the primal side the searches read: the
 * face an edge belongs to, its reverse (redirect) and the next edge around its source, the edges
 * around a node and the edges an edge crosses. twinOf gives the dual edge running the other way.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;

class DualNetwork extends NodeMapping {

  /** The primal side as the searches see it. */
  final class Embedding {
    /** The face an edge belongs to. */
    DummyNode faceOf(Edge edge) {
      return environment.getPathOf(edge);
    }

    Edge reverseEdge(Edge edge) {
      return environment.getRedirect(edge);
    }

    /** The edge after edge around its source, cyclically. */
    Edge nextEdge(Edge edge) {
      Edge next = edge.nextOutEdge();
      return next != null ? next : edge.source().firstOutEdge();
    }

    /** The edges leaving a node. */
    Incidence outgoingEdges(Node node) {
      return new Incidence(node);
    }

    /** The edges around a node, each leaving it. */
    Incidence adjacentEdges(Node node) {
      return new Incidence(node);
    }

    /** The edges an edge crosses (its cross bends), possibly none. */
    EdgeList crossingEdges(Edge edge) {
      EdgeList crossed = environment.getCrossBends(edge);
      return crossed != null ? crossed : new EdgeList();
    }
  }

  /** The out-edges of a node. */
  static final class Incidence {
    private final Node node;

    Incidence(Node node) {
      this.node = node;
    }

    EdgeCursor edges() {
      return node.outEdges();
    }
  }

  /** The copy graph, the network the searches run on. */
  protected final NodeComparator network = copyGraph;
  protected final Embedding embedding = new Embedding();

  DualNetwork(LabelEnvironment environment) {
    super(environment);
  }

  /** The copy of the reverse of the original of a copy edge, or null. */
  Edge twinOf(Edge copy) {
    Edge original = originalOf(copy);
    Edge reverse = original != null ? environment.getRedirect(original) : null;
    return reverse != null ? copyOf(reverse) : null;
  }
}
