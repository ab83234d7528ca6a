/*
 * Settings of a grid layouter kept as parts: ranges and other parts added in order, a routing
 * policy, a port constraint (a Constraint with its Span: spacing, grid spacing and preferred
 * ratio) and a placement (a Holder: a Binding that collects grid targets, or a Callback that
 * scales a label spacing).
 */
package com.syvoto.layout.core;

import com.syvoto.geom.PortConstraint;
import java.util.ArrayList;
import java.util.List;

public class PortList {
  private final List<Object> parts = new ArrayList<Object>();
  private Object routingPolicy;

  /** Adds a part; the last Constraint added is the port constraint, the last Holder the placement. */
  public void add(Object part) {
    parts.add(part);
  }

  public List<Object> getParts() {
    return parts;
  }

  public Object getRoutingPolicy() {
    return routingPolicy;
  }

  public void setRoutingPolicy(Object routingPolicy) {
    this.routingPolicy = routingPolicy;
  }

  public Object getPortConstraint() {
    return lastOf(Constraint.class);
  }

  public Holder getPlacement() {
    return (Holder) lastOf(Holder.class);
  }

  private Object lastOf(Class<?> type) {
    for (int i = parts.size() - 1; i >= 0; i--) {
      if (type.isInstance(parts.get(i))) {
        return parts.get(i);
      }
    }
    return null;
  }

  /** A placement part. */
  public interface Holder {
  }

  /** Placement that collects the targets (grids, ...) the placed items snap to. */
  public static class Binding implements Holder {
    private final List<Object> target = new ArrayList<Object>();

    public List<Object> getTarget() {
      return target;
    }
  }

  /** Placement that scales a label spacing. */
  public static class Callback implements Holder {
    private final LabelSpacing spacing;
    private double scale = 1.0;
    private double baseValue = Double.NaN;

    public Callback(LabelSpacing spacing) {
      this.spacing = spacing;
    }

    public void setScale(double scale) {
      this.scale = scale;
      if (spacing != null) {
        if (Double.isNaN(baseValue)) {
          baseValue = spacing.getValue();
        }
        spacing.setValue((int) Math.round(baseValue * scale));
      }
    }

    public double getScale() {
      return scale;
    }
  }

  /** Port constraint of an edge router, with the span it keeps between ports. */
  public static class Constraint {
    private final Object router;
    private final Span span = new Span();

    public Constraint(Object router) {
      this.router = router;
    }

    public Object getRouter() {
      return router;
    }

    public Span getSpan() {
      return span;
    }
  }

  /** Distances between ports and the width : height ratio aimed at. */
  public static class Span {
    private int spacing;
    private int gridSpacing;
    private PortConstraint preferredRatio;

    public void setSpacing(int spacing) {
      this.spacing = spacing;
    }

    public int getSpacing() {
      return spacing;
    }

    public void setGridSpacing(int gridSpacing) {
      this.gridSpacing = gridSpacing;
    }

    public int getGridSpacing() {
      return gridSpacing;
    }

    public void setPreferredRatio(PortConstraint preferredRatio) {
      this.preferredRatio = preferredRatio;
    }

    public PortConstraint getPreferredRatio() {
      return preferredRatio;
    }
  }
}
