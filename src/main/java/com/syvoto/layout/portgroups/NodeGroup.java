/*
 * Stands for a set of node infos that share one range, and can build a single merged NodeInfo that
 * covers them all. mergeNodes takes depth and side from the first member and spans all members'
 * label ranges and extents. It sets an anchor only if every member shares it.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.layout.core.LabelSide;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class NodeGroup {

  private List<Object> nodes;
  private Range bounds;
  private NodeInfo merged;
  private int hash;

  public NodeGroup(Range bounds, List<Object> nodeInfos) {
    this.bounds = bounds;
    nodes = nodeInfos;
  }

  public Range getBounds() {
    return bounds;
  }
  
  void setBounds(Range bounds) {
    this.bounds = bounds;
  }

  public List<Object> getNodes() {
    return nodes;
  }

  public NodeInfo getMerged() {
    return merged;
  }

  void setMerged(NodeInfo ep) {
    merged = ep;
    // Like mergeNodes, this sets the hash to the identity hash; until one of them runs, hashCode
    // returns 0.
    hash = super.hashCode();
  }

  void mergeNodes() {
    int depth = ((NodeInfo) nodes.get(0)).getDepth();
    LabelSide side = ((NodeInfo) nodes.get(0)).getSide();
    boolean equals = true;
    byte type = (byte) ((NodeInfo) nodes.get(0)).getAnchor().getValue();
    // These start at opposite extremes so that the first real value replaces them; the label pair
    // stays inverted when no member has a label range.
    double absMinL = Double.MAX_VALUE;
    double absMaxL = -Double.MAX_VALUE;
    double absMinM = Double.MAX_VALUE;
    double absMaxM = -Double.MAX_VALUE;

    Iterator it = nodes.iterator();
    while (it.hasNext()) {
      NodeInfo node = (NodeInfo) it.next();

      equals &= type == (byte) node.getAnchor().getValue();

      Range labelRange = node.getLabelRange();
      if (labelRange != null) {
        if (absMinL > labelRange.getMin()) {
          absMinL = labelRange.getMin();
        }
        if (absMaxL < labelRange.getMax()) {
          absMaxL = labelRange.getMax();
        }
      }

      Range range = node.getExtent();

      if (absMinM > range.getMin()) {
        absMinM = range.getMin();
      }

      if (absMaxM < range.getMax()) {
        absMaxM = range.getMax();
      }
    }

    // The label range is null when no member has one or when all label ranges meet at a single
    // point; the merged range is the group's bounds and it has no edge and no ports.
    merged = new NodeInfo(null, depth, side, bounds,
            absMinL < absMaxL ? new Range(absMinL, absMaxL) : null,
            new Range(absMinM, absMaxM), Collections.EMPTY_LIST);
    merged.assignGroup(this);

    // If any member's anchor type differs from the first member's, the merged info keeps whatever
    // anchor its constructor gave it.
    if (equals) {
      merged.setAnchor(Anchor.fromValue(type));
    }
    hash = super.hashCode();
  }

  @Override
  public int hashCode() {
    return hash;
  }
}
