/*
 * Builds a working graph with one node per port of the given elements. It then finds overlaps
 * among boxes for nodes, node labels, edge segments and ports, and turns each overlap that
 * involves a port into a term on an edge energy model weighted by the current strategy's profile
 * row. layout drives the sequence: install the model, run initGraph (index ports, collect terms,
 * link interacting ports of different elements by graph edges), run pickEdges, then call the
 * subclass's order and apply, either per cluster or once for all elements. The port graph,
 * portMap, portNodes and nodeIndex are state shared by these steps and by the nested PairVisitor,
 * Term and Cluster classes. The previous model and delegate flag are restored, and the spanning
 * tree disposed, however layout ends.
 */
package com.syvoto.layout.core.energy;

import com.syvoto.geom.Node;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.LayoutSession;
import com.syvoto.geom.RectItem;
import com.syvoto.geom.BoxPlacement;
import com.syvoto.geom.Bounds;
import com.syvoto.geom.Bounds2;
import com.syvoto.geom.PortCounter;
import com.syvoto.geom.Bend;
import com.syvoto.geom.BendCursor;
import com.syvoto.geom.PointPath;
import com.syvoto.geom.BoxIntersection;
import com.syvoto.layout.core.SpanningTree;
import com.syvoto.layout.core.Energy;
import com.syvoto.layout.core.PortSide;
import com.syvoto.layout.core.Anchorable;
import com.syvoto.layout.core.EdgeLabel;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.EdgeRouter;
import com.syvoto.layout.energy.Distances;
import com.syvoto.layout.energy.EdgeEnergyModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract base that prepares the port graph and the energy terms for the
 * selected optimization strategy.
 */
public abstract class EnergyModel extends ModelBase
{
  /**
   * Holds, per port-pair edge, the distance between the two ports' rays; recordDistance writes it
   * and PairVisitor reads it back as the crossing bonus value.
   */
  EdgeMap edgeMap;

  /**
   * One row of ten weights per strategy, picked by strategyCode. createModel maps column 0 to
   * node, 1 to spacing, 3 to bend, 4 to length, 5 to cross, 6 to overlap, 7 to label, 8 to angle
   * and 9 to port weight; profileWeight reads column 2.
   */
  private static final double[][] PROFILES = {
      { 5.0, 1.0, 1.0, 8.0, 3.0, 5.0, 2.0, 5.0, 3.0, 1.0 },
      { 5.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 5.0, 3.0, 1.0 },
      { 1.0, 1.0, 1.0, 8.0, 3.0, 1.0, 1.0, 5.0, 1.0, 1.0 },
      { 1.0, 5.0, 1.0, 1.0, 1.0, 1.0, 0.0, 5.0, 1.0, 1.0 },
      { 1.0, 1.0, 1.0, 1.0, 1.0, 15.0, 1.0, 5.0, 1.0, 1.0 }
  };

  private final static byte ZERO = 0;
  private final static byte ONE = 1;
  private final static byte TWO = 2;
  private final static byte THREE = 3;
  private final static byte FOUR = 4;
  private final static byte FIVE = 5;
  private final static byte SIX = 6;
  private final static byte SEVEN = 7;
  private final static byte EIGHT = 8;
  private final static byte NINE = 9;

  /**
   * Fixed extra added to each side length of a padded port box, on top of twice the nearest
   * distance.
   */
  private static final double PAD = 20.0;

  /**
   * The strategy is kept as its code; the BALANCED default matches clustered starting as true.
   */
  private byte strategyCode = (byte)OptimizationStrategy.BALANCED.code();
  /**
   * setStrategy keeps this in step with the strategy: false only for NONE, in which case layout
   * orders all elements as one group.
   */
  private boolean clustered = true;
  /**
   * Created at the start of each layout call and disposed in its finally block; the add methods
   * treat null as having no group nodes.
   */
  private SpanningTree tree = null;
  /**
   * Blend handed to the model when a delegate is chained; setCustomProfitRatio keeps it within 0
   * to 1 inclusive.
   */
  private double customProfitRatio = 0.1;
  /**
   * When true, port terms use a padded box instead of the port's own rect, which enables
   * path-length and port terms in PairVisitor.
   */
  private boolean boxesEnabled;

