/*
 * The host-facing layout algorithm for one LayoutType: named by the type's internal and display
 * names, it hands out one LayoutTask per run.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import java.util.Set;

import org.cytoscape.model.CyNode;
import org.cytoscape.view.layout.AbstractLayoutAlgorithm;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.view.presentation.property.values.BendFactory;
import org.cytoscape.view.presentation.property.values.HandleFactory;
import org.cytoscape.work.TaskIterator;
import org.cytoscape.work.undo.UndoSupport;

/**
 * Keeps the type and the host's undo support and factories from the activator and passes them all,
 * with the view and the nodes to lay out, to each new LayoutTask.
 */
class LayoutAlgorithm extends AbstractLayoutAlgorithm
{
  private final LayoutType type;
  private final UndoSupport undoSupport;
  private final BendFactory bendFactory;
  private final HandleFactory handleFactory;

  LayoutAlgorithm( final LayoutType type, final UndoSupport undoSupport, final BendFactory bendFactory,
      final HandleFactory handleFactory )
  {
    super( type.getYfilesName(), type.getDisplayName(), undoSupport );
    this.type = type;
    this.undoSupport = undoSupport;
    this.bendFactory = bendFactory;
    this.handleFactory = handleFactory;
  }

  @Override
  public TaskIterator createTaskIterator( final CyNetworkView networkView, final Object context,
      final Set<View<CyNode>> nodesToLayOut, final String layoutAttribute )
  {
    // Each call builds a fresh task, so runs share no layout state; the task takes its name from
    // toString().
    return new TaskIterator( new LayoutTask( toString(), type, networkView, nodesToLayOut, layoutAttribute,
        undoSupport, bendFactory, handleFactory ) );
  }

  @Override
  public boolean getSupportsSelectedOnly()
  {
    // Selected-only runs are offered for the incremental hierarchic type alone; the task itself
    // reads every visible node and edge view for any type.
    return type == LayoutType.INCREMENTAL_HIERARCHIC;
  }
}
