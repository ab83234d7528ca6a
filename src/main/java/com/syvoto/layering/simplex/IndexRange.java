/*
 * Computes the first and last layer index a node may occupy, from the graph's partition grid (GridLayout).
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Node;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LabelLayoutSet;
import com.syvoto.layout.core.GridLayout;

import java.util.Collection;

class IndexRange {
  private final int first;
  private final int last;

  IndexRange(int first, int last) {
    this.first = first;
    this.last = last;
  }

  public int getLast() {
    return last;
  }

  public int getFirst() {
    return first;
  }

  public static final IndexRange computeRange(Node node, GraphData graph) {
    final GridLayout layerIndex = GridLayout.getLayout(graph);
    // Without a GridLayout the range is 0 to 0.
    if (layerIndex == null) {
      return new IndexRange(0, 0);
    }
    LabelLayoutSet labelLayoutSet = (LabelLayoutSet) graph.getDataProvider(GridLayout.KEY).getObject(node);
    // No entries for the node means the full span, from 0 to the layer count minus one.
    if (labelLayoutSet == null || ((Collection) labelLayoutSet.getEntries()).isEmpty()) {
      return new IndexRange(0, layerIndex.getRows().size() - 1);
    }

    int start = Integer.MAX_VALUE;
    int target = Integer.MIN_VALUE;


    // Otherwise the range runs from the smallest to the largest owner index, e.g. owners 4, 2 and
    // 7 give 2 to 7.
    for (LabelLayoutSet.LayoutPair pair : labelLayoutSet.getEntries()) {
      int index = pair.getOwner().getIndex();
      start = Math.min(start, index);
      target = Math.max(target, index);
    }

    return new IndexRange(start, target);
  }

}
