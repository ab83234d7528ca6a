/*
 * A stop condition for the iterative layout. The run is done when fewer than two nodes exist, when
 * the node map size exceeds maxSize, when the iteration count reaches maxDegree, or when both
 * energy and total movement drop below their thresholds. evaluate reports progress in [0,1) and
 * returns 1.0 only when the condition is satisfied.
 */
package com.syvoto.layout.force;

/**
 * A damping logic that stops when the energy and the movement fall below
 * given thresholds, or when one of the given limits is reached.
 */
class ThresholdCriterion implements DampingPolicy {

  protected double spanFactor;
  protected double minFraction;
  protected int maxDegree = Integer.MAX_VALUE;
  protected long maxSize = Long.MAX_VALUE;

  public ThresholdCriterion() {
    this(0.05d, 0.03d);
  }

  public ThresholdCriterion(double spanFactor, double minFraction) {
    this.spanFactor = spanFactor;
    this.minFraction = minFraction;
  }

  public double getSpanFactor() {
    return spanFactor;
  }

  public void setSpanFactor(double spanFactor) {
    this.spanFactor = spanFactor;
  }

  public double getMinFraction() {
    return minFraction;
  }

  public void setMinFraction(double minFraction) {
    this.minFraction = minFraction;
  }

  public int getMaxDegree() {
    return maxDegree;
  }

  public void setMaxDegree(int maxDegree) {
    // Zero means no limit and is stored as Integer.MAX_VALUE; that value also switches off the
    // iteration term in evaluate.
    if (maxDegree != 0) {
      this.maxDegree = maxDegree;
    } else {
      this.maxDegree = Integer.MAX_VALUE;
    }
  }

  public long getMaxSize() {
    return maxSize;
  }

  public void setMaxSize(long maxSize) {
    // As with maxDegree, zero means no limit and is stored as Long.MAX_VALUE, which also switches
    // off the size term in evaluate.
    if (maxSize != 0L) {
      this.maxSize = maxSize;
    } else {
      this.maxSize = Long.MAX_VALUE;
    }
  }

  @Override
  public double evaluate(LayoutContext ctx) {
    if (isSatisfied(ctx)) {
      return 1.0;
    }

    // progress towards the energy threshold
    double energyProgress = (1.0d - ((ctx.getLayoutData().getEnergy() - spanFactor) / (1.0d - spanFactor)));
    double degreeProgress = 0.0d;
    if (this.maxDegree > 0 && this.maxDegree < Integer.MAX_VALUE) {
      degreeProgress = (double) ctx.getIteration() / (double) this.maxDegree;
    }
    // the best of the progress values is used
    double ret = Math.max(energyProgress, degreeProgress);

    double sizeProgress = 0.0d;
    if(this.maxSize > 0 && this.maxSize < Long.MAX_VALUE) {
      sizeProgress = (double) ctx.getNodeMap().size() / (double) this.maxSize;
    }
    ret = Math.max(ret, sizeProgress);

    // Makes sure the result fits into the interval [0; 1)
    if (ret < 0 ) {
      ret = 0;
    }

    // Capping just below 1 keeps 1.0 reserved for the satisfied case, even when a limit ratio
    // exceeds 1.
    if (ret >= 1) {
      ret = 0.9999999d;
    }

    return ret;
  }

  @Override
  public boolean isSatisfied(LayoutContext ctx) {
    return ctx.getLayoutData().getNodes().size() < 2
        || ctx.getNodeMap().size() > this.maxSize
        || ctx.getIteration() >= this.maxDegree
        || (ctx.getLayoutData().getEnergy() < spanFactor
        && ctx.getLayoutData().getAverage() < minFraction);
  }
}
