/*
 * Runs a delegate layerer over a graph and turns its result into a layer number per node. It then
 * reverses every edge whose source sits in a higher layer than its target, and reports those edges
 * along with the layer count. countLayers seeds an ItemMap with one LayerNode per graph node and
 * hands it, together with an empty NodeList, to the layerer's route call. Through NodeList and its
 * ListItem layers, adding a node to a layer records that layer and the node's rank in its
 * LayerNodeView. Layer indices are renumbered lazily after insertions or removals shift them.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Bounds;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.Interval;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.Row;
import java.util.ArrayList;
import java.util.List;

////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////
/// Class PathRouter
////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////

/**
 * Assigns layers with a delegate layerer and reverses the edges that point
 * from a higher to a lower layer.
 */
class PathRouter implements LayerCounter {

  ////////////////////////////////////////////////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////
  /// Class PathRouter.LayerNode
  ////////////////////////////////////////////////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Class for <code>LayerNodeView</code> instances.
   */
  static class LayerNode extends AbstractLayerNode {

    /**
     * Created on the first addEdge; null until then, which getNodeList and getCount treat as
     * empty.
     */
    CoordinateList edges;
    /**
     * Up to four anchors, built lazily and indexed by position 0 to 3.
     */
    Interval[] anchors;
    final LayoutFlags.NodeTag key;

    LayerNode(
        final Renderer manager,
        final SpanInfo list,
        final LayoutFlags.NodeTag key) {
      super(manager, list);
      // A null key is replaced by NONE, so getTag never returns null.
      this.key = ((key == null)) ? LayoutFlags.NodeTag.NONE : key;
    }

    /** NodeLayerInfo implementation */
    @Override
    public Object getTag() { return key; }
    /** NodeLayerInfo implementation */
    @Override
    public NodeType getKind() { return NodeType.NORMAL; }

    /** Accessor implementation */
    @Override
    public Bounds getNodeList() {
      return edges != null ? edges.firstCell() : null;
    }

    /** LayerNodeView implementation */
    @Override
    public Bounds addEdge(final Edge edge) {
      if (edges == null) edges = new CoordinateList();
      return edges.addLast(edge);
    }

    /** LayerNodeView implementation */
    @Override
    public void removeEdgeEntry(final Bounds entry) {
      // Only valid after addEdge has created the list; before that, edges is null and this throws
      // NullPointerException.
      edges.removeCell(entry);
    }

    /** Accessor implementation */
    @Override
    public int getCount() {
      return edges != null ? edges.size(): 0;
    }

    // Section: NodeLayerInfo interface

    /** Accessor implementation */
    @Override
    public Interval getNodeAt(final int index) {
      // Null until getNodeAtWith has run once; index must be below 4.
      return this.anchors == null ? null : this.anchors[index];
    }

