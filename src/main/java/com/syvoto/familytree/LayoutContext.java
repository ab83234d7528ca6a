/*
 * The stages a LayoutPipeline runs, in the order they were appended, and the node key that names,
 * for a node inside a group, the layouter that places it among the other members of its group.
 */
package com.syvoto.familytree;

import com.syvoto.geom.TypedKey;
import com.syvoto.layout.core.LayoutHost;

import java.util.ArrayList;
import java.util.List;

public class LayoutContext {
  public static final TypedKey<LayoutHost> SUBTREE_KEY = new TypedKey<LayoutHost>(LayoutContext.class, "SubtreeLayouterDpKey");

  private final List<LayoutHost> stages = new ArrayList<LayoutHost>();

  public LayoutContext() {
  }

  /**
   * Adds a stage that runs after the stages already added.
   */
  public void appendStage(LayoutHost stage) {
    stages.add(stage);
  }

  List<LayoutHost> getStages() {
    return stages;
  }
}
