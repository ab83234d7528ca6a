/*
 * Copies all or part of a graph's nodes and edges into a target graph through a pluggable
 * CopyFactory, which creates each new element and supplies the target for the copy methods that
 * have none. Before each copy the factory is wrapped in decorators chosen by the three flags: one
 * per-node map copier, one per-edge map copier and one data-provider copier for each source data
 * provider key. copyGraph then runs preCopy, copies nodes while recording old-to-new pairs, copies
 * only edges whose two end nodes were copied, and finally calls postCopy with both maps. The
 * protected hooks let subclasses replace map creation, cursors and the per-element copy calls.
 */
package com.syvoto.geom;

import com.syvoto.annotations.Internal;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class that handles the copying of the graph data.
 */
@Internal
@Deprecated
public class GraphCopier {
  public boolean isCopyHierarchy() {
    return copyHierarchy;
  }

  public void setCopyHierarchy(boolean copyHierarchy) {
    this.copyHierarchy = copyHierarchy;
  }

  public boolean isCopyBends() {
    return copyBends;
  }

  public void setCopyBends(boolean copyBends) {
    this.copyBends = copyBends;
  }

  public boolean isCopyData() {
    return copyData;
  }

  public void setCopyData(boolean copyData) {
    this.copyData = copyData;
  }

  /**
   * All three flags start false, so by default the factory is used bare and only nodes and edges
   * are created.
   */
  private boolean copyData, copyHierarchy, copyBends;
  private CopyFactory copyFactory;

  /**
   * Creates a new copier instance using the specified factory instance for
   * creating copies of elements.
   * @param copyFactory the factory responsible for creating copy elements
   */
  public GraphCopier(CopyFactory copyFactory) {
    // Rejecting null here and in setCopyFactory guarantees that wrapFactory always has a delegate
    // to wrap.
    if(copyFactory == null) throw new NullPointerException("copyFactory");
    this.copyFactory = copyFactory;
  }

  /**
   * Factory used to create copies of graph elements.
   */
  @Internal
  @Deprecated
  public static interface CopyFactory {
    Node copyNode(NodeComparator source, Node node);

    Edge copyEdge(NodeComparator source, Node s, Node t, Edge edge);

    NodeComparator getTargetGraph();

    void preCopy(NodeComparator sourceGraph, NodeComparator targetGraph);

    void postCopy(NodeComparator sourceGraph, NodeComparator targetGraph, Map<Object,Object> nodeMap, Map<Object,Object> edgeMap);
  }

  /**
   * Copies the entire graph from a source graph to a target graph.
   *
   * @param source the input graph to read from
   * @param target the output graph to write to
   * @return the list of nodes that have been created
   */
  public NodeStack copyInto(NodeComparator source, NodeComparator target) {
    return copyInto(source, createNodeCursor(source), target);
  }

  /**
   * Creates a copy of the graph.
   * @param source the graph to copy
   * @return a copy of the original graph
   */
  public NodeComparator copy(NodeComparator source) {
    return copy(source, createNodeCursor(source));
  }

  /**
   * Processes the copy operation for a partial graph.
   * Only traverses nodes yielded by the given cursor and the edges where
   * both source and target are in the given set of nodes.
   * @param source the graph to copy
   * @param nodes the nodes that determine the subgraph
   * @return a graph that is a copy of the subgraph
   */
  public NodeComparator copy(NodeComparator source, NodeCursor nodes) {
    // The copy methods that take no target graph ask the wrapped factory for it; decorators
    // forward getTargetGraph to the innermost factory.
    CopyFactory wrapped = wrapFactory(copyFactory, source);
    NodeComparator target = createTargetGraph(wrapped, source);
    copyGraph(wrapped, source, nodes, null, target);

    return target;
  }

  public CopyFactory getCopyFactory() {
    return copyFactory;
  }

  public void setCopyFactory(CopyFactory copyFactory) {
    if(copyFactory == null) throw new NullPointerException();
    this.copyFactory = copyFactory;
  }

  protected NodeComparator createTargetGraph(CopyFactory copyFactory, NodeComparator source) {
    return copyFactory.getTargetGraph();
  }

