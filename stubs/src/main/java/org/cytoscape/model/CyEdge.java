/*
 * Stand-in for the Cytoscape API (model module): an edge of a network from its source node to its
 * target node.
 */
package org.cytoscape.model;

public final class CyEdge
{
  private final CyNode source;
  private final CyNode target;

  public CyEdge( CyNode source, CyNode target )
  {
    this.source = source;
    this.target = target;
  }

  public CyNode getSource()
  {
    return source;
  }

  public CyNode getTarget()
  {
    return target;
  }
}
