package com.syvoto.layout.force;

/**
 * Logic for determining the layout's stop condition ("damped").
 */
interface DampingPolicy {

  /**
   * Evaluate the current degree of satisfaction, i.e. how well the "damped" condition
   * is met. A value of 1.0 indicates full satisfaction.
   */
  double evaluate(LayoutContext ctx);

  /**
   * Evaluate whether the current conditions are satisfied or some new iteration should
   * be run.
   */
  boolean isSatisfied(LayoutContext ctx);

}
