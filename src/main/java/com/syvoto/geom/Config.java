/*
 * Process-wide settings of the geom package. The mode tells whether list invariants are checked
 * (INVALID turns the checks on); the default is NORMAL.
 */
package com.syvoto.geom;

public final class Config {
  /**
   * The modes the package can run in.
   */
  public enum ConfigMode {
    NORMAL,
    INVALID
  }

  private static final Config INSTANCE = new Config();

  private ConfigMode mode = ConfigMode.NORMAL;

  private Config() {
  }

  /**
   * Returns the single instance.
   */
  public static Config getInstance() {
    return INSTANCE;
  }

  public ConfigMode getMode() {
    return mode;
  }

  public void setMode(ConfigMode mode) {
    this.mode = mode;
  }
}
