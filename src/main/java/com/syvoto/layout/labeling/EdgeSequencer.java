/*
 * Records, for every node, a first incoming and a first outgoing edge, and for every edge an
 * integer side (none, first or second). The node records live in a node map and are created
 * lazily; the sides live in an edge map. Once registered with a host through setHost, the route
 * callbacks keep sides and first-edge references consistent when an edge is replaced by embedded
 * edges or restored. reorderEdges and hasOneSidedPattern read the stored sides back. The host must
 * also implement LabelAware because the callbacks cast it, and releaseMaps returns both maps to
 * the graph.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.DataProvider;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;

/**
 * Keeps the first incoming and first outgoing edge of every node and a side index
 * ({@link #KIND_NONE}, {@link #KIND_FIRST} or {@link #KIND_SECOND}) for every edge.
 */
class EdgeSequencer implements LabelLayoutListener {

  /**
   * Side values stored in edgeIndex; mirrorSide swaps KIND_FIRST and KIND_SECOND and keeps
   * KIND_NONE.
   */
  public static final int KIND_NONE = 0;
  public static final int KIND_FIRST = 1;
  public static final int KIND_SECOND = 2;

  /**
   * Holds one NodeEdges per node, created on first access by edgesOf.
   */
  protected DataMap nodeInfo;
  /**
   * Side of every edge, read by portIndex and written by setPortIndex and the route callbacks.
   */
  protected EdgeMap edgeIndex;

  /**
   * Stays null until setHost runs; the route callbacks, reorderEdges and describe all dereference
   * it.
   */
  protected LabelLayoutGraph host = null;

  /**
   * Graph that created both maps and that releaseMaps hands them back to.
   */
  protected NodeComparator graph = null;


  /**
   * Both maps are created here and must later be returned through releaseMaps.
   */
  public EdgeSequencer(NodeComparator graph) {
    this.graph = graph;
    this.nodeInfo = graph.createNodeMap();
    this.edgeIndex = graph.createEdgeMap();
  }


  /**
   * Chains to the graph constructor using the host's graph, then registers this as the host's
   * listener.
   */
  public EdgeSequencer(LabelLayoutGraph layoutGraph) {
    this(layoutGraph.getGraph());
    setHost(layoutGraph);
  }

  /**
   * Besides storing the reference, adds this as a listener so the host's route changes reach the
   * callbacks below.
   */
  public void setHost(LabelLayoutGraph layoutGraph) {
    this.host = layoutGraph;
    layoutGraph.addListener(this);
  }


  LabelLayoutGraph getHost() {
    return host;
  }


  /**
   * Disposes the maps created in the constructor; call it when the sequencer is no longer used.
   */
  public void releaseMaps() {
    graph.disposeNodeMap(nodeInfo);
    graph.disposeEdgeMap(edgeIndex);
  }


  /**
   * Goes through edgesOf, so the node record is created if the node had none yet.
   */
  public void setFirstIncoming(Node node, Edge edge) {
    edgesOf(node).setIncoming(edge);
  }


  public void setFirstOutgoing(Node node, Edge edge) {
    edgesOf(node).setOutgoing(edge);
  }


  /**
   * Even a read creates an empty record for an unseen node, which then reports null for both
   * edges.
   */
  public Edge getFirstIncoming(Node node) {
    return edgesOf(node).getIncoming();
  }


  public Edge getFirstOutgoing(Node node) {
    return edgesOf(node).getOutgoing();
  }


  /**
   * Despite its name, returns the side value (KIND_NONE, KIND_FIRST or KIND_SECOND) stored for the
   * edge.
   */
  public int portIndex(Edge edge) {
    return edgeIndex.getInt(edge);
  }


  public void setPortIndex(Edge edge, int index) {
    edgeIndex.setInt(edge, index);
  }

