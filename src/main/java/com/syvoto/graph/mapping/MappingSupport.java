/*
 * Helpers for elements that a GraphMapper creates as copies: copyEdgeData passes an edge's key,
 * style and bound data on to its copy, and LabelDataProvider lets a copied label answer with the
 * data of the label it was copied from.
 */
package com.syvoto.graph.mapping;

import com.syvoto.geom.Edge;
import com.syvoto.layout.core.Anchorable;

public final class MappingSupport
{
  private MappingSupport()
  {
  }

  /**
   * Gives copy the key and style type of original and, if copy has no data bound yet, the data
   * bound to original. Does nothing when original is null.
   */
  static void copyEdgeData(Edge original, Edge copy, GraphMapper mapping)
  {
    if (original == null)
    {
      return;
    }
    EdgeInfo info = mapping.getEdgeStyle(original);
    if (info instanceof MappingFactory.EdgeEntry)
    {
      mapping.putEdgeStyle(copy, new MappingFactory.EdgeEntry(copy,
          ((MappingFactory.EdgeEntry) info).getKey(), (byte) info.getStyle().getValue(), mapping));
    }
    Object data = mapping.getElementData(original);
    if (data != null && mapping.getElementData(copy) == null)
    {
      mapping.bindEdgeData(copy, data);
    }
  }

  /**
   * The data provider of a copied label: answers with the data of the original label's provider.
   */
  public static class LabelDataProvider implements DataProvider
  {
    private final DataProvider original;

    public LabelDataProvider(Anchorable label, DataProvider original)
    {
      this.original = original;
    }

    public Object getData()
    {
      return original.getData();
    }
  }
}
