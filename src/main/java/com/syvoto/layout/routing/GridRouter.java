/*
 * Assigns the graph's nodes to layers and then gives each label node a vertical band between the
 * nearest layers of ordinary nodes. route hides path nodes, label nodes and self-loops, lets a
 * ScaledNodeAligner work on a Layers container whose node records come from DataContext, brings
 * the label nodes back and runs a SweepStage over the same layers. It then records, per layer, the
 * smallest top, the largest bottom and the average center y of the non-label nodes, and the layer
 * index of every node. lookupBounds and indexOf read these results, so route must run first on the
 * same graph.
 */
package com.syvoto.layout.routing;

import com.syvoto.geom.Bounds;
import com.syvoto.geom.Bounds2;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.ElementBuffer;
import com.syvoto.geom.Interval;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.LayoutOptions;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.PortConstraint;
import com.syvoto.geom.Rectangle;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.GraphData;
import com.syvoto.geom.NodeStack;
import com.syvoto.layout.core.Row;
import com.syvoto.layering.simplex.Renderer;
import com.syvoto.layering.simplex.GridLine;
import com.syvoto.layering.simplex.LayerContext;
import com.syvoto.layering.simplex.LayoutContext;
import com.syvoto.layering.simplex.LayoutFlags;
import com.syvoto.layering.simplex.NodeLayerInfo;
import com.syvoto.layering.simplex.NodeType;
import com.syvoto.layering.simplex.PlacementCallbacks;
import com.syvoto.layering.simplex.PlacementMode;
import com.syvoto.layering.simplex.PortSideInfo;
import com.syvoto.layering.simplex.ScaledNodeAligner;
import com.syvoto.layering.simplex.SpanInfo;
import com.syvoto.layering.simplex.SweepOrderer;
import com.syvoto.layering.simplex.IncrementalLayerer;

import java.util.ArrayList;
import java.util.List;

/**
 * Assigns the nodes to layers and computes, per layer, the extent of the non-label nodes, so that
 * label nodes can be given the free space between neighbouring layers.
 */
class GridRouter {

  /**
   * Constructs a router with minimum space between labels and parts of the diagram.
   * 
   * @param minDistance
   *          The minimum margin with the diagram.
   */
  GridRouter(double minDistance) {
    // Used as the gap kept to neighbouring layers in lookupBounds and as part of the padding in
    // computeBounds.
    this.spacing = minDistance;
  }

  /**
   * The minimum distance from labels to other parts of the diagram.
   */
  private double spacing;

