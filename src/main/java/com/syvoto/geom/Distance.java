/*
 * Union-find over records that each carry a node: union joins two sets (the smaller rank below
 * the larger), find returns the representative record, halving the path on the way.
 */
package com.syvoto.geom;

class Distance {
  /**
   * One element of a set; parent is itself for a representative.
   */
  static final class NodeRecord {
    final Object node;
    NodeRecord parent;
    int rank;

    NodeRecord(Object node) {
      this.node = node;
      this.parent = this;
    }
  }

  NodeRecord createRecord(Object node) {
    return new NodeRecord(node);
  }

  NodeRecord find(NodeRecord r) {
    while (r.parent != r) {
      r.parent = r.parent.parent;
      r = r.parent;
    }
    return r;
  }

  void union(NodeRecord a, NodeRecord b) {
    a = find(a);
    b = find(b);
    if (a == b) {
      return;
    }
    if (a.rank < b.rank) {
      a.parent = b;
    } else {
      b.parent = a;
      if (a.rank == b.rank) {
        a.rank++;
      }
    }
  }

  Object getNode(NodeRecord r) {
    return r.node;
  }
}
