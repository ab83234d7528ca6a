/*
 * Builds, from a GraphData instance, lookup tables that tie nodes, edges and their labels to keys,
 * bound data, descriptors and providers, and answers GraphLookup queries from them. The
 * constructor walks every node and then every edge, reading key and group data maps from the graph
 * and storing one entry per element and per label. createNode and createEdge add elements to the
 * graph held in graph, which the constructor never assigns, so setGraph must be called before
 * them. bindNodeData and bindEdgeData record bound data in dataByElement and pass elements on to
 * MappingFactory.register.
 */
package com.syvoto.graph.mapping;

import com.syvoto.geom.Node;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.CoordinateList;
import com.syvoto.layout.core.SpanningTree;
import com.syvoto.layout.core.DefaultGraph;
import com.syvoto.layout.core.Anchorable;
import com.syvoto.layout.core.EdgeLabel;
import com.syvoto.layout.core.GraphData;

import java.util.HashMap;

/**
 * Utility object to associate original data objects with nodes, edges and labels.
 * It is composed of a GraphData instance, and contains providers for node and edge labels and styles.
 */
public class GraphMapper implements GraphLookup
{

  private GraphData graph; // the underlying graph structure
  /**
   * Looked up both by element and by data object, so a data object that is itself a bound node or
   * edge resolves to that element's data.
   */
  private HashMap dataByElement; // maps nodes and edges to their bound data
  private HashMap nodesByKey; // maps keys to Nodes
  private HashMap nodesByData; //maps data to nodes
  private HashMap edgesByData; //maps data to edges
  private HashMap edgesByKey; // maps keys to Edges
  private HashMap nodeLabelProviders; // maps node labels to DataProvider instances
  /**
   * Assigned only after the node loop in the constructor; until then putEdgeLabelProvider skips
   * its put and getEdgeLabelProvider returns null.
   */
  private HashMap edgeLabelProviders; // maps EdgeLabels to ValueProvider instances
  private DataMap nodeStyles; // maps nodes to NodeDescriptor instances
  /**
   * Also assigned only after the node loop; putEdgeStyle skips its put and getEdgeStyle returns
   * null while it is still null.
   */
  private EdgeMap edgeStyles; // maps edges to EdgeInfo instances
  private MappingFactory host;

  /**
   * Creates a new GraphMapper instance for the given GraphData instance by the MappingFactory instance.
   */
  GraphMapper(GraphData graphData, MappingFactory factory)
  {
    this.host = factory;
    dataByElement = new HashMap();
    nodeStyles = LabelMapFactory.newNodeMap();

    nodeLabelProviders = new HashMap();

    nodesByKey = new HashMap();
    nodesByData = new HashMap();
    edgesByData = new HashMap();

    // Built over the whole input graph before the loop, because it supplies each node's
    // descriptor.
    SpanningTree spanningTree = new SpanningTree(graphData);
    EdgeMap2 nodeKeys = graphData.getDataProvider(MappingFactory.NODE_KEY);
    EdgeMap2 nodeGroupData = graphData.getDataProvider(MappingFactory.NODE_GROUP);
    // May be null when the graph carries no style data map; every node then gets null style data.
    EdgeMap2 nodeStyleSource = graphData.getDataProvider(MappingFactory.NODE_STYLE_DATA);

    Node node;
    Anchorable anchorable;
    boolean hasStyleSource;
    Object nodeKey;
    Object styleData;

    for (NodeCursor nc = graphData.nodes(); nc.ok(); nc.next())
    {
      node = nc.node();

      nodeKey = nodeKeys.getObject(node);
      // A later node with an equal key replaces the earlier one in nodesByKey. A null key is
      // stored too, but getNodeByKey never looks it up.
      nodesByKey.put(nodeKey, node);

      hasStyleSource = (nodeStyleSource != null);

      if (hasStyleSource)
      {
        styleData = nodeStyleSource.getObject(node);
      }
      else
      {
        styleData = null;
      }

      // Each node gets a NodeEntry combining its key, its spanning-tree descriptor, its style data
      // and this mapper, stored in nodeStyles.
      putNodeStyle(node, new MappingFactory.NodeEntry(node, nodeKey, spanningTree.getParent(node), styleData, this));

      // register the node's labels
      Anchorable[] labels = graphData.getNodeLabels(node);

      for (int i = 0; i < labels.length; i++)
      {
        anchorable = labels[i];
        // Each node label is wrapped with its group data and stored in nodeLabelProviders under the
        // label itself.
        putNodeLabelProvider(anchorable, new MappingFactory.AnchorableEntry(anchorable, nodeGroupData.getObject(anchorable)));
      }
    }
    // Closed only after the loop, so getDescriptor has already been called for every node.
    spanningTree.dispose();

    // Created here, ahead of the edge loop that fills them.
    edgeStyles = LabelMapFactory.newEdgeMap();
    edgeLabelProviders = new HashMap();
    edgesByKey = new HashMap();

    EdgeMap2 edgeKeys = graphData.getDataProvider(MappingFactory.EDGE_KEY);
    EdgeMap2 edgeGroupData = graphData.getDataProvider(MappingFactory.EDGE_GROUP);

    Edge edge;
    Object edgeKey;
    for (EdgeCursor ec = graphData.edges(); ec.ok(); ec.next())
    {
      edge = ec.edge();

      edgeKey = edgeKeys.getObject(edge);
      edgesByKey.put(edgeKey, edge);

      // Every edge starts with the NORMAL style type, narrowed to a byte.
      putEdgeStyle(edge, new MappingFactory.EdgeEntry(edge, edgeKey, (byte) EdgeStyleType.NORMAL.getValue(), this));

      // register the edge's labels

      EdgeLabel[] labels = graphData.getEdgeLabels(edge);

      for (int i = 0; i < labels.length; i++)
      {
        EdgeLabel label = labels[i];
        // Edge labels go to edgeLabelProviders keyed by the label, each wrapped with its group data.
        putEdgeLabelProvider(label, new MappingFactory.LabelEntry(label, edgeGroupData.getObject(label)));
      }
    }
  }

