/*
 * A strip of edge slots laid out along a line: margins, node (slot) size and layer spacing set the
 * geometry, edges are added and removed, and successive slot coordinates are read from it.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.Point;

interface SpacingLayout {
  double getMinimumSize();
  double getMaximumWidth();
  double getMaximumSize();
  double getMaximumHeight();
  void updateBounds();
  double nextLayerX();
  double nextLayerY();
  void setBottomMargin(double bottom);
  void setRightMargin(double right);
  void setTopMargin(double top);
  void setNodeWidthAndLayerSpacing(double space);
  void setNodeWidth(double space);
  void setLeftMargin(double left);
  void setNodeHeightAndStep(double height);
  void setNodeHeight(double height);
  void addNode(Edge node);
  int getNodeCount();
  EdgeList getNodeSet();
  Point getPoint(double left, double right);
  void removeNode(Edge node);
  Point computePoint(double left, double right);
  double computeX(double left, double right);
  double computeY(double left, double right);
}
