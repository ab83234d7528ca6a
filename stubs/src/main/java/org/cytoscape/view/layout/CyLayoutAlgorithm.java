/*
 * Stand-in for the Cytoscape API (layout module): a layout algorithm as the host sees it, looked up
 * by its name and asked for the tasks that lay out a network view.
 */
package org.cytoscape.view.layout;

import java.util.Set;

import org.cytoscape.model.CyNode;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.work.TaskIterator;

public interface CyLayoutAlgorithm
{
  TaskIterator createTaskIterator( CyNetworkView networkView, Object layoutContext, Set<View<CyNode>> nodesToLayOut,
      String layoutAttribute );

  boolean getSupportsSelectedOnly();

  String getName();
}