  /**
   * Layers the graph and records the statistics of each layer.
   */
  public void route(GraphData data, NodeStack paths) {
    // Each call builds a fresh index map and, further down, fresh arrays, so nothing from an
    // earlier graph survives.
    nodeIndex = LabelMapFactory.newNodeMap();
    Rectangle bounds = data.computeBounds();
    DataMap jeditor = LabelMapFactory.newNodeMap();
    EdgeMap portMap = LabelMapFactory.newEdgeMap();
    DataContext context = new DataContext(jeditor, portMap);
    NodeCursor nc = data.nodes();
    while (nc.ok()) {
      Node n = nc.node();
      // -1 marks a node that no layer has claimed, for which lookupBounds returns null; every node
      // also gets its own NodeData so the Layer methods can cast the record from DataContext to
      // MutableNodeData.
      nodeIndex.setInt(n, -1);
      jeditor.set(n, new NodeData(null, null, null));
      nc.next();
      if (Constants.MODE != 0) {
        ++LayoutOptions.counter;
        break;
      }
    }
    LayoutContext layoutContext = new Layers(context);
    EdgeMap2 labelMap = data.getDataProvider(Constants.LABEL_KEY);
    ElementBuffer states = new ElementBuffer(data);
    NodeStack proposals = new NodeStack();
    for (nc = data.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      // Path nodes are hidden and skipped, so they never join the label list and stay hidden until
      // unhideAll at the end.
      if (paths.contains(n)) {
        states.add(n);
        if (Constants.MODE == 0) {
          continue;
        }
      }
      // Label nodes are kept out of the alignment and remembered so they can be shown again before
      // the sweep.
      if (labelMap.asBoolean(n)) {
        proposals.add(n);
        states.add(n);
      }
      if (Constants.MODE != 0) {
        break;
      }
    }
    for (EdgeCursor ec = data.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (e.isSelfLoop()) {
        states.add(e);
      }
      if (Constants.MODE != 0) {
        break;
      }
    }
    ScaledNodeAligner aligner = new ScaledNodeAligner();
    aligner.setMaxNodeSize(30.0);
    // The aligner only sees the nodes and edges still visible and is handed the layer container
    // and node records that the rest of route reads back.
    aligner.route(data, layoutContext, context);
    // bring the label nodes back
    for (Object p : proposals) states.remove(p, true);
    EdgeMap2 ncf = data.getDataProvider(Constants.FIXED_KEY);
    EdgeCursor edges = data.edges();
    while (true) {
      if (edges.ok()) {
        Edge e = edges.edge();
        if (Constants.MODE != 0) {
          break;
        }
        // With a fixed-flag map registered, every edge not flagged as fixed is hidden along with
        // the self-loops; without that map only self-loops are hidden.
        if (e.isSelfLoop() || ncf != null && !ncf.asBoolean(e)) {
          states.add(e);
        }
        edges.next();
        if (Constants.MODE == 0) {
          continue;
        }
      }
      // Reached once the cursor is exhausted; the label map stays registered under ROUTE_FLAG only
      // while the sweep stage runs and is removed right after it.
      data.addDataProvider(LayoutFlags.selectorKey, labelMap);
      break;
    }
    SweepOrderer orderer = new SweepOrderer(null);
    IncrementalLayerer sweepStage = new IncrementalLayerer();
    sweepStage.setComponentLayerer(orderer);
    sweepStage.route(data, layoutContext, context);
    data.removeDataProvider(LayoutFlags.selectorKey);
    // Sized after the sweep, so there is exactly one slot per final layer.
    minX = new double[layoutContext.getLayerCount()];
    maxX = new double[layoutContext.getLayerCount()];
    widths = new double[layoutContext.getLayerCount()];
    weights = new double[layoutContext.getLayerCount()];
    hasNodes = new boolean[layoutContext.getLayerCount()];
    for (int k = 0; k < layoutContext.getLayerCount(); k++) {
      PlacementCallbacks layerInfo = layoutContext.getLayer(k);
      // Starting from the graph's largest and smallest y lets the first non-label node set both
      // values; a layer holding only label nodes keeps this inverted pair and is flagged false in
      // hasNodes.
      minX[k] = bounds.getMaxY();
      maxX[k] = bounds.getY();
      int layerCount = 0;
      if (Constants.MODE != 0) {
        return;
      }
      for (NodeCursor nodes = layerInfo.getKind().cursor(); nodes.ok(); nodes.next()) {
        Node n = nodes.node();
        // Takes the tallest node of any kind, while the line further down also folds in the span
        // covered by the non-label nodes.
        widths[k] = Math.max(widths[k], data.getHeight(n));
        // Label nodes get their layer index here as well, and lookupBounds starts its search from
        // it.
        nodeIndex.setInt(n, k);
        boolean isLabel = labelMap.asBoolean(n);
        if (!isLabel) {
          // only the non-label nodes define the extent of the layer
          ++layerCount;
          weights[k] += data.getCenterY(n);
          minX[k] = Math.min(minX[k], data.getY(n));
          maxX[k] = Math.max(maxX[k], data.getY(n) + data.getHeight(n));
          widths[k] = Math.max(widths[k], maxX[k] - minX[k]);
        }
      }
      hasNodes[k] = layerCount > 0;
      // average center of the non-label nodes
      if (hasNodes[k]) {
        // Example: non-label centers 10, 20 and 60 give 30; a layer without such nodes keeps 0.
        weights[k] /= layerCount;
      }
    }
    // Brings back everything hidden above, including the path nodes and the unfixed edges.
    states.flush();
  }

  /**
   * Looks up the layer index for a label.
   */
  public int indexOf(Node label) {
    // Gives -1 for a node that sat in no layer during the last route; route must have run before
    // this is called.
    return nodeIndex.getInt(label);
  }

