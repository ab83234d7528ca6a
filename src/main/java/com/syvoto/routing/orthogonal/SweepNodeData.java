/*
 * What the sweep learns about an obstacle or free range: per side (north, south, east, west) the
 * near and far events/patches it sees, and the node last linked on each side.
 */
package com.syvoto.routing.orthogonal;

import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Node;

/**
 * Holds mutable state without checks: each add method appends to its list with no test for
 * duplicates or null, so an event passed twice appears twice. The lists are package-visible, so
 * code in the package may also read or edit them directly.
 */
class SweepNodeData {
  /**
   * Each list starts empty, so a side that nothing was added to reads as an empty list rather than
   * null; entries keep the order of the add calls.
   */
  CoordinateList northNear = new CoordinateList();
  CoordinateList northFar = new CoordinateList();
  CoordinateList southNear = new CoordinateList();
  CoordinateList southFar = new CoordinateList();
  CoordinateList eastNear = new CoordinateList();
  CoordinateList eastFar = new CoordinateList();
  CoordinateList westNear = new CoordinateList();
  CoordinateList westFar = new CoordinateList();

  /**
   * Each node field starts as null and each setter overwrites it, so a side that was never linked
   * reads as null and a later link replaces an earlier one.
   */
  private Node northNearNode;
  private Node northFarNode;
  private Node southNearNode;
  private Node southFarNode;
  private Node eastNearNode;
  private Node eastFarNode;
  private Node westNearNode;
  private Node westFarNode;

  void addNorthNear(Object event) {
    northNear.add(event);
  }

  void addNorthFar(Object event) {
    northFar.add(event);
  }

  void addSouthNear(Object event) {
    southNear.add(event);
  }

  void addSouthFar(Object event) {
    southFar.add(event);
  }

  void addEastNear(Object event) {
    eastNear.add(event);
  }

  void addEastFar(Object event) {
    eastFar.add(event);
  }

  void addWestNear(Object event) {
    westNear.add(event);
  }

  void addWestFar(Object event) {
    westFar.add(event);
  }

  void setNorthNearNode(Node node) {
    northNearNode = node;
  }

  void setNorthFarNode(Node node) {
    northFarNode = node;
  }

  void setSouthNearNode(Node node) {
    southNearNode = node;
  }

  void setSouthFarNode(Node node) {
    southFarNode = node;
  }

  void setEastNearNode(Node node) {
    eastNearNode = node;
  }

  void setEastFarNode(Node node) {
    eastFarNode = node;
  }

  void setWestNearNode(Node node) {
    westNearNode = node;
  }

  void setWestFarNode(Node node) {
    westFarNode = node;
  }

  Node southFarNode() {
    return southFarNode;
  }

  Node eastNearNode() {
    return eastNearNode;
  }

  Node eastFarNode() {
    return eastFarNode;
  }

  Node westNearNode() {
    return westNearNode;
  }
}
