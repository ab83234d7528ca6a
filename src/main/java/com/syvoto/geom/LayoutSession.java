/*
 * Cancellation handle of a run on a graph. A controller registers a session on the graph under
 * KEY (attach) and calls cancel; the algorithms get it with forGraph and poll isCancelled or call
 * checkCancelled, which throws once the run is cancelled. A graph without a session gets a fresh
 * one that is never cancelled.
 */
package com.syvoto.geom;

public class LayoutSession extends DataProvider {
  /**
   * The graph data provider key the session is registered under.
   */
  public static final Object KEY = new GraphKey(LayoutSession.class, "LayoutSession.KEY");

  private volatile boolean cancelled;

  /**
   * Returns the session registered on graph, or a new one.
   */
  public static LayoutSession forGraph(NodeComparator graph) {
    EdgeMap2 dp = graph.getDataProvider(KEY);
    Object session = dp == null ? null : dp.getObject(graph);
    return session instanceof LayoutSession ? (LayoutSession) session : new LayoutSession();
  }

  /**
   * Registers this session on graph.
   */
  public void attach(NodeComparator graph) {
    graph.addDataProvider(KEY, this);
  }

  public Object getObject(Object graph) {
    return this;
  }

  public void cancel() {
    cancelled = true;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  /**
   * Throws IllegalStateException once the run is cancelled.
   */
  public void checkCancelled() {
    if (cancelled) {
      throw new IllegalStateException("Cancelled");
    }
  }
}