  public Bounds2 lookupBounds(Node label, GraphData data, DataMap locks) {
    // The search moves outward from the label's own layer; the band starts as the padded bounds
    // from computeBounds and narrows to the gap between the nearest layers that hold non-label
    // nodes.
    int index = nodeIndex.getInt(label);
    if (index < 0) {
      return null;
    }
    Rectangle nodeBounds = computeBounds(data, label, locks);
    int temp;
    double minimum = nodeBounds.getY();
    double ceiling = nodeBounds.getY();
    for (temp = index - 1; temp >= 0; --temp) {
      if (hasNodes[temp]) {
        // Nearest earlier layer with non-label nodes: its bottom plus spacing opens the gap and
        // its average center is the fallback top; without such a layer both stay at the padded
        // top.
        minimum = maxX[temp] + spacing;
        ceiling = weights[temp];
        if (Constants.MODE == 0) {
          break;
        }
      }
      if (Constants.MODE != 0) {
        break;
      }
    }
    double maximum = nodeBounds.getMaxY();
    double floor = nodeBounds.getMaxY();
    int order;
    search:
    {
      for (temp = index + 1; temp < hasNodes.length; ++temp) {
        if (Constants.MODE != 0) {
          order = hasNodes[temp] ? 1 : 0;
          break search;
        }
        if (hasNodes[temp]) {
          // Nearest later layer with non-label nodes: its top minus spacing closes the gap and its
          // average center is the fallback bottom.
          maximum = minX[temp] - spacing;
          floor = weights[temp];
          break;
        }
      }
      double free = maximum - minimum;
      double height = data.getHeight(label);
      // -1 when the gap is smaller than the label, 0 when it is exactly as high, 1 when it is
      // larger.
      order = free < height ? -1 : free == height ? 0 : 1;
    }
    // When the gap is too small or only just fits, the band between the two layer centers is used
    // if it is taller than the label.
    if (order <= 0) {
      if (floor - ceiling > data.getHeight(label)) {
        return new Bounds2(nodeBounds.getX(), ceiling, nodeBounds.getWidth(), floor
            - ceiling);
      }
      // Otherwise a label-high band is centered between the two centers: ceiling 100, floor 104
      // and height 10 give split 3 and a band from 97 to 107.
      double split = (ceiling - floor + data.getHeight(label)) * 0.5;
      return new Bounds2(nodeBounds.getX(), ceiling - split, nodeBounds.getWidth(),
          data.getHeight(label));
    }
    // Example: previous layer bottom 50, next layer top 90 and spacing 5 give a gap from 55 to 85,
    // so a label 10 high gets the 30 high band at 55.
    return new Bounds2(nodeBounds.getX(), minimum, nodeBounds.getWidth(), maximum
        - minimum);
  }

  // statistics
  private double[] minX, maxX, widths;

  private double[] weights;

  private boolean[] hasNodes;

  private Rectangle computeBounds(GraphData data, Node label, EdgeMap2 map) {
    // The union of the selected node boxes is padded on each side by spacing, the label's size and
    // 100.
    PortConstraint pca = data.getSize(label);
    boolean initialized = false;
    double left = Double.MAX_VALUE;
    double bottom = Double.MAX_VALUE;
    double right = -Double.MAX_VALUE;
    double top = -Double.MAX_VALUE;
    NodeCursor nc = data.nodes();
    while (nc.ok()) {
      // Without a map every node counts; with one, only nodes whose flag is true.
      if (map == null || map.asBoolean(nc.node())) {
        BoundingBox bbox = data.getLayout(nc.node());
        left = Math.min(left, bbox.getX());
        bottom = Math.min(bottom, bbox.getY());
        right = Math.max(right, bbox.getX() + bbox.getWidth());
        top = Math.max(top, bbox.getY() + bbox.getHeight());
        initialized = true;
      }
      nc.next();
      if (Constants.MODE != 0) {
        break;
      }
    }
    if (initialized) {
      // Example: selected nodes spanning x 0 to 50 and y 0 to 20, spacing 5 and a label of 10 by 4
      // give (-115, -109, 280, 238).
      return new Rectangle(left - spacing - pca.getWidth() - 100.0, bottom
          - spacing - pca.getHeight() - 100.0, right - left + 2.0
          * (spacing + 100.0 + pca.getWidth()), top - bottom + 2.0
          * (spacing + 100.0 + pca.getHeight()));
    }
    // When no node was selected, the result is just the label's size placed at the origin.
    return new Rectangle(0, 0, pca.getWidth(), pca.getHeight());
  }

  // layer index of each node
  private DataMap nodeIndex;

  private static final double MARGIN = 100;

  private static final class DataContext implements LayerContext {
    /**
     * Builds a layer context from the given maps.
     */
    public DataContext(DataMap jeditor, EdgeMap portMap) {
      // Both maps come from route; the node map holds the NodeData made there, which is what the
      // cast in getNodeData and the casts in Layer rely on.
      this.nodeMap = jeditor;
      this.edgeMap = portMap;
    }

