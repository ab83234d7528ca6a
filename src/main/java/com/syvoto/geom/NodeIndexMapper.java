/*
 * Wraps a union-find structure from Distance around a graph's nodes, keeping one record per node
 * in an array indexed by node index. link merges the sets of two nodes, find maps a node to the
 * representative node of its set, and same compares representatives. All calls rely on node
 * indices below the node count taken in the constructor.
 */
package com.syvoto.geom;

/**
 * Helper class to store the union of two nodes into a union-find structure.
 */
class NodeIndexMapper {

  Distance.NodeRecord[] entries;
  Distance store;

  public NodeIndexMapper(NodeComparator graph) {
  // Snapshot of CoordinateList.stopRequested; when it is set, only the first node gets a record.
  boolean stopRequested = CoordinateList.stopRequested;
    this.entries = new Distance.NodeRecord[graph.nodeCount()];
    this.store = new Distance();
    NodeCursor ni = graph.nodes();
    while (ni.ok()) {
      this.entries[ni.node().index()] = this.store.createRecord(ni.node());
      ni.next();
      if (stopRequested)
        break;
    }
  }

  public void link(Node head, Node tail) {
    this.store.union(this.entryOf(head), this.entryOf(tail));
  }

  public Node find(Node node) {
    return this.nodeOf(this.store.find(this.entryOf(node)));
  }

  public boolean same(Node L1, Node L2) {
    // Compares representatives by identity: true exactly when both nodes were joined, directly or
    // through other links.
    return this.find(L1) == this.find(L2);
  }

  private Distance.NodeRecord entryOf(Node node) {
    return this.entries[node.index()];
  }

  private Node nodeOf(Distance.NodeRecord e) {
    // A missing record maps to null, so find returns null for a node that has none.
    return e != null ? (Node) this.store.getNode(e) : null;
  }
}
