package com.syvoto.layout.core;

/**
 * Callback interface used for score calculation of port candidates.
 */
public interface PortScorer {
  /**
   * Calculates the score of the port candidate {@code currentBestCandiate}.
   * @return The score of the {@code currentBestCandiate} port
   */
  double score(PortSide currentBestCandiate);
}
