/*
 * Stand-in for the Cytoscape API (presentation module): the bend of an edge, its handles in order
 * from the source to the target.
 */
package org.cytoscape.view.presentation.property.values;

import java.util.ArrayList;
import java.util.List;

public final class Bend
{
  private final List<Handle> handles = new ArrayList<>();

  public void insertHandleAt( int index, Handle handle )
  {
    handles.add( index, handle );
  }

  public List<Handle> getAllHandles()
  {
    return handles;
  }
}
