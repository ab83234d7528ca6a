/*
 * Lets a caller stop a running layering: cancel sets the flag, check throws once it is set.
 */
package com.syvoto.layering.simplex;

public class CancellationToken {
  private volatile boolean cancelled;

  public void cancel() {
    cancelled = true;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public void check() {
    if (cancelled) {
      throw new IllegalStateException("layering cancelled");
    }
  }
}
