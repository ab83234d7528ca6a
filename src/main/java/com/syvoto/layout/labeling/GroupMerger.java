/*
 * Collapses edges that join the same two nodes into one visible representative edge per node pair
 * and hides the others. For each node, a temporary node map records which edge already reaches
 * each neighbour. A later edge to the same neighbour is merged into that representative, or
 * replaces it if the later edge ranks higher. Hidden edges are collected in groups, and per
 * representative in groupMembers, which groupSize and partition read afterwards. release must come
 * last because it disposes groupMembers.
 */
package com.syvoto.layout.labeling;

/**
 * Merges parallel edges to a single edge. Also stores the merged edges
 * per remaining edge in an edge map.
 **/
class GroupMerger {
  private com.syvoto.geom.EdgeMap2 firstPartition;
  private com.syvoto.geom.EdgeMap2 secondPartition;
  /**
   * Every edge hidden by mergeGroups, in the order it was hidden; partition splits exactly this
   * list, so representatives never appear in it.
   */
  private com.syvoto.geom.EdgeList groups;
  /**
   * Maps a representative edge to the EdgeList of edges merged into it; the entry is null for
   * edges that never absorbed another or that gave up their role to a higher-ranked edge.
   */
  private com.syvoto.geom.EdgeMap groupMembers;
  private com.syvoto.geom.NodeComparator graph;

  public GroupMerger(final com.syvoto.geom.NodeComparator graph, final com.syvoto.geom.EdgeMap2 firstPartition, final com.syvoto.geom.EdgeMap2 secondPartition) {
    this.graph = graph;
    this.firstPartition = firstPartition;
    this.secondPartition = secondPartition;
    groups = new com.syvoto.geom.EdgeList();
    groupMembers = graph.createEdgeMap();
  }

  public void mergeGroups() {
    final boolean t = LabelLayoutGraph.breakFlag;

    final com.syvoto.geom.DataMap hashMap = graph.createNodeMap();
    final com.syvoto.geom.NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      final com.syvoto.geom.Node v = nc.node();
      if (t) return;
      com.syvoto.geom.EdgeCursor ec = v.edges();
      com.syvoto.geom.Edge stored = null;
      boolean clearing;
      while (true) {
        if (ec.ok()) {
          final com.syvoto.geom.Edge e = ec.edge();
          final com.syvoto.geom.Node w = e.opposite(v);
          // Representative already recorded from v toward w, or null if w has not been reached
          // through an earlier edge of v.
          stored = (com.syvoto.geom.Edge) hashMap.get(w);
          if (t) {
            clearing = true;
            break;
          }
          merge:
          {
            // stored == e means this edge is already the representative for w, so it is left
            // untouched.
            if (stored != e) {
              if (stored == null) {
                hashMap.set(w, e);
                if (!t) break merge;
              }
              if (groupMembers.get(stored) == null) {
                groupMembers.set(stored, new com.syvoto.geom.EdgeList());
              }

              // Because && binds tighter than ||, e takes over when it is primary and stored is
              // not, or when e is set in secondPartition and stored is not. For example, stored
              // with firstPartition value 0 and e with value 1 makes e the new representative.
              if (!isPrimary(stored) && isPrimary(e) || !secondPartition.asBoolean(stored) && secondPartition.asBoolean(e)) {
                final com.syvoto.geom.EdgeList set = (com.syvoto.geom.EdgeList) groupMembers.get(stored);
                hashMap.set(w, e);

                // The member list moves to e so that groupSize(e) counts everything merged so far;
                // stored loses its entry because it is about to be hidden.
                groupMembers.set(e, set);
                groupMembers.set(stored, null);

                set.add(stored);
                groups.add(stored);
                graph.hideEdge(stored);

                if (t) {
                  ((com.syvoto.geom.EdgeList) groupMembers.get(stored)).add(e);
                  groups.add(e);
                  graph.hideEdge(e);
                }
              } else {
                ((com.syvoto.geom.EdgeList) groupMembers.get(stored)).add(e);
                groups.add(e);
                graph.hideEdge(e);
              }
            }
          }
          ec.next();
          if (!t) continue;
        }
        // A fresh cursor over v's edges is taken because the first one is exhausted. The neighbour
        // entries have to be reset before the next node, since the map is keyed by neighbour; a
        // stale entry would merge a later node's edge into an edge that does not touch that node.
        ec = v.edges();
        clearing = false;
        break;
      }
      // clear the map entries of this node's neighbours again
      while (true) {
        if (clearing) {
          hashMap.set(stored.opposite(v), null);
          ec.next();
          if (t) break;
          clearing = false;
          continue;
        } else if (ec.ok()) {
          stored = ec.edge();
          clearing = true;
          continue;
        }
        nc.next();
        break;
      }
      if (t) break;
    }
    graph.disposeNodeMap(hashMap);
  }

  /**
   * Counts the key edge plus the edges merged into it. A representative that absorbed two other
   * edges returns 3; any other edge returns 1.
   */
  public int groupSize(final com.syvoto.geom.Edge key) {
    int size = 1;
    if (groupMembers.get(key) != null) {
      size += ((com.syvoto.geom.EdgeList) groupMembers.get(key)).size();
    }
    return size;
  }

  public void release() {
    graph.disposeEdgeMap(groupMembers);
  }

  /**
   * Appends each merged, hidden edge from groups to primary if isPrimary holds and to secondary
   * otherwise, keeping the order in which the edges were hidden.
   */
  public void partition(final LabelLayoutGraph layoutGraph, final com.syvoto.geom.EdgeList secondary, final com.syvoto.geom.EdgeList primary) {
    final boolean t = LabelLayoutGraph.breakFlag;
    final com.syvoto.geom.EdgeCursor ec = groups.cursor();
    while (ec.ok()) {
      final com.syvoto.geom.Edge e = ec.edge();
      if (isPrimary(e)) {
        primary.add(e);

        if (t) secondary.add(e);
      } else {
        secondary.add(e);
      }
      ec.next();
      if (t) break;
    }
  }

  /**
   * Only a firstPartition value of exactly 1 counts as primary; every other value ranks lower when
   * mergeGroups picks a representative.
   */
  private boolean isPrimary(final com.syvoto.geom.Edge e) {
    return firstPartition.asInt(e) == 1;
  }
}