  /**
   * Wraps the given factory in the decorating factories according to the
   * features enabled by the flags in the current instance.
   */
  private CopyFactory wrapFactory(CopyFactory delegate, NodeComparator source) {
    // Wrapping order is node maps innermost, then edge maps, then one data decorator per key
    // outermost; since each decorator runs onPreCopy before delegating, the data decorators
    // prepare first, while node and edge hooks fire innermost first because they run after the
    // delegate returns.
    if(copyHierarchy) {
      delegate = new NodeListCopyDecorator(delegate);
    }
    if(copyBends) {
      delegate = new EdgeListCopyDecorator(delegate);
    }
    if(copyData) {
      // Keys are taken from the source graph, so providers existing only on the target are left
      // untouched.
      for(Object key : source.getDataProviderKeys()) {
        delegate = new NodeKeyCopyDecorator(delegate, key);
      }
    }
    return delegate;
  }

  /**
   * Processes the copy operation for a partial graph.
   * Only traverses nodes yielded by the given cursor and the edges where
   * both source and target are in the given set of nodes.
   * @param source the graph to copy
   * @param nodes the nodes that determine the subgraph
   * @param target the graph to copy the nodes and edges to.
   * @return the nodes that have been created
   */
  public NodeStack copyInto(NodeComparator source, NodeCursor nodes, NodeComparator target) {
    // A fresh decorator chain is built per call, so decorator state such as looked-up maps never
    // carries over between copies.
    return copyGraph(wrapFactory(copyFactory, source), source, nodes, null, target);
  }

  /**
   * Processes the copy operation for a partial graph.
   * Only traverses the nodes and edges for which the corresponding cursors
   * yield elements.
   * @param source the graph to copy
   * @param nodes the nodes to copy
   * @param edges the edges to copy
   * @param target the target graph instance
   * @return the nodes that were copied
   */
  public NodeStack copyInto(NodeComparator source, NodeCursor nodes, EdgeCursor edges, NodeComparator target) {
    return copyGraph(wrapFactory(copyFactory, source), source, nodes, edges, target);
  }

  private NodeStack copyGraph(CopyFactory factory, NodeComparator source, NodeCursor nc, EdgeCursor edges, NodeComparator target) {
    // preCopy must run before any element is copied because the decorators set up their source and
    // target maps there.
    preCopy(factory, source, target);

    NodeStack createdNodes = new NodeStack();

    Map<Object,Object> nodeMap = createNodeMap();
    Map<Object,Object> edgeMap = createEdgeMap();

    //when copying into the same graph, traverse a snapshot so that the new nodes are not visited
    if(source == target) {
      nc = new NodeStack(nc).cursor();
    }

    //first copy the nodes
    for(; nc.ok(); nc.next()) {
      Node oldNode = nc.node();
      Node newNode = copyNode(factory, target, oldNode);
      nodeMap.put(oldNode, newNode);
      createdNodes.add(newNode);
    }
    //then copy the edges whose end nodes have both been copied

    if(edges == null) {
      // Without an explicit edge cursor all source edges are visited and those with an uncopied
      // end node are dropped by the null check below.
      edges = createEdgeCursor(source);
    }
    if(source == target) {
      //when copying into the same graph, traverse a snapshot so that the new edges are not visited
      edges = new EdgeList(edges).cursor();
    }

    for(; edges.ok(); edges.next()) {
      Edge oldEdge = edges.edge();
      Node oldSource = oldEdge.source();
      Node oldTarget = oldEdge.target();
      Node newSource = (Node)nodeMap.get(oldSource);
      Node newTarget = (Node)nodeMap.get(oldTarget);
      // An edge whose end nodes were not both copied is skipped silently and gets no entry in
      // edgeMap.
      if(newSource != null && newTarget != null) {
        Edge newEdge = copyEdge(factory, target, newSource, newTarget, oldEdge);
        // The null check lets an overriding createEdgeMap return null to skip recording edges.
        if(edgeMap != null) edgeMap.put(oldEdge, newEdge);
      }
    }

    // postCopy receives the complete old-to-new node and edge maps, so decorators and factories
    // can fix up data that needs all copies in place.
    postCopy(factory, source, target, nodeMap, edgeMap);

    return createdNodes;
  }

  /**
   * Called before any data is copied.
   */
  protected void preCopy(CopyFactory factory, NodeComparator source, NodeComparator target) {
    factory.preCopy(source, target);
  }

