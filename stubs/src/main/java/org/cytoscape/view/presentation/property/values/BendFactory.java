/*
 * Stand-in for the Cytoscape API (presentation module): the host service that makes empty bends.
 */
package org.cytoscape.view.presentation.property.values;

public class BendFactory
{
  public Bend createBend()
  {
    return new Bend();
  }
}
