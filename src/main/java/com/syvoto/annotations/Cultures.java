/*
 * The locale that culture-independent string operations use.
 */
package com.syvoto.annotations;

import java.util.Locale;

@Internal
@Deprecated
public final class Cultures {
  private Cultures() {
  }

  public static Locale invariant() {
    return Locale.ROOT;
  }
}