  protected GraphData graphData;
  protected NodeComparator graph;
  /**
   * Maps a port node to its PortSide; portNodes is the reverse map, from PortSide back to port
   * node.
   */
  protected DataMap portMap;
  protected Map<Object, Object> portNodes;
  /**
   * Maps a port node to the index of its element, first in the full array and, after
   * Cluster.indexElements, in that cluster's array.
   */
  protected DataMap nodeIndex;

  public double getCustomProfitRatio()
  {
    return customProfitRatio;
  }

  public void setCustomProfitRatio(double clamp)
  {
    // Both bounds are inclusive: 0.0 and 1.0 are stored, while 1.5 or -0.2 throw.
    if (clamp > 1.0)
      throw new IllegalArgumentException("Custom profit ratio may not be greater than one: " + clamp);

    if (clamp < 0.0)
      throw new IllegalArgumentException("Negative custom profit ratio: " + clamp);

    this.customProfitRatio = clamp;
  }

  public OptimizationStrategy getStrategy()
  {
    return OptimizationStrategy.fromCode(strategyCode);
  }

  public void setStrategy(OptimizationStrategy strategy)
  {
    // A null strategy fails in the switch itself; any constant not listed falls through to the
    // exception below.
    switch( strategy )
    {
    case NODE_OVERLAP:
    case EDGE_OVERLAP:
    case LABEL_OVERLAP:
    case PREFERRED_PLACEMENT:
    case BALANCED:
    case NONE:
      strategyCode = (byte)strategy.code();
      if( strategyCode == (byte)OptimizationStrategy.NONE.code() )
      {
        clustered = false;
      }
      else
      {
        clustered = true;
      }
      return;
    }
    throw new IllegalArgumentException("Unknown optimization strategy: " + (byte)strategy.code());
  }

  @Override
  public boolean isTraceEnabled()
  {
    return super.isTraceEnabled();
  }

  @Override
  public void setTraceEnabled(boolean enabled)
  {
    super.setTraceEnabled(enabled);
  }

  @Override
  public boolean isStrict()
  {
    return super.isStrict();
  }

  @Override
  public void setStrict(boolean s)
  {
    super.setStrict(s);
  }

  public boolean isBoxesEnabled()
  {
    return boxesEnabled;
  }

  public void setBoxesEnabled(boolean enabled)
  {
    boxesEnabled = enabled;
  }

  @Override
  void layout(GraphData data, Element[] elements)
  {
    // An empty array returns before any state is touched, so no tree is created and nothing needs
    // disposing.
    if( elements.length < 1 )
      return;

    graphData = data;
    portNodes = new HashMap<Object, Object>();
    this.tree = new SpanningTree(data);
    Energy pa = getDelegate();
    // The current energy and the delegate flag are saved so the finally block can restore them
    // even if a step throws.
    boolean savedUseDelegate = useDelegate;
    try
    {
      // Under NONE no model is installed; the add methods check for NONE and return before using
      // the delegate.
      if( strategyCode != (byte)OptimizationStrategy.NONE.code() )
        setModel(createModel(elements));

      // initGraph must run before pickEdges, because the port-pair edges created while collecting
      // terms decide which port nodes have degree zero.
      initGraph(elements);

      pickEdges(elements);

      if( clustered )
      {
        Cluster[] clusters = buildClusters(elements);
        for( int i = 0; i < clusters.length; i++ )
        {
          // Each cluster first narrows the graph to its own nodes and edges and renumbers
          // nodeIndex, so order and apply see only that cluster's ports and array positions.
          clusters[i].rebuild();
          clusters[i].indexElements();
          Element[] clusterElements = clusters[i].getElements();
          NodeStack ordered = order(clusterElements);
          apply(clusterElements, ordered);
        }
      }
      else
        apply(elements, order(elements));

      // Reached only on normal return; after an exception, graph and graphData keep their values.
      graph.clear();
      graphData = null;
    }
    finally
    {
      setModel(pa);
      useDelegate = savedUseDelegate;
      tree.dispose();
    }
  }

