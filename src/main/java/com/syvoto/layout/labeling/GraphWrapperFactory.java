/*
 * Keeps one attribute object per WrappedLabelGraph view of the owner in a HashMap. forEachNode
 * walks the owner's views in post-order and lets an AttributeFactory create each attribute.
 * Attributes that are AbstractLabelGraph instances are linked back to their view and to this
 * store. getRoot then looks up the attribute of the owner's graph.
 */
package com.syvoto.layout.labeling;

import java.util.HashMap;
import java.util.Map;

class GraphWrapperFactory implements AttributeStore {

  protected GraphHolder owner;
  private Map<Object, Object> attributes;

  /**
   * Creates a store for the attributes of the owner's views.
   * @param owner the owner whose views are visited
   */
  public GraphWrapperFactory(GraphHolder owner) {
    this.owner = owner;
    attributes = new HashMap<Object, Object>();
  }

  public void clear() {
    attributes.clear();
  }

  public GraphHolder getOwner() {
    return owner;
  }

  @Override
  public GraphView getRoot() {
    // Returns null before forEachNode has run or after clear, and requires the root attribute to
    // be a GraphView.
    return (GraphView) getAttribute((TreeNodeItem) owner.getGraph());
  }

  public void forEachNode(AttributeFactory func) {
    NodeAttributeSetter setter = new NodeAttributeSetter(this, func);
    TraversalUtils.visitPostOrder(setter, owner);
  }

  public void putAttribute(TreeNodeItem key, Object attribute) {
    // A second put for the same view replaces the earlier attribute.
    attributes.put(key, attribute);
  }

  public Object getAttribute(TreeNodeItem key) {
    return attributes.get(key);
  }

  /**
   * Visitor that creates an attribute for each visited view and puts it
   * into the store.
   */
  protected static class NodeAttributeSetter implements RouteVisitor {
  
    // action to be applied
    private AttributeFactory action;
    // the store we attach the results to
    private final GraphWrapperFactory store;
  
    /**
     * @param store Store for attributes
     * @param action creates the attribute for each visited view
     */
    public NodeAttributeSetter(GraphWrapperFactory store, AttributeFactory action) {
      this.store = store;
      this.action = action;
    }
  
    /* Applies the action and puts the attribute into the underlying store.
     */
    @Override
    public void visit(GraphView view) {
      // Every visited view must be a WrappedLabelGraph, or this cast fails.
      TreeNodeItem graph = (TreeNodeItem) view;
      Object attribute = action.create();
      store.putAttribute(graph, attribute);
      if (attribute instanceof AbstractLabelGraph) {
        ((AbstractLabelGraph)attribute).setWrappedGraph(graph);
        ((AbstractLabelGraph)attribute).setWrapperFactory(store);
      }
    }
  }

}
