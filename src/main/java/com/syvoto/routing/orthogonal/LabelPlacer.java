package com.syvoto.routing.orthogonal;

import com.syvoto.geom.Bend;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.GenericMap;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.LayoutSession;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.geom.Rectangle;
import com.syvoto.geom.SweepTree;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.BoundsCalculator;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.PortAssignment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Computes label candidate segments in the free space between nodes and edge segments
 * using a sweep line algorithm.
 */
class LabelPlacer {

  private final double spacingRatio;
  private final PlacementSettings settings;

  private boolean flipped;
  private double minGap;
  private int capacity;

  private Rectangle expandedBounds;
  private Rectangle graphBounds;

  private static final byte SIDE_ANY = 0;
  private static final byte SIDE_EAST = 1;
  private static final byte SIDE_SOUTH = 2;
  private static final byte SIDE_WEST = 3;
  private static final byte SIDE_NORTH = 4;

  LabelPlacer(PlacementSettings settings)
  {
    this.settings = settings;
    this.spacingRatio = 0.4d;
    flipped = false;
  }

  /**
   * Returns the capacity for the computation of positions.
   *
   * @see #setCapacity(int)
   */
  int getCapacity()
  {
    return capacity;
  }

  /**
   * Modifies the capacity for the computation of positions.
   * <p/>
   * This value determines how many candidates are maximally taken from each orientation.
   *
   * @see #getCapacity()
   */
  void setCapacity(int capacity)
  {
    this.capacity = capacity;
  }

  /**
   * Returns the minimum length a candidate must exceed to be kept in addition to the first one.
   *
   * @see #setMinGap(double)
   */
  double getMinGap()
  {
    return minGap;
  }

  /**
   * Modifies the minimum length a candidate must exceed to be kept in addition to the first one.
   *
   * @see #getMinGap()
   */
  void setMinGap(double minGap)
  {
    this.minGap = minGap;
  }

  /**
   * Returns whether all sides of nodes with port assignments are treated as obstacles.
   *
   * @see #setFlipped(boolean)
   */
  boolean isFlipped()
  {
    return flipped;
  }

  /**
   * Modifies the result of {@link #isFlipped()}.
   *
   * @see #isFlipped()
   */
  void setFlipped(boolean flipped)
  {
    this.flipped = flipped;
  }

  /**
   * Computes the best label candidates for the given nodes.
   * <p/>
   * The result is a list of label candidates, each actually
   * containing a label assignment (i.e. a segment) onto which the corresponding
   * label can be placed.
   *
   * @param graph the current graph
   * @param nodes the nodes which are involved in the computation
   * @return a list of {@link LabelCandidate}s
   */
  List<Object> computePlacements(GraphData graph, NodeCursor nodes)
  {

    initBounds(graph, nodes);

    boolean[] isHorizontal = new boolean[]{true, false};
    List[] freespace = new List[]{new CoordinateList(), new CoordinateList()};
    sweepRegions(graph, isHorizontal[0], freespace[0]);
    sweepRegions(graph, isHorizontal[1], freespace[1]);

    List[] placements = new List[]{new CoordinateList(), new CoordinateList()};
    addCandidates(freespace[0], placements[0], isHorizontal[0], settings.isGridEnabled());
    addCandidates(freespace[1], placements[1], isHorizontal[1], settings.isGridEnabled());
    // If the aligned pass leaves either orientation empty, both are filled again without
    // alignment. These candidates are appended to any aligned ones already found.
    if (anyEmpty(placements) && settings.isGridEnabled()) {
      addCandidates(freespace[0], placements[0], isHorizontal[0], false);
      addCandidates(freespace[1], placements[1], isHorizontal[1], false);
    }
    if (anyEmpty(placements)) {
      // fall back to a horizontal segment at the center of the search area
      Segment location = new Segment(expandedBounds.getCenterX() - 10d, expandedBounds.getCenterY(),
          expandedBounds.getCenterX() + 10d, expandedBounds.getCenterY());
      // Only the horizontal list receives the fallback, a segment 20 units long. An empty vertical
      // list is later skipped by placeGroups.
      placements[0].add(new LabelCandidate(location, true, expandedBounds));
    }

    return placeGroups(graph, placements, nodes);
  }

