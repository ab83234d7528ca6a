/*
 * The keys under which a graph carries what a GraphMapper reads: the key of each node and edge,
 * the group data of node labels and edge labels, and node style data. Also the entries a
 * GraphMapper stores for nodes, edges and labels, and register, which gives an element created
 * for some data the key of the element created earlier for the same data.
 */
package com.syvoto.graph.mapping;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.TypedKey;
import com.syvoto.geom.TypedKey1;
import com.syvoto.geom.TypedKey2;
import com.syvoto.layout.core.Anchorable;
import com.syvoto.layout.core.EdgeLabel;

public class MappingFactory
{
  /** node key: the key object of each node */
  public static final TypedKey<Object> NODE_KEY = new TypedKey<Object>(MappingFactory.class, "NODE_KEY");
  /** label key: the group data of each node label */
  public static final TypedKey1<Object> NODE_GROUP = new TypedKey1<Object>(MappingFactory.class, "NODE_GROUP");
  /** node key: the style data of each node; a NodeType there sets the node's type */
  public static final TypedKey<Object> NODE_STYLE_DATA = new TypedKey<Object>(MappingFactory.class, "NODE_STYLE_DATA");
  /** edge key: the key object of each edge */
  public static final TypedKey2<Object> EDGE_KEY = new TypedKey2<Object>(MappingFactory.class, "EDGE_KEY");
  /** label key: the group data of each edge label */
  public static final TypedKey1<Object> EDGE_GROUP = new TypedKey1<Object>(MappingFactory.class, "EDGE_GROUP");

  /**
   * Gives element the key that earlier, a node or an edge created for the same data, has in the
   * key map of its graph, by writing it to the key map of element's graph when that map is
   * writable. Does nothing when there is no earlier element.
   */
  public static void register(Object earlier, Object element)
  {
    if (earlier == null || element == null)
    {
      return;
    }
    boolean isNode = earlier instanceof Node;
    Object dpKey = isNode ? (Object) NODE_KEY : EDGE_KEY;
    EdgeMap2 keys = graphOf(earlier).getDataProvider(dpKey);
    EdgeMap2 target = graphOf(element).getDataProvider(dpKey);
    if (keys == null)
    {
      return;
    }
    if (isNode && target instanceof DataMap)
    {
      ((DataMap) target).set(element, keys.getObject(earlier));
    }
    else if (!isNode && target instanceof EdgeMap)
    {
      ((EdgeMap) target).set(element, keys.getObject(earlier));
    }
  }

  private static NodeComparator graphOf(Object element)
  {
    return element instanceof Node ? ((Node) element).getGraph() : ((Edge) element).getGraph();
  }

  /**
   * Describes one node of the mapped graph: its key, the group node that holds it and its style
   * data.
   */
  public static class NodeEntry implements NodeDescriptor
  {
    private final Node node;
    private final Object key;
    private final Node group;
    private final Object styleData;
    private final GraphMapper mapper;

    public NodeEntry(Node node, Object key, Node group, Object styleData, GraphMapper mapper)
    {
      this.node = node;
      this.key = key;
      this.group = group;
      this.styleData = styleData;
      this.mapper = mapper;
    }

    public Node getLayout()
    {
      return node;
    }

    public Object getKey()
    {
      return key;
    }

    /**
     * 0 for a top-level node, else one more than the depth of its group node.
     */
    public int getDepth()
    {
      if (group == null)
      {
        return 0;
      }
      NodeDescriptor groupEntry = mapper.getNodeStyle(group);
      return groupEntry == null ? 1 : groupEntry.getDepth() + 1;
    }

    /**
     * The NodeType given as style data; otherwise GROUP for a node that holds other nodes and
     * NORMAL for any other.
     */
    public NodeType getType()
    {
      if (styleData instanceof NodeType)
      {
        return (NodeType) styleData;
      }
      for (NodeCursor nc = node.getGraph().nodes(); nc.ok(); nc.next())
      {
        NodeDescriptor entry = mapper.getNodeStyle(nc.node());
        if (entry != null && entry.getPort() == node)
        {
          return NodeType.GROUP;
        }
      }
      return NodeType.NORMAL;
    }

    /**
     * The data bound to the node, else its key.
     */
    public Object getUserData()
    {
      Object data = mapper.getElementData(node);
      return data != null ? data : key;
    }

    /**
     * The group node that holds this node, null for a top-level node.
     */
    public Node getPort()
    {
      return group;
    }
  }

  /**
   * Describes one edge of the mapped graph: its key and its style type code.
   */
  public static class EdgeEntry implements EdgeInfo
  {
    private final Edge edge;
    private final Object key;
    private final byte style;
    private final GraphMapper mapper;

    public EdgeEntry(Edge edge, Object key, byte style, GraphMapper mapper)
    {
      this.edge = edge;
      this.key = key;
      this.style = style;
      this.mapper = mapper;
    }

    public Object getKey()
    {
      return key;
    }

    /**
     * The data bound to the edge, else its key.
     */
    public Object getData()
    {
      Object data = mapper.getElementData(edge);
      return data != null ? data : key;
    }

    public EdgeStyleType getStyle()
    {
      return EdgeStyleType.fromValue(style);
    }

    public Edge getEdge()
    {
      return edge;
    }
  }

  /**
   * Holds the group data of one edge label.
   */
  public static class LabelEntry implements ValueProvider
  {
    private final Object value;

    public LabelEntry(EdgeLabel label, Object value)
    {
      this.value = value;
    }

    public Object getValue()
    {
      return value;
    }
  }

  /**
   * Holds the group data of one node label.
   */
  public static class AnchorableEntry implements DataProvider
  {
    private final Object data;

    public AnchorableEntry(Anchorable label, Object data)
    {
      this.data = data;
    }

    public Object getData()
    {
      return data;
    }
  }
}