  @Override
  void estimate(GraphData data, EdgeMap2 map, int connectorCount)
  {
    EnergySolver solver = new EnergySolver();
    // Size measure used to pick the scale, e.g. 800 nodes + 300 edges + 0 connectors = 1100, which
    // is over 1000 and gives scale 10.
    int complexity = data.nodeCount() + data.edgeCount() + connectorCount;
    if( complexity > 5000 )
      solver.setScale( 20d);
    else if( complexity > 1000 )
      solver.setScale( 10d);
    else
      solver.setScale(5d);
    solver.setIterations(35d);
    solver.setStep(5d);
    solver.setCompact(true);
    solver.setSymmetric(true);
    // Relaxed solving is turned on only for BALANCED and NONE.
    boolean relaxed = strategyCode == (byte)OptimizationStrategy.BALANCED.code() ||
                      strategyCode == (byte)OptimizationStrategy.NONE.code();
    solver.setRelaxed(relaxed);
    solver.solve(data, map);
  }

  void initGraph(Element[] elements)
  {
    // A fresh graph and fresh maps are made on every call; indexPorts must fill portMap before
    // prepare, because collectTerms reads it.
    graph = new NodeComparator();
    edgeMap = graph.createEdgeMap();
    portMap = graph.createNodeMap();
    nodeIndex = graph.createNodeMap();
    indexPorts(elements);
    prepare();
  }

  private void pickEdges(Element[] elements)
  {
    // For each element that is not fixed, keeps at most one unlinked port node (degree zero): the
    // one with the greatest targetLength. Its other unlinked ports lose both their node and their
    // cell.
    for( int i = 0; i < elements.length; i++ )
    {
      Element h = elements[i];
      if( h.isFixed() )
        continue;
      CoordinateList edges = h.getEdges();
      double minLength = -1.0;
      Node minNode = null;
      Bounds minCell = null;
      Bounds cell = edges.firstCell();
      do
      {
        if( cell == null )
          break;
        PortSide port = (PortSide)cell.value();
        Node node = (Node)portNodes.get(port);
        // Ports already linked by a port-pair edge stay as they are; only unlinked ones compete.
        if( node.degree() == 0 )
        {
          double length = targetLength(port);
          // Trace: lengths 3, 7, 5 keep 3 (over -1), then 7 replaces 3 and removes 3's node, then
          // 5 is removed. On a tie the earlier port stays, since the test is strict.
          if( length > minLength )
          {
            if( minNode != null )
            {
              graph.removeNode(minNode);
              edges.removeCell(minCell);
            }
            minNode = node;
            minLength = length;
            minCell = cell;
          }
          else
          {
            graph.removeNode(node);
            edges.removeCell(cell);
          }
        }
        cell = cell.next();
      }
      while( true );
    }
  }