  // The embedded edges take the side index of the replaced edge, their reverse edges the mirrored one;
  // first incoming/outgoing references to the replaced edge move to the embedded edges.
  @Override
  public void addRoute(Edge selfLoop, Edge[] embedded) {
    final boolean TRACE  = LabelLayoutGraph.TRACE;

    // head is the replaced edge's source and tail its target; first-edge references are fixed at
    // these two nodes.
    Node head = selfLoop.source();
    Node tail = selfLoop.target();

    // Example: a replaced edge of side 1 gives its embedded edges side 1 and their reverse edges
    // side 2.
    int ord = edgeIndex.getInt(selfLoop);
    int reverseOrd = mirrorSide(ord);

    for (int i = 0; i < embedded.length; i++) {
      edgeIndex.setInt(embedded[i], ord);
      if (TRACE) {
        break;
      }
      edgeIndex.setInt(((LabelAware) host).getReverse(embedded[i]), reverseOrd);
    }

    // hrev is the replaced edge's reverse; tfor takes the replaced edge's role at head, and trev,
    // the reverse of the last embedded edge, takes hrev's role at tail.
    Edge hrev = ((LabelAware) this.host).getReverse(selfLoop);
    Edge tfor = embedded[0];
    Edge trev = ((LabelAware) host).getReverse(embedded[embedded.length-1]);
    if (selfLoop == getFirstIncoming(head)) {
      setFirstIncoming(head, tfor);
    }
    if (selfLoop == getFirstOutgoing(head)) {
      setFirstOutgoing(head, tfor);
    }
    // Without a reverse edge, the tail's references are left unchanged.
    if (hrev != null) {
      if (hrev == getFirstIncoming(tail)) {
        setFirstIncoming(tail, trev);
      }
      if (hrev == getFirstOutgoing(tail)) {
        setFirstOutgoing(tail, trev);
      }
    }
  }


  @Override
  public void addRouteReversed(Edge[] embeddedSegment,Edge edge) {
    Edge hrev = ((LabelAware) this.host).getReverse(edge);
    Edge tfor = embeddedSegment[0];
    Edge trev = ((LabelAware) host).getReverse(embeddedSegment[embeddedSegment.length-1]);
    if (getFirstOutgoing(tfor.source()) == tfor) {
      setFirstOutgoing(tfor.source(), edge);
    }
    if (getFirstIncoming(tfor.source()) == tfor) {
      setFirstIncoming(tfor.source(), edge);
    }
    if (getFirstOutgoing(trev.source()) == trev) {
      setFirstOutgoing(trev.source(), hrev);
    }
    if (getFirstIncoming(trev.source()) == trev) {
      setFirstIncoming(trev.source(), hrev);
    }

    // The order matters: edge first takes tfor's side, and the next line reads that new side to
    // give hrev its mirror.
    edgeIndex.setInt(edge, edgeIndex.getInt(tfor));
    edgeIndex.setInt(hrev, mirrorSide(edgeIndex.getInt(edge)));
  }
  
  
  @Override
  public void addRouteBends( Edge selfLoop, DummyNode[] lbDummies,DummyNode[] lbDummiesReversed) {
    // Only the reverse edge changes; it gets the mirror of the self-loop's side, e.g. 2 for side
    // 1.
    int ord = edgeIndex.getInt(selfLoop);
    int reverseOrd = mirrorSide(ord);
    Edge hrev = ((LabelAware) this.host).getReverse(selfLoop);
    edgeIndex.setInt(hrev, reverseOrd);
  }

  @Override
  public void removeRoute(Edge selfLoop, DummyNode[] embeddedSegment,DummyNode[] embeddedSegmentRev) {
  }

  /**
   * The returned provider reads sides live through portIndex, so later side changes show up in it.
   */
  public EdgeMap2 createIndexComparator() {
    return new PortIndexComparator(this);
  }

  /**
   * Checks that exactly one node has only edges of the second kind and exactly one node only edges of the
   * first kind.
   */
  public boolean hasOneSidedPattern() {
    final boolean TRACE  = LabelLayoutGraph.TRACE;

    // left counts nodes whose sided edges are all KIND_FIRST, right nodes whose sided edges are
    // all KIND_SECOND; KIND_NONE edges are ignored. Example: sides [1, 0, 1] count as left, [1, 2]
    // count nowhere.
    int left = 0;
    int right = 0;
    for (NodeCursor n = graph.nodes(); n.ok(); n.next()) {
      int leftEdge = 0;
      int rightEdge = 0;
      Node node = n.node();
      if (TRACE) {
        return false;
      }
      for (EdgeCursor a  = node.outEdges((Edge) null); a.ok(); a.next()) {
        int index = portIndex(a.edge());
        if (index == KIND_FIRST) {
          leftEdge++;
        } else if (index == KIND_SECOND) {
          rightEdge++;
        }
      }
      // A node with no sided edges counts on neither side.
      if (leftEdge == 0 && rightEdge > 0) {
        right++;
      } else if (leftEdge > 0 && rightEdge == 0) {
        left++;
      }
    }
    // An empty graph, or two nodes with only first-side edges, gives false.
    return (right == 1 && left == 1);
  }

