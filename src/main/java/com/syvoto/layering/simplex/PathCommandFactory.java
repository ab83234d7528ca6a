/*
 * Records, per key, an ordered list of EdgeChange events created by the handler's edge and node
 * calls. Each event is returned so the caller can set its value later. At construction the event
 * map is registered on the comparator under ConstantHolder.DEFAULT. reset removes that
 * registration and discards the map, and any later call then fails with IllegalStateException.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.GenericMap;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.SelectionHelper;

class PathCommandFactory implements NodeSequenceHandler {
  private NodeComparator comparator;
  private GenericMap eventMap;

  public PathCommandFactory(final NodeComparator nb) {
    comparator = nb;
    eventMap = LabelMapFactory.newGenericMap();
    if (comparator != null) {
      // A null comparator is allowed; the map is then reachable only through getKey.
      comparator.addDataProvider(ConstantHolder.DEFAULT, SelectionHelper.constant((Object) eventMap));
    }
  }

  @Override
  public Object getKey() {
    return eventMap;
  }

  @Override
  public void reset() {
    if (comparator != null) {
      comparator.removeDataProvider(ConstantHolder.DEFAULT);
      comparator = null;
    }
    eventMap = null;
  }

  private void checkNotDisposed() {
    if (eventMap == null) {
      throw new IllegalStateException("method called after disposal of factory");
    }
  }

  //-- implementing the 'factory' part --

  @Override
  public IntValueHolder getEdgeBetween(Object source, Object target) {
    checkNotDisposed();
    // Increment event for target with count 1.
    final EdgeChange edgeChange = new EdgeChange(EdgeChange.KIND_INCREMENT, source, 1);
    addEvent(target, edgeChange);
    return edgeChange;
  }

  @Override
  public IntValueHolder getEdgeBetweenAt(Object source, Object target, int index, int count) {
    checkNotDisposed();
    // The AtIndex variants store index as the event's count and count as its offset.
    final EdgeChange edgeChange = new EdgeChange(EdgeChange.KIND_INCREMENT, source, index, count);
    addEvent(target, edgeChange);
    return edgeChange;
  }

  @Override
  public IntValueHolder findEdge(Object source, Object target) {
    checkNotDisposed();
    final EdgeChange edgeChange = new EdgeChange(EdgeChange.KIND_DECREMENT, source, 1);
    addEvent(target, edgeChange);
    return edgeChange;
  }

  @Override
  public IntValueHolder findEdgeAt(Object source, Object target, int index, int count) {
    checkNotDisposed();
    final EdgeChange edgeChange = new EdgeChange(EdgeChange.KIND_DECREMENT, source, index, count);
    addEvent(target, edgeChange);
    return edgeChange;
  }

  @Override
  public IntValueHolder addEdge(Object source, Object target) {
    checkNotDisposed();
    // Neutral event with count 0.
    final EdgeChange edgeChange = new EdgeChange(EdgeChange.KIND_NEUTRAL, source, 0);
    addEvent(target, edgeChange);
    return edgeChange;
  }

  @Override
  public IntValueHolder getNodeAt(Object key) {
    checkNotDisposed();
    // Shift and remove events carry no source and count 0.
    final EdgeChange shiftChange = new EdgeChange(EdgeChange.KIND_SHIFT, null, 0);
    addEvent(key, shiftChange);
    return shiftChange;
  }

  @Override
  public IntValueHolder addNode(Object key) {
    checkNotDisposed();
    final EdgeChange addChange = new EdgeChange(EdgeChange.KIND_REMOVE, null, 0);
    addEvent(key, addChange);
    return addChange;
  }

  @Override
  public void removeNode(Object key) {
    checkNotDisposed();
    // Setting null drops every event recorded for key; later events start a new list.
    eventMap.put(key, null); // just drop any possible event list
  }

  private void addEvent(Object key, EdgeChange event) {
    // Creates the key's list on first use, then appends, so events keep call order.
    final CoordinateList eventList = (CoordinateList) eventMap.get(key);
    CoordinateList list = eventList != null ? eventList : new CoordinateList();
    if (eventList == null) {
      eventMap.put(key, list);
    }
    list.add(event);
  }
}
