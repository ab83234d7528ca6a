/*
 * Keeps, for one graph node, a count per port constraint and compares it with the port candidates
 * that the node's GraphKeys entry offers. forNode finds or creates the instance through the
 * graph's data providers. The increment and decrement methods keep the counts, and getAddedNodes
 * and getRemovedNodes split the candidates by comparing their connection numbers with those
 * counts.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.layout.core.GraphKeys2;
import com.syvoto.layout.core.PortConstraint;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.GenericMap;
import com.syvoto.geom.Node;
import com.syvoto.geom.TypedKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class PortGroup {

  static final TypedKey<PortGroup> KEY = new TypedKey<>(PortGroup.class, "NodePortsInfoDpKey");

  private final Map<Object, Object> counts;
  private GraphKeys2 portsProvider;

  private PortGroup(GraphKeys2 provider) {
    portsProvider = provider;
    counts = new HashMap<>();
  }

  /**
   * Looks for a stored instance under KEY first; if there is none, it builds one from the node's
   * GraphKeys and stores it when the KEY map exists. It returns null when the node has no
   * GraphKeys entry.
   */
  public static final PortGroup forNode(Node node) {
    GenericMap d = (GenericMap) node.getGraph().getDataProvider(KEY);
    PortGroup v = d != null ? (PortGroup) d.getObject(node) : null;
    if (v == null) {
      EdgeMap2 d2 = node.getGraph().getDataProvider(GraphKeys2.DP_KEY);
      if (d2 != null) {
        GraphKeys2 ft = (GraphKeys2) d2.getObject(node);
        if (ft != null) {
          v = new PortGroup(ft);
          if (d != null) {
            d.set(node, v);
          }
        }
      }
    }

    return v;
  }

  public List<Object> getAddedNodes() {
    ArrayList<Object> addedNodes = new ArrayList<>();
    if(portsProvider != null) {
      Iterator it = portsProvider.iterator();
      while (it.hasNext()) {
        GraphKeys2.Candidate candidate = (GraphKeys2.Candidate) it.next();
        PortConstraint port = candidate.getCandidate();

        Number count = (Integer) counts.get(port);
        // A candidate counts as added when no count was recorded for it or when its connections
        // exceed the count. For example, with a count of 2, 3 connections make it added.
        if (count == null || candidate.getConnections() > count.intValue()) {
          addedNodes.add(port);
        }
      }
    }
    return addedNodes;
  }

  public List<Object> getRemovedNodes() {
    ArrayList<Object> removedNodes = new ArrayList<>();
    if(portsProvider != null) {
      Iterator it = portsProvider.iterator();
      while (it.hasNext()) {
        GraphKeys2.Candidate candidate = (GraphKeys2.Candidate) it.next();
        PortConstraint port = candidate.getCandidate();

        Number count = (Integer) counts.get(port);
        // This is the exact complement of getAddedNodes, so every candidate lands in one of the
        // two lists; with a count of 2, 2 connections make it removed.
        if (count != null && candidate.getConnections() <= count.intValue()) {
          removedNodes.add(port);
        }
      }
    }
    return removedNodes;
  }

  public void decrementCount(PortConstraint port) {
    // Ports with no count are ignored; for a recorded port, nothing here stops the count from
    // falling to zero or below.
    if (counts.containsKey(port)) {
      Number count = (Integer) counts.get(port);
      counts.put(port, count.intValue() - 1);
    }
  }

  public void incrementCount(PortConstraint port) {
    if (counts.containsKey(port)) {
      Number count = (Integer) counts.get(port);
      counts.put(port, count.intValue() + 1);
    } else {
      counts.put(port, 1);
    }

  }
}
