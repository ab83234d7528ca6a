package com.syvoto.layout.force;

/**
 * Policy that automatically decides convergence depending on the movement statistics.
 */
class DampingSchedule implements DampingPolicy {

  protected double minRatio, maxRatio;
  protected int maxIterations = Integer.MAX_VALUE;
  protected long maxTime = 30000;
  private double smoothedValue;

  public DampingSchedule() {
    this(0.03d, 0.02d);
    maxTime = 30000;
  }

  public DampingSchedule(final double minRatio, final double maxRatio) {
    this.minRatio = minRatio;
    this.maxRatio = maxRatio;
  }

  /**
   * Gets the minimal motion ratio
   * @return minimal motion ratio
   */
  public double getMinRatio() {
    return minRatio;
  }

  /**
   * Sets the minimal motion ratio
   * @param minRatio minimal ratio
   */
  public void setMinRatio(double minRatio) {
    this.minRatio = minRatio;
  }

  /**
   * Gets the maximal motion ratio
   * @return maximal motion ratio
   */
  public double getMaxRatio() {
    return maxRatio;
  }

  /**
   * Sets the maximal motion ratio
   * @param maxRatio maximal ratio
   */
  public void setMaxRatio(double maxRatio) {
    this.maxRatio = maxRatio;
  }

  /**
   * Gets The maximal number of iterations.
   * @return maximal number of iterations
   */
  public int getMaxIterations() {
    return maxIterations;
  }

  /**
   * Sets The maximal number of iterations. 0 means no limit.
   * @param maxIterations number of iterations
   */
  public void setMaxIterations(int maxIterations) {
    if (maxIterations == 0) {
      this.maxIterations = Integer.MAX_VALUE;
    } else {
      this.maxIterations = maxIterations;
    }
  }

  /**
   * Gets The maximal time in milliseconds to run the layout. Default is 30 seconds.
   * @return The maximal time in milliseconds
   */
  public long getMaxTime() {
    return maxTime;
  }

  /**
   * Sets The maximal time in milliseconds to run the layout. Default is 30 seconds, 0 means no limit.
   * @param maxTime The maximal time in milliseconds
   */
  public void setMaxTime(long maxTime) {
    if (maxTime == 0) {
      this.maxTime = Long.MAX_VALUE;
    } else {
      this.maxTime = maxTime;
    }
  }

  @Override
  public double evaluate(final LayoutContext ctx) {
    if(isSatisfied(ctx)) {
      // Exactly 1 signals convergence; every other path stays below 1.
      return 1;
    }
    if(ctx.getIteration() < 1) {
      // Clears the smoothing left over from an earlier run.
      smoothedValue = 0;  
    }
    // scale to the intervals of minRatio/maxRatio
    double minRatioR = 1 - minRatio;
    EdgeStatistics s = ctx.getStatistics();
    double val1 = (1 - s.getAverage()) / minRatioR;

    double innerRatio = 1 - (minRatio + maxRatio);
    double val2 = (1 - (s.getAverage() + s.getDeviation())) / innerRatio;

    double maxRatioR = 1 - maxRatio;
    double val3 = (1 - s.getDeviation()) / maxRatioR;
    // Blends the average, the combined average plus deviation, and the deviation, each scaled to
    // its target ratio.
    double val = 0.4d * val1 + 0.5d * val2 + 0.1d * val3;

    double f1 = val * val;
    double f21 = 0;
    if(maxIterations > 0 && maxIterations < Integer.MAX_VALUE) {
      f21 = (double)ctx.getIteration() / maxIterations;
    }
    // Progress toward the iteration limit or the time limit raises the damping, so it nears 1 as
    // either limit approaches; unlimited values add nothing.
    double f2 = Math.max(f1, f21);
    f1 = 0;
    if(maxTime > 0 && maxTime < Long.MAX_VALUE) {
      f1 = (double)ctx.getElapsedTime() / maxTime;
    }
    f2 = Math.max(f2, f1);

    // dampen values to reduce oscillation
    smoothedValue = smoothedValue * 0.6d + f2 * 0.4d;
    double result = smoothedValue;
    if (result < 0) {
      result = 0;
    }
    if(result >= 1.0) {
      // Clamped below 1 so that only isConverged can produce exactly 1.
      result = 0.9999999d;
    }
    return result;
  }

  /**
   * Checks convergence based on running statistics.
   * Returns true if there are fewer than two samples, after the maximal time or number of iterations,
   * or if both motion ratios are reached.
   */
  @Override
  public boolean isSatisfied(final LayoutContext context) {
    return context.getStatistics().getCount() < 2 ||
           context.getElapsedTime() > maxTime ||
           context.getIteration() >= maxIterations ||
          (context.getStatistics().getAverage() < minRatio && context.getStatistics().getDeviation() < maxRatio);
  }
}
