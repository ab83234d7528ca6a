/*
 * Decides for a cell which candidate probes keep the minimum distance to the paths that already
 * run through it: to the probes recorded for the paths routed so far and to the probes of the
 * fixed edge runs queued on the cell. Only parallel probes whose ranges overlap are compared.
 */
package com.syvoto.layout.portgroups;

import java.util.List;

/**
 * Filters candidate probes of a cell against the paths already in it.
 */
public class PortFilter {

  private final Node cell;
  private final double minDistance;

  public PortFilter(Node cell, double minDistance) {
    this.cell = cell;
    this.minDistance = minDistance;
  }

  double getMinDistance() {
    return minDistance;
  }

  /**
   * Returns per candidate whether it keeps the minimum distance to the given recorded probes and
   * to the fixed runs of the cell.
   */
  public boolean[] filterBlocked(Probe[] candidates, List<Object> recorded) {
    boolean[] accepted = new boolean[candidates.length];
    for (int i = 0; i < candidates.length; i++) {
      accepted[i] = keepsDistance(candidates[i], recorded);
    }
    return accepted;
  }

  /**
   * Returns per candidate whether it is not blocked and keeps the minimum distance to the fixed
   * runs of the cell; blocked may be null.
   */
  public boolean[] filterBlocked(Probe[] candidates, boolean[] blocked) {
    boolean[] accepted = new boolean[candidates.length];
    for (int i = 0; i < candidates.length; i++) {
      accepted[i] = (blocked == null || !blocked[i]) && keepsDistance(candidates[i], null);
    }
    return accepted;
  }

  private boolean keepsDistance(Probe candidate, List<Object> recorded) {
    if (candidate == null) {
      return true;
    }
    if (recorded != null) {
      for (Object o : recorded) {
        if (o != candidate && tooClose(candidate, (Probe) o)) {
          return false;
        }
      }
    }
    for (Endpoint endpoint : cell.getEndpoints()) {
      if (tooClose(candidate, endpoint.getSourceProbe()) || tooClose(candidate, endpoint.getTargetProbe())) {
        return false;
      }
    }
    return true;
  }

  private boolean tooClose(Probe a, Probe b) {
    return b != null && a.isVertical() == b.isVertical()
        && Math.abs(a.getPosition() - b.getPosition()) < minDistance - 1.0E-6
        && a.getRange().intersectsWithTolerance(b.getRange(), 0);
  }
}