  /**
   * Collects all placements for a given group of labels.
   *
   * @param graph the current graph
   * @param placements the label candidates
   * @return the overall list of label placements
   */
  List<Object> collectPlacements(GraphData graph, List<Object>[] placements)
  {
    // Each orientation contributes at most capacity entries.
    List result = new ArrayList(2 * capacity);

    boolean[] isHorizontal = new boolean[]{true, false};
    for (int i = 0; i < isHorizontal.length; i++) {
      if (!placements[i].isEmpty()) {
        IntMath.sort(placements[i], new DescendingOffsetComparator());
        int e = 0;
        for (Iterator iterator = placements[i].iterator(); iterator.hasNext();) {
          Bend item = (Bend) iterator.next();
          // The first, longest entry is kept whatever its length.
          if (e > 0) {
            // stop at the first entry that is too short or once the capacity is reached
            if (item.length() < minGap || e >= capacity) {
              break;
            }
          }
          Point p1 = item.getStart();
          Point p2 = item.getEnd();

          LabelCandidate p = new LabelCandidate(new Segment(p1.getX(), p1.getY(), p2.getX(), p2.getY()));
          p.layout(graph);
          result.add(p);
          e++;
        }
      }
    }

    return result;
  }

  private void initBounds(GraphData graph, NodeCursor nodes)
  {
    graphBounds = BoundsCalculator.calculateBounds(graph, nodes);

    // node search area
    int dx = Math.max(settings.getNodeSpacing(), settings.getEdgeSpacing());
    // With node spacing 20, edge spacing 10 and grid spacing 15, dx is 20 and safety is 35, so the
    // area grows by 70 in each dimension. Without the grid safety is 40.
    double safety = settings.isGridEnabled() ? dx + settings.getGridSpacing() : 2 * dx;
    expandedBounds = new Rectangle(
        graphBounds.getX() - safety, graphBounds.getY() - safety,
        graphBounds.getWidth() + 2.0d * safety, graphBounds.getHeight() + 2.0d * safety);

  }

  private void sweepRegions(GraphData graph, boolean horizontal, List<Object> freespace)
  {
    RegionSweep rs = new RectangleCollector(this, freespace);
    rs.collectSegments(graph, horizontal, expandedBounds, graph.nodes(), graph.edges());
  }

  private void addCandidates(Collection<Object> freespace, List<Object> placements, boolean horizontal,
                             boolean safety)
  {

    // convert every freespace rectangle into a prioritized candidate
    for (Iterator it = freespace.iterator(); it.hasNext();) {
      Rectangle r = (Rectangle) it.next();

      // place the segment through the center of the rectangle
      byte side = SIDE_ANY;

      // compute the maximal placement segment for this rectangle
      Segment segment = computeCandidate(r, side, horizontal, safety, settings.getGrid().getOrigin(),
          settings.getGridSpacing());
      if (segment != null) {
        // A rectangle that does not meet the node bounds marks its candidate as outside.
        // PlacementComparator ranks such candidates after inside ones.
        boolean outside = !graphBounds.intersects(r);
        placements.add(new LabelCandidate(segment, outside, r));
      }
    }
  }

  private List<Object> placeGroups(GraphData graph, List<Object>[] placements, NodeCursor nodes)
  {
    DataMap labelPositions = graph.createNodeMap();

    List<Object> candidates = new ArrayList<Object>(2 * capacity);
    for (int i = 0; i < placements.length; i++) {
      List<Object> placementCandidates = placements[i];
      if (placementCandidates.size() == 0) {
        continue;
      }

      placementCandidates = sortAndFilter(placementCandidates);
      assignPositions(graph, placementCandidates, nodes, labelPositions);

      int k = 0;
      for (int j = 0; j < placementCandidates.size(); j++) {
        LabelCandidate p = (LabelCandidate) placementCandidates.get(j);
        // Capacity applies per orientation. Rejected candidates lose their graph node, so only
        // kept candidates retain one.
        if (k < capacity && isCompatible(candidates, p)) {
          candidates.add(p);
          k++;
        }
        else {
          graph.removeNode(p.getDataKey());
        }
      }

      if (k == 0) {
        // as a fail-safe, always assign at least one best-effort label
        candidates.add(placementCandidates.get(0));
      }

    }

    // The final order mixes both orientations by score.
    IntMath.sort(candidates, createComparator(labelPositions));
    graph.disposeNodeMap(labelPositions);
    return candidates;
  }

