/*
 * The routing state shared by the edges of one run: the outline of every routed edge and the
 * listeners that hear of the path ends the search adds, changes or removes.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.geom.Edge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Outlines of the routed edges and the listeners of path end changes.
 */
public class LayoutGraph {

  private final Map<Edge, Outline> outlines = new HashMap<>();
  private final List<EdgeChangeListener> listeners = new ArrayList<>();

  public Outline getOutline(Edge edge) {
    return outlines.get(edge);
  }

  public void setOutline(Edge edge, Outline outline) {
    outlines.put(edge, outline);
  }

  public void addListener(EdgeChangeListener listener) {
    listeners.add(listener);
  }

  public void removeListener(EdgeChangeListener listener) {
    listeners.remove(listener);
  }

  /**
   * Tells every listener about the change of the path end.
   */
  public void fireChange(PathEnd pathEnd, PenaltyContext context, ChangeType type) {
    for (EdgeChangeListener listener : new ArrayList<>(listeners)) {
      listener.onChange(pathEnd, context, type);
    }
  }
}