  /**
   * Splits the elements into clusters:
   * 1. Create one helper node per Element and mark it in a DataMap
   * 2. Connect every port node to the helper node of its element
   * 3. Create one Cluster per component index computed by PortCounter.count
   * 4. Populate the Clusters with their port nodes, the edges within
   * the same component and their elements
   * 5. Finally remove the helper nodes
   */
  private Cluster[] buildClusters(Element[] elements)
  {
    DataMap marked = graph.createNodeMap();
    Node[] clusterNodes = new Node[elements.length];

    // Create one helper node per Element and mark it true in marked
    for( int i = 0; i < elements.length; i++ )
    {
      clusterNodes[i] = graph.createNode();
      marked.set(clusterNodes[i], true);
    }

    // Connect every port node to the helper node of its element
    for( NodeCursor eg = graph.nodes(); eg.ok(); eg.next() )
    {
      final Node node = eg.node();
      if( !marked.getBool(node) )  // only port nodes, not the helper nodes
      {
        int index = nodeIndex.getInt(node);
        graph.createEdge(clusterNodes[index], node);
      }
    }
    // The count includes the helper nodes, because the component map must have a slot for every
    // node.
    int markedNodeCount = graph.nodeCount();
    DataMap clCnt = LabelMapFactory.nodeMapOf(new int[markedNodeCount]);
    // Helper edges tie all ports of one element into one component, and port-pair edges merge
    // elements whose ports interact, so no element is split across clusters.
    int clusterCount = PortCounter.count(graph, clCnt);

    // Create one Cluster per component and populate it with its
    // port nodes and the corresponding edges
    Cluster[] clusters = new Cluster[clusterCount];
    for( int i = 0; i < clusterCount; i++ )
      clusters[i] = new Cluster(this);
    // Filled per port node; an element with no remaining port node keeps the default 0 and lands
    // in cluster 0.
    int[] clusterOf = new int[elements.length];
    for( NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next() )
    {
      Node b = cursor.node();
      if( !marked.getBool(b) )
      {
        int cluster = clCnt.getInt(b);
        clusterOf[nodeIndex.getInt(b)] = cluster;
        clusters[cluster].addNode(b);
        // Helper edges start at helper nodes, so a port node's out edges are only port-pair edges
        // and helper edges never enter a cluster.
        for( EdgeCursor edgeCursor = b.outEdges((Edge)null); edgeCursor.ok(); edgeCursor.next() )
        {
          Edge e2 = edgeCursor.edge();
          if( clCnt.getInt(e2.target()) == cluster )
          {
            clusters[cluster].addEdge(e2);
          }
        }
      }
    }
    graph.disposeNodeMap(marked);

    for( int i = 0; i < elements.length; i++ )
    {
      Element h = elements[i];
      int clusterIndex = clusterOf[i];
      clusters[clusterIndex].addElement(h);
    }

    // Finally remove the helper nodes; the graph is rebuilt
    // per cluster in rebuild()
    for( int i = 0; i < clusterNodes.length; i++ )
      graph.removeNode(clusterNodes[i]);

    return clusters;
  }

  /**
   * apply looks up elements by nodeIndex for each node returned, so every node must be a port node
   * indexed for the array passed in.
   */
  abstract NodeStack order(Element[] elements);

  void apply(Element[] elements, NodeStack ordered)
  {
    // Clears the cached state of each ordered port and marks its element done, in the order
    // produced by order.
    for( NodeCursor eg = ordered.cursor(); eg.ok(); eg.next() )
    {
      Element h = elements[nodeIndex.getInt(eg.node())];
      PortSide port = (PortSide)portMap.get(eg.node());
      port.clearCache();
      h.setDone(true);
    }
    // Then every element that is not fixed in this array is relaxed, whether or not one of its
    // ports was ordered.
    for( int i = 0; i < elements.length; i++ )
    {
      if( !elements[i].isFixed() )
        elements[i].relax();
    }
  }

  void indexPorts(Element[] elements)
  {
    // Creates one node per port and records it in portMap, portNodes and nodeIndex; an element
    // whose port list is null gets no nodes.
    for( int j = 0; j < elements.length; j++ )
    {
      CoordinateList ports = elements[j].getEdges();
      if( ports == null )
        continue;
      for( CoordinateIterator ci = ports.cursor(); ci.ok(); ci.next() )
      {
        PortSide port = (PortSide)ci.current();
        Node b = graph.createNode();
        portMap.set(b, port);
        portNodes.put(port, b);
        nodeIndex.set(b, j);
      }
    }
  }

  protected void prepare()
  {
    // Default hook: gathers overlap terms from the current graphData; initGraph calls it after
    // ports are indexed.
    collectTerms(graphData);
  }

  protected DataMap initialLengths()
  {
    // Gives each port node its targetLength minus the port's own offset.
    DataMap lengths = graph.createNodeMap();
    for( NodeCursor eg = graph.nodes(); eg.ok(); eg.next() )
    {
      Node b = eg.node();
      PortSide port = (PortSide)portMap.get(b);
      lengths.set(b, targetLength(port) - port.getOffset());
    }
    return lengths;
  }