  public Edge createEdge(Node source, Node target, Object data)
  {
    // Needs setGraph to have been called first; with null data the edge is created but left
    // unbound.
    Edge edge = getGraph().createEdge(source, target);
    if (data != null)
    {
      bindEdgeData(edge, data);
    }
    return edge;
  }

  public Node createNode(Object data)
  {
    Node node = getGraph().createNode();
    if (data != null)
    {
      bindNodeData(node, data);
    }
    return node;
  }

  public void addToGroup(Anchorable label, Node node)
  {
    // Only a DefaultGraph owner is updated; for any other owner the call does nothing.
    if (node.getGraph() instanceof DefaultGraph)
    {
      Anchorable[] array1 = ((DefaultGraph)node.getGraph()).getNodeLabels(node);
      // The label array is rebuilt one slot longer and the new label appended; for example, two
      // existing labels become three, with the new one at index 2. A label already present is
      // appended again.
      Anchorable[] array2 = new Anchorable[array1.length + 1];

      System.arraycopy(array1, 0, array2, 0, array1.length);
      array2[array1.length] = label;
      ((DefaultGraph)node.getGraph()).setNodeLabels(node, array2);
    }
  }

  public void addEdgeToGroup(EdgeLabel label, Edge edge)
  {
    // Same append as addToGroup, applied to the edge's labels.
    if (edge.getGraph() instanceof DefaultGraph)
    {
      EdgeLabel[] array1 = ((DefaultGraph)edge.getGraph()).getEdgeLabels(edge);
      EdgeLabel[] array2 = new EdgeLabel[array1.length + 1];

      System.arraycopy(array1, 0, array2, 0, array1.length);
      array2[array1.length] = label;
      ((DefaultGraph)edge.getGraph()).setEdgeLabels(edge, array2);
    }
  }

  public boolean removeFromGroup(Anchorable label, Node node)
  {
    boolean result = false;
    if (node.getGraph() instanceof DefaultGraph)
    {
      Anchorable[] labels = ((DefaultGraph)node.getGraph()).getNodeLabels(node);
      // Every label not equal to the given one is collected, so all equal occurrences are dropped.
      // The kept labels are then copied into an array of exactly that size and written back to the
      // owner.
      CoordinateList list = new CoordinateList();
      for (int i = 0; i < labels.length; i++)
      {
        if (!labels[i].equals(label))
        {
          list.add(labels[i]);
        }
        else
        {
          result = true;
        }
      }

      Anchorable[] ls = new Anchorable[list.size()];
      int i = 0;
      // i advances alongside the cursor, so the array keeps list order.
      for (CoordinateIterator it = list.cursor(); it.ok(); it.next(), i++)
        ls[i] = (Anchorable)it.current();

      ((DefaultGraph)node.getGraph()).setNodeLabels(node, ls);
    }

    return result;
  }

  public boolean removeFromEdgeGroup(EdgeLabel label, Edge edge)
  {
    boolean result = false;
    if (edge.getGraph() instanceof DefaultGraph)
    {
      EdgeLabel[] labels = ((DefaultGraph)edge.getGraph()).getEdgeLabels(edge);
      // Mirrors removeFromGroup for edge labels.
      CoordinateList list = new CoordinateList();
      for (int i = 0; i < labels.length; i++)
      {
        if (!labels[i].equals(label))
        {
          list.add(labels[i]);
        }
        else
        {
          result = true;
        }
      }

      EdgeLabel[] ls = new EdgeLabel[list.size()];
      int i = 0;
      for (CoordinateIterator it = list.cursor(); it.ok(); it.next(), i++)
        ls[i] = (EdgeLabel)it.current();

      ((DefaultGraph)edge.getGraph()).setEdgeLabels(edge, ls);
    }

    return result;
  }

