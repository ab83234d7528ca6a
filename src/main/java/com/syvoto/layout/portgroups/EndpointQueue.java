/*
 * The endpoints of fixed edge runs of one cell, in the order they were added.
 */
package com.syvoto.layout.portgroups;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The fixed edge runs of a routing cell.
 */
public class EndpointQueue implements Iterable<Endpoint> {

  private final List<Endpoint> endpoints = new ArrayList<>();

  public void add(Endpoint endpoint) {
    endpoints.add(endpoint);
  }

  public int size() {
    return endpoints.size();
  }

  @Override
  public Iterator<Endpoint> iterator() {
    return endpoints.iterator();
  }
}