    /**
     * Retrieves layer information for a node.
     */
    @Override
    public NodeLayerInfo getNodeInfo(Node v) {
      return (NodeLayerInfo) this.nodeMap.get(v);
    }

    /**
     * Looks up the port side information for an edge.
     */
    @Override
    public PortSideInfo getEdgeInfo(Edge edge) {
      return (PortSideInfo) edgeMap.get(edge);
    }

    /**
     * A mapping node -> NodeLayerInfo.
     */
    DataMap nodeMap;

    /**
     * A mapping edge -> PortSideInfo.
     */
    EdgeMap edgeMap;
  }

  /**
   * Holds the layers.
   */
  private static final class Layers implements LayoutContext {
    Layers(LayerContext ctx) {
      layerContext = ctx;
    }

    /**
     * Renumbers all contained layers after insertions or removals.
     */
    final void reindex() {
      // Only an insertion before the end or a removal before the last layer makes the indices
      // stale; example: removing layer 1 of 4 sets dirty, and the next getIndex renumbers the
      // remaining three to 0, 1 and 2.
      if (!dirty) {
        return;
      }
      for (int i = 0; i < entries.size(); i++) {
        try {
          Layer ps = (Layer) entries.get(i);
          ps.index = i;
          if (Constants.MODE != 0) {
            return;
          }
        } catch (IndexOutOfBoundsException ioobe) {
          throw ioobe;
        }
      }
      dirty = false;
    }

    @Override
    public final LayoutContext createEmpty() {
      return new Layers(layerContext);
    }

    @Override
    public final PlacementCallbacks getLayer(int position) {
      return (PlacementCallbacks) entries.get(position);
    }

    @Override
    public final int getLayerCount() {
      return entries.size();
    }

    @Override
    public final PlacementCallbacks insertLayer(PlacementMode style, int position) {
      // Valid positions run from 0 to size: inserting inside the list shifts later layers, whose
      // cached indices stay stale until reindex, appending at size needs no renumbering, and
      // larger positions throw.
      if (entries.size() > position) {
        Layer ps = new Layer(this, (byte) style.getValue(), position);
        entries.add(position, ps);
        // the following layers need new indices
        this.dirty = true;
        return ps;
      } else if (entries.size() == position) {
        Layer ps = new Layer(this, (byte) style.getValue(), position);
        entries.add(ps);
        return ps;
      } else {
        throw new IndexOutOfBoundsException();
      }
    }

    @Override
    public final void removeLayer(int position) {
      try {
        // Removing the last layer leaves the other indices correct, so only earlier positions mark
        // the container dirty.
        if (position < entries.size() - 1) {
          this.dirty = true;
        }
      } catch (IndexOutOfBoundsException ioobe) {
        throw ioobe;
      }
      Layer layerInfo = (Layer) entries.remove(position);
      // -1 makes a later remove on the same layer throw IllegalStateException.
      layerInfo.index = -1;
    }

    /**
     * Stores all layers.
     */
    final List<Object> entries = new ArrayList<Object>();

    /**
     * Gives access to the node layer info.
     */
    final LayerContext layerContext;

    /**
     * Set when the layer indices are out of date.
     */
    boolean dirty;

    /**
     * A single layer.
     */
    static final class Layer implements PlacementCallbacks {
      /**
       * Represents the layer with given index and style.
       */
      public Layer(Layers owner, byte style, int index) {
        this.owner = owner;
        this.edges = new NodeStack();
        this.labels = new EdgeList();
        this.index = index;
        this.style = style;
      }

      @Override
      public final void getData() {
        try {
          if (index < 0) {
            throw new IllegalStateException();
          }
        } catch (IllegalStateException ise) {
          throw ise;
        }
        owner.removeLayer(getCount());
      }

      @Override
      public final void addNodeToLayer(Node v) {
        // The node's record must be a MutableNodeData from the shared context; it gets this layer
        // and the next free position, so positions follow the order of addNode calls starting at
        // 0.
        MutableNodeData nli = (MutableNodeData) owner.layerContext.getNodeInfo(v);
        nli.setLayer(this);
        nli.setPosition(edges.size());
        edges.add(v);
      }

      @Override
      public final int getCount() {
        try {
          // Renumbers all layers first when needed, so the value is current even after earlier
          // insertions or removals.
          if (owner.dirty) owner.reindex();
        } catch (IllegalStateException ise) {
          throw ise;
        }
        return index;
      }

      /**
       * No support for spanning tree assignment.
       */
      @Override
      public final Row getHeight() {
        return null;
      }