  /**
   * For every node except the two given ones, sets the first incoming or outgoing edge to the first edge
   * of the opposite side and then to the following first edge of the own side.
   */
  public void reorderEdges(Node x, Node t) {
    final boolean TRACE  = LabelLayoutGraph.TRACE;

    // Every node except x and t is handled; the cyclic walks below expect each such node to carry
    // edges of both sides.
    for (NodeCursor n = host.getGraph().nodes(); n.ok(); n.next()) {
      if (!x.equals(n.node()) && !t.equals(n.node())) {
        // cyclicNext wraps around the node's edge order, so the walks continue past the last edge.
        EdgeCursor rot = n.node().outEdges((Edge) null);
        // skip edges without a side
        while (rot.ok() && (edgeIndex.getInt(rot.edge()) == KIND_NONE)) {
          if (TRACE) {
            break;
          }
          rot.cyclicNext();
        }
        // side is the side of the first sided edge found; opposite is 1 when side is 2 and 2
        // otherwise.
        int side = edgeIndex.getInt(rot.edge());
        int opposite = (side == KIND_SECOND) ? KIND_FIRST : KIND_SECOND;
        // Walks on from the current position to the first edge of the opposite side.
        while (rot.ok() && (edgeIndex.getInt(rot.edge()) != opposite)) {
          if (TRACE) {
            break;
          }
          rot.cyclicNext();
        }
        // A second-side edge becomes the first incoming edge, a first-side edge the first outgoing
        // one. Example: starting on side 1, the first side-2 edge found becomes first incoming.
        if (edgeIndex.getInt(rot.edge()) == KIND_SECOND) {
          setFirstIncoming(n.node(), rot.edge());
          if (TRACE) {
            setFirstOutgoing(n.node(), rot.edge());
          }
        } else {
          setFirstOutgoing(n.node(), rot.edge());
        }
        // Continues from the opposite-side edge, so it picks the next own-side edge in cyclic
        // order; that edge then sets the other first-edge reference.
        while (rot.ok() && (edgeIndex.getInt(rot.edge()) != side)) {
          if (TRACE) {
            break;
          }
          rot.cyclicNext();
        }
        if (edgeIndex.getInt(rot.edge()) == KIND_SECOND) {
          setFirstIncoming(n.node(), rot.edge());
        } else {
          setFirstOutgoing(n.node(), rot.edge());
        }
      }
      if (TRACE) {
        break;
      }
    }
  }


  /**
   * One line per node of the host graph; the getters create empty records for nodes that had none.
   */
  public String describe() {
    final boolean TRACE  = LabelLayoutGraph.TRACE;

    StringBuilder buf = new StringBuilder("\n");
    for (NodeCursor n = host.getGraph().nodes(); n.ok(); n.next()) {
      Node node = n.node();
      buf.append("Node: " + node
                 + " First Incoming: " + getFirstIncoming(node)
                 + " First Outgoing: " + getFirstOutgoing(node) + "\n");
      
      if (TRACE) {
        break;
      }
    }
    return buf.toString();
  }


  /** swaps KIND_FIRST and KIND_SECOND, keeps KIND_NONE and maps anything else to -1 */
  static final int mirrorSide(int i) {
    switch (i) {
      case 0:
        return 0;
      case 1:
        return 2;
      case 2:
        return 1;
      default:
        return -1;
    }
  }


  /**
   * Lazily creates and stores the record, so callers never get null; the map must hold only
   * NodeEdges values for the cast to succeed.
   */
  protected NodeEdges edgesOf(Node node) {
    NodeEdges result = (NodeEdges) nodeInfo.get(node);
    if (result == null) {
      result = createInfo();
      nodeInfo.set(node, result);
    }
    return result;
  }


  /**
   * Factory used by edgesOf; an override can supply a NodeEdges subclass.
   */
  protected NodeEdges createInfo() {
    return new NodeEdges();
  }


  /**
   * Plain holder of two edge references, both null until set.
   */
  public static class NodeEdges {
    private Edge incoming;
    private Edge outgoing;


    void setIncoming(Edge edge) {
      incoming = edge;
    }


    void setOutgoing(Edge edge) {
      outgoing = edge;
    }


    Edge getIncoming() {
      return incoming;
    }


    Edge getOutgoing() {
      return outgoing;
    }
  }

  /**
   * Adapts the sequencer to a DataProvider; indexOf returns the edge's side through the outer
   * sequencer.
   */
  private static final class PortIndexComparator extends DataProvider {
    private final EdgeSequencer outer;


    public PortIndexComparator(EdgeSequencer outer) {
      this.outer = outer;
    }

    @Override
    public int asInt(Object edge) {
      return outer.portIndex((Edge) edge);
    }

  }
}
