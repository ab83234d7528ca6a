/*
 * Static helpers for Duration comparison and subtraction, each taking its first argument as the
 * left operand.
 */
package com.syvoto.annotations;

import java.time.Duration;
import java.time.temporal.Temporal;

/**
 * For internal use only
 */
@Internal
@Deprecated
final public class Durations {
  private Durations() {

  }

  public static boolean isGreaterThan(Duration first, Duration second) {
    return first.compareTo(second) > 0;
  }
  public static boolean isGreaterThanOrEqual(Duration first, Duration second) {
    return first.compareTo(second) >= 0;
  }
  public static boolean isLessThan(Duration first, Duration second) {
    return first.compareTo(second) < 0;
  }
  public static boolean isLessThanOrEqual(Duration first, Duration second) {
    return first.compareTo(second) <= 0;
  }
  public static Duration subtract(Duration first, Duration second) {
    return first.minus(second);
  }
  /**
   * end comes first here and is swapped into second place for Duration.between, so an end later
   * than start gives a positive duration.
   */
  public static Duration between(Temporal end, Temporal start) {
    return Duration.between(start, end);
  }
}