  /**
   * Collects NODE and LABEL terms for graph nodes, BEND terms for edge segments and PORT terms for
   * weighted ports, then hands every intersecting pair to PairVisitor.
   */
  private void collectTerms(GraphData data)
  {
    CoordinateList items = new CoordinateList();
    Edge edge;
    Bounds2 bounds;
    Point current, next;
    BoxPlacement portPoint;
    CoordinateIterator points;

    NodeCursor eg = data.nodes();
    do
    {
      if( !eg.ok() )
        break;
      Node node = eg.node();
      bounds = data.getBounds(node);
      items.add(new Term(node, bounds, Term.NODE));
      EdgeRouter router = EdgeRouter.forNode(data, node);
      // A LABEL term is added only when the router margins are not EMPTY; it covers the node
      // bounds grown by the left, top, right and bottom margins.
      if( !EdgeRouter.EMPTY.equals(router) )
      {
        Bounds2 extended = new Bounds2(
            bounds.getX() - router.left, bounds.getY() - router.top,
            bounds.getWidth() + router.left + router.right,
            bounds.getHeight() + router.top + router.bottom);

        items.add(new Term(node, extended, Term.LABEL));
      }
      eg.next();
    }
    while( true );

    EdgeCursor ec = data.edges();
    do
    {
      if( !ec.ok() )
        break;
      edge = ec.edge();
      // A path of n points gives n-1 BEND terms, e.g. points A, B, C give A-B and B-C; a one-point
      // path gives none.
      points = data.getFullPath(edge).pointsIterator();
      current = (Point)points.current();
      points.next();
      do
      {
        if( !points.ok() )
          break;
        next = (Point)points.current();
        items.add(new Term(edge, new Bend(current, next), Term.BEND));
        current = next;
        points.next();
      }
      while( true );
      ec.next();
    }
    while( true );

    eg = graph.nodes();
    do
    {
      if( !eg.ok() )
        break;
      Node node1 = eg.node();
      PortSide source = (PortSide)portMap.get(node1);
      Object owner = source.getOwner();

      // Ports with zero weight or zero span add no term and so take part in no pair.
      if( ( source.getWeight() > 0.0 ) && ( source.getSpan() > 0.0 ) )
      {
        // The key is the owner's edge for an edge label, the source node for an Anchorable, and
        // null otherwise.
        if( owner instanceof EdgeLabel )
        {
          Edge e2 = data.getEdgeFor((EdgeLabel)owner);
          if( boxesEnabled )
          {
            // With boxes, the padded size depends on how close the port ray lies to the nearest
            // segment of its own edge.
            double nearest = nearestBend(data, source, e2);
            portPoint = source.getRay();
            BoxPlacement box = padBox(portPoint, nearest);
            items.add(new Term(e2, source, Term.PORT, box));
          }
          else
            items.add(new Term(e2, source, Term.PORT));
        }
        else if( owner instanceof Anchorable )
        {
          Node e3 = data.getSourceNode((Anchorable)owner);
          if( boxesEnabled )
          {
            portPoint = source.getRay();
            double nearest = Distances.distance(
                graphData.getBounds(e3),
                source.getRay());
            BoxPlacement box = padBox(portPoint, nearest);
            items.add(new Term(e3, source, Term.PORT, box));
          }
          else
            items.add(new Term(e3, source, Term.PORT));
        }
        else
        {
          // A null key makes PairVisitor skip this port's NODE and LABEL pairs.
          items.add(new Term(null, source, Term.PORT));
        }
      }
      eg.next();
    }
    while( true );
    BoxIntersection.findIntersections(items, new PairVisitor(this));
  }

  /**
   * Enlarges a copy of the given box by the nearest distance on each side plus padding.
   */
  private static BoxPlacement padBox(BoxPlacement p, double nearest)
  {
    // Example: a 10 by 4 box with nearest 3 becomes 10+6+20 = 36 by 4+6+20 = 30.
    BoxPlacement p2 = new BoxPlacement(p);
    p2.setSize(p.getWidth() + 2.0 * nearest + PAD, p.getHeight() + 2.0 * nearest + PAD);
    return p2;
  }