  /**
   * Called after all data has been copied.
   */
  protected void postCopy(CopyFactory factory, NodeComparator source, NodeComparator target, Map<Object,Object> nodeMap, Map<Object,Object> edgeMap) {
    factory.postCopy(source, target, nodeMap, edgeMap);
  }

  protected Map<Object,Object> createEdgeMap() {
    return new HashMap<Object,Object>();
  }

  /**
   * Copies a single edge.
   */
  protected Edge copyEdge(CopyFactory factory, NodeComparator target, Node s, Node t, Edge edge) {
    return factory.copyEdge(target, s, t, edge);
  }

  protected EdgeCursor createEdgeCursor(NodeComparator source) {
    return source.edges();
  }

  protected NodeCursor createNodeCursor(NodeComparator source) {
    return source.nodes();
  }

  /**
   * Copies a single node.
   */
  protected Node copyNode(CopyFactory factory, NodeComparator target, Node node) {
    return factory.copyNode(target, node);
  }

  protected Map<Object,Object> createNodeMap() {
    return new HashMap<Object,Object>();
  }

  /**
   * Writes copied values into a GenericMap registered on the target under the same key as the
   * source provider.
   */
  private abstract static class KeyedCopyDecorator extends CopyFactoryDecorator {
    protected final Object key;
    private GenericMap map;
    protected KeyedCopyDecorator(CopyFactory delegate, Object key) {
      super(delegate);
      this.key = key;
    }

    @Override
    protected void onPreCopy(NodeComparator source, NodeComparator target) {
      super.onPreCopy(source, target);
      // An existing target provider under the key is reused when it is a GenericMap; otherwise a
      // new map is created and registered on the target.
      if(target.getDataProvider(key) instanceof GenericMap) {
        map = (GenericMap)target.getDataProvider(key);
      } else {
        //otherwise, create a new map
        map = createMap(target);
        target.addDataProvider(key, map);
      }
    }

    protected abstract GenericMap createMap(NodeComparator target);

    protected GenericMap mapFor(NodeComparator target) {
      //create the map lazily
      if(map == null) {
        map = createMap(target);
      }
      return map;
    }
  }

  private static class NodeKeyCopyDecorator extends KeyedCopyDecorator {
    public NodeKeyCopyDecorator(CopyFactory delegate, Object key) {
      super(delegate, key);
    }

    protected GenericMap createMap(NodeComparator graph) {
      return LabelMapFactory.newGenericMap();
    }

    @Override
    protected void onNodeCopied(Node original, Node copy) {
      super.onNodeCopied(original, copy);
      // The provider is looked up on the original element's graph each time; if the key has no
      // provider there, nothing is copied.
      EdgeMap2 map = original.getGraph().getDataProvider(key);
      if(map != null) {
        Object ov = map.getObject(original);
        Object nv = copyValue(key, original, copy, ov);
        // A null value is not written, so the copy keeps whatever default the target map has.
        if(nv != null) mapFor(copy.getGraph()).set(copy, nv);
      }
    }

    @Override
    protected void onEdgeCopied(Edge original, Edge copy) {
      super.onEdgeCopied(original, copy);
      EdgeMap2 map = original.getGraph().getDataProvider(key);
      if(map != null) {
        Object ov = map.getObject(original);
        Object nv = copyValue(key, original, copy, ov);
        if(nv != null)
          mapFor(copy.getGraph()).set(copy, nv);
      }
    }

    protected Object copyValue(Object key,
                               Node original,
                               Node copy, Object value) {
      return value;
    }

    protected Object copyValue(Object key,
                               Edge original,
                               Edge copy, Object value) {
      return value;
    }
  }

  private abstract static class CopyFactoryDecorator implements CopyFactory {
    private final CopyFactory delegate;

    protected CopyFactoryDecorator(CopyFactory delegatingFactory) {
      if(delegatingFactory == null) {
        throw new NullPointerException("delegatingFactory");
      }
      this.delegate = delegatingFactory;
    }

    /**
     * Own preparation runs before the delegate's, while postCopy below finishes the delegate first
     * and then runs onPostCopy, mirroring the nesting.
     */
    public void preCopy(NodeComparator s, NodeComparator t) {
      onPreCopy(s, t);
      delegate.preCopy(s, t);
    }

