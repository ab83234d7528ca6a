/*
 * Stand-in for the Cytoscape API (viewmodel module): the view of one model object. It keeps its
 * visual property values in a map; a locked value wins over the set one until clearValueLock, and a
 * property with neither shows its default. Setting null removes the set value.
 */
package org.cytoscape.view.model;

import java.util.HashMap;
import java.util.Map;

public final class View<S>
{
  private final S model;
  private final Map<VisualProperty<?>, Object> values = new HashMap<>();
  private final Map<VisualProperty<?>, Object> lockedValues = new HashMap<>();

  public View( S model )
  {
    this.model = model;
  }

  public S getModel()
  {
    return model;
  }

  @SuppressWarnings("unchecked")
  public <T> T getVisualProperty( VisualProperty<T> vp )
  {
    if ( lockedValues.containsKey( vp ) )
    {
      return ( T ) lockedValues.get( vp );
    }
    if ( values.containsKey( vp ) )
    {
      return ( T ) values.get( vp );
    }
    return vp.getDefault();
  }

  public <T> void setVisualProperty( VisualProperty<T> vp, T value )
  {
    if ( value == null )
    {
      values.remove( vp );
    }
    else
    {
      values.put( vp, value );
    }
  }

  public <T> void setLockedValue( VisualProperty<T> vp, T value )
  {
    lockedValues.put( vp, value );
  }

  public void clearValueLock( VisualProperty<?> vp )
  {
    lockedValues.remove( vp );
  }
}