  private static double nearestBend(GraphData data, PortSide port, Edge edge)
  {
    PointPath bends = data.getFullPath(edge);
    // Stays Double.MAX_VALUE when the path yields no segments.
    double min = Double.MAX_VALUE;
    BendCursor cursor = bends.segmentIterator();
    do
    {
      if( !cursor.ok() )
        break;
      Bend bend = cursor.bend();
      double dist = Distances.distanceToBend(port.getRay(), bend);
      min = Math.min(dist, min);
      cursor.next();
    }
    while( true );
    return min;
  }

  /**
   * Returns the profile weight at index two for the current strategy.
   */
  double profileWeight()
  {
    return PROFILES[strategyCode][2];
  }

  /**
   * Creates a basic edge energy model with the weights of the current
   * strategy profile; when a delegate is used, it is chained behind it.
   */
  Energy createModel(Element[] elements)
  {
    // Each setter takes one column of the strategy's PROFILES row; note that bend reads column 3
    // and length reads column 4.
    EdgeEnergyModel model = new EdgeEnergyModel(elements, graphData);
    model.setNodeWeight(PROFILES[strategyCode][0]);
    model.setSpacingWeight(PROFILES[strategyCode][1]);
    model.setLengthWeight(PROFILES[strategyCode][4]);
    model.setBendWeight(PROFILES[strategyCode][3]);
    model.setCrossWeight(PROFILES[strategyCode][5]);
    model.setOverlapWeight(PROFILES[strategyCode][6]);
    model.setLabelWeight(PROFILES[strategyCode][7]);
    model.setAngleWeight(PROFILES[strategyCode][8]);
    model.setPortWeight(PROFILES[strategyCode][9]);
    // When a delegate is in use, the new model wraps it and blends in the custom profit ratio.
    if( useDelegate )
    {
      model.setDelegate(getDelegate());
      model.setBlend(customProfitRatio);
    }
    return model;
  }

  final void addCrossingBonus(PortSide port, PortSide otherPort, double value)
  {
    // The cast needs getDelegate to return an EdgeEnergyModel here; under NONE this method returns
    // without using it.
    if( strategyCode != (byte)OptimizationStrategy.NONE.code() )
      ( (EdgeEnergyModel)getDelegate() ).addCrossingBonus(port, otherPort, value);
  }

  protected void recordDistance(PortSide port, PortSide otherPort, Edge edge)
  {
    if( strategyCode == (byte)OptimizationStrategy.NONE.code() )
      return;

    // Skipped under NONE, so port-pair edges then carry no stored distance.
    double dist = Distances.between(port.getRay(), otherPort.getRay());
    edgeMap.set(edge, dist);
  }

  protected void addEdgeLength(PortSide port, Node node, Bounds2 b)
  {
    if( strategyCode == (byte)OptimizationStrategy.NONE.code() )
      return;

    // Nodes that the spanning tree marks as group nodes get no edge-length term.
    if( tree == null || !tree.isGroupNode(node) )
      ( (EdgeEnergyModel)getDelegate() ).addEdgeLength(port, node, b);
  }

  final void addPathLength(PortSide port, BoxPlacement box, Node node, Bounds2 b)
  {
    if( strategyCode == (byte)OptimizationStrategy.NONE.code() )
      return;

    if( tree == null || !tree.isGroupNode(node) )
      ( (EdgeEnergyModel)getDelegate() ).addPathLength(port, box, b);
  }

  protected void addSpacing(PortSide port, Edge edge, Bend bend)
  {
    if( strategyCode != (byte)OptimizationStrategy.NONE.code() )
      ( (EdgeEnergyModel)getDelegate() ).addSpacing(port, edge, bend);
  }

  final void addPortTerm(PortSide port, BoxPlacement box, Bend bend)
  {
    if( strategyCode != (byte)OptimizationStrategy.NONE.code() )
      ( (EdgeEnergyModel)getDelegate() ).addPortTerm(port, box, bend);
  }

