/*
 * Grouping step: after its successor has laid out the graph, it fits every group node of the
 * SpanningTree around its children, innermost groups first, with the LabelPlacer set as grouping.
 * The enabled flag is a plain setting its owner reads. sourcePortKey and targetPortKey hold the
 * port ids of the edge ends that group-crossing routing keys its end points by.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.Rectangle;
import com.syvoto.geom.TypedKey2;

import java.util.ArrayList;
import java.util.List;

public class GroupingDelegate extends LayoutStage {
  /** Port id of an edge's source end. */
  public static final TypedKey2<Object> sourcePortKey = new TypedKey2<>(GroupingDelegate.class, "SourcePortIdDpKey");
  /** Port id of an edge's target end. */
  public static final TypedKey2<Object> targetPortKey = new TypedKey2<>(GroupingDelegate.class, "TargetPortIdDpKey");

  private LabelPlacer grouping = new DefaultLabelPlacer();
  private boolean enabled;

  public GroupingDelegate(LayoutHost next) {
    super(next);
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public LabelPlacer getGrouping() {
    return grouping;
  }

  public void setGrouping(LabelPlacer grouping) {
    this.grouping = grouping;
  }

  @Override
  public void visitGraph(GraphData graph) {
    notifyNext(graph);
    apply(graph);
  }

  /**
   * Sets the box of every group node with children to the box the grouping returns for them;
   * nested groups are fitted before the groups that contain them.
   */
  public void apply(GraphData graph) {
    if (graph == null || grouping == null) {
      return;
    }
    SpanningTree tree = new SpanningTree(graph);
    List<Node> groups = new ArrayList<>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (!tree.getChildren(nc.node()).isEmpty()) {
        groups.add(nc.node());
      }
    }
    groups.sort((a, b) -> Integer.compare(depth(tree, b), depth(tree, a)));
    for (Node group : groups) {
      NodeStack children = tree.getChildren(group);
      Rectangle box = grouping.placeLabel(graph, group, children);
      if (box != null && box.getWidth() >= 0 && box.getHeight() >= 0) {
        graph.setLocation(group, box.getX(), box.getY());
        graph.setSize(group, box.getWidth(), box.getHeight());
      }
    }
    tree.dispose();
  }

  private static int depth(SpanningTree tree, Node node) {
    int d = 0;
    for (Node p = tree.getParent(node); p != null; p = tree.getParent(p)) {
      d++;
    }
    return d;
  }
}
