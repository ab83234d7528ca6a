/*
 * Stand-in for the Cytoscape API (layout module): the base of a layout task. It holds the network
 * view and the node views to lay out, and run hands over to doLayout. The stand-in records no undo
 * edits.
 */
package org.cytoscape.view.layout;

import java.util.Set;

import org.cytoscape.model.CyNode;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.work.Task;
import org.cytoscape.work.TaskMonitor;
import org.cytoscape.work.undo.UndoSupport;

public abstract class AbstractLayoutTask implements Task
{
  protected final CyNetworkView networkView;
  protected final Set<View<CyNode>> nodesToLayOut;

  public AbstractLayoutTask( String name, CyNetworkView networkView, Set<View<CyNode>> nodesToLayOut,
      String layoutAttribute, UndoSupport undoSupport )
  {
    this.networkView = networkView;
    this.nodesToLayOut = nodesToLayOut;
  }

  @Override
  public void run( TaskMonitor taskMonitor )
  {
    doLayout( taskMonitor );
  }

  protected abstract void doLayout( TaskMonitor taskMonitor );
}
