/*
 * Base of the layouters that run their core algorithm inside a chain of optional stages: grouping,
 * components, labeling, spacing, orientation, self-loops, parallel edges and ports, in this order.
 * visitGraph links the enabled stages, puts the core (doLayoutCore) last and runs the chain;
 * the prepareLayout hook runs before it and the completeLayout hook after it, each while enabled.
 */
package com.syvoto.layout.core;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractLayoutStage implements LayoutHost {
  private LayoutStage groupingStage;
  private LayoutStage componentStage = new ComponentLayoutStage();
  private LayoutStage labelingStage;
  private LayoutStage spacingDelegate;
  private PartitionOrientation orientationStage = new PartitionOrientation();
  private LayoutStage selfLoopStage;
  private LayoutStage parallelEdgeStage;
  private LayoutStage portStage;

  private boolean groupingEnabled = true;
  private boolean componentStageEnabled = true;
  private boolean labelingEnabled = true;
  private boolean orientationStageEnabled = true;
  private boolean selfLoopStageEnabled = true;
  private boolean parallelEdgeStageEnabled = true;
  private boolean preprocessingEnabled = true;
  private boolean postprocessingEnabled = true;
  private boolean incrementalSetting;

  private final LayoutHost core = new LayoutHost() {
    @Override
    public void visitGraph(GraphData g) {
      doLayoutCore(g);
    }
  };

  /**
   * Runs the core layout on the graph.
   */
  public abstract void doLayoutCore(GraphData graph);

  /**
   * Called before the stages run; does nothing here.
   */
  protected void prepareLayout(GraphData graph) {
  }

  /**
   * Called after the stages ran; does nothing here.
   */
  protected void completeLayout(GraphData graph) {
  }

  @Override
  public void visitGraph(GraphData graph) {
    if (preprocessingEnabled) {
      prepareLayout(graph);
    }
    runChain(graph);
    if (postprocessingEnabled) {
      completeLayout(graph);
    }
  }

  private void runChain(GraphData graph) {
    List<LayoutStage> chain = new ArrayList<>();
    addIf(chain, groupingStage, groupingEnabled);
    addIf(chain, componentStage, componentStageEnabled);
    addIf(chain, labelingStage, labelingEnabled);
    addIf(chain, spacingDelegate, true);
    addIf(chain, orientationStage, orientationStageEnabled);
    addIf(chain, selfLoopStage, selfLoopStageEnabled);
    addIf(chain, parallelEdgeStage, parallelEdgeStageEnabled);
    addIf(chain, portStage, true);
    if (chain.isEmpty()) {
      core.visitGraph(graph);
      return;
    }
    for (int i = 0; i < chain.size(); i++) {
      chain.get(i).setNext(i + 1 < chain.size() ? chain.get(i + 1) : core);
    }
    try {
      chain.get(0).visitGraph(graph);
    } finally {
      for (LayoutStage stage : chain) {
        stage.setNext(null);
      }
    }
  }

  private static void addIf(List<LayoutStage> chain, LayoutStage stage, boolean enabled) {
    if (stage != null && enabled) {
      chain.add(stage);
    }
  }

  /**
   * Returns the orientation stage.
   */
  public LayoutStage getStage() {
    return orientationStage;
  }

  /**
   * Returns the layouter that runs doLayoutCore, the last link of the chain.
   */
  public LayoutHost getCoreLayouter() {
    return core;
  }

  /**
   * Sets the orientation the orientation stage applies; the core lays out top to bottom.
   */
  public void setOrientation(PortNodeStore orientation) {
    orientationStage.setOrientation(orientation);
  }

  /**
   * Returns the orientation the orientation stage applies.
   */
  public PortNodeStore getPortStore() {
    return orientationStage.getOrientation();
  }

  /**
   * Sets whether prepareLayout runs before the stages (default true).
   */
  public void setPreprocessingEnabled(boolean enabled) {
    this.preprocessingEnabled = enabled;
  }

  /**
   * Sets whether completeLayout runs after the stages (default true).
   */
  public void setPostprocessingEnabled(boolean enabled) {
    this.postprocessingEnabled = enabled;
  }

  /**
   * Sets whether a subclass should start from the current drawing instead of from scratch
   * (default false); subclasses read it with isIncrementalSetting.
   */
  public void setIncrementalSetting(boolean incremental) {
    this.incrementalSetting = incremental;
  }

  public boolean isIncrementalSetting() {
    return incrementalSetting;
  }

  public void setGroupingStage(LayoutStage stage) {
    this.groupingStage = stage;
  }

  public void setGroupingEnabled(boolean enabled) {
    this.groupingEnabled = enabled;
  }

  /**
   * Returns the component stage: a ComponentLayoutStage unless set otherwise (null for none).
   */
  public LayoutStage getComponentStage() {
    return componentStage;
  }

  public void setComponentStage(LayoutStage stage) {
    this.componentStage = stage;
  }

  public void setComponentStageEnabled(boolean enabled) {
    this.componentStageEnabled = enabled;
  }

  public void setLabelingStage(LayoutStage stage) {
    this.labelingStage = stage;
  }

  public void setLabelingEnabled(boolean enabled) {
    this.labelingEnabled = enabled;
  }

  /**
   * Sets a stage that runs after labeling and before the orientation stage; null for none.
   */
  public void setSpacingDelegate(LayoutStage stage) {
    this.spacingDelegate = stage;
  }

  public void setOrientationStageEnabled(boolean enabled) {
    this.orientationStageEnabled = enabled;
  }

  public void setSelfLoopStage(LayoutStage stage) {
    this.selfLoopStage = stage;
  }

  public void setSelfLoopStageEnabled(boolean enabled) {
    this.selfLoopStageEnabled = enabled;
  }

  public void setParallelEdgeStage(LayoutStage stage) {
    this.parallelEdgeStage = stage;
  }

  public void setParallelEdgeStageEnabled(boolean enabled) {
    this.parallelEdgeStageEnabled = enabled;
  }

  /**
   * Sets the stage that runs right around the core, e.g. to place ports; null for none.
   */
  public void setPortStage(LayoutStage stage) {
    this.portStage = stage;
  }
}
