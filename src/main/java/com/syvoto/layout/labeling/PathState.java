/*
 * Whether an end of a search path is still active; deactivate ends it.
 */
package com.syvoto.layout.labeling;

class PathState {
  private boolean active = true;

  public void deactivate() {
    active = false;
  }

  public boolean isActive() {
    return active;
  }
}
