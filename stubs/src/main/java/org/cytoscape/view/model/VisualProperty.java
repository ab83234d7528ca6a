/*
 * Stand-in for the Cytoscape API (viewmodel module): a visual property key with the value a view
 * shows while none is set.
 */
package org.cytoscape.view.model;

public final class VisualProperty<T>
{
  private final T defaultValue;

  public VisualProperty( T defaultValue )
  {
    this.defaultValue = defaultValue;
  }

  public T getDefault()
  {
    return defaultValue;
  }
}
