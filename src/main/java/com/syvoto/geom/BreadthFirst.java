/*
 * Breadth-first traversal that returns the reached nodes grouped by distance from a set of start
 * nodes. All overloads end in the five-argument Direction version: the EdgeMap2 forms build a
 * start NodeStack from the graph's nodes and the map, the boolean form maps to SUCCESSOR or BOTH,
 * and missing arguments default to a fresh int-backed layer map and numLayer 0. The core writes
 * each node's layer index into the caller's DataMap, -1 for unreached nodes, and collects the
 * layers in order.
 */
package com.syvoto.geom;

/**
 * This class contains methods for <i>breadth first</i> search in {@link Graph}s.
 */
public final class BreadthFirst {
  private BreadthFirst() {
  }

  /**
   * Performs a <i>breadth first</i> traversal starting at the given nodes and orders the reached nodes
   * in <i>levels</i> given by their breadth first distance from the start nodes.
   * Edges are traversed regardless of their direction.
   *
   * @param   g   the graph to traverse
   * @param   s   the start nodes
   * @return  the levels of the reached nodes
   */
  public static final NodeStack[] breadthFirst(final NodeComparator g, final NodeStack s) {
    // The layer map is backed by a new int array with one entry per node and is dropped after the
    // call.
    return BreadthFirst.breadthFirst(g, s, LabelMapFactory.nodeMapOf(new int[g.nodeCount()]));
  }

  /**
   * Performs a <i>breadth first</i> traversal starting at the nodes selected by the given map.
   * Edges are traversed regardless of their direction.
   *
   * @param   g   the graph to traverse
   * @param   n   the map selecting the start nodes
   * @return  the levels of the reached nodes
   */
  public static final NodeStack[] breadthFirst(final NodeComparator g, final EdgeMap2 n) {
    return BreadthFirst.breadthFirst(g, new NodeStack(g.nodes(), n));
  }

  /**
   * Performs a <i>breadth first</i> traversal starting at the nodes selected by the given map.
   * Edges are traversed regardless of their direction.
   *
   * @param   g   the graph to traverse
   * @param   n   the map selecting the start nodes
   * @param   predecessor  the map that receives the layer index of each node, -1 for unreached nodes
   * @return  the levels of the reached nodes
   */
  public static final NodeStack[] breadthFirst(final NodeComparator g, final EdgeMap2 n, DataMap predecessor) {
    return BreadthFirst.breadthFirst(g, new NodeStack(g.nodes(), n), predecessor);
  }

  /**
   * Performs a <i>breadth first</i> traversal starting at the given nodes.
   * Edges are traversed regardless of their direction.
   *
   * @param   g   the graph to traverse
   * @param   n   the start nodes
   * @param   predecessor  the map that receives the layer index of each node, -1 for unreached nodes
   * @return  the levels of the reached nodes
   */
  public static final NodeStack[] breadthFirst(final NodeComparator g, final NodeStack n, DataMap predecessor) {
    return BreadthFirst.breadthFirst(g, n, false, predecessor, 0);
  }

  /**
   * Performs a <i>breadth first</i> traversal starting at the given nodes.
   *
   * @param   g   the graph to traverse
   * @param   n   the start nodes
   * @param   successorsOnly <code>true</code> if only the successors should be
   *   considered for traversal, <code>false</code> if predecessors are also
   *   traversed
   * @param   predecessor  the map that receives the layer index of each node, -1 for unreached nodes
   * @return  the levels of the reached nodes
   */
  public static final NodeStack[] breadthFirst(final NodeComparator g, final NodeStack n, boolean successorsOnly, DataMap predecessor) {
    return BreadthFirst.breadthFirst(g, n, successorsOnly, predecessor, 0);
  }

  /**
   * Performs a <i>breadth first</i> traversal starting at the given nodes.
   *
   * @param   g   the graph to traverse
   * @param   n   the start nodes
   * @param   successorsOnly <code>true</code> if only the successors should be
   *   considered for traversal, <code>false</code> if predecessors are also
   *   traversed
   * @param   predecessor  the map that receives the layer index of each node, -1 for unreached nodes
   * @param   numLayer number of layers to collect, 0 or less for full traversal
   * @return  the levels of the reached nodes
   */
  public static final NodeStack[] breadthFirst(final NodeComparator g, final NodeStack n, boolean successorsOnly, DataMap predecessor, int numLayer) {
    byte dir;
    if (successorsOnly) {
        // The Direction is turned into its byte value and back through fromValue, which yields the
        // same constant.
        dir = ((byte) ((Direction.SUCCESSOR).getValue()));
    } else {
        dir = ((byte) ((Direction.BOTH).getValue()));
    }
    return BreadthFirst.breadthFirst(g, n, Direction.fromValue(dir), predecessor, numLayer);
  }

