/*
 * Makes a fresh attribute object for an item of a tree (see GraphWrapperFactory.forEachNode).
 */
package com.syvoto.layout.labeling;

interface AttributeFactory {
  Object create();
}
