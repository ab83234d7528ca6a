/*
 * Reorders the nodes inside each layer so that they follow a global order taken from each node's
 * owning SpanInfo. collectOrderedNodes must run first. It gathers the owners across all layers,
 * sorts them, gives equal owners a shared rank through setIndex and keeps one representative per
 * rank for nodeAt. reorderChains then reads those ranks back and sorts only the layers whose
 * ranked nodes are out of order; until an owner has been collected it does nothing.
 */
package com.syvoto.layering.simplex;

import com.syvoto.layout.core.GraphData;
import com.syvoto.geom.Bounds;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class NodeOrderer {
  /**
   * Set by collectOrderedNodes once at least one owner is found; reorderChains returns at once
   * while this is false.
   */
  private boolean ordered = false;
  /**
   * One owner per rank, the first of its rank in sorted order; null until collected.
   */
  private SpanInfo orderedNodes[] = null;

  public NodeOrderer() {
  }

  public void reorderChains(GraphData fabric, LayoutContext context, LayerContext floatingLayer) {
    boolean z = LayoutFlags.FLAG;

    if (!ordered) {
      return;
    }

    NodeCursor nc;
    Bounds lc;
    Node node;
    // Indexed by node.index(), so node indices must be below nodeCount. Each entry holds the
    // node's rank, or -1 when the node has no owner.
    int[] index = new int[fabric.nodeCount()];
    IndexComparator ic = new IndexComparator(index);
    for (nc = fabric.nodes(); nc.ok(); nc.next()) {
      node = nc.node();
      // fetch preceding indices
      SpanInfo oldIndex = floatingLayer.getNodeInfo(node).getOwner();
      index[node.index()] = oldIndex == null ? -1 : oldIndex.getIndex();
      if (z) break;
    }

    // the node array is reused across layers
    Node[] nodelist = null;
    for (int cur = 0; cur < context.getLayerCount(); cur++) {
      PlacementCallbacks lay = context.getLayer(cur);
      // check if we have to reorder
      boolean preserved = true;
      // Unranked nodes are skipped, and the layer counts as ordered when the remaining ranks never
      // decrease. For example, 0, -1, 0, 2 passes while 2, 0 fails.
      int last = -1;
      lc = lay.getKind().firstCell();
      for (; lc != null; lc = lc.next()) {
        node = (Node) lc.value();
        final int nodeIndex = node.index();
        final int i = index[nodeIndex];
        if (i < 0) continue;
        if (index[nodeIndex] < last) {
          preserved = false;
          break;
        }
        last = index[nodeIndex];
        if (z) break;
      }
      // if not then reorder node info
      if (!preserved) {
        int maxn = -1;
        // Grown only when a layer is larger than every earlier reordered one.
        if (nodelist == null || nodelist.length < lay.getKind().size()) {
          nodelist = new Node[lay.getKind().size()];
        }
        int pos = 0;
        for (lc = lay.getKind().firstCell(); lc != null; lc = lc.next(), pos++) {
          node = (Node) lc.value();
          nodelist[pos] = node;
          int i = index[node.index()];
          NodeLayerInfo nodeInfo = floatingLayer.getNodeInfo(node);
          // a node without index takes the index of the nodes before it
          if (i < 0) {
            // maxn is the largest rank seen so far in the layer, or -1 before any, so a leading
            // unranked node stays -1 and sorts to the front. Example: ranks 2, -1, 0 become 2, 2,
            // 0 and sort to 0, 2, 2. The filled-in rank is also written back into index.
            i = maxn;
            index[node.index()] = i;
          }
          // A group-begin node sets maxn to its own rank instead of the maximum, so unranked nodes
          // after it take the group start's rank.
          if ((byte) nodeInfo.getKind().getValue() == (byte) NodeType.GROUP_BEGIN.getValue()) {
            maxn = i;
            if (z) maxn = Math.max(maxn, i);
          } else {
            maxn = Math.max(maxn, i);
          }
          if (z) break;
        }
        // Sorts only the filled prefix of the reused array. The sorted nodes are then written back
        // into the layer's list cells in place and set as the layer's sequence.
        IntMath.sortRange(nodelist, 0, pos, ic);
        pos = 0;
        lc = lay.getKind().firstCell();
        while (lc != null) {
          lc.setValue(nodelist[pos++]);
          lc = lc.next();
          if (z) break;
        }
        lay.setEdgeSet(lay.getKind());
      }
      if (z) break;
    }
  }

  public void collectOrderedNodes(GraphData fabric, LayoutContext context, LayerContext floatingLayer) {
    boolean z = LayoutFlags.FLAG;

    // collect ordered nodes from the layer metadata
    Bounds lc;
    List order = new ArrayList();
    for (int cur = 0; cur < context.getLayerCount(); cur++) {
      PlacementCallbacks lay = context.getLayer(cur);
      if (z) break;
      lc = lay.getKind().firstCell();
      for (; lc != null; lc = lc.next()) {
        Node node = (Node) lc.value();
        SpanInfo layerNode = floatingLayer.getNodeInfo(node).getOwner();
        if (z) break;
        if (layerNode != null) {
          order.add(layerNode);
        }
      }
      if (z) break;
    }
    if (order.size() > 0) {
      SpanInfo lastNode;
      final SpanInfo nodes[] = new SpanInfo[order.size()];
      ordered = true;
      // Uses the natural ordering of SpanInfo, so equal owners end up next to each other.
      IntMath.sort(order, null);
      int rank = 0;
      lastNode = (SpanInfo) order.get(0);
      nodes[rank] = lastNode;
      lastNode.setIndex(0);
      for (int nd = 1; nd < order.size(); nd++) {
        SpanInfo currentNode = (SpanInfo) order.get(nd);
        if (z) break;
        // Because the list is sorted, a comparison that is not positive means equal, and the node
        // shares the rank. Example: owners A, A, B get ranks 0, 0, 1, and nodes holds A then B.
        if (currentNode.compareTo(lastNode) > 0) {
          // increase the rank for an increase in common index
          rank++;
          nodes[rank] = currentNode;
        }
        currentNode.setIndex(rank);
        lastNode = currentNode;
        if (z) break;
      }
      // compress array
      orderedNodes = new SpanInfo[rank + 1];
      System.arraycopy(nodes, 0, orderedNodes, 0, orderedNodes.length);
    }
  }

  /**
   * Returns the representative for a rank, or null for a rank out of range or when
   * collectOrderedNodes found no owner.
   */
  SpanInfo nodeAt(int key) {
    if (orderedNodes != null && (key >= 0 && key < orderedNodes.length)) {
      return orderedNodes[key];
    }
    return null;
  }

  /**
   * Orders nodes by their entries in the shared index array, which reorderChains fills before
   * sorting, including the ranks it assigns to unranked nodes.
   */
  private final static class IndexComparator implements Comparator<Object> {
    private final int[] index;

    public IndexComparator(int[] index) {
      this.index = index;
    }

    @Override
    public final int compare(Object source, Object target) {
      return IntMath.compareInts(index[((Node) source).index()], index[((Node) target).index()]);
    }
  }
}