  private ArrayList sortAndFilter(List<Object> placementCandidates)
  {

    IntMath.sort(placementCandidates, new DescendingPriorityComparator());

    // minimum segment length test
    ArrayList<LabelCandidate> candidates = new ArrayList<LabelCandidate>(placementCandidates.size());
    for (Iterator iterator = placementCandidates.iterator(); iterator.hasNext();) {
      LabelCandidate p = (LabelCandidate) iterator.next();
      // The list is sorted longest first, so the first short entry ends the scan. The first entry
      // is always kept, so a nonempty input yields a nonempty list. The test is strict here: a
      // length equal to minGap is dropped, while collectPlacements keeps it.
      if (p.getLength() > minGap || candidates.isEmpty()) {
        candidates.add(p);
      }
      else {
        break;
      }
    }

    return candidates;
  }

  private void assignPositions(GraphData graph, List placementCandidates,
                               NodeCursor nodes, DataMap labelPositions)
  {
    if (placementCandidates.isEmpty()) {
      return;
    }

    DataMap bbox = graph.createNodeMap();
    for (nodes.toFirst(); nodes.ok(); nodes.next()) {
      Node n = nodes.node();
      bbox.set(n, toRectangle(graph.getLayout(n)));
    }

    // Each node adds at most 40% of the search area per axis. With an expanded width of 500, a
    // node 350 away along x adds only 200.
    double maxX = spacingRatio * expandedBounds.getWidth();
    double maxY = spacingRatio * expandedBounds.getHeight();
    for (Iterator iterator = placementCandidates.iterator(); iterator.hasNext();) {
      LabelCandidate p = (LabelCandidate) iterator.next();
      // Every candidate gets a graph node here because that node is its key in labelPositions.
      p.layout(graph);

      // sum of the clamped axis distances to all nodes
      double distance = 0.0d;
      for (nodes.toFirst(); nodes.ok(); nodes.next()) {
        Rectangle r = (Rectangle) bbox.get(nodes.node());
        distance += Math.min(Math.abs(axisDistance(p.getBounds(), r, true)), maxX)
            + Math.min(Math.abs(axisDistance(p.getBounds(), r, false)), maxY);
      }
      // Rounding to the nearest integer makes nearly equal scores tie. Ties then fall through to
      // the inside/outside and length criteria.
      labelPositions.setDouble(p.getDataKey(), Math.floor(distance + 0.5d));
    }

    graph.disposeNodeMap(bbox);
    IntMath.sort(placementCandidates, createComparator(labelPositions));
  }

  private boolean isCompatible(Collection<Object> placements, LabelCandidate candidate)
  {
    // Candidates of different orientation never conflict. With edge spacing 10 and an accepted
    // coordinate of 100, coordinates strictly between 80 and 120 are rejected, while 80 itself is
    // allowed.
    for (Iterator iterator = placements.iterator(); iterator.hasNext();) {
      LabelCandidate p = (LabelCandidate) iterator.next();
      // simple overlap test for coordinates
      if (p.isHorizontal() == candidate.isHorizontal()
          && p.getCoordinate() - 2.0 * settings.getEdgeSpacing() < candidate.getCoordinate()
          && candidate.getCoordinate() < p.getCoordinate() + 2.0 * settings.getEdgeSpacing()) {
        return false;
      }
    }
    return true;
  }

  private Comparator<Object> createComparator(DataMap labelPositions)
  {
    return new PlacementComparator(labelPositions);
  }

  private void annotateBounds(GraphData graph, List<Object>[] placementCandidates)
  {
    GenericMap ladStyle = (GenericMap) graph.getDataProvider(PlacementSettings.NODE_STYLE_KEY);
    for (int i = 0; i < placementCandidates.length; i++) {
      List<Object> list = placementCandidates[i];
      for (Iterator iterator = list.iterator(); iterator.hasNext();) {
        Rectangle r = (Rectangle) iterator.next();
        // Each rectangle becomes a graph node with style bbRectangle. These nodes are not removed
        // here.
        Node n = graph.createNode();
        graph.setSize(n, r.getWidth(), r.getHeight());
        graph.setLocation(n, r.getX(), r.getY());
        ladStyle.set(n, "bbRectangle");
      }
    }
  }