  /**
   * Performs a <i>breadth first</i> traversal starting at the given nodes.
   *
   * @param   g   the graph to traverse
   * @param   n   the start nodes
   * @param   direction   this parameter defines how the graph will be traversed and is to be one of
   * the following {@link Direction} enum constants:<ul>
   *<li> {@link Direction#BOTH} - edges are traversed regardless of their direction
   *<li> {@link Direction#SUCCESSOR} - edges are traversed from source node to target node
   *<li> {@link Direction#PREDECESSOR} - edges are traversed from target node to source node
   *</ul>
   * @param   predecessor  the map that receives the layer index of each node, -1 for unreached nodes
   * @return  the levels of the reached nodes
   */
  public static final NodeStack[] breadthFirst(final NodeComparator g, final NodeStack n, Direction direction, DataMap predecessor) {
    return breadthFirst(g, n, direction, predecessor, 0);
  }

  /**
   * Performs a <i>breadth first</i> traversal starting at the given nodes.
   *
   * @param   g   the graph to traverse
   * @param   n   the start nodes
   * @param   direction   this parameter defines how the graph will be traversed and is to be one of
   * the following {@link Direction} enum constants:<ul>
   *<li> {@link Direction#BOTH} - edges are traversed regardless of their direction
   *<li> {@link Direction#SUCCESSOR} - edges are traversed from source node to target node
   *<li> {@link Direction#PREDECESSOR} - edges are traversed from target node to source node
   *</ul>
   * @param   predecessor  the map that receives the layer index of each node, -1 for unreached nodes
   * @param   numLayer number of layers to collect, 0 or less for full traversal
   * @return  the levels of the reached nodes
   */
  public static final NodeStack[] breadthFirst(final NodeComparator g, final NodeStack n, Direction direction, DataMap predecessor, int numLayer) {
    final boolean stop = CoordinateList.stopRequested;
    // Only the three listed directions pass; when stopRequested is set, they fall through to the
    // exception as well.
    switch (direction) {
      case BOTH:
      case SUCCESSOR:
      case PREDECESSOR:
        if(!stop) {
          break;
        }
      default:
        throw new IllegalArgumentException("Unsupported direction: " + (byte) direction.getValue());
    }

    CoordinateList levels = new CoordinateList();
    // The empty-graph return comes after the direction check, so an unsupported direction still
    // throws.
    if (g.isEmpty()) {
      return new NodeStack[0];
    }
    int index = 0;
    NodeStack current = new NodeStack();
    for (NodeCursor ncCurrent = g.nodes(); ncCurrent.ok(); ncCurrent.next()) {
      final Node v = ncCurrent.node();
      // Every node is reset to -1 first, so marks left in the map by an earlier use don't hide
      // nodes.
      predecessor.setIndex(v, -1);
      if(stop) {
        break;
      }
    }
    // Start nodes form layer 0; a node listed twice is added twice to that layer, and a start node
    // is never added again later since its mark is no longer -1.
    for (NodeCursor ncCurrent = n.cursor(); ncCurrent.ok(); ncCurrent.next()) {
      final Node v = ncCurrent.node();
      predecessor.setIndex(v, index);
      current.addLast(v);
      if(stop) {
        break;
      }
    }
    // Each round stores the finished layer, then builds the next one from it; the loop ends when a
    // round reaches no new node.
    while (!current.isEmpty()) {
      NodeStack previous = current;
      levels.addLast(previous);
      current = new NodeStack();
      index++;
      if(stop) {
        break;
      }
      for (NodeCursor previousNodes = previous.cursor(); previousNodes.ok(); previousNodes.next()) {
        final Node v = previousNodes.node();
        // PREDECESSOR follows predecessors(), SUCCESSOR follows successors(), and BOTH uses
        // neighbors().
        for (NodeCursor nodeCursor = direction == Direction.PREDECESSOR ? v.predecessors() :
                                     direction == Direction.SUCCESSOR ? v.successors() :
                                     v.neighbors(); nodeCursor.ok(); nodeCursor.next()) {
          Node w = nodeCursor.node();
          // The -1 check is the visited test: a node takes the index of the first round that
          // reaches it, so its mark is its breadth-first distance.
          if (predecessor.getIndex(w) == -1) {
            predecessor.setIndex(w, index);
            current.addLast(w);
          }
          if(stop) {
            break;
          }
        }
        if(stop) {
          break;
        }
      }
      // stop once the requested number of layers has been collected
      if (numLayer > 0 && index == numLayer) {
        break;
      }
      if(stop) {
        break;
      }
    }
    // Fills a NodeStack array sized to the number of collected levels.
    return levels.toArray(new NodeStack[levels.size()]);
  }
}
