package com.syvoto.routing;

import java.util.List;

/**
 * Routers are responsible for creating paths for edges.
 */
interface RouteAlgorithm
{
  /**
   * Creates the path.
   * @param items The information collected from the nodes, edges and their
   * properties.
   * @param routes The routes in which the information of the nodes and edges
   * is stored.
   * @return Returns a list containing the points of the path.
   */
  public List<Object> buildPath( List<Object> items, RouteBuffer[] routes );
}
