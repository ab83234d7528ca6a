/*
 * Tree node holding an edge, a collapsed flag, a list of children and an anchor edge. Every field
 * except parent is fixed at construction. parent is filled in later through the package-private
 * setParent, so a tree can be built children first and then linked. The constructor and the setter
 * are package-private, so only code in this package can build or link nodes.
 */
package com.syvoto.geom;

import java.util.List;

/**
 * Represents a hierarchy item consisting of an edge, a collapsed flag,
 * its children, an anchor edge and its parent item.
 */
public final class HierarchyNode {
	
  private final Edge element;
  private final boolean collapsed;  
  private final List<HierarchyNode> children;
  private final Edge anchor;
  private HierarchyNode parent;
  
  HierarchyNode( 
	  Edge element, 
	  boolean collapsed, 
	  List<HierarchyNode> children, 
	  Edge anchor) 
  {
    this.element = element;
    this.collapsed = collapsed;
    this.children = children;
    this.anchor = anchor;
  }


    /**
     * @return Returns the element.
     */
    public final Edge getElement() {
        return this.element;
    }
    
    /**
     * @return Returns the collapsed.
     */
    public final boolean isCollapsed() {
        return this.collapsed;
    }
    
    /**
     * @return Returns the parent.
     */
    public final HierarchyNode getParent() {
        return this.parent;
    }
    
    /**
     * @param parent The parent to set.
     */
    final void setParent( HierarchyNode parent ) {
        this.parent = parent;
    }
    
    /**
     * Returns the stored list itself, not a copy.
     */
    public final List<HierarchyNode> getChildren() {
        return this.children;
    }

    /**
     * @return Returns the anchor.
     */
    final Edge getAnchor() {
        return this.anchor;
    }
    
}
