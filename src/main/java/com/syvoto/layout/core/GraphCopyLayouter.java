/*
 * Runs its successor on a Layouter copy of the graph and writes the result back, so the successor
 * may change the copy's structure freely. With copying off the successor runs on the graph itself.
 */
package com.syvoto.layout.core;

public class GraphCopyLayouter extends LayoutStage {
  private boolean copyEnabled = true;

  public GraphCopyLayouter() {
  }

  public GraphCopyLayouter(LayoutHost next) {
    super(next);
  }

  public boolean isCopyEnabled() {
    return copyEnabled;
  }

  public void setCopyEnabled(boolean copyEnabled) {
    this.copyEnabled = copyEnabled;
  }

  @Override
  public void visitGraph(GraphData graph) {
    if (!copyEnabled) {
      notifyNext(graph);
      return;
    }
    Layouter copy = new Layouter(graph);
    notifyNext(copy);
    copy.run();
  }
}
