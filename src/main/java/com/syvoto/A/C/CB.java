/*
 * Runs layouters one after another on the same graph (CompositeLayoutStep), with addLayouter,
 * the name the factories add a layouter by.
 */
package com.syvoto.A.C;

import com.syvoto.layout.core.CompositeLayoutStep;
import com.syvoto.layout.core.LayoutHost;

public class CB extends CompositeLayoutStep {
  /**
   * Adds the layouter after the ones added before.
   */
  public void addLayouter(LayoutHost layouter) {
    addStep(layouter);
  }
}
