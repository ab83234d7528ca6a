package com.syvoto.graph.mapping;

/**
 * A ValueProvider instance allows to query the value of an object.
 */
public interface ValueProvider
{

  /**
   * Returns the value currently associated with this ValueProvider.
   */
  Object getValue();
}