    /** Accessor implementation; creates the anchor for the given position lazily. */
    @Override
    public Interval getNodeAtWith(final int position, final Interval bbox) {
      // Each position is built once from the first bbox passed and then cached, so later bbox
      // arguments are ignored for it. With min 2 and max 10, position 0 gives Interval(0, 2, 0), 1
      // gives (0, 10, 2), 2 gives (0, 2, 10) and 3 gives (0, 10, 0); positions above 3 fail on the
      // array bounds.
      if (anchors == null) anchors = new Interval[4];
      if (anchors[position] == null) {
        switch (position) {
          case 0:
            {
              anchors[position] = new Interval(0.0, bbox.getMin(), 0.0);
              break;
            }
          case 2:
            {
              anchors[position] = new Interval(0.0, bbox.getMin(), bbox.getMax());
              break;
            }
          case 3:
            {
              anchors[position] = new Interval(0.0, bbox.getMax(), 0.0);
              break;
            }
          case 1:
            {
              anchors[position] = new Interval(0.0, bbox.getMax(), bbox.getMin());
              break;
            }
          default:;
        }
      }
      return anchors[position];
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////
  /// Class PathRouter.ItemMap
  ////////////////////////////////////////////////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Internally used <code>LayerContext</code>.
   */
  final static class ItemMap implements LayerContext {

    DataMap nodeMap;
    EdgeMap edgeMap;
    
    /**
     * Create a new <code>ItemMap</code>.
     */
    public ItemMap(final DataMap nodes, final EdgeMap paths) {
      this.nodeMap = nodes;
      this.edgeMap = paths;
    }
  
    @Override
    public final NodeLayerInfo getNodeInfo(final Node node) {
      // The cast expects node map values to be NodeLayerInfo; countLayers fills the map with
      // LayerNode objects.
      return (NodeLayerInfo) nodeMap.get(node);
    }
    
    @Override
    public final PortSideInfo getEdgeInfo(final Edge edge) {
      return (PortSideInfo) edgeMap.get(edge);
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////
  /// Class PathRouter.NodeList
  ////////////////////////////////////////////////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////

  /**
   * <code>LayoutContext</code> implementation for this class.
   */
  static final class NodeList implements LayoutContext {

    final List<Object> items;
    final LayerContext context;
    /**
     * Set when an insertion or removal shifts later layers, whose stored index fields stay stale
     * until reindex.
     */
    boolean dirty;

    NodeList(final LayerContext data) {
      this.items = new ArrayList<Object>();
      this.context = data;
    }

    /**
     * Create a new empty <code>NodeList</code> for the same context.
     */
    @Override
    public final LayoutContext createEmpty() {
      // Returns an empty list sharing the same context; no layers are copied.
      return new NodeList(context);
    }

    /** access the list */
    @Override
    public final PlacementCallbacks getLayer(final int index) {
      return (PlacementCallbacks) items.get(index);
    }

    /** get the length of the list */
    @Override
    public final int getLayerCount() {
      return items.size();
    }

    /** add a new span */
    @Override
    public final PlacementCallbacks insertLayer(final PlacementMode type, final int layer) {
      // Inserting before the end shifts later layers: with three layers, inserting at 1 moves the
      // old layers 1 and 2 to positions 2 and 3 while their index fields still read 1 and 2, hence
      // dirty. Appending at exactly size() shifts nothing, and any larger index throws.
      if (items.size() > layer) {
        final ListItem item = new ListItem(this, (byte) type.getValue(), layer);
        items.add(layer, item);
        dirty = true;
        return item;
      }
      if (items.size() == layer) {
        final ListItem item = new ListItem(this, (byte) type.getValue(), layer);
        items.add(item);
        return item;
      }
      throw new IndexOutOfBoundsException();
    }

    /** remove an existing span */
    @Override
    public final void removeLayer(final int index) {
      // Removing the last layer shifts nothing, so dirty is left as it was; the removed item gets
      // index -1 so that unlink can detect it is detached.
      if (index < items.size() - 1) dirty = true;
      final ListItem item = (ListItem) items.remove(index);
      item.index = -1;
    }

    /**
     * Rewrites every item's index to its list position and clears dirty; getIndex calls this on
     * demand.
     */
    final void reindex() {
      final boolean breaker = LayoutFlags.FLAG;
      if (dirty) {
        for (int i = 0; i < items.size(); ++i) {
          final ListItem item = (ListItem) items.get(i);
          item.index = i;
          if (breaker) return;
        }
        dirty = false;
      }
    }

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    /// Class PathRouter.NodeList.ListItem
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    /** Internal <code>PlacementCallbacks</code> implementation */
    static final class ListItem implements PlacementCallbacks {

      EdgeList ports;
      NodeStack edges;
      int index;
      byte kind;

      private final NodeList owner;

      ListItem(final NodeList lr, final byte kind, final int index) {
        this.owner = lr;
        this.edges = new NodeStack();
        this.ports = new EdgeList();
        this.index = index;
        this.kind = kind;
      }

      @Override
      public final PlacementMode getAnchorNode() {
        return PlacementMode.fromValue(kind);
      }

      /** accessor implementation */
      @Override
      public final NodeStack getKind() {
        return this.edges;
      }

      /** accessor implementation; reorders the nodes and updates their ranks */
      @Override
      public final void setEdgeSet(final CoordinateList nil) {
        final boolean breaker = LayoutFlags.FLAG;
        // The new order must hold as many nodes as the layer; each slot is overwritten in place
        // and each node's rank is set to its new position, starting at 0.
        if (nil.size() != edges.size()) throw new IllegalArgumentException();
        int value = 0;
        Bounds list_iter = nil.firstCell();
        Bounds basic_iter = edges.firstCell();
        while (list_iter != null) {
          final Node node = (Node) list_iter.value();
          basic_iter.setValue(node);
          final LayerNodeView attr = (LayerNodeView) owner.context.getNodeInfo(node);
          attr.setRank(value);
          ++value;
          list_iter = list_iter.next();
          basic_iter = basic_iter.next();
          if (breaker) break;
        }
      }

      /** accessor implementation */
      @Override
      public final CoordinateList getTargetNode() {
        return this.ports;
      }

      @Override
      public final void addEdgeToLayer(final Edge edge) {
        this.ports.add(edge);
      }

      /** accessor implementation */
      @Override
      public final int getCount() {
        // Stale indices are refreshed here, so callers get the current position even after earlier
        // insertions or removals.
        if (owner.dirty) owner.reindex();
        return this.index;
      }

      /** accessor implementation */
      @Override
      public final void getData() {
        // A removed layer has index -1 and cannot be unlinked again.
        if (this.index < 0) throw new IllegalStateException();
        owner.removeLayer(getCount());
      }

      /** accessor implementation */
      @Override
      public final Row getHeight() {
        // Layers here never carry a subgraph, and setSubgraph discards its argument.
        return null;
      }

      /** accessor implementation */
      @Override
      public final void setSequence(final Row element) {
        // ignored
      }

      @Override
      public final void addNodeToLayer(final Node anchor) {
        // The node records this layer as its entry and takes the current size as its rank, so
        // ranks run 0, 1, 2 in insertion order.
        final LayerNodeView attribute = (LayerNodeView) owner.context.getNodeInfo(anchor);
        attribute.setEntry(this);
        attribute.setRank(edges.size());
        this.edges.add(anchor);
      }

      @Override
      public final void removeNodeFromLayer(final Node node) {
        final boolean breaker = LayoutFlags.FLAG;
        // Every occurrence of the node is removed, and the remaining nodes get consecutive ranks
        // from 0 in list order; for example, ranks a0 b1 c2 become a0 c1 after removing b.
        int index = 0;
        {
          for (Bounds b = edges.firstCell(); b != null; b = b.next()) {
            final Node item = (Node) b.value();
            if (item == node) {
              edges.removeCell(b);
            }
            else {
              final LayerNodeView layer = (LayerNodeView) owner.context.getNodeInfo(item);
              layer.setRank(index);
              ++index;
            }
            if (breaker) break;
          }
        }
      }

    }

  }

  /**
   * Abstract base class for <code>LayerNodeView</code> instances
   */
  static abstract class AbstractLayerNode implements LayerNodeView {

    SpanInfo owner;
    PlacementCallbacks entry;
    /**
     * Position within the layer, kept current by the ListItem methods addEdge, setEdges and
     * removeEdge.
     */
    int rank;
    final Renderer renderer;
    Node element;
    GridLine gridLine;

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    /// PathRouter.AbstractLayerNode implementation
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    AbstractLayerNode(final Renderer renderer, final SpanInfo list) {
      this.renderer = renderer;
      this.owner = list;
    }
    
    @Override
    public abstract NodeType getKind();

    /** accessor implementation */
    @Override
    public final SpanInfo getOwner() { return owner; }

    /** accessor implementation */
    @Override
    public final Renderer getRenderer() { return renderer; }

    @Override
    public void setEntry(final PlacementCallbacks entry) {
      this.entry = entry;
    }

    @Override
    public void setRank(final int rank) {
      this.rank = rank;
    }

    // Section: NodeLayerInfo interface

    /** NodeLayerInfo implementation */
    @Override
    public Object getTag() {
      return LayoutFlags.NodeTag.NONE;
    }

    /** NodeLayerInfo implementation; the index of the containing layer */
    @Override
    public int getWidth() {
      // Requires setEntry to have been called; while entry is null, this throws
      // NullPointerException.
      return entry.getCount();
    }

    /** NodeLayerInfo implementation */
    @Override
    public int getHeight() { return rank; }

    /** NodeLayerInfo implementation */
    @Override
    public Node getSourceNode() { return element; }

    /** NodeLayerInfo implementation */
    @Override
    public Object getData() { return null; }
    
    /** NodeLayerInfo implementation */
    @Override
    public Edge getListener() { throw new UnsupportedOperationException(); }
    
    /** NodeLayerInfo implementation */
    @Override
    public Node getTargetNode() { throw new UnsupportedOperationException(); }
    
    /** NodeLayerInfo implementation */
    @Override
    public Node getAnchorNode() { return null; }
    
    /** NodeLayerInfo implementation */
    @Override
    public Bounds getNodeList() { return null; }

    /** NodeLayerInfo implementation */
    @Override
    public LayoutContext getSelection() { return null; }

    @Override
    public void setElement(final Node element) { this.element = element; }

    @Override
    public GridLine getGridLine() { return gridLine; }

    @Override
    public void setGridLine(final GridLine line) { this.gridLine = line; }
    
    public void setListener(final Edge listener) { throw new UnsupportedOperationException(); }
    
    public void setTargetNode(final Node target) { throw new UnsupportedOperationException(); }

    @Override
    public void setList(final SpanInfo list) {
      this.owner = list; 
    }

    // Section: LayerNodeView interface

    /** LayerNodeView implementation */
    @Override
    public Bounds addEdge(final Edge key) {
      // Base nodes hold no edge entries; LayerNode overrides these methods to keep its own list.
      throw new UnsupportedOperationException();
    }

    /** LayerNodeView implementation */
    @Override
    public void removeEdgeEntry(final Bounds entry) {
      throw new UnsupportedOperationException();
    }

    /** LayerNodeView implementation */
    @Override
    public int getCount() {
      return 0;
    }

    /** LayerNodeView implementation */
    @Override
    public Interval getNodeAt(final int index) {
      return null;
    }

    /** LayerNodeView implementation */
    @Override
    public Interval getNodeAtWith(final int position, final Interval bbox) {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Extended <code>NodeLayerInfo</code> interface for internal use.
   */
  static interface LayerNodeView extends NodeLayerInfo {
    /**
     * Setters that ListItem uses to keep each node's layer entry and rank in step with its
     * position.
     */
    void setEntry(final PlacementCallbacks entry);
    void setRank(final int rank);
    void setElement(final Node element);
    void setList(final SpanInfo list);
    Bounds addEdge(final Edge key);
    void removeEdgeEntry(final Bounds entry);
    void setGridLine(final GridLine line);
  }

  private StageLayouter layerer;

  /** Create a new <code>PathRouter</code> */
  public PathRouter(final StageLayouter layerer) {
    // A layerer is always required, since countLayers calls it unconditionally.
    if (layerer == null) throw new NullPointerException();
    this.layerer = layerer;
  }

  /**
   * Invokes the layerer, stores the layer index of each node and reverses
   * all edges whose source lies in a higher layer than their target.
   */
  @Override
  public int countLayers(
      final GraphData g,
      final DataMap layer,
      final EdgeList backloops
  ) {
    final boolean breaker = LayoutFlags.FLAG;
    // Each node starts with a fresh LayerNode without renderer, owner or key, so its tag is NONE
    // and its entry and rank are set only when a layer adds it.
    final DataMap nodes = LabelMapFactory.newNodeMap();
    final EdgeMap paths = LabelMapFactory.newEdgeMap();
    final ItemMap data = new ItemMap(nodes, paths);
    for (NodeCursor nodes_iter = g.nodes(); nodes_iter.ok(); nodes_iter.next()) {
      nodes.put(nodes_iter.current(), new LayerNode(null, null, null));
      if (breaker) break;
    }
    final LayoutContext list = new NodeList(data);
    final StageLayouter layerer = this.layerer;
    // After route returns, list holds the layers in order and each layer holds its nodes.
    layerer.route(g, list, data);
    for (int i = 0, depth = list.getLayerCount(); i < depth; ++i) {
      for (NodeCursor iter = list.getLayer(i).getKind().cursor(); iter.ok(); iter.next()) {
        final Node node = iter.node();
        // The loop position is written rather than ListItem.index, so a stale index cannot reach
        // the result.
        layer.setInt(node, i);
        if (breaker) break;
      }
      if (breaker) break;
    };
    // Cleared first, so backloops lists only the edges reversed by this call.
    backloops.clear();
    for (EdgeCursor edges_iter = g.edges(); edges_iter.ok(); edges_iter.next()) {
      final Edge edge = edges_iter.edge();
      // Edges inside one layer are left alone; for example, source in layer 3 and target in layer
      // 1 is reversed and recorded, while both ends in layer 2 is not.
      if (layer.getInt(edge.source()) > layer.getInt(edge.target())) {
        g.reverseEdge(edge);
        backloops.add(edge);
      }
      if (breaker) break;
    }
    // Number of layers in the list the layerer produced.
    return list.getLayerCount();
  }

  /** accessor implementation */
  public StageLayouter getLayerer() {
    return this.layerer;
  }

  /** accessor implementation */
  public void setLayerer(final StageLayouter layerer) {
    // As in the constructor, a layerer is always required; null throws IllegalArgumentException
    // here.
    if (layerer == null) throw new IllegalArgumentException("null");
    this.layerer = layerer;
  }

}