  /**
   * Computes the gap between the ranges of the two given segments.
   *
   * @param segement0 the first segment
   * @param segement1 the second segment
   * @param horizontal whether the range distance is to be computed along x axis
   * (<code>true</code>) or the y axis (<code>false</code>)
   *
   * @return the gap between the ranges both segments cover
   */
  private static double rangeDistance(Segment segement0, Segment segement1, boolean horizontal)
  {
    double min0, max0, min1, max1;
    if (horizontal) {
      min0 = segement0.getStartX();
      max0 = segement0.getEndX();
    }
    else {
      min0 = segement0.getStartY();
      max0 = segement0.getEndY();
    }
    // Endpoints may come in either order, so each range is normalized to min and max first.
    double lower0 = Math.min(min0, max0);
    max0 = Math.max(min0, max0);
    min0 = lower0;

    if (horizontal) {
      min1 = segement1.getStartX();
      max1 = segement1.getEndX();
    }
    else {
      min1 = segement1.getStartY();
      max1 = segement1.getEndY();
    }
    double lower1 = Math.min(min1, max1);
    max1 = Math.max(min1, max1);
    min1 = lower1;

    return intervalGap(min0, max0, min1, max1);
  }

  /**
   * Computes the gap between the ranges of the two given rectangles.
   *
   * @param box1 the first rectangle
   * @param box2 the second rectangle
   * @param horizontal whether the range distance is to be computed along x axis
   * (<code>true</code>) or the y axis (<code>false</code>)
   *
   * @return the gap between the ranges both rectangles cover
   */
  private static double axisDistance(Rectangle box1, Rectangle box2, boolean horizontal)
  {
    double min0, max0, min1, max1;
    if (horizontal) {
      min0 = box1.getX();
      max0 = min0 + box1.getWidth();
      min1 = box2.getX();
      max1 = min1 + box2.getWidth();
    }
    else {
      min0 = box1.getY();
      max0 = min0 + box1.getHeight();
      min1 = box2.getY();
      max1 = min1 + box2.getHeight();
    }

    return intervalGap(min0, max0, min1, max1);
  }

  /**
   * Computes the signed gap between the two given intervals, or <code>0</code> if they overlap.
   */
  private static double intervalGap(double min0, double max0, double min1, double max1)
  {
    double distance;
    // The gap is signed. For [0,10] against [15,20] it is 5, and with the intervals swapped it is
    // -5. Touching intervals give 0.
    if (max1 < min0) {
      distance = max1 - min0;
    }
    else if (max0 < min1) {
      distance = min1 - max0;
    }
    else {
      distance = 0.0d;
    }
    return distance;
  }

  /**
   * Computes a candidate (i.e. segment) inside the given rectangle for the given side.
   *
   * @param rectangle the rectangle to compute the candidate for
   * @param side one of the <code>SIDE_</code> constants; {@link #SIDE_ANY} places the segment
   * through the center of the rectangle
   * @param horizontal whether to create a horizontal segment, used for {@link #SIDE_ANY}
   * @param bbox whether the segment coordinates are to be aligned
   * @param ppcLine the reference point for the alignment
   * @param segmentWidth the spacing for the alignment
   *
   * @return a segment or <code>null</code>
   */
  static final Segment computeCandidate(Rectangle rectangle, byte side, boolean horizontal,
                                        boolean bbox, Point ppcLine, int segmentWidth)
  {
    double l1;
    // A side other than SIDE_ANY fixes the orientation and overrides the horizontal argument.
    switch (side) {
      case SIDE_EAST:
        l1 = Math.floor(rectangle.getMaxX());
        horizontal = false;
        break;
      case SIDE_SOUTH:
        l1 = Math.floor(rectangle.getMaxY());
        horizontal = true;
        break;
      case SIDE_WEST:
        l1 = Math.ceil(rectangle.getMinX());
        horizontal = false;
        break;
      case SIDE_NORTH:
        l1 = Math.ceil(rectangle.getMinY());
        horizontal = true;
        break;
      case SIDE_ANY:
        l1 = horizontal ? Math.ceil(rectangle.getCenterY()) : Math.ceil(rectangle.getCenterX());
        break;
      default:
        return null; // invalid side
    }
    // Bounds are rounded inward so the segment stays inside the rectangle. An x range of 10.3 to
    // 50.7 gives 11 to 50.
    double l0 = horizontal ? Math.ceil(rectangle.getMinX()) : Math.ceil(rectangle.getMinY());
    double l2 = horizontal ? Math.floor(rectangle.getMaxX()) : Math.floor(rectangle.getMaxY());
    if (bbox) {
      int ppc = (int) (horizontal ? ppcLine.getX() : ppcLine.getY());
      l1 = PlacementSettings.alignToGrid(l1, ppc, segmentWidth,
          horizontal ? rectangle.getMinY() : rectangle.getMinX(),
          horizontal ? rectangle.getMaxY() : rectangle.getMaxX());
      l0 = PlacementSettings.roundToGrid(l0, ppc, segmentWidth, true);
      l2 = PlacementSettings.roundToGrid(l2, ppc, segmentWidth, false);
      // Alignment reports failure as NaN, and an empty aligned range also yields no segment.
      if (Double.isNaN(l1) || Double.isNaN(l0) || Double.isNaN(l2)) {
        return null; // alignment failed
      }
      else if (l2 < l0) {
        return null; // no space
      }
    }
    if (l2 < l0) {
      return null; // no space
    }

    return (horizontal)
        ? new Segment(l0, l1, l2, l1)
        : new Segment(l1, l0, l1, l2);
  }