      @Override
      public final void setSequence(Row tree) {
      }

      @Override
      public final NodeStack getKind() {
        return edges;
      }

      @Override
      public final PlacementMode getAnchorNode() {
        // The mode is kept as the byte id given to insertLayer and rebuilt from it on each call.
        return PlacementMode.fromValue(style);
      }

      @Override
      public final void setEdgeSet(CoordinateList nodes) {
        try {
          // that's not a correct permutation
          if (nodes.size() != edges.size()) {
            throw new IllegalArgumentException();
          }
        } catch (IllegalStateException ise) {
          throw ise;
        }
        int index = 0;
        // Both lists are walked together, each node cell of this layer is overwritten in place and
        // the node gets its new position, so the list and its cells are kept.
        for (Bounds i = nodes.firstCell(), k = edges.firstCell(); i != null; i = i.next(), k = k
            .next()) {
          Node v = (Node) i.value();
          // Fix that node at right spot:
          k.setValue(v);
          MutableNodeData nli = (MutableNodeData) owner.layerContext.getNodeInfo(v);
          nli.setPosition(index++);
          if (!(Constants.MODE == 0)) {
            break;
          }
        }
      }

      @Override
      public final void removeNodeFromLayer(Node v) {
        // The remaining nodes are renumbered from 0 so positions stay contiguous; the removed
        // node's own record is left unchanged.
        int index = 0;
        for (Bounds i = edges.firstCell(); i != null; i = i.next()) {
          Node node = (Node) i.value();
          if (node == v) {
            edges.removeCell(i);
            if (Constants.MODE == 0) {
              continue;
            }
          }
          MutableNodeData nli = (MutableNodeData) owner.layerContext.getNodeInfo(node);
          nli.setPosition(index++);
          if (Constants.MODE != 0) {
            break;
          }
        }
      }

      @Override
      public final CoordinateList getTargetNode() {
        return labels;
      }

      @Override
      public final void addEdgeToLayer(Edge edge) {
        labels.add(edge);
      }

      /**
       * The owner container.
       */
      final private Layers owner;

      /**
       * Caches the actual index.
       * A value less than zero denotes a removed layer.
       */
      int index;

      /**
       * The nodes of the layer in their order.
       */
      NodeStack edges;

      /**
       * The edges of the layer.
       */
      EdgeList labels;

      /**
       * Stores the placement mode id.
       */
      byte style;
    }
  }

  /**
   * Layer information of a normal node.
   */
  private static class NodeData extends AbstractNodeData implements MutableNodeData {
    NodeData(Renderer owner, SpanInfo layer, LayoutFlags.Kind portKind) {
      super(owner, layer);
      // A null kind becomes DEFAULT, so getKind never returns null.
      if (portKind == null) {
        portKind = LayoutFlags.Kind.DEFAULT;
      }
      this.portKind = portKind;
    }

    @Override
    public NodeType getKind() {
      return NodeType.NORMAL;
    }

    @Override
    public Bounds getNodeList() {
      return attachments != null ? attachments.firstCell() : null;
    }

    @Override
    public Bounds addAttachment(Edge edge) {
      // The list is created on the first add; removeAttachment uses it directly and so needs an
      // earlier add.
      if (attachments == null) {
        attachments = new CoordinateList();
      }
      return attachments.addLast(edge);
    }

    @Override
    public void removeAttachment(Bounds position) {
      attachments.removeCell(position);
    }

    /**
     * Created on first use.
     */
    CoordinateList attachments;

    @Override
    public Object getTag() {
      return portKind;
    }

    private final LayoutFlags.Kind portKind;

    /**
     * One interval per side, created on demand.
     */
    Interval[] portBounds;

    @Override
    public int getCount() {
      return attachments != null ? attachments.size() : 0;
    }

    @Override
    public Interval getNodeAt(final int subPort) {
      return portBounds == null ? null : portBounds[subPort];
    }

