/*
 * The obstacle boxes of the nodes for placing edge labels: prepare takes each node's box, grown
 * by half the spacing on every side; getNodeBounds returns those of a node (the current box when
 * the node was not there at prepare); finish forgets them.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Bounds2;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.layout.core.GraphData;
import java.util.HashMap;
import java.util.Map;

class LabelOrientation {
  private final Map<Node, Bounds2> boxes = new HashMap<Node, Bounds2>();
  private double margin;

  public void prepare(GraphData graph, int spacing) {
    margin = spacing / 2.0;
    boxes.clear();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      boxes.put(nc.node(), grown(graph.getBounds(nc.node())));
    }
  }

  private Bounds2 grown(Bounds2 b) {
    return new Bounds2(b.getX() - margin, b.getY() - margin, b.getWidth() + 2 * margin,
        b.getHeight() + 2 * margin);
  }

  public CoordinateList getNodeBounds(GraphData graph, Node node) {
    CoordinateList result = new CoordinateList();
    Bounds2 b = boxes.get(node);
    result.add(b != null ? b : grown(graph.getBounds(node)));
    return result;
  }

  public void finish() {
    boxes.clear();
  }
}