    public void postCopy(NodeComparator s, NodeComparator t, Map<Object,Object> nodeMap, Map<Object,Object> edgeMap) {
      delegate.postCopy(s, t, nodeMap, edgeMap);
      onPostCopy(s, t, nodeMap, edgeMap);
    }

    public Node copyNode(NodeComparator target, Node node) {
      Node copy = delegate.copyNode(target, node);
      // The hook is skipped for a null original but still runs when the delegate returns a null
      // copy.
      if(node != null) {
        onNodeCopied(node, copy);
      }

      return copy;
    }

    public NodeComparator getTargetGraph() {
      return delegate.getTargetGraph();
    }

    /**
     * Called before data is copied.
     */
    protected void onPreCopy(NodeComparator source, NodeComparator target) {
    }

    /**
     * Called after data is copied.
     */
    protected void onPostCopy(NodeComparator source, NodeComparator target, 
        Map<Object,Object> nodeMap, Map<Object,Object> edgeMap) {
    }

    /**
     * Called each time a node is copied.
     */
    protected void onNodeCopied(Node original, Node copy) {
    }

    /**
     * Called each time an edge is copied.
     */
    protected void onEdgeCopied(Edge original, Edge copy) {
    }

    public Edge copyEdge(NodeComparator target, Node s, Node t, Edge edge) {
      Edge copy = delegate.copyEdge(target, s, t, edge);
      if(edge != null) {
        onEdgeCopied(edge, copy);
      }
      return copy;
    }
  }

  /**
   * Copies the value stored for each original edge in every edge map of the source into a matching
   * new edge map created on the target at the same array index.
   */
  private static class EdgeListCopyDecorator extends CopyFactoryDecorator {
    private EdgeMap[] oldEdgeMaps;
    private EdgeMap[] newEdgeMaps;

    public EdgeListCopyDecorator(CopyFactory delegate) {
      super(delegate);
    }

    @Override
    protected void onPreCopy(NodeComparator source, NodeComparator target) {
      super.onPreCopy(source, target);
      // The map arrays are filled in onPreCopy, so onEdgeCopied relies on preCopy having been
      // called first.
      oldEdgeMaps = source.getEdgeMaps();
      newEdgeMaps = new EdgeMap[oldEdgeMaps.length];
      for(int i = 0; i < oldEdgeMaps.length; i++) {
        newEdgeMaps[i] = target.createEdgeMap();
      }
    }

    @Override
    protected void onEdgeCopied(Edge original, Edge copy) {
      super.onEdgeCopied(original, copy);
      for(int i = 0; i < oldEdgeMaps.length; i++) {
        EdgeMap em = oldEdgeMaps[i];
        Object data = em.get(original);
        // Values are stored as the same object reference unless copyEdgeValue is overridden.
        newEdgeMaps[i].set(copy, copyEdgeValue(original, copy, data));
      }
    }

    protected Object copyEdgeValue(Edge original, Edge copy, Object value) {
      return value;
    }
  }

  /**
   * Per-node counterpart of the edge map decorator: every source node map gets a new target node
   * map at the same index, and each copied node gets its original's value.
   */
  private static class NodeListCopyDecorator extends CopyFactoryDecorator {
    private DataMap[] sourceMaps;
    private DataMap[] targetMaps;

    public NodeListCopyDecorator(CopyFactory delegate) {
      super(delegate);
    }

    @Override
    protected void onPreCopy(NodeComparator source, NodeComparator target) {
      super.onPreCopy(source, target);
      sourceMaps = source.getNodeMaps();
      targetMaps = new DataMap[sourceMaps.length];
      // New target maps are created on every copy, even when copying into the same graph.
      for(int i = 0; i < sourceMaps.length; i++) {
        targetMaps[i] = target.createNodeMap();
      }
    }

    @Override
    protected void onNodeCopied(Node original, Node copy) {
      super.onNodeCopied(original, copy);
      for(int i = 0; i < sourceMaps.length; i++) {
        DataMap sm = sourceMaps[i];
        Object v = sm.get(original);
        targetMaps[i].set(copy, copyNodeValue(original, copy, v));
      }
    }

    protected Object copyNodeValue(Node original, Node copy, Object value) {
      return value;
    }
  }
}
