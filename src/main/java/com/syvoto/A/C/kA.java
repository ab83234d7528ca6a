/*
 * A chain of layout stages run in order around an optional core (LayoutChain), with appendStage,
 * the name the factories append their stages by.
 */
package com.syvoto.A.C;

import com.syvoto.layout.core.ChainedLayouter;
import com.syvoto.layout.core.LayoutChain;

public class kA extends LayoutChain {
  /**
   * Appends the stage to the end of the chain.
   */
  public void appendStage(ChainedLayouter stage) {
    append(stage);
  }
}
