/*
 * Holds values per node in a HashMap and serves them through the DataProvider interface; nodes
 * never put yield null, and only Node domains are accepted.
 */
package com.syvoto.routing.orthogonal;

import com.syvoto.geom.DataProvider;
import com.syvoto.geom.Node;

import java.util.HashMap;

class NodeDataMap extends DataProvider
{
  private HashMap data = new HashMap();

  public NodeDataMap() {}

  public boolean accepts(Object domain)
  {
    return domain instanceof Node;
  }

  @Override
  public Object getObject(Object domainItem)
  {
    return data.get(domainItem);
  }

  public void putNodeData(Node n, Object v)
  {
    data.put(n, v);
  }
}
