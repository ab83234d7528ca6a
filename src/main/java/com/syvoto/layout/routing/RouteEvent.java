/*
 * An event about one routed item; listeners read the item through getSubject.
 */
package com.syvoto.layout.routing;

class RouteEvent {
  private final Object subject;

  RouteEvent(Object subject) {
    this.subject = subject;
  }

  public Object getSubject() {
    return subject;
  }
}
