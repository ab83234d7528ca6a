/*
 * The plug-in's bundle activator: gets the host's undo support and its bend and handle factories,
 * and registers one layout algorithm per LayoutType with the host.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import java.util.Properties;

import org.cytoscape.service.util.AbstractCyActivator;
import org.cytoscape.view.layout.CyLayoutAlgorithm;
import org.cytoscape.view.presentation.property.values.BendFactory;
import org.cytoscape.view.presentation.property.values.HandleFactory;
import org.cytoscape.work.undo.UndoSupport;
import org.osgi.framework.BundleContext;

public class CyActivator extends AbstractCyActivator
{
  @Override
  public void start( final BundleContext bc )
  {
    final UndoSupport undoSupport = getService( bc, UndoSupport.class );
    final BendFactory bendFactory = getService( bc, BendFactory.class );
    final HandleFactory handleFactory = getService( bc, HandleFactory.class );

    for ( LayoutType type : LayoutType.values() )
    {
      final LayoutAlgorithm algorithm = new LayoutAlgorithm( type, undoSupport, bendFactory, handleFactory );
      registerService( bc, algorithm, CyLayoutAlgorithm.class, new Properties() );
    }
  }
}
