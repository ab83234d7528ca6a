/*
 * Builds IllegalArgumentException objects whose messages name the parameter; each method only
 * returns the exception, so the caller must throw it.
 */
package com.syvoto.annotations;

/**
 * For internal use only
 */
@Internal
@Deprecated
public class ArgumentExceptions {
  private ArgumentExceptions() {
  }

  @Internal
  public static IllegalArgumentException parameterMessage(String message, String parameterName) {
    return new IllegalArgumentException("Parameter " + parameterName + ": " + message);
  }

  @Internal
  public static IllegalArgumentException parameterError(String parameterName, String message) {
    // Gives the same text as parameterMessage with the arguments swapped: ("x", "bad") yields
    // "Parameter x: bad".
    return new IllegalArgumentException("Parameter " + parameterName + ": " + message);
  }

  @Internal
  public static IllegalArgumentException invalidValue(String parameterName, Object value, String reason) {
    return new IllegalArgumentException("Parameter " + parameterName + ", Value: " + value + " " + reason);
  }

}