  /**
   * Converts the given bounding box to a <code>Rectangle</code>.
   */
  static final Rectangle toRectangle(BoundingBox b)
  {
    return new Rectangle(b.getX(), b.getY(), b.getWidth(), b.getHeight());
  }

  /**
   * Returns whether any of the collections in <code>list</code> is empty.
   *
   * @param list the collections to test
   * @return <code>true</code> if <code>list</code> is <code>null</code> or any of its elements
   *         is empty.
   */
  static final boolean anyEmpty(Collection[] list)
  {
    if (list == null) {
      return true;
    }
    for (int i = 0; i < list.length; i++) {
      if (list[i].isEmpty()) {
        return true;
      }
    }
    return false;
  }

  private static class SweepEvent implements Comparable
  {
    final SweepEvent counterpart;
    final double coordinate;
    final double minValue;
    final double maxValue;

    SweepEvent(double coordinate, SweepEvent counterpart)
    {
      // A closing event copies the perpendicular range of its opening event, so both cover the
      // same span.
      this.counterpart = counterpart;
      this.coordinate = coordinate;
      this.minValue = counterpart.minValue;
      this.maxValue = counterpart.maxValue;
    }

    SweepEvent(double coordinate, double min, double max) {
      this.counterpart = null;
      this.coordinate = coordinate;
      this.minValue = min;
      this.maxValue = max;

    }

    final boolean isOpen() {
      return this.counterpart == null;
    }

    @Override
    public int compareTo(Object o)
    {
      SweepEvent other = (SweepEvent) o;
      int d = PlacementSettings.compare(this.coordinate, other.coordinate);
      if (d != 0) {
        return d;
      }
      // At equal coordinates a closing event sorts before an opening one. Obstacles that touch
      // along the sweep axis therefore free their space before the next one blocks it.
      if (isOpen() != other.isOpen()) {
        return isOpen() ? 1 : -1;
      }
      return 0;
    }

    public String toString()
    {
      return "SweepEvent{" +
          "open=" + isOpen() +
          ", c=" + coordinate +
          ", min=" + minValue +
          ", max=" + maxValue +
          '}';
    }
  }

  /**
   * Ordering uses the coordinate only; the value is payload.
   */
  private static class SweepEntry implements Comparable {
    final double coordinate;
    final double value;

    SweepEntry(double coordinate, double value)
    {
      this.coordinate = coordinate;
      this.value = value;
    }

    @Override
    public int compareTo(Object o)
    {
      SweepEntry other = (SweepEntry) o;
      return IntMath.compare(coordinate, other.coordinate);
    }

    public String toString()
    {
      return "SweepEntry{" +
          "coordinate=" + coordinate +
          ", value=" + value +
          '}';
    }
  }

  private static class SweepBoundary implements Comparable
  {
    final double coordinate;
    final boolean open;

    SweepBoundary(double coordinate, boolean open)
    {
      this.coordinate = coordinate;
      this.open = open;
    }

    @Override
    public int compareTo(Object o)
    {
      SweepBoundary other = (SweepBoundary) o;
      return IntMath.compare(coordinate, other.coordinate);
    }
  }