  protected void addAngleDelta(PortSide port, Node node, Bounds2 b)
  {
    if( strategyCode == (byte)OptimizationStrategy.NONE.code() )
      return;
    // Only when the port ray lies within 0.001 of the label box; the node's own bounds go to the
    // model together with the label box.
    if( !BoxPlacement.isNear(port.getRay(), b, 0.001) )
      return;
    ( (EdgeEnergyModel)getDelegate() ).addAngleDelta(port, node,
        graphData.getBounds(node),
        b);
  }

  /**
   * Called for each intersecting pair of terms; it routes a port term paired with a node, label,
   * port or bend term to the matching model method.
   */
  static class PairVisitor implements BoxIntersection.PairHandler
  {
    private final LayoutSession session;
    private final EnergyModel model;

    public PairVisitor(EnergyModel owner)
    {
      this.model = owner;
      this.session = LayoutSession.forGraph(owner.graphData);
    }

    /**
     * Handles a pair of terms of which one is a port term and updates
     * the energy model for it.
     */
    @Override
    public void handle(Object first, Object second)
    {
      // Lets a cancelled layout session stop the scan between pairs.
      session.checkCancelled();
      Term t1 = (Term)first;
      Term t2 = (Term)second;
      Term portTerm = null;
      Term other = null;
      if( t1.getKind() == Term.PORT )
      {
        portTerm = t1;
        other = t2;
      }
      else if( t2.getKind() == Term.PORT )
      {
        portTerm = t2;
        other = t1;
      }
      // Pairs with no PORT term are ignored; when both are ports, the first one is treated as the
      // port term.
      if( portTerm != null )
      {
        PortSide port = portTerm.getPort();
        if( other.getKind() == Term.NODE )
        {
          // Ports without an owner key, or owned by this same node, add nothing.
          if( portTerm.getKey() == null )
            return;

          if( portTerm.getKey() == other.getKey() )
            return;
          Bounds2 b = other.getBounds();
          // A node box near the ray gives an edge-length term; otherwise, with boxes, a
          // path-length term using the padded box.
          if( BoxPlacement.isNear(port.getRay(), b, 0.001) )
          {
            model.addEdgeLength(port, (Node)other.getKey(), b);
          }
          else if( model.boxesEnabled && portTerm.getBox() != null )
            model.addPathLength(port, portTerm.getBox(), (Node)other.getKey(), b);
          return;
        }
        if( other.getKind() == Term.LABEL )
        {
          if( portTerm.getKey() == null )
            return;

          if( portTerm.getKey() == other.getKey() )
            return;
          model.addAngleDelta(port, (Node)other.getKey(), other.getBounds());
          return;
        }
        if( other.getKind() == Term.PORT )
        {
          PortSide otherPort = other.getPort();
          Node node1 = (Node)model.portNodes.get(port);
          Node node2 = (Node)model.portNodes.get(otherPort);
          // Ports of the same element are never linked. nodeIndex still holds indexes into the
          // full element array here, because terms are collected before any clustering.
          if( !( model.nodeIndex.get(node1) ).equals(model.nodeIndex.get(node2)) )
          {
            // This edge raises both ports' degree for pickEdges and joins their elements into one
            // cluster in buildClusters.
            Edge e2 = model.graph.createEdge(node1, node2);
            model.recordDistance(port, otherPort, e2);
            // The crossing bonus is applied only when the two ports have different owner keys.
            if( other.getKey() != portTerm.getKey() )
            {
              double d0 = model.edgeMap.getDouble(e2);
              model.addCrossingBonus(port, otherPort, d0);
            }
          }
          return;
        }
        // Any remaining kind is BEND, whose key is the edge and whose shape is the segment.
        Edge fa = (Edge)other.getKey();
        Bend bend = (Bend)other.getShape();
        if( BoxPlacement.intersects(port.getRay(), bend, 0.001) )
        {
          model.addSpacing(port, fa, bend);
          return;
        }
        // A bend that does not cut the ray can still give a port term, but only with boxes on, a
        // padded box present and a different owning edge.
        if( model.boxesEnabled && other.getKey() != portTerm.getKey() && portTerm.getBox() != null )
          model.addPortTerm(port, portTerm.getBox(), bend);
      }
    }
  }