  void bindNodeData(Node node, Object data)
  {
    // The data is stored before any checks, so the recursive call below overwrites it with the
    // resolved data.
    dataByElement.put(node, data);
    // Nothing more happens when the data is already a key of some node.
    if (getNodeByKey(data) == null)
    {
      if (getElementData(data) != null)
      {
        // the data object has data bound to it; bind that data instead
        bindNodeData(node, getElementData(data));
      }
      else
      {
        // Reached when the data is neither a node key nor a bound element. The node registered
        // earlier for this data, which may be null, is handed to MappingFactory.register together
        // with the new node.
        MappingFactory.register(getNodeByData(data), node);
      }
    }
  }

  void bindEdgeData(Edge edge, Object data)
  {
    // Same resolution as bindNodeData, using edge keys and edgesByData.
    dataByElement.put(edge, data);
    if (getEdgeByKey(data) == null)
    {
      if (getElementData(data) != null)
      {
        bindEdgeData(edge, getElementData(data));
      }
      else
      {
        MappingFactory.register(getEdgeByData(data), edge);
      }
    }
  }

  Object getElementData(Object data)
  {
    return dataByElement.get(data);
  }

  public GraphData getGraph()
  {
    return graph;
  }

  public MappingFactory getHost()
  {
    return host;
  }

  void setGraph(GraphData graph)
  {
    this.graph = graph;
  }

  void registerNodeKey(Node node, Object key)
  {
    // Stored in nodesByData under key, so getNodeByData(key) later returns this node.
    nodesByData.put(key, node);
  }

  void registerEdgeKey(Edge edge, Object key)
  {
    edgesByData.put(key, edge);
  }

  public Node getNodeByData(Object data)
  {
    return (Node)nodesByData.get(data);
  }

  public Edge getEdgeByData(Object data)
  {
    return (Edge)edgesByData.get(data);
  }

  /**
   * Returns null both for a null node and for a node without an entry in nodeStyles.
   */
  Object getNodeKey(Node node)
  {
    if (node == null)
    {
      return null;
    }

    NodeDescriptor descriptor = getNodeStyle(node);
    return descriptor == null ? null : descriptor.getKey();
  }

  public Node getNodeByKey(Object key)
  {
    // Null is rejected before the map lookup, so a node stored under a null key in the constructor
    // is never returned.
    if (key == null)
    {
      return null;
    }
    return (Node)nodesByKey.get(key);
  }

  public Edge getEdgeByKey(Object key)
  {
    if (key == null)
    {
      return null;
    }
    return (Edge)edgesByKey.get(key);
  }

  @Override
  public ValueProvider getEdgeLabelProvider(EdgeLabel label)
  {
    // The null check only matters during construction, before edgeLabelProviders is assigned.
    if (edgeLabelProviders != null)
    {
      return (ValueProvider)edgeLabelProviders.get(label);
    }
    return null;
  }

  @Override
  public DataProvider getNodeLabelProvider(Anchorable value)
  {
    if (nodeLabelProviders != null)
    {
      return (DataProvider)nodeLabelProviders.get(value);
    }
    return null;
  }

  void putNodeLabelProvider(Anchorable key, DataProvider data)
  {
    if (nodeLabelProviders != null)
    {
      nodeLabelProviders.put(key, data);
    }
  }

  void putEdgeLabelProvider(EdgeLabel key, ValueProvider data)
  {
    if (edgeLabelProviders != null)
    {
      edgeLabelProviders.put(key, data);
    }
  }

  void putEdgeStyle(Edge edge, EdgeInfo style)
  {
    if (edgeStyles != null)
    {
      edgeStyles.set(edge, style);
    }
  }

  void putNodeStyle(Node node, NodeDescriptor style)
  {
    if (nodeStyles != null)
    {
      nodeStyles.set(node, style);
    }
  }

  @Override
  public NodeDescriptor getNodeStyle(Node node)
  {
    if (nodeStyles != null)
    {
      return (NodeDescriptor)nodeStyles.getObject(node);
    }
    return null;
  }

  @Override
  public EdgeInfo getEdgeStyle(Edge edge)
  {
    if (edgeStyles != null)
    {
      return (EdgeInfo)edgeStyles.getObject(edge);
    }
    return null;
  }

}
