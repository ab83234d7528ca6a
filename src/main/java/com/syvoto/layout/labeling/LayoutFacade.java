/*
 * Thin entry point that forwards layout runs, result retrieval and the layoutability check to one
 * LayoutCore created in the constructor.
 */
package com.syvoto.layout.labeling;

import com.syvoto.annotations.Internal;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.NodeComparator;

/**
 * Facade that delegates to {@link LayoutCore}.
 */
@Deprecated
@Internal
public class LayoutFacade {
  /**
   * The same core serves every call, so getResult reports the most recent layout run.
   */
  LayoutCore layoutCore;

  public LayoutFacade() {
    super();
    layoutCore = new LayoutCore();
  }

  /**
   * Performs layout for the given graph.
   * 
   * @param graph
   *           the graph data instance
   * 
   */
  public boolean layout(NodeComparator graph) {
    return layoutCore.layout(graph);
  }

  /**
   * Performs layout for the given graph.
   * 
   * @param graph
   *           the graph data instance
   */
  public boolean layout(LabelLayoutGraph graph) {
    return layoutCore.layout(graph);
  }


  /**
   * Obtain result from the layout core.
   * 
   * @return an edge list
   */
  public EdgeList getResult() {
    return layoutCore.getResult();
  }


  /**
   * Checks whether the layout core accepts the given graph.
   * 
   * @param graph
   *           the graph to examine
   */
  public boolean isLayoutable(LabelLayoutGraph graph) {
    return layoutCore.isLayoutable(graph);
  }
}
