package com.syvoto.graph.mapping;

import com.syvoto.geom.Node;

/**
 * Describes a node of the mapped graph.
 */
public interface NodeDescriptor {

  /**
   * Gets the corresponding layout node.
   */
  Node getLayout();
  
  /**
   * Gets the depth of the group(s) to which this element belongs.
   */
  int getDepth();
  
  /**
   * Gets the type of the corresponding element.
   */  
  NodeType getType();
  
  /**
   * Gets the user object of that corresponding element.
   */
  Object getUserData();
  
  /**
   * Gets the port of the corresponding element.
   */
  Node getPort();

  /**
   * Gets the key of the corresponding element.
   */
  Object getKey();
}