  private abstract static class RegionSweep
  {
    private Rectangle region;
    private ArrayList events;
    private boolean horizontal;
    private final LabelPlacer owner;

    protected RegionSweep(LabelPlacer owner) {
      this.owner = owner;
    }

    final void collectSegments(GraphData graph, boolean horizontal, Rectangle region,
                               NodeCursor nodes, EdgeCursor edges)
    {
      nodes.toFirst();
      edges.toFirst();
      // With no nodes and no edges no events are created and freespace stays empty. That leads to
      // the fallback segment in computePlacements.
      if (nodes.size() == 0 && edges.size() == 0) {
        // nothing to do
        return;
      }

      this.horizontal = horizontal;
      this.region = region;

      // events
      this.events = new ArrayList((2 * nodes.size() + edges.size() + 2) * 2);
      addNodeRegions(graph, nodes);
      addPathSegments(graph, edges);

      // The region itself enters the sweep as an inverted obstacle reaching one unit beyond each
      // end. Its closing event at the minimum sorts first and marks the whole span free. Its
      // opening event at the maximum sorts last and flushes every stretch that is still free.
      double eps = 1.0d;
      if (horizontal) {
        SweepEvent ev = new SweepEvent(region.getMaxX() + eps, region.getMinY(), region.getMaxY());
        events.add(ev);
        events.add(new SweepEvent(region.getMinX() - eps, ev));
      } else {
        SweepEvent ev = new SweepEvent(region.getMaxY() + eps, region.getMinX(), region.getMaxX());
        events.add(ev);
        events.add(new SweepEvent(region.getMinY() - eps, ev));
      }

      IntMath.sort(events);
      SweepTree sweepTree = new SweepTree();
      // These sentinels at minus and plus Double.MAX_VALUE bracket every real breakpoint. Each
      // entry's value is the sweep coordinate at which the free stretch starting at its coordinate
      // began.
      sweepTree.add(new SweepEntry(-Double.MAX_VALUE, -Double.MAX_VALUE));
      sweepTree.add(new SweepEntry(Double.MAX_VALUE, -Double.MAX_VALUE));

      HashSet shadow = new HashSet();
      LayoutSession session = LayoutSession.forGraph(graph);
      for (int i = 0, n = events.size(); i < n; i++) {
        // Checked once per event, so a long sweep can be aborted.
        session.checkCancelled();

        SweepEvent event = (SweepEvent) events.get(i);
        // Entries compare by coordinate only, so this looks up the breakpoint for the event's
        // lower bound. The value, the event coordinate, becomes the start of a new free stretch if
        // the event closes.
        SweepEntry testEntry = new SweepEntry(event.minValue, event.coordinate);
        SweepTree.SweepTreeNode thisNode = sweepTree.find(testEntry);
        if (event.isOpen()) {
          // An opening obstacle ends every free stretch it overlaps. Each stretch is emitted from
          // its breakpoint up to the next breakpoint or maxValue, whichever is lower. The plus-MAX
          // sentinel is never below maxValue, so the loop stops before next() can run past the
          // last entry.
          for (SweepTree.SweepTreeNode n1 = thisNode; n1 != null;) {
            if ((((SweepEntry) n1.getValue()).coordinate < event.maxValue)) {
              emitSegments(shadow, event, (SweepEntry) n1.getValue(),
                  Math.min(event.maxValue, ((SweepEntry) n1.next().getValue()).coordinate));
              n1 = n1.next();
            }
            else {
              break;
            }
          }
          // Shadow holds the obstacles that are currently open. emitSegments cuts these out of the
          // stretches it emits.
          shadow.add(event);
        }
        else {
          shadow.remove(event.counterpart);

          // The value of the breakpoint covering maxValue is kept, so the stretch above the closed
          // obstacle goes on with its earlier start.
          SweepTree.SweepTreeNode p0 = sweepTree.find(new SweepEntry(event.maxValue, Double.NaN));
          double range = ((SweepEntry) p0.getValue()).value;

          SweepTree.SweepTreeNode current = sweepTree.insertAfter(thisNode, testEntry);
          // When both bounds fall into the same stretch, the new lower entry was inserted right
          // after p0. The upper entry must then go after the new one to keep coordinates in order.
          if (thisNode.equals(p0)) {
            p0 = current;
          }

          SweepTree.SweepTreeNode predecessor = sweepTree.insertAfter(p0, new SweepEntry(event.maxValue, range));
          // Breakpoints strictly between the new lower and upper entries are dropped. The whole
          // closed span becomes one free stretch that starts at this event.
          if (!current.next().equals(predecessor)) {
            sweepTree.removeRange(current.next(), predecessor.prev());
          }
        }
      }
    }

