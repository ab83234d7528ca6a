/*
 * Hands the subject of each route event to the LabelKeys object given at construction; no event is
 * filtered, so every one reaches process.
 */
package com.syvoto.layout.routing;

import com.syvoto.layout.labeling.LabelKeys;

/**
 * Forwards the events to another object.
 */
class ForwardingListener implements RouteListener {
  /**
   * Constructs a new forwarding instance.
   * 
   * @param mapper
   *          The underlying object to call back.
   */
  ForwardingListener(LabelKeys mapper) {
    this.mapper = mapper;
  }

  /**
   * Passes the subject of the event on.
   */
  @Override
  public void eventOccurred(RouteEvent event) {
    mapper.process(event.getSubject());
  }

  private final LabelKeys mapper;
}
