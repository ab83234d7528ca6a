/*
 * Keeps five per-edge flag maps in step as routes change, acting as a LabelLayoutListener. When an
 * edge is replaced by new edges (addRoute) or by one reversed edge (addRouteReversed), the old
 * edge's contains results are written to the new edges, and the old edge's mirrored edge supplies
 * the values for the new edges' mirrors. Bend events and route removals leave the flags unchanged.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeMap;

/**
 * Propagates the flags (left, right, up, down, cut) of an edge to its new edges and their mirrored edges.
 */
class FlagPropagator implements LabelLayoutListener {
  private EdgeMap leftFlags;
  private EdgeMap rightFlags;
  private EdgeMap upFlags;
  private EdgeMap downFlags;
  private EdgeMap cutFlags;
  private LabelLayoutGraph graph;

  public FlagPropagator(LabelLayoutGraph graph, EdgeMap leftFlags, EdgeMap rightFlags,
      EdgeMap upFlags, EdgeMap downFlags, EdgeMap cutFlags) {
    this.leftFlags = leftFlags;
    this.rightFlags = rightFlags;
    this.upFlags = upFlags;
    this.downFlags = downFlags;
    this.cutFlags = cutFlags;
    this.graph = graph;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addRoute(Edge edge, Edge[] drawBelowList) {
    boolean interrupt = LabelLayoutGraph.interrupted;
    boolean leftFlag = leftFlags.asBoolean(edge);
    boolean rightFlag = rightFlags.asBoolean(edge);
    boolean upFlag = upFlags.asBoolean(edge);
    boolean downFlag = downFlags.asBoolean(edge);
    boolean cutFlag = cutFlags.asBoolean(edge);

    // If the old edge has no mirrored edge, all of its mirrored flags are false, so the new
    // mirrored edges get false.
    Edge mirroredEdge = ((LabelAware)this.graph).getReverse(edge);
    boolean mirroredLeftFlag = mirroredEdge != null && this.leftFlags.asBoolean(mirroredEdge);
    boolean mirroredRightFlag = mirroredEdge != null && this.rightFlags.asBoolean(mirroredEdge);
    boolean mirroredUpFlag = mirroredEdge != null && this.upFlags.asBoolean(mirroredEdge);
    boolean mirroredDownFlag = mirroredEdge != null && this.downFlags.asBoolean(mirroredEdge);
    boolean mirroredCutFlag = mirroredEdge != null && this.cutFlags.asBoolean(mirroredEdge);

    // all new edges share the flag assignment of the edge
    // and the flags are set for the mirrored edges as well
    Edge newEdge;
    Edge mirroredNewEdge;
    // Every edge in drawBelowList gets the same values, and an empty array changes nothing.
    for (int i = 0; i < drawBelowList.length; i++) {
      newEdge = drawBelowList[i];
      mirroredNewEdge = ((LabelAware)this.graph).getReverse(newEdge);
      this.leftFlags.put(newEdge, leftFlag);
      this.leftFlags.put(mirroredNewEdge, mirroredLeftFlag);
      this.downFlags.put(newEdge, downFlag);
      this.downFlags.put(mirroredNewEdge, mirroredDownFlag);
      
      this.rightFlags.put(newEdge, rightFlag);
      this.rightFlags.put(mirroredNewEdge, mirroredRightFlag);

      this.cutFlags.put(newEdge, cutFlag);
      this.cutFlags.put(mirroredNewEdge, mirroredCutFlag);
      
      this.upFlags.put(newEdge, upFlag);
      // The new mirrored edge takes the up flag of the old edge's mirrored edge.
      this.upFlags.put(mirroredNewEdge, mirroredUpFlag);
      if(interrupt) break;
    }
  }

  
  /**
   * {@inheritDoc}
   */
  @Override
  public void addRouteReversed(Edge[] drawBelowList, Edge reversedEdge) {
    // All flags are taken from the first new edge, so drawBelowList must hold at least one edge.
    boolean leftFlag = this.leftFlags.asBoolean(drawBelowList[0]);
    boolean upFlag = this.upFlags.asBoolean(drawBelowList[0]);
    boolean downFlag = this.downFlags.asBoolean(drawBelowList[0]);
    boolean rightFlag = this.rightFlags.asBoolean(drawBelowList[0]);
    boolean cutFlag = this.cutFlags.asBoolean(drawBelowList[0]);
    
    Edge mirroredEdge = ((LabelAware)this.graph).getReverse(drawBelowList[0]);
    boolean mirroredLeftFlag = this.leftFlags.asBoolean(mirroredEdge);
    boolean mirroredUpFlag = this.upFlags.asBoolean(mirroredEdge);
    boolean mirroredDownFlag = this.downFlags.asBoolean(mirroredEdge);
    boolean mirroredRightFlag = this.rightFlags.asBoolean(mirroredEdge);
    boolean mirroredCutFlag = this.cutFlags.asBoolean(mirroredEdge);
    
    // the reversed edge takes the flags of the first edge
    // and the flags are set for the mirrored edges as well
    Edge mirroredNewEdge = ((LabelAware)this.graph).getReverse(reversedEdge);

    this.leftFlags.put(reversedEdge, leftFlag);
    this.leftFlags.put(mirroredNewEdge, mirroredLeftFlag);      

    this.rightFlags.put(reversedEdge, rightFlag);
    this.rightFlags.put(mirroredNewEdge, mirroredRightFlag);    
    
    this.downFlags.put(reversedEdge, downFlag);
    this.downFlags.put(mirroredNewEdge, mirroredDownFlag);
    
    this.upFlags.put(reversedEdge, upFlag);
    // As in addRoute, the mirrored edge gets the mirrored up flag.
    this.upFlags.put(mirroredNewEdge, mirroredUpFlag);
    
    this.cutFlags.put(reversedEdge, cutFlag);
    this.cutFlags.put(mirroredNewEdge, mirroredCutFlag);
    
    
  }

  
  /**
   * {@inheritDoc}
   */
  @Override
  public void addRouteBends(Edge newEdge, DummyNode[] leftBends,
      DummyNode[] rightBends) {

  }

  
  /**
   * {@inheritDoc}
   */
  @Override
  public void removeRoute(Edge oldEdge, DummyNode[] oldLeftBends,
      DummyNode[] oldRightBends) {

  }

}
