/*
 * Static entry points that compute an integer path length by handing their arguments to a new
 * weighted or unweighted path solver on each call. computeLengthRestoring wraps the weighted call
 * in a backup and restore of the graph's weights. computeLengthMarked solves with the unweighted
 * solver and then flood-fills flags from the leftmost node along the edges that pass its value
 * tests.
 */
package com.syvoto.geom;

/**
 * Utility class with static methods that compute path lengths with the
 * path solvers.
 */
public final class PathCalculations
{

  /**
   * Calls the weighted path solver.
   */
  public static final int computeLength(NodeComparator directedGraph, EdgeMap2 longestPathLengths, EdgeMap2 tightness, EdgeMap2 boundary, EdgeMap2 nodeLayers, EdgeMap edgeCosts, DataMap edgesFromLongest) {
    // A new solver per call means no state carries over between calls.
    return new WeightedPathSolver().solve(directedGraph, longestPathLengths,tightness, boundary, nodeLayers,edgeCosts, edgesFromLongest);
  }

  /**
   * Calls the weighted path solver with a temporary edge map of the graph.
   */
  public static final int computeLengthRestoring(NodeComparator directedGraph, EdgeMap2 longestPathLengths, EdgeMap2 boundary, EdgeMap2 nodeLayers, EdgeMap edgeCosts, DataMap edgesFromLongest) {
    // The backup map goes in as the tightness argument, and the graph's weights are restored
    // afterwards, so weights changed during the solve do not outlast the call.
    EdgeMap backupMap=directedGraph.createEdgeMap();

    int result=computeLength(directedGraph, backupMap,longestPathLengths, boundary, nodeLayers,edgeCosts, edgesFromLongest);

    directedGraph.disposeEdgeMap(backupMap);

    return result;
  }

  /**
   * Computes the length between the given leftmost and rightmost nodes with a new weighted solver.
   */
  public static final int computeLengthBetween(NodeComparator directedGraph, Node leftmost, Node rightmost, EdgeMap2 longestPathLengths, EdgeMap2 nodeLayers, EdgeMap edgeCosts, DataMap edgesFromLongest) {
    return new WeightedPathSolver().solve(directedGraph,
                                          leftmost,
                                          rightmost,
                                          longestPathLengths,
                                          nodeLayers,
                                          edgeCosts,
                                          edgesFromLongest);
  }

  /**
   * Unlike the weighted solver methods this uses the unweighted path solver.
   */
  public static final int computeLengthSimple(NodeComparator graph, Node leftmost, Node rightmost, EdgeMap2 longestPathLengths, EdgeMap edgesFromLongest) {
    return new UnweightedPathSolver().solve(graph,leftmost,rightmost,longestPathLengths,edgesFromLongest);
  }

  /**
   * Computes the length with the unweighted path solver and marks the nodes
   * that are reachable from the first node afterwards.
   */
  public static final int computeLengthMarked (NodeComparator graph, Node leftmost, Node rightmost, EdgeMap2 costLongestPath, EdgeMap linkpoints, DataMap touchableroutingpoints) {
    int result = computeLengthSimple(graph, leftmost, rightmost, costLongestPath, linkpoints);
    // Marking runs after the solve, so it reads whatever values the solver left in linkpoints.
    markReachable(leftmost, costLongestPath, linkpoints, touchableroutingpoints);
    return result;
  }

  /**
   * Marks the nodes reachable from the given node over out-edges whose first
   * value exceeds the second one and over in-edges with a positive second value.
   */
  private static void markReachable(Node pkt, EdgeMap2 costLongestPath, EdgeMap2 linkpoints, DataMap touchableroutingpoints) {
    // Flagging the node before recursing stops cycles from looping; each node is entered at most
    // once, and recursion depth grows with the length of the chain followed.
    touchableroutingpoints.setFlag(pkt,true);
    for (Edge stack=pkt.firstOutEdge();stack!=null;stack=stack.nextOutEdge()){
      boolean condition=touchableroutingpoints.getFlag(stack.target());
      if(!condition){
        // An out-edge is followed when the first value exceeds the second: 5 and 3 give 2 and the
        // target is marked, while 4 and 4 give 0 and it is not.
        if(costLongestPath.asInt(stack)-linkpoints.asInt(stack)>0)
          markReachable(stack.target(),costLongestPath,linkpoints,touchableroutingpoints);}}
    for(Edge stack=pkt.firstInEdge();stack!=null;stack=stack.nextInEdge()){
      boolean condition=touchableroutingpoints.getFlag(stack.source());
      if(!condition){
        // An in-edge is followed back to its source only when its second value is positive.
        if(linkpoints.asInt(stack)>0)
          markReachable(stack.source(),costLongestPath,linkpoints,touchableroutingpoints);}}
  }

  /**
   * The private constructor keeps this static-only class from being instantiated.
   */
  private PathCalculations() {
  }
}
