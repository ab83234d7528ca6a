/*
 * Stand-in for the Cytoscape API (presentation module): one node shape, known by its name.
 */
package org.cytoscape.view.presentation.property.values;

public final class NodeShape
{
  private final String displayName;

  public NodeShape( String displayName )
  {
    this.displayName = displayName;
  }

  public String getDisplayName()
  {
    return displayName;
  }
}