    private void emitSegments(HashSet shadows, SweepEvent thisEvent,
                              SweepEntry entry, double nextMax)
    {
      double min = Math.max(thisEvent.minValue, entry.coordinate);
      // range is the extent along the sweep axis since the stretch became free. Both it and the
      // perpendicular extent must exceed EPSILON, otherwise nothing is emitted.
      double range = thisEvent.coordinate - entry.value;

      if (!(range > PlacementSettings.EPSILON && nextMax - min > PlacementSettings.EPSILON)) {
        return;
      }

      ArrayList<SweepBoundary> bounds = new ArrayList();
      SweepBoundary sMin = new SweepBoundary(min, true);
      bounds.add(sMin);
      SweepBoundary sMax = new SweepBoundary(nextMax, false);
      bounds.add(sMax);
      for (Iterator iterator = shadows.iterator(); iterator.hasNext();) {
        SweepEvent event = (SweepEvent) iterator.next();
        bounds.add(new SweepBoundary(event.minValue, true));
        bounds.add(new SweepBoundary(event.maxValue, false));
      }
      IntMath.sort(bounds);

      // k counts how many open shadows cover the current position. Only parts at depth zero
      // between sMin and sMax are emitted, and reaching sMax inside a shadow emits nothing more.
      // SweepBoundary keeps Object.equals, so the tests below match sMin and sMax by identity.
      boolean inside = false;
      double p0 = Double.NaN;
      for (int j = 0, n = bounds.size(), k = 0; j < n; j++) {
        SweepBoundary sb = bounds.get(j);
        if (sb.equals(sMin)) {
          inside = true;
          p0 = min;
          continue;
        }
        if (sb.equals(sMax)) {
          if (k != 0) {
            // knockout, we cannot emit this part
            break;
          }
          addIfValid(entry.value, p0, range, nextMax - p0);
          break;
        }
        if (sb.open) {
          if (k == 0 && inside) {
            addIfValid(entry.value, p0, range, sb.coordinate - p0);
          }
          k++;
        }
        else {
          k--;
          if (k == 0) {
            p0 = sb.coordinate;
          }
        }
      }

    }

    private void addNodeRegions(GraphData graph, NodeCursor nodes)
    {
      // leave enough room around nodes for labels
      double dx = Math.max(owner.settings.getNodeSpacing(), owner.settings.getEdgeSpacing());

      // adapt area if port assignments are present
      EdgeMap2 portAssignments = graph.getDataProvider(PortAssignment.group);
      Segment[] bboxSegment;
      for (nodes.toFirst(); nodes.ok(); nodes.next()) {
        Node node = nodes.node();
        BoundingBox bbox = graph.getLayout(node);
        Rectangle r = PlacementSettings.enlargedBounds(bbox.getX(), bbox.getY(), bbox.getWidth(),
            bbox.getHeight(), dx);

        // A node with a port assignment blocks only its sides, each enlarged by the edge spacing,
        // so the area inside its bounds is not blocked. Other nodes block their bounds enlarged by
        // the larger of node and edge spacing.
        if ((portAssignments != null) && portAssignments.asBoolean(node)) {
          // the node is port assigned
          if (owner.flipped) {
            // block all sides of the node
            bboxSegment = PlacementSettings.getSides(bbox);
            for (int i = 0; i < bboxSegment.length; i++) {
              addRegion(PlacementSettings.segmentBounds(bboxSegment[i], owner.settings.getEdgeSpacing()));
            }
          }
          else {
            // block two of the sides depending on the orientation
            bboxSegment = PlacementSettings.getSides(bbox);
            if (horizontal) {
              addRegion(PlacementSettings.segmentBounds(bboxSegment[0], owner.settings.getEdgeSpacing()));
              addRegion(PlacementSettings.segmentBounds(bboxSegment[2], owner.settings.getEdgeSpacing()));
            }
            else {
              addRegion(PlacementSettings.segmentBounds(bboxSegment[1], owner.settings.getEdgeSpacing()));
              addRegion(PlacementSettings.segmentBounds(bboxSegment[3], owner.settings.getEdgeSpacing()));
            }
          }
        }
        else {
          addRegion(r);
        }
      }
    }

