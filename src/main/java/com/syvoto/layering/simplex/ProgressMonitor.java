/*
 * Receives the progress of a running layering as a fraction from 0 to 1.
 */
package com.syvoto.layering.simplex;

public interface ProgressMonitor {
  void setProgress(double fraction);
}
