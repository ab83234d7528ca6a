package com.syvoto.graph.mapping;

/**
 * Provides the custom data for domain objects.
 */
public interface DataProvider
{
  /**
   * Returns the user data.
   */
  Object getData();
}