    private void addPathSegments(GraphData graph, EdgeCursor edges)
    {
      for (edges.toFirst(); edges.ok(); edges.next()) {
        Point[] pts = PlacementSettings.toPoints(graph.getFullPathSet(edges.edge()));
        for (int j = 1; j < pts.length; j++) {
          Point src = pts[j - 1];
          Point tgt = pts[j];

          Segment segment = new Segment(src.x, src.y, tgt.x, tgt.y);
          Rectangle segmentRectangle = PlacementSettings.segmentBounds(segment, owner.settings.getEdgeSpacing());

          // Only edge segments parallel to the sweep direction become obstacles, enlarged by the
          // edge spacing. Perpendicular segments are added in the pass for the other orientation.
          if ((horizontal && PlacementSettings.approxEquals(segment.getStartY(), segment.getEndY())) ||
              (!horizontal && PlacementSettings.approxEquals(segment.getStartX(), segment.getEndX()))) {
            addRegion(segmentRectangle);
          }
        }
      }
    }

    private void addRegion(Rectangle r)
    {
      // Obstacles outside the region are ignored and the rest are clipped to it. Every obstacle
      // event therefore lies within the region bounds.
      if (this.region.intersects(r)) {
        r = this.region.createIntersection(r);

        SweepEvent ev = horizontal
            ? new SweepEvent(r.getMinX(), r.getMinY(), r.getMaxY())
            : new SweepEvent(r.getMinY(), r.getMinX(), r.getMaxX());
        this.events.add(ev);
        double maxValue = horizontal ? r.getMaxX() : r.getMaxY();
        this.events.add(new SweepEvent(maxValue, ev));
      }
    }

    private void addIfValid(double p0, double p1, double p2, double p3)
    {
      // The arguments are the position along the sweep axis, the position across it, and the two
      // extents. Both extents must reach EPSILON. For a vertical sweep they are swapped back into
      // x, y, w, h order.
      if (!(p2 >= PlacementSettings.EPSILON && p3 >= PlacementSettings.EPSILON)) {
        return;
      }
      if (horizontal) {
        emit(p0, p1, p2, p3);
      }
      else {
        emit(p1, p0, p3, p2);
      }
    }

    protected abstract void emit(double x, double y, double w, double h);

  }

  private static final class RectangleCollector extends LabelPlacer.RegionSweep
  {
    private final List<Object> output;

    public RectangleCollector(LabelPlacer owner, List<Object> output)
    {
      super(owner);
      this.output = output;
    }

    @Override
    protected void emit(double x, double y, double w, double h)
    {
      this.output.add(new Rectangle(x, y, w, h));
    }
  }

  /**
   * Compares two label placement candidates with respect to a given order.
   */
  private static final class PlacementComparator implements Comparator<Object>
  {
    private final DataMap keys;

    public PlacementComparator(DataMap keys)
    {
      this.keys = keys;
    }

    public final int compare(Object o1, Object o2)
    {
      LabelCandidate p1 = (LabelCandidate) o1;
      LabelCandidate p2 = (LabelCandidate) o2;
      // Candidates are ordered by score first. Among equal scores and equal inside/outside status,
      // the longer candidate comes first.
      int comp = PlacementSettings.compare(keys.getDouble(p1.getDataKey()),
          keys.getDouble(p2.getDataKey()));
      if (comp != 0) {
        return comp;
      }

      // there is preference for inside candidates over outside candidates,
      // and only if both are inside or both are outside do we compare the
      // order values.
      if (p1.isReversed() != p2.isReversed()) {
        return p2.isReversed() ? -1 : 1;
      }
      return -PlacementSettings.compare(p1.getLength(), p2.getLength());
    }
  }

  private static final class DescendingPriorityComparator implements Comparator<Object>
  {
    public final int compare(Object o1, Object o2)
    {
      return -PlacementSettings.compare(((LabelCandidate) o1).getLength(), ((LabelCandidate) o2).getLength());
    }
  }

  private static final class DescendingOffsetComparator implements Comparator<Object>
  {
    public final int compare(Object o1, Object o2)
    {
      return -PlacementSettings.compare(((Bend) o1).length(),
          ((Bend) o2).length());
    }
  }

}
