/*
 * Extends the per-depth port data with this node's list of PortInfo entries, a group reference, a
 * ratio and a selection flag. Assigning a group passes it on to every port.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.layout.core.LabelSide;
import com.syvoto.geom.Bend;
import com.syvoto.geom.Edge;

import java.util.Iterator;
import java.util.List;

public class NodeInfo extends AbstractPortInfo {

  private List<Object> ports;
  private double ratio;
  private boolean selected;
  private NodeGroup group;

  public NodeInfo(Edge edge, int depth, LabelSide side, Range range, Range labelRange, Range extent, List<Object> portInfos) {
    super(edge, depth, side, range, labelRange, extent);
    ports = portInfos;
  }

  /**
   * This constructor leaves ports null, so the port accessors are meant for infos built with the
   * other constructor.
   */
  public NodeInfo(Edge edge, int depth, Bend bend) {
    super(edge, depth, bend);
  }

  NodeGroup getGroup() {
    return group;
  }

  void setGroup(NodeGroup g) {
    group = g;
  }

  public int getPortCount() {
    return ports.size();
  }

  public PortInfo getPort(int n) {
    return (PortInfo) ports.get(n);
  }

  @Override
  public void assignGroup(NodeGroup group) {
    super.assignGroup(group);

    if (ports != null) {
      Iterator it = ports.iterator();
      while (it.hasNext()) {
        PortInfo port = (PortInfo) it.next();

        port.assignGroup(group);
      }
    }
  }

  double getRatio() {
    return ratio;
  }

  void setRatio(double ratio) {
    this.ratio = ratio;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean value) {
    selected = value;
  }
}