  /**
   * One item for the box intersection scan: kind tells NODE, BEND, PORT or LABEL apart, key is the
   * owning node or edge, and shape supplies the bounds.
   */
  static class Term implements RectItem
  {
    static final byte NODE = 0;
    static final byte BEND = 1;
    static final byte PORT = 2;
    static final byte LABEL = 3;

    private PortSide port;
    private Object key;
    private RectItem shape;
    private byte kind;
    private BoxPlacement box;

    Term(Object key, RectItem shape, byte kind)
    {
      this.key = key;
      this.shape = shape;
      this.kind = kind;
      this.port = null;
    }

    Term(Object key, PortSide port, byte kind)
    {
      this.key = key;
      this.port = port;
      // Without a box, the port's own rect is used for intersection.
      this.shape = port.getRectItem();
      this.kind = kind;
    }

    public Term(Object key, PortSide port, byte kind, BoxPlacement box)
    {
      this(key, port, kind);
      this.box = box;
      // With a box, the padded box replaces the port rect as the shape, so intersections are
      // tested against the larger area.
      shape = box;
    }

    public Object getKey()
    {
      return key;
    }

    public RectItem getShape()
    {
      return shape;
    }

    public byte getKind()
    {
      return kind;
    }

    public PortSide getPort()
    {
      return port;
    }

    @Override
    public Bounds2 getBounds()
    {
      return shape.getBounds();
    }

    public BoxPlacement getBox()
    {
      return box;
    }
  }

  /**
   * One connected group of port nodes, their port-pair edges and their elements, laid out
   * separately by layout.
   */
  static class Cluster
  {
    private NodeStack nodes;
    private EdgeList edges;
    private CoordinateList elements;
    private final EnergyModel owner;

    public Cluster(EnergyModel owner)
    {
      this.owner = owner;
      nodes = new NodeStack();
      edges = new EdgeList();
      elements = new CoordinateList();
    }

    public void addNode(Node b)
    {
      nodes.add(b);
    }

    public void addEdge(Edge fa)
    {
      edges.add(fa);
    }

    public void addElement(Element h)
    {
      elements.add(h);
    }

    @Override
    public String toString()
    {
      Element[] hs = getElements();
      StringBuilder builder = new StringBuilder();
      for( int i = 0; i < hs.length; i++ )
        builder.append(hs[i].toString() + "\n");
      return builder.toString();
    }

    public Element[] getElements()
    {
      Element[] hs = new Element[elements.size()];
      int i = 0;
      for( CoordinateIterator it = elements.cursor(); it.ok(); it.next() )
        hs[i++] = (Element)it.current();
      return hs;
    }

    public void indexElements()
    {
      // Renumbers the port nodes of each element to its position in this cluster's list, matching
      // the array that getElements returns and apply indexes.
      int i = 0;
      for( CoordinateIterator it = elements.cursor(); it.ok(); i++, it.next() )
      {
        Element h = (Element)it.current();
        for( CoordinateIterator it1 = h.getEdges().cursor(); it1.ok(); it1.next() )
        {
          PortSide s1 = (PortSide)it1.current();
          Node b = (Node)owner.portNodes.get(s1);
          owner.nodeIndex.set(b, i);
        }
      }
    }

    public void rebuild()
    {
      // Hides every node, then restores only this cluster's nodes and edges, so the shared graph
      // shows one cluster at a time.
      for( NodeCursor eg = owner.graph.nodes(); eg.ok(); eg.next() )
      {
        owner.graph.hideNode(eg.node());
      }
      for( NodeCursor eg = nodes.cursor(); eg.ok(); eg.next() )
      {
        owner.graph.restoreNode(eg.node());
      }
      EdgeCursor edgeCursor = edges.cursor();
      while( edgeCursor.ok() )
      {
        owner.graph.restoreEdge(edgeCursor.edge());
        edgeCursor.next();
      }
    }
  }
}
