/*
 * Holds a list of GraphData instances with indexed access, and answers every GraphLookup query by
 * delegating to a fallback lookup. The no-argument constructor supplies an empty list and a
 * NullLookup, so all lookups then return null.
 */
package com.syvoto.graph.mapping;

import com.syvoto.geom.Node;
import com.syvoto.geom.Edge;
import com.syvoto.layout.core.Anchorable;
import com.syvoto.layout.core.EdgeLabel;
import com.syvoto.layout.core.GraphData;

import java.util.ArrayList;

/**
 * This class provides read-only access to a list of mapped graphs.
 */
public class GraphList implements GraphLookup
{
  private ArrayList items;
  private GraphLookup fallback;

  GraphList()
  {
    this(new ArrayList(0), new NullLookup());
  }

  GraphList(ArrayList items, GraphLookup fallback)
  {
    this.items = items;
    this.fallback = fallback;
  }

  public int size()
  {
    return items.size();
  }

  /**
   * Rethrows with the index and size in the message; for example, index 5 on two graphs gives
   * "Index: 5, Size: 2", and a negative index is reported the same way.
   */
  public GraphData getGraph(int idx)
  {
    try
    {
      return (GraphData)items.get(idx);
    }
    catch (IndexOutOfBoundsException e)
    {
      throw new IndexOutOfBoundsException("Index: " + idx + ", Size: " + items.size());
    }
  }

  /**
   * The listed graphs are never consulted; all four lookups go to fallback.
   */
  @Override
  public EdgeInfo getEdgeStyle(Edge edge)
  {
    return fallback.getEdgeStyle(edge);
  }

  @Override
  public NodeDescriptor getNodeStyle(Node node)
  {
    return fallback.getNodeStyle(node);
  }

  @Override
  public DataProvider getNodeLabelProvider(Anchorable label)
  {
    return fallback.getNodeLabelProvider(label);
  }

  @Override
  public ValueProvider getEdgeLabelProvider(EdgeLabel label)
  {
    return fallback.getEdgeLabelProvider(label);
  }

  /**
   * Returns null for every query; it serves as the default fallback.
   */
  private static final class NullLookup implements GraphLookup
  {
    public NullLookup()
    {
    }

    @Override
    public final NodeDescriptor getNodeStyle(Node node)
    {
      return null;
    }

    @Override
    public final EdgeInfo getEdgeStyle(Edge edge)
    {
      return null;
    }

    @Override
    public final DataProvider getNodeLabelProvider(Anchorable label)
    {
      return null;
    }

    @Override
    public final ValueProvider getEdgeLabelProvider(EdgeLabel label)
    {
      return null;
    }
  }
}
