/*
 * Names of classes for messages: the full name, or the simple name without the package.
 */
package com.syvoto.annotations;

@Internal
@Deprecated
public final class TypeNames {
  private TypeNames() {
  }

  public static String nameOf(Class<?> type) {
    return type.getName();
  }

  public static String shortName(Class<?> type) {
    return type.getSimpleName();
  }
}
