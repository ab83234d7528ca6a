/*
 * Maps sweep events to their SweepNodeData, by identity.
 */
package com.syvoto.routing.orthogonal;

import java.util.IdentityHashMap;

class EventDataMap {
  private final IdentityHashMap<Object, Object> data = new IdentityHashMap<>();

  Object get(Object event) {
    return data.get(event);
  }

  void put(Object event, Object value) {
    data.put(event, value);
  }
}
