/*
 * Base of the label energy models: holds the energy model (delegate) that scores a candidate port,
 * whether a new model blends in the one it replaces (useDelegate), and the strict and trace
 * switches. targetLength is a candidate's score; in strict mode a candidate scoring 0 or less gets
 * -1, so it is dropped, and with tracing on every score is logged.
 */
package com.syvoto.layout.core.energy;

import com.syvoto.geom.EdgeMap2;
import com.syvoto.layout.core.Energy;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.PortSide;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ModelBase {
  private static final Logger LOG = Logger.getLogger(ModelBase.class.getName());

  private Energy delegate;
  protected boolean useDelegate;
  private boolean traceEnabled;
  private boolean strict;

  public Energy getDelegate() {
    return delegate;
  }

  public void setModel(Energy model) {
    this.delegate = model;
  }

  public boolean isTraceEnabled() {
    return traceEnabled;
  }

  public void setTraceEnabled(boolean traceEnabled) {
    this.traceEnabled = traceEnabled;
  }

  public boolean isStrict() {
    return strict;
  }

  public void setStrict(boolean strict) {
    this.strict = strict;
  }

  double targetLength(PortSide port) {
    double score = delegate == null ? 0 : delegate.score(port);
    if (strict && score <= 0) {
      score = -1;
    }
    if (traceEnabled) {
      LOG.log(Level.INFO, "score of {0}: {1}", new Object[]{port, Double.valueOf(score)});
    }
    return score;
  }

  abstract void layout(GraphData graph, Element[] elements);

  abstract void estimate(GraphData graph, EdgeMap2 lengths, int connectorCount);
}