    @Override
    public Interval getNodeAtWith(final int edgeSide, final Interval bb) {
      // Intervals are cached per side, so repeated calls return the object built from the first
      // box passed.
      if (portBounds == null) {
        portBounds = new Interval[4];
      }
      if (portBounds[edgeSide] == null) {
        // Sides 0 and 2 span the box width with third argument 0 and height, sides 1 and 3 span
        // the height with width and 0; edgeSide must be 0 to 3 to index the array.
        switch (edgeSide) {
          case 0:
            portBounds[edgeSide] = new Interval(0, bb.getMin(), 0);
            if (Constants.MODE == 0) return portBounds[edgeSide];
            // falls through
          case 1:
            portBounds[edgeSide] = new Interval(0, bb.getMax(), bb.getMin());
            if (Constants.MODE == 0) return portBounds[edgeSide];
            // falls through
          case 2:
            portBounds[edgeSide] = new Interval(0, bb.getMin(), bb.getMax());
            if (Constants.MODE == 0) return portBounds[edgeSide];
            // falls through
          case 3:
            portBounds[edgeSide] = new Interval(0, bb.getMax(), 0);
            break;
          default:
            break;
        }
      }
      return portBounds[edgeSide];
    }
  }

  /**
   * Common layer information of nodes.
   */
  private abstract static class AbstractNodeData implements MutableNodeData {
    AbstractNodeData(Renderer ctx, SpanInfo shape) {
      this.owner = ctx;
      this.shape = shape;
    }

    @Override
    public abstract NodeType getKind();

    @Override
    public Object getTag() {
      return LayoutFlags.Kind.DEFAULT;
    }

    @Override
    public final SpanInfo getOwner() {
      return shape;
    }

    @Override
    public final Renderer getRenderer() {
      return owner;
    }

    @Override
    public Edge getListener() {
      throw new UnsupportedOperationException();
    }

    public void setEdge(Edge edge) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Node getTargetNode() {
      throw new UnsupportedOperationException();
    }

    public void setNode(Node node) {
      throw new UnsupportedOperationException();
    }

    /**
     * Returns the index of the assigned layer.
     */
    @Override
    public int getWidth() {
      // Needs setLayer to have been called; the value comes from the layer, so it follows any
      // later renumbering.
      return state.getCount();
    }

    /**
     * Returns null in this implementation.
     */
    @Override
    public Node getAnchorNode() {
      return null;
    }

    /**
     * Returns the position within the layer.
     */
    @Override
    public int getHeight() {
      return layer;
    }

    @Override
    public void setLayer(PlacementCallbacks layerReference) {
      state = layerReference;
    }

    @Override
    public void setPosition(int layer) {
      this.layer = layer;
    }

    /**
     * Returns null in this implementation.
     */
    @Override
    public LayoutContext getSelection() {
      return null;
    }

    /**
     * Returns null in this implementation.
     */
    @Override
    public Object getData() {
      return null;
    }

    @Override
    public Node getSourceNode() {
      return nextNode;
    }

    @Override
    public void setNextNode(Node nextNode) {
      this.nextNode = nextNode;
    }

    /**
     * Returns null in this implementation.
     */
    @Override
    public Bounds getNodeList() {
      return null;
    }

    /**
     * Cannot associate attachments in this implementation.
     */
    @Override
    public Bounds addAttachment(Edge edge) {
      throw new UnsupportedOperationException();
    }

    /**
     * Cannot associate attachments in this implementation.
     */
    @Override
    public void removeAttachment(Bounds attachment) {
      throw new UnsupportedOperationException();
    }

    /**
     * Returns zero in this implementation.
     */
    @Override
    public int getCount() {
      return 0;
    }

    /**
     * Returns null in this implementation.
     */
    @Override
    public Interval getNodeAt(int i) {
      return null;
    }

    /**
     * Not supported in this implementation.
     */
    @Override
    public Interval getNodeAtWith(int i, Interval p) {
      throw new UnsupportedOperationException();
    }

    @Override
    public GridLine getGridLine() {
      return null;
    }

    @Override
    public void setShape(SpanInfo size) {
      shape = size;
    }

    Node nextNode;

    /**
     * The position within the layer.
     */
    int layer;

    SpanInfo shape;

    /**
     * The assigned layer.
     */
    PlacementCallbacks state;

    final Renderer owner;
  }

  /**
   * Setters used on the layer information of nodes.
   */
  private interface MutableNodeData extends NodeLayerInfo {
    /**
     * Sets the position within the layer.
     */
    void setPosition(int index);

    /**
     * Sets the next node.
     */
    void setNextNode(Node next);

    /**
     * Sets the assigned layer.
     */
    void setLayer(PlacementCallbacks layer);

    void setShape(SpanInfo bounds);

    /**
     * Adds an attachment for the edge and returns its cell.
     */
    Bounds addAttachment(Edge edge);

    /**
     * Removes an attachment cell.
     */
    void removeAttachment(Bounds b);
  }
}
