package com.syvoto.layout.routing;

/**
 * Receives route events.
 */
interface RouteListener {
  /**
   * Called for each event.
   * 
   * @param event
   *          An object describing event.
   */
  void eventOccurred(RouteEvent event);
}
