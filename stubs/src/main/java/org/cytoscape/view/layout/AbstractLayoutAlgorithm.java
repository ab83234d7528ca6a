/*
 * Stand-in for the Cytoscape API (layout module): the base of a layout algorithm, holding its
 * computer name (getName) and its human name (toString).
 */
package org.cytoscape.view.layout;

import org.cytoscape.work.undo.UndoSupport;

public abstract class AbstractLayoutAlgorithm implements CyLayoutAlgorithm
{
  private final String computerName;
  private final String humanName;

  public AbstractLayoutAlgorithm( String computerName, String humanName, UndoSupport undoSupport )
  {
    this.computerName = computerName;
    this.humanName = humanName;
  }

  @Override
  public String getName()
  {
    return computerName;
  }

  @Override
  public String toString()
  {
    return humanName;
  }

  @Override
  public boolean getSupportsSelectedOnly()
  {
    return false;
  }
}
