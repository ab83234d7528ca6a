/*
 * Writes the library's warnings to the java.util.logging logger of this package.
 */
package com.syvoto.geom;

import java.util.logging.Logger;

final class Log {
  private static final Logger LOGGER = Logger.getLogger("com.syvoto.geom");

  private Log() {
  }

  static void warn(String message) {
    LOGGER.warning(message);
  }
}
