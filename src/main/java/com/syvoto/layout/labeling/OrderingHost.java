/*
 * What the planarizer asks of an ordering stage: the side assignment and edge filter it works
 * with, the run on an embedded graph (assignUpward), and what the run leaves: first and last node
 * of the top-down ordering, the dummy edges it added and the edges that had no side.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.Node;

interface OrderingHost {
  EdgeList getAddedEdges();

  Node getFirstNode();

  Node getLastNode();

  EdgeCursor getFlatEdgeCursor();

  void setLabeling(EdgeSideAssignment labeling);

  void setEdgeFilter(EdgeMap edgeFilter);

  void assignUpward(LabelLayoutGraph labelGraph);

  void finish();
}
