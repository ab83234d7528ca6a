/*
 * Splits a layout that is wider than the requested width-to-height ratio (or any layout when
 * distributed routing is on) into vertical strips called channels along the x axis, stacks them
 * top to bottom, optionally mirrors every other strip, and reroutes the edges that cross a strip
 * border around the strip sides. visitGraph drives one pass: it sweeps the sorted left and right
 * node borders to group overlapping nodes into blocks, adds events for edge ends and bends to the
 * same list, and lets computeBounds assign every event, node and segment to a channel. The later
 * steps read and write that shared per-event and per-channel state in a fixed order: end channels,
 * segment splitting, crossing ranks, channel shifts, edge paths, node moves and compaction. The
 * channel length is either fixed or found by bisection in createChannels so the stacked result
 * comes close to the requested ratio.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.Bounds;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.GeometryUtil;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.IntRectangle;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.geom.Rectangle;
import com.syvoto.annotations.TypeNames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Layout stage that splits a wide layout into stacked channels and reroutes the edges between them.
 */
public class OrthogonalEdgeRouter extends LayoutStage
{
  /**
   * Creates a new instance of OrthogonalEdgeRouter.
   */
  public OrthogonalEdgeRouter() {
      super((LayoutHost) null);
  }

  /**
   * Gap kept between stacked channels and between nodes and the detour tracks that edges take
   * around them.
   */
  private double nodeSpacing = 10.0d;
  /**
   * When set, odd-numbered channels are drawn mirrored in both directions.
   */
  private boolean alternating = true;
  /**
   * When set, every channel gets the fixed length maximumLength, no ratio search runs, and routing
   * is tried whatever the layout's aspect ratio.
   */
  private boolean distributed = false;
  private double scale = 1.0d;
  /**
   * Target channel length in distributed mode; computeBounds still never makes a channel shorter
   * than 100.
   */
  private double maximumLength = 500.0d;
  private boolean symmetric = false;
  double edgeSpacing = 5.0d;

  /**
   * Gets the distance between parallel edge segments.
   */
  public double getEdgeSpacing() {
      return edgeSpacing;
  }

  /**
   * Sets the distance between parallel edge segments.
   * @param newValue The new value for this property.
   */
  public void setEdgeSpacing(double newValue) {
      // Zero is accepted and puts parallel segments on the same track position.
      if (newValue < 0) {
          throw new IllegalArgumentException("Negative edge spacing: " + newValue);
      }
      edgeSpacing = newValue;
  }

  /**
   * Gets whether the graph is transformed before and after routing, which inverts the aspect ratio.
   */
  public boolean isSymmetric() {
      return symmetric;
  }

  /**
   * Sets whether the graph is transformed before and after routing, which inverts the aspect ratio.
   * @param newValue The new value for this property.
   */
  public void setSymmetric(boolean newValue) {
      symmetric = newValue;
  }

  /**
   * Gets the spacing between the nodes of neighboring channels.
   */
  public double getNodeSpacing() {
    return nodeSpacing;
  }

  /**
   * Sets the spacing between the nodes of neighboring channels.
   * @param newValue the new value for this property.
   */
  public void setNodeSpacing(double newValue) {
    if (newValue < 0) {
      throw new IllegalArgumentException();
    }
    nodeSpacing = newValue;
  }

  /**
   * Gets whether every other channel is mirrored.
   */
  public boolean isAlternating() {
    return alternating;
  }

  /**
   * Sets whether every other channel is mirrored.
   * @param newValue the new value for this property.
   */
  public void setAlternating(boolean newValue) {
    alternating = newValue;
  }

  /**
   * Gets whether distributed routing is selected.
   */
  public boolean isDistributed() {
    return distributed;
  }

  /**
   * Sets whether distributed routing is selected.
   * @param newValue the new value for this property.
   */
  public void setDistributed(boolean newValue) {
    distributed = newValue;
  }

  /**
   * Gets the desired aspect ratio (width / height) of the result.
   */
  public double getScale() {
    return scale;
  }

  /**
   * Sets the desired aspect ratio (width / height) of the result.
   * @param newValue the new value for this property.
   */
  public void setScale(double newValue) {
    // Must be positive, since the symmetric case uses its reciprocal.
    if (newValue <= 0) {
      throw new IllegalArgumentException();
    }
    scale = newValue;
  }

  /**
   * Gets the channel length used for distributed routing.
   */
  public double getMaximumLength() {
    return maximumLength;
  }

  /**
   * Sets the channel length used for distributed routing.
   * @param newValue the new value for this property.
   */
  public void setMaximumLength(double newValue) {
    maximumLength = newValue;
  }

  @Override
  public void visitGraph(GraphData graph) {
      // The following stage runs first and this stage reworks its result; a null or empty graph is
      // left as that stage produced it.
      if (getNext() != null) {
          getNext().visitGraph(graph);
      }
      if (graph == null || graph.nodeCount() <= 0) {
          return;
      }

      // Local copy, so inverting it for the symmetric case leaves the property unchanged.
      double scale = this.scale;
      PartitionOrientation upTransformer = null;
      PartitionOrientation rightTransformer = null;
      if (symmetric) {
          upTransformer = new PartitionOrientation(PortNodeStore.BOTTOM_TO_TOP);
          rightTransformer = new PartitionOrientation(PortNodeStore.LEFT_TO_RIGHT);
          upTransformer.transformPreLayout(graph);
          rightTransformer.transformPreLayout(graph);
          // The pre-layout transforms invert the layout's aspect ratio, so the target is inverted
          // as well: a scale of 2.0 is compared as 0.5.
          scale = 1 / scale; // switch sides
      }

      //calculate graph bounds and aspect ratio
      IntRectangle graphbounds = graph.computeBounds();
      double aspectratio = ((double)graphbounds.width / graphbounds.height);

      // Create initial interval list
      List intervals = null;

      EventComparator eventComparator = new EventComparator();
      // Routing is tried when requested or when the layout is too wide: with scale 1.0 and bounds
      // 800 by 200 the ratio 4.0 exceeds the target.
      if (distributed || scale < aspectratio) { // do distributed routing if requested or the output ratio is too high
          EdgeEvent[][] eventEdges = new EdgeEvent[graph.edgeCount()][];
          // collect the left and right borders of all nodes
          CoordinateList nodeEvents = collectEvents(graph, eventEdges);
          // At equal x, begin borders sort before end borders, so in the sweep below a node
          // starting at x = 100 raises the count before a node ending there lowers it, and
          // touching nodes land in one block.
          nodeEvents.sort(eventComparator);

          // enclose overlapping nodes in blocks
          intervals = new ArrayList<>();
          // Number of nodes whose x range contains the sweep position; a block is a maximal run
          // during which this count stays above zero.
          int openBlocks = 0;
          // Left end of the block being formed; it is written into the interval when the block
          // closes.
          double firstFreePosition = ((NodeEvent)nodeEvents.first()).position;
          BlockEvent currentBlockEvent = null;
          Bounds eventEdge = nodeEvents.firstCell();
          while(eventEdge != null) {
              NodeEvent event = (NodeEvent)eventEdge.value();
              if(event.begin) {
                  if(openBlocks == 0) { // block begins
                      firstFreePosition = event.position;
                      BlockEvent newBlockEvent = new BlockEvent(event.position, true);
                      currentBlockEvent = newBlockEvent;
                      // Inserted before the current cell, which the cursor has already reached, so
                      // the loop does not visit this marker.
                      nodeEvents.insertBefore(newBlockEvent, eventEdge);
                  }
                  openBlocks++;
              } else {
                  openBlocks--;
                  if(openBlocks == 0) { // block ends
                      // The begin marker learns where its block ends; its getPosition reports this
                      // extent, which later keeps all nodes of the block in one channel.
                      currentBlockEvent.extent = event.position;
                      currentBlockEvent = null;

                      BlockEvent newBlockEvent = new BlockEvent(event.position, false);
                      // The cursor continues from the cell returned by insertAfter before next()
                      // moves on; every value this loop visits is cast to NodeEvent.
                      eventEdge = nodeEvents.insertAfter(newBlockEvent, eventEdge);
                      // One interval per block, for example [0, 250] and [300, 420] for two groups
                      // of nodes separated by a gap.
                      intervals.add(new double[] { firstFreePosition,
                              newBlockEvent.position });
                  }
              }
              eventEdge = eventEdge.next();
          }
          // Routing needs at least two separate blocks; with only one, nothing below runs and only
          // the symmetric transforms apply.
          if(intervals.size() > 1) {
              // Edge ends and bends join the event list only after the blocks are known, and the
              // list is sorted again so the channel sweep sees every event in x order.
              assignEventEdges(graph, eventEdges, nodeEvents);
              nodeEvents.sort(eventComparator);

              //create channels and boxes
              Channel[] channels = new Channel[graph.nodeCount()];
              Channel[] boxes = null;
              // Both branches return the channels of their last computeBounds call, which is also
              // the call that wrote the node and event channel assignments, so boxes and channels
              // agree.
              if(distributed) { // fixed channel length
                  boxes = computeBounds(nodeEvents, eventEdges, channels, maximumLength);
              } else {// search the channel length for the desired ratio
                  boxes = createChannels(nodeEvents, eventEdges, channels, scale);
              }
              // These steps depend on this order: end events are pinned to their nodes' channels,
              // long segments are split so each crosses at most one border, crossings are
              // collected and ranked into tracks (which also widens channel bounds), shifts are
              // recomputed from those bounds, paths are rebuilt while source and target points are
              // still unmirrored, and only then are nodes moved.
              assignEndChannels(graph, channels, eventEdges);
              splitSegments(graph, eventEdges, boxes);
              computeCrossings(graph, eventEdges);
              assignTracks(boxes);
              computeBoundsPre(boxes);
              rebuildEdgePaths(graph, eventEdges, boxes, channels);
              shiftEvents(boxes, graph);

              //compact the result
              Compactor compactor = new Compactor();
              // Compaction works on the moved nodes and the rebuilt paths.
              compactor.compact(graph);
          }
      }

      // The transforms are undone in reverse order of application: right first, then up.
      if (symmetric) {
          rightTransformer.transformPostLayout(graph);
          upTransformer.transformPostLayout(graph);
      }
  }

  /**
   * Finds a channel length whose stacked result is closest to the target ratio. The bisection
   * treats the result's ratio as growing with the channel length, since longer channels mean fewer
   * stacked strips. It checks both extremes first and returns one outright if the target lies
   * outside their range; otherwise it halves the length bracket, keeping the length with the
   * smallest relative deviation. Every trial overwrites the node and event channel assignments, so
   * the final call is made again with the chosen length.
   */
  private Channel[] createChannels(CoordinateList nodeEvents, EdgeEvent[][] eventEdges, Channel[] channels, double scale) {
      // minchannels
      double minDistanceLocal = 50.0;
      // With a length of 50 the 100-unit floor in computeBounds always decides, which gives the
      // most channels.
      Channel[] boxesLocal = computeBounds(nodeEvents, eventEdges, channels, minDistanceLocal);
      Rectangle bounds = getBoundsOf(boxesLocal);
      double ratio = bounds.width / bounds.height;
      // Even the narrowest stacking is wider than the target, so no shorter length is tried.
      if (scale < ratio) {
          return boxesLocal; // the minimal distance results new ratio > scale
      }

      // maxchannels
      double maxDistanceLocal = ((Event) nodeEvents.last()).position - ((Event) nodeEvents.first()).position + // graph width
              1000.0;
      // The full event span plus 1000 gives the widest arrangement, with as few channels as the
      // length allows.
      Channel[] boxesLocal2 = computeBounds(nodeEvents, eventEdges, channels, maxDistanceLocal);
      Rectangle bounds2 = getBoundsOf(boxesLocal2);
      double ratio2 = bounds2.width / bounds2.height;
      if (scale > ratio2) {
          return boxesLocal2; // the maximal distance results a new ratio that is smaller than scale
      }

      // binary search for the best distance
      double bestDistance = (Math.abs(ratio / scale - 1) < Math.abs(ratio2 / scale - 1)) ? minDistanceLocal : maxDistanceLocal;
      double bestRatio = (Math.abs(ratio / scale - 1) < Math.abs(ratio2 / scale - 1)) ? ratio : ratio2;
      // The search starts from whichever extreme is relatively closer: with scale 1.0 and ratios
      // 0.4 and 3.0 the deviations are 0.6 and 2.0, so length 50 is kept. At most 20 halvings
      // follow.
      for (int iterationCounter = 0; iterationCounter < 20; iterationCounter++) {
          double middleDistance = maxDistanceLocal * .5 + minDistanceLocal * .5;
          Channel[] boxesLocalCurrent = computeBounds(nodeEvents, eventEdges, channels, middleDistance);
          Rectangle boundsCurrent = getBoundsOf(boxesLocalCurrent);
          double ratioCurrent = boundsCurrent.width / boundsCurrent.height;

          if (Math.abs(ratioCurrent / scale - 1) < Math.abs(bestRatio / scale - 1)) {//differences must be relative because of different metrics
              bestDistance = middleDistance;
              bestRatio = ratioCurrent;
          }

          // A result wider than the target means the channels are too long, so the upper bound
          // comes down; otherwise the lower bound goes up.
          if (ratioCurrent > scale) {
              maxDistanceLocal = middleDistance;
          } else {
              minDistanceLocal = middleDistance;
          }
          // Stops once the bracket is narrower than 10 units, which can happen before the 20th
          // iteration.
          if (maxDistanceLocal - minDistanceLocal < 10) {
              break;
          }
      }

      //calculate with best distance the given position of the boxes
      return computeBounds(nodeEvents, eventEdges, channels, bestDistance);
  }

  // determines the bounds of the layout when the channels are stacked
  private Rectangle getBoundsOf(Channel[] boxesGlob) {
      // Measures a trial stacking: computeBoundsPre sets each channel's shift, each channel's
      // bounds are moved by it and widened for the edge slots beside it, and the union of all is
      // returned. Without alternation, a channel whose 3 leaving segments use edgeSpacing 5 and
      // nodeSpacing 10 gains 3 * 5 + 10 = 25 on its right.
      computeBoundsPre(boxesGlob);

      // assemble stripe boxes
      Rectangle gbounds = new Rectangle(0, 0, -1, -1);
      Channel box = null, prevBox = null;
      for(int i = 0; i < boxesGlob.length; i++) { // for each channel
          box = boxesGlob[i];

          Rectangle b = box.bounds.clone();
          b.x += box.offset;
          b.y += box.height;

          // reserve space for the edges leaving the channel
          if(box.blocks != null && box.blocks.size() > 0) {
              if(!alternating){
                  b.width += edgeSpacing * box.blocks.size() + nodeSpacing;
              } else if((i&1) == 1) { // left group
                  b.x -= edgeSpacing * box.blocks.size() + nodeSpacing;
                  b.width += edgeSpacing * box.blocks.size() + nodeSpacing;
              } else { // right group
                  b.width += edgeSpacing * box.blocks.size() + nodeSpacing;
              }
          }

          // Without alternation the slots of the previous channel's leaving edges are reserved as
          // well, on the left for even channels and on the right for odd ones.
          if(i > 0 && !alternating) { // space for the edges of the previous channel
              prevBox = boxesGlob[i - 1];
              if(prevBox.blocks != null && prevBox.blocks.size() > 0) {
                  if((i&1) == 0) {
                      b.x -= edgeSpacing * prevBox.blocks.size() + nodeSpacing;
                      b.width += edgeSpacing * prevBox.blocks.size() + nodeSpacing;
                  } else {
                      b.width += edgeSpacing * prevBox.blocks.size() + nodeSpacing;
                  }
              }
          }

          Rectangle.union(gbounds, b, gbounds);
      }
      // Zeroes the shifts so this trial leaves no placement in the channels; the second pass of
      // computeBoundsPre adds to the offsets it finds.
      for(int i = 0;i < boxesGlob.length; i++) {
          box = boxesGlob[i];
          box.height = 0;
          prevBox = boxesGlob[i];
          box.offset = 0;
      }

      return gbounds;
  }

  // creates the events for the left and right borders of all nodes
  private CoordinateList collectEvents(GraphData graph, EdgeEvent[][] eventEdges) {
      // Two events per node, a begin event at its left border and an end event at its right
      // border, in cursor order; sorting is up to the caller.
      CoordinateList nodeEvents = new CoordinateList();

      //events for vertical lines of nodes
      NodeCursor npc = graph.nodes();
      while(npc.ok()) {
          Node npn = npc.node();
          BoundingBox nodeLayout = graph.getLayout(npn);

          nodeEvents.add(new NodeEvent(npn, nodeLayout.getX(), true));
          nodeEvents.add(new NodeEvent(npn, nodeLayout.getX() + nodeLayout.getWidth(), false));
          npc.next();
      }
      return nodeEvents;
  }

  /**
   * Builds one event array per edge along its path: slot 0 is the source (START, index 0), slot k
   * + 1 is bend k (MIDDLE, index k), and the last slot is the target (END, index equal to the bend
   * count). Segment k runs from point k to point k + 1; its far end carries index k, and its near
   * end carries k as a START or k - 1 as a MIDDLE, which also opens segment index + 1. An edge
   * with 2 bends gets 4 slots, and its END carries index 2.
   */
  private void assignEventEdges(GraphData graph, EdgeEvent[][] eventEdges, CoordinateList nodeEvents) {
      //events for horizontal edge segments
      EdgeCursor epc = graph.edges();
      while(epc.ok()) {
          Edge epe = epc.edge();

          //mem edge events for potential matching assigning
          EdgeEvent[] edgeEvents = new EdgeEvent[graph.getPathPoints(epe).size() + 2];
          // Stored by edge index so later steps can find an edge's events; splitSegments replaces
          // the array when it adds bends.
          eventEdges[epe.index()] = edgeEvents;

          EdgeEvent segmentEvent = null;
          int segmentIndex = 0;
          edgeEvents[segmentIndex] = segmentEvent = new EdgeEvent(epe, graph.getSourcePoint(epe), segmentIndex, EdgeEvent.START);
          nodeEvents.add(segmentEvent);
          CoordinateList epbends = graph.getPathPointSet(epe);
          Bounds ebn = epbends.firstCell();
          while (ebn != null) {
              Point bp = (Point)ebn.value();
              segmentEvent = new EdgeEvent(epe, bp, segmentIndex, EdgeEvent.MIDDLE);
              edgeEvents[segmentIndex + 1] = segmentEvent;
              nodeEvents.add(segmentEvent);
              ebn = ebn.next();
              segmentIndex++;
          }
          segmentEvent = new EdgeEvent(epe, graph.getTargetPoint(epe), segmentIndex, EdgeEvent.END);
          edgeEvents[segmentIndex + 1] = segmentEvent;
          nodeEvents.add(segmentEvent);
          epc.next();
      }
  }

  // moves the nodes of each channel to the channel's final position
  private void shiftEvents(Channel[] channels, GraphData graph) {
    Channel channel;
    // Channel 0 stays in place; every later channel's nodes are moved by its offset and height,
    // and in alternating mode the odd channels are also point-mirrored inside their bounds.
    for (int i = 1; i < channels.length; i++) {
      channel = channels[i];
      if ((i&1) == 0 || !alternating) {// right group
        double channelOffset = channel.offset;
        double channelHeight = channel.height;
        Bounds ch1 = channel.nodes.firstCell();
        while (ch1 != null) {
          BoundingBox nbox = graph.getLayout((Node)ch1.value());
          nbox.setLocation(nbox.getX() + channelOffset, nbox.getY() + channelHeight);
          ch1 = ch1.next();
        }
      } else { // left group: mirror channel
        Bounds ch1 = channel.nodes.firstCell();
        while (ch1 != null) {
          Node axn = (Node)ch1.value();
          BoundingBox axbox = graph.getLayout(axn);

          // Mirrors x inside the channel: with bounds from 0 to 200, a node spanning 20 to 50 has
          // 150 free on its right, so its new left border is the channel's left border plus offset
          // plus 150.
          double nx = channel.bounds.x + channel.offset + (channel.bounds.getMaxX() - (axbox.getX() + axbox.getWidth()));
          // The same reflection vertically, then moved down by the channel height.
          double ny = channel.height + channel.bounds.y + (channel.bounds.y + channel.bounds.height) - (axbox.getY() + axbox.getHeight());
          axbox.setLocation(nx, ny);

          Edge nep = axn.firstOutEdge();
          while (nep != null) {
            // mirror port positions
            Point oldPort = graph.getSourcePoint(nep);
            // Negating both coordinates of the source and target points matches the half-turn
            // applied to the node box; incoming edges get the same treatment below.
            Point newPort = new Point(-oldPort.x, -oldPort.y);
            graph.setSourcePoint(nep, newPort);
            nep = nep.nextOutEdge();
          }
          nep = axn.firstInEdge();
          while (nep != null) {
            Point oldPort = graph.getTargetPoint(nep);
            Point newPort = new Point(-oldPort.x, -oldPort.y);
            graph.setTargetPoint(nep, newPort);
            nep = nep.nextInEdge();
          }
          ch1 = ch1.next();
        }
      }
    }
  }

  /**
   * Rebuilds every edge's path from its current bends and events. Between each pair of consecutive
   * events, insertBendPoints adds the detour across a channel border, and then the bend itself is
   * added, moved into its channel's final place. Source and target points are read before
   * shiftEvents negates them for mirrored nodes.
   */
  private void rebuildEdgePaths(GraphData graph, EdgeEvent[][] eventEdges, Channel[] boxes, Channel[] channels) {
    EdgeCursor rep = graph.edges();
    while(rep.ok()) {
        Edge re = rep.edge();
        CoordinateList repss = graph.getPathPointSet(re);
        CoordinateList rbends = new CoordinateList();

        Channel segmentBox;

        // Event 0 is the source, so the event of bend k sits in slot k + 1; this relies on
        // splitSegments having kept bends and events aligned.
        int eestart = 1;
        EdgeEvent[] eventEdges2 = eventEdges[re.index()];
        segmentBox = eventEdges2[0].channel;

        Point ebstart = graph.getSourcePoint(re);
        Bounds resp = repss.firstCell();
        while (resp != null) {
            Point epsp = (Point)resp.value();
            EdgeEvent eestartObj = eventEdges2[eestart];
            segmentBox = eestartObj.channel;

            // The rank chooses this segment's track among the segments crossing the same border.
            insertBendPoints(segmentBox, eventEdges2[eestart-1].channel, boxes, ebstart, epsp, rbends, eestartObj.rank);
            ebstart = epsp;

            // Even channels, like all channels without alternation, are only shifted; odd channels
            // mirror the bend within their bounds, using the same mapping shiftEvents applies to
            // nodes.
            if (alternating && (segmentBox.index & 1)==0)
            {
                rbends.add(new Point(epsp.x+segmentBox.offset, epsp.y+segmentBox.height));
            }
            else if(alternating) // mirrored channel
            {
                rbends.add(new Point(
                        segmentBox.bounds.x+segmentBox.offset +(segmentBox.bounds.getMaxX()-epsp.x),
                        segmentBox.height + segmentBox.bounds.y +
                                (segmentBox.bounds.y+segmentBox.bounds.height-epsp.y)));
            }
            else
            {
                rbends.add(new Point(epsp.x+segmentBox.offset, epsp.y+segmentBox.height));
            }
            eestart++;
            resp = resp.next();
        }
        Point reep = graph.getTargetPoint(re);
        segmentBox = eventEdges2[eventEdges2.length - 1].channel;

        // The last segment needs a detour only when the target's channel differs from the previous
        // event's channel; the target point itself is not added to the bends.
        if(eventEdges2[eventEdges2.length - 1].channel != eventEdges2[eventEdges2.length - 2].channel) {
            // edge target is not in last channel
            insertBendPoints(segmentBox, eventEdges2[eventEdges2.length - 2].channel, boxes, ebstart, reep, rbends, eventEdges2[eventEdges2.length - 1].rank);
        }
        graph.setPathFromSetList(re, rbends);
        rep.next();
    }
  }

  // the first and last segment events of each edge lie in the channels of its end nodes
  private void assignEndChannels(GraphData graph, Channel[] channels, EdgeEvent[][] eventEdges) {
    // Pins the first event of each out-edge and the last event of each in-edge to the channel the
    // sweep gave its node, overriding whatever channel the sweep gave those events.
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
        Node node = nc.node();
        Channel channel = channels[node.index()];
        for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            eventEdges[e.index()][0].channel = channel;
        }
        for (Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
            EdgeEvent[] segments = eventEdges[e.index()];
            segments[segments.length - 1].channel = channel;
        }
        nc.next();
    }
  }

  // inserts bends so that consecutive segment events lie in the same or in neighboring channels
  private void splitSegments(GraphData graph, EdgeEvent[][] eventEdges, Channel[] channels) {
    // Splits every segment that jumps over more than one channel border. Each split point lies on
    // the segment at the border next to the previous event; it becomes a new MIDDLE event and a
    // new bend at the matching position. Example: a bendless edge from channel 0 to channel 3 is
    // split at the right borders of channels 0 and 1, which leaves it with 4 events and 2 bends.
    EdgeCursor ec = graph.edges();
    while (ec.ok()) {
        Edge edge = ec.edge();
        EdgeEvent[] segments = eventEdges[edge.index()];
        EdgeEvent prev = segments[0];
        int i = 1;
        while (i < segments.length) {
            EdgeEvent current = segments[i];
            // Positive when the segment runs towards a higher-numbered channel.
            int direction = current.channel.index - prev.channel.index;
            while (direction > 1 || direction < -1) {
                List<EdgeEvent> list = new ArrayList<>(Arrays.asList(segments));
                Point split;
                if (direction > 0) {
                    Channel nextChannel = channels[prev.channel.index + 1];
                    Channel channel = prev.channel;
                    // The split lies on the right border of the channel being left and belongs to
                    // the next channel.
                    double y = interpolateY(current.point, prev.point, channel);
                    split = new Point(channel.coordinate, y);
                    prev = new EdgeEvent(edge, split, i, EdgeEvent.MIDDLE);
                    prev.channel = nextChannel;
                    direction--;
                } else {
                    // Going back, the border is the right border of the lower-numbered neighbour,
                    // and the split belongs to that neighbour.
                    Channel prevChannel = channels[prev.channel.index - 1];
                    double y = interpolateY(current.point, prev.point, prevChannel);
                    split = new Point(prevChannel.coordinate, y);
                    prev = new EdgeEvent(edge, split, i, EdgeEvent.MIDDLE);
                    prev.channel = prevChannel;
                    direction++;
                }
                list.add(i, prev);
                CoordinateList bends = graph.getPathPointSet(edge);
                // Event i matches bend i - 1 because event 0 is the source, so bends and events
                // stay aligned.
                bends.add(i - 1, split);
                graph.setPathFromSetList(edge, bends);
                for (int j = i + 1; j < list.size(); j++) {
                    list.get(j).index = j;
                }
                segments = list.toArray(new EdgeEvent[list.size()]);
                eventEdges[edge.index()] = segments;
                // The inserted event becomes prev, and the loop keeps splitting towards the same
                // current event, which now sits one slot further on.
                i++;
            }
            prev = segments[i];
            i++;
        }
        ec.next();
    }
  }

  /**
   * Adds the detour bends, already in final coordinates, for a segment going from an event in
   * channelB to one in channelA. For each border between them it follows the segment to the
   * border, leaves the channel sideways past the nodes, runs through the gap between the stacked
   * channels and re-enters the neighbouring channel at the matching border point. Equal channels
   * add nothing.
   */
  private void insertBendPoints(Channel channelA, Channel channelB, Channel[] channels, Point start, Point end, CoordinateList routingBends, int rank) {
    int i = channelA.index - channelB.index;
    if(i != 0 ) { // draw not on same channel
      double edgeSpacingRank = rank*edgeSpacing;
      if(i > 0) { // channel A is 'higher' than channel B
        // Moves down the stack one border per iteration; after splitSegments the two channels are
        // neighbours, so this covers a single border.
        for(int k = channelB.index; k < channelA.index; k++ ) {
          Channel channel = channels[k]; // channel on top of the edge segment
          // Tracks lie edgeSpacing apart: with 3 crossing segments and edgeSpacing 5 the slots
          // span 10, so ranks 0, 1 and 2 run at x + 10, x + 5 and x.
          double slots = channel.crossings.size() * edgeSpacing - edgeSpacing; // length of all edge slots
          double y1 = interpolateY(start, end, channel);
          Channel lowerChannel = channels[k + 1]; // channel below the edge segment
          Rectangle upper = channel.bounds;

          if(alternating) {
            // When channelA is odd, an unmirrored channel is left on its right and the mirrored
            // lower channel shows that border on its right too, so the detour goes round the right
            // sides; otherwise the mirrored upper channel shows the border on its left, and the
            // detour goes round the left.
            if((channelA.index & 1) == 1) {
              routingBends.add(new Point(channel.coordinate + channel.offset, y1 + channel.height));
              double length = Math.max(channel.bounds.getMaxX() + channel.offset + nodeSpacing, lowerChannel.bounds.getMaxX() + lowerChannel.offset + nodeSpacing);
              routingBends.add(new Point(length + slots - edgeSpacingRank, y1 + channel.height));
              double y2 = lowerChannel.height + lowerChannel.bounds.y + (lowerChannel.bounds.y + lowerChannel.bounds.height - y1);
              routingBends.add(new Point(length + slots - edgeSpacingRank, y2));
              routingBends.add(new Point(lowerChannel.offset + lowerChannel.bounds.x + (lowerChannel.bounds.getMaxX() - channel.coordinate), y2));
            } else {
              double y2 = upper.y + channel.height + (upper.y + upper.height - y1);
              routingBends.add(new Point(channel.bounds.x + channel.offset + (upper.getMaxX() - channel.coordinate), y2));
              double min = Math.min(channel.bounds.x + channel.offset - nodeSpacing, lowerChannel.bounds.x + lowerChannel.offset - nodeSpacing);
              routingBends.add(new Point(min - edgeSpacingRank, y2));
              double y3 = y1 + lowerChannel.height;
              routingBends.add(new Point(min - edgeSpacingRank, y3));
              routingBends.add(new Point(channel.coordinate + lowerChannel.offset, y3));
            }
          } else {
            // Without alternation the detour passes right of the upper channel, drops below it by
            // the slot width, runs left past the lower channel's left border and drops again to
            // the segment's height there.
            routingBends.add(new Point(channel.coordinate + channel.offset, y1 + channel.height));
            double x = upper.getMaxX() + channel.offset + nodeSpacing;
            routingBends.add(new Point(x + slots - edgeSpacingRank, y1 + channel.height));
            double y2 = channel.height + upper.getMaxY() + nodeSpacing + slots - edgeSpacingRank;
            routingBends.add(new Point(x + slots - edgeSpacingRank, y2));
            routingBends.add(new Point(lowerChannel.bounds.x + lowerChannel.offset - nodeSpacing - edgeSpacingRank, y2));
            routingBends.add(new Point(lowerChannel.bounds.x + lowerChannel.offset - nodeSpacing - edgeSpacingRank, y1 + lowerChannel.height));
            routingBends.add(new Point(channel.coordinate + lowerChannel.offset, y1 + lowerChannel.height));
          }
        }
      } else { // channel A is 'lower' than channel B
        // Moves up the stack for a segment whose later event lies in a lower-numbered channel.
        for(int k = channelB.index; k > channelA.index; k--) {
          Channel channel = channels[k];
          Channel upperChannel = channels[k - 1];
          // Slot width of the upper channel's crossings, computed as in the downward case.
          double d = upperChannel.crossings.size() * edgeSpacing - edgeSpacing; //length of all edge slots
          double y2 = interpolateY(end, start, upperChannel);

          if(alternating) {
            Rectangle upper = upperChannel.bounds;
            // Here channelA is the upper channel; when it is odd and mirrored, its border appears
            // on its left, so the detour goes round the left sides, otherwise round the right.
            if((channelA.index & 1) == 1) {
              double y1 = upper.y + upperChannel.height + (upper.y + upper.height - y2);
              routingBends.add(new Point(upperChannel.coordinate + channel.offset, y2 + channel.height));
              double min = Math.min(upperChannel.bounds.x + upperChannel.offset, channel.bounds.x + channel.offset);
              routingBends.add(new Point(min - nodeSpacing - edgeSpacingRank, y2 + channel.height));
              routingBends.add(new Point(min - nodeSpacing - edgeSpacingRank, y1));
              routingBends.add(new Point(upperChannel.offset + upperChannel.bounds.x + (upperChannel.bounds.getMaxX() - upperChannel.coordinate), y1));
            } else {
              double y1 = y2 + upperChannel.height;
              double y3 = channel.height + channel.bounds.y + (channel.bounds.y + channel.bounds.height - y2);
              double max = Math.max(channel.bounds.getMaxX() + channel.offset, upperChannel.bounds.getMaxX() + upperChannel.offset);
              routingBends.add(new Point(channel.offset + channel.coordinate + channel.bounds.getMaxX() - channel.coordinate, y3));
              routingBends.add(new Point(max + nodeSpacing + d - edgeSpacingRank, y3));
              routingBends.add(new Point(max + nodeSpacing + d - edgeSpacingRank, y1));
              routingBends.add(new Point(upperChannel.coordinate + upperChannel.offset, y1));
            }
          } else {
            // Without alternation the upward detour goes left of the lower channel, up into the
            // gap below the upper channel by the slot width, right past the upper channel and up
            // to the segment's height there.
            routingBends.add(new Point(upperChannel.coordinate + channel.offset, y2 + channel.height));
            routingBends.add(new Point(channel.bounds.x + channel.offset - nodeSpacing - edgeSpacingRank, y2 + channel.height));
            double y1 = upperChannel.height + upperChannel.bounds.getMaxY() + nodeSpacing + d - edgeSpacingRank;
            routingBends.add(new Point(channel.bounds.x + channel.offset - nodeSpacing - edgeSpacingRank, y1));
            routingBends.add(new Point(upperChannel.bounds.getMaxX() + upperChannel.offset + nodeSpacing + d - edgeSpacingRank, y1));
            routingBends.add(new Point(upperChannel.bounds.getMaxX() + upperChannel.offset + nodeSpacing + d - edgeSpacingRank, y2 + upperChannel.height));
            routingBends.add(new Point(upperChannel.coordinate + upperChannel.offset, y2 + upperChannel.height));
          }
        }
      }
    }
  }

  /**
   * Sweeps all events in x order, cuts the x axis into channels of roughly minDistance length and
   * applies each event to the channel that is current at its position. A cut is made only at an
   * event lying beyond every getPosition seen so far; node begin events, edge end events and block
   * begin markers report right borders or block ends, so no node or block is split between
   * channels. Each channel's coordinate is its right border, and its blocks list holds the
   * segments crossing that border.
   */
  private Channel[] computeBounds(CoordinateList nodeEvents, EdgeEvent[][] eventEdges, Channel[] channels, double minDistance) {
    // create initial box list
    ArrayList boxList = new ArrayList();
    CoordinateList activeNodes = new CoordinateList();
    CoordinateList activeSegments = new CoordinateList();
    // Position of the previously applied event or of the last cut.
    double lastPosition = -Double.MAX_VALUE;
    double channelStart = ((Event)nodeEvents.first()).position;
    double previousSlots = 0.0;
    // Starts empty: coordinate MAX_VALUE until a cut or the end of the sweep sets it, and bounds
    // with negative size.
    Channel currentBox = new Channel(Double.MAX_VALUE);
    boxList.add(currentBox);
    // Largest getPosition seen so far; cuts wait until the sweep passes it.
    double maxExtent = channelStart;

    // processes events in x order
    Bounds currentBoxCurrentB = nodeEvents.firstCell();
    while(currentBoxCurrentB != null) {
        Event currentBoxCurrentA = (Event)currentBoxCurrentB.value();
        if(lastPosition < currentBoxCurrentA.position && currentBoxCurrentA.position > maxExtent) {
            // space needed by the edges that cross the channel border
            int size = activeSegments.size();
            // Width taken by the segments open at this position: 3 segments with edgeSpacing 5 and
            // nodeSpacing 10 need 3 * 5 - 5 + 10 = 20.
            double slots = size > 0 ? size * edgeSpacing - edgeSpacing + nodeSpacing : 0.0;
            // The channel length shrinks by the slot widths at both of its borders but never below
            // 100; with minDistance 500 and slots of 20 at each border it is 460.
            double max = Math.max(minDistance - previousSlots - slots, 100.0);
            // A far event can need several cuts: with no open segments, length 500 and
            // channelStart 0, an event at 1200 is preceded by cuts at 500 and 1000.
            while(currentBoxCurrentA.position >= channelStart + max) { // channel is long enough, create new channel
                CoordinateList crossing = activeSegments;
                activeSegments = new CoordinateList(activeSegments);
                // The cut never moves back behind the last applied event.
                lastPosition = Math.max(lastPosition, channelStart + max);
                previousSlots = slots;
                channelStart = lastPosition;
                max = Math.max(Math.max(minDistance - previousSlots - slots, 100.0), channelStart - currentBoxCurrentA.getPosition() + 1.0);
                // The segments open at the cut cross this channel's right border; the channel
                // keeps that list while the sweep continues with a new list built from it.
                currentBox.blocks = crossing;
                currentBox.coordinate = lastPosition;
                // The coordinate has to be set first, because startChannel interpolates the
                // crossing segments at it.
                currentBox = startChannel(currentBox, boxList, activeSegments, lastPosition);
            }
            if(currentBoxCurrentA.position > channelStart && currentBoxCurrentA.getPosition() > channelStart + max) {
                CoordinateList crossing = activeSegments;
                activeSegments = new CoordinateList(activeSegments);
                double position = currentBoxCurrentA.position;
                previousSlots = slots;
                channelStart = position;
                if(currentBox.bounds.height >= 0.0) { // current channel is not empty
                    max = Math.max(Math.max(minDistance - previousSlots - slots, 100.0), channelStart - currentBoxCurrentA.getPosition() + 1.0);
                    currentBox.blocks = crossing;
                    currentBox.coordinate = position;
                    currentBox = startChannel(currentBox, boxList, activeSegments, position);
                }
            }
        }
        // Every event pushes maxExtent and is applied to the channel that is current after any
        // cuts.
        maxExtent = Math.max(maxExtent, currentBoxCurrentA.getPosition());
        lastPosition = currentBoxCurrentA.position;
        currentBoxCurrentA.apply(activeNodes, activeSegments, currentBox, eventEdges, channels);
        currentBoxCurrentB = currentBoxCurrentB.next();
    }
    // The last channel ends at the last event's position.
    currentBox.coordinate = lastPosition;

    return (Channel[]) boxList.toArray(new Channel[boxList.size()]);
  }

  // appends a new channel and extends the given channel by the segments that cross into the new one
  private Channel startChannel(Channel channel, ArrayList boxList, CoordinateList segments, double position) {
    // Creates the next channel, numbered by its list position, and records where the open segments
    // cross the border: the old channel is widened by a 1-unit strip at its coordinate over their
    // y range, and the new one starts with a strip of that range at position. The other end of
    // each segment comes from the edge's full path: the point after a START's index, otherwise the
    // point at the event's index.
    Channel next = new Channel(Double.MAX_VALUE);
    next.index = boxList.size();
    boxList.add(next);
    if (segments.size() > 0) {
      double minY = Double.MAX_VALUE;
      double maxY = -Double.MAX_VALUE;
      Bounds cell = segments.firstCell();
      while (cell != null) {
        EdgeEvent segment = (EdgeEvent) cell.value();
        Edge edge = segment.edge;
        CoordinateList points = ((GraphData) edge.getGraph()).getFullPathSet(edge);
        Point point = segment.point;
        Object other;
        if (segment.type == EdgeEvent.START) {
          other = points.get(segment.index + 1);
        } else {
          other = points.get(segment.index);
        }
        double y = interpolateY(point, (Point) other, channel);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
        cell = cell.next();
      }
      Rectangle bounds = channel.bounds;
      Rectangle.union(bounds, new Rectangle(channel.coordinate, minY, 1.0, maxY - minY), bounds);
      next.bounds.setFrame(position, minY, 1.0, maxY - minY);
    }
    return next;
  }

  // computes the offsets that place each channel below its predecessor
  private void computeBoundsPre(Channel[] b) {
      // Computes each channel's offset and height, the shift that stacks it under its predecessor
      // with its left border on the predecessor's shifted left border; shifts accumulate through
      // prev.offset and prev.height. Example with alternation: a predecessor spanning y 0 to 100
      // unshifted, this channel's top at 20 and nodeSpacing 10 give height = 100 + 0 - 20 + 10 =
      // 90, so its top lands at 110.
      for(int i = 1; i < b.length; i++) {
        Channel prev = b[i - 1];
        Channel box = b[i];
        box.index = i;
        // A channel with no content keeps whatever shift it already had.
        if(box.bounds.width < 0.0) { // empty channel
          continue;
        }
        double offset = prev.bounds.x + prev.offset - box.bounds.x;
        double height;
        if(alternating) {
          height = prev.bounds.getMaxY() + prev.height - box.bounds.y + nodeSpacing;
        } else {
          int size = prev.blocks.size();
          if(size > 0) {
            // Without alternation the predecessor's leaving edges pass below it, so their slot
            // width and a second nodeSpacing are added: 3 segments at edgeSpacing 5 with
            // nodeSpacing 10 add 3 * 5 - 5 + 2 * 10 = 30.
            height = prev.height + prev.bounds.getMaxY() - box.bounds.y + size * edgeSpacing - edgeSpacing + nodeSpacing * 2.0;
          } else {
            height = prev.height + prev.bounds.getMaxY() - box.bounds.y + nodeSpacing;
          }
        }
        box.offset = offset;
        box.height = height;
      }

      // leave room for the edges that leave a channel
      if(!alternating) {
        // Each channel after one with leaving edges moves right by their slot width; this pass
        // runs after the first, so the additions are not carried into later channels' offsets.
        for(int i = 1; i < b.length; i++) {
          Channel prev = b[i - 1];
          Channel box = b[i];
          if(prev.blocks.size() > 0) {
            box.offset += prev.blocks.size() * edgeSpacing - edgeSpacing + nodeSpacing;
          }
        }
        return;
      }
      for(int i = 1; i < b.length; i++) {
        // Odd channels use their own leaving edges and even channels their predecessor's, so
        // channels 1 and 2 both follow channel 1.
        Channel source = b[(i & 1) == 1 ? i : i - 1];
        Channel box = b[i];
        if(source.blocks != null && source.blocks.size() > 0) {
          box.offset += source.blocks.size() * edgeSpacing - edgeSpacing + nodeSpacing;
        }
      }
  }

  // ranks the crossing segments of each channel by their y coordinate and extends the channel bounds
  private void assignTracks(Channel[] channels) {
    // Sorts each channel's crossing events by the y where they cross and numbers distinct y values
    // from 0, so segments crossing at the same y share a track: keys 10, 10 and 25 give ranks 0, 0
    // and 1. It then widens the channel, and its right neighbour, with zero-width strips over the
    // crossing y range at the borders involved, so the stacking leaves room for them.
    for (int i = 0; i < channels.length; i++) { // for each channel
        Channel channel = channels[i];
        channel.crossings.sort(new SegmentComparator());
        int rank = -1;
        double maxY = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double lastY = Double.MAX_VALUE;
        Bounds s1 = channel.crossings.firstCell();
        while (s1 != null) {
            EdgeEvent segment = (EdgeEvent)s1.value();
            if (lastY != segment.sortKey) { // new track
                rank++;
                lastY = segment.sortKey;
            }
            segment.rank = rank;
            maxY = Math.max(maxY, segment.sortKey);
            minY = Math.min(minY, segment.sortKey);
            s1 = s1.next();
        }
        if (channel.crossings.size() > 0) {
            if (i > 0) {
                Rectangle.union(channel.bounds, new Rectangle(channels[i - 1].coordinate, minY, 0.0, maxY - minY), channel.bounds);
                Rectangle.union(channel.bounds, new Rectangle(channel.coordinate, minY, 0.0, maxY - minY), channel.bounds);
            } else {
                Rectangle.union(channel.bounds, new Rectangle(channel.coordinate, minY, 0.0, maxY - minY), channel.bounds);
            }
            if (i < channels.length - 1) {
                Rectangle.union(channels[i + 1].bounds, new Rectangle(channel.coordinate, minY, 0.0, maxY - minY), channels[i + 1].bounds);
            }
        }
    }
  }

  /**
   * For each pair of consecutive events of an edge that lie in different channels, registers the
   * later event as a crossing of the lower-numbered channel, whose coordinate is the shared
   * border, and stores the crossing y as its sort key.
   */
  private void computeCrossings(GraphData graph, EdgeEvent[][] eventEdges) {
      EdgeCursor ec = graph.edges();
      while(ec.ok()) {
          EdgeEvent[] isegs = eventEdges[ec.edge().index()];
          EdgeEvent crossTarget = isegs[0];
          for(int i = 1; i < isegs.length ; i++) {
              EdgeEvent crossSource = isegs[i];
              int direction = crossSource.channel.index - crossTarget.channel.index;
              if(direction != 0) { // segment crosses a channel border
                  Channel channel;
                  if(direction > 0) {
                      channel = crossTarget.channel;
                  } else {
                      channel = crossSource.channel;
                  }
                  crossSource.sortKey = interpolateY(crossSource.point, crossTarget.point, channel);
                  channel.crossings.add(crossSource);
              }
              crossTarget = crossSource;
          }
          ec.next();
      }
  }

  // y coordinate of the line through both points at the position of the channel
  private double interpolateY(Point A, Point B, Channel c) {
    // A vertical segment has no single crossing y, so the midpoint of its ends is used.
    if(A.x == B.x) {
        return (B.y + A.y) * 0.5;
    }
    // Line through A and B evaluated at the channel's right border: A (0, 0), B (100, 50) and
    // coordinate 40 give 50 + (-50) * (-60) / (-100) = 20.
    return B.y + (A.y - B.y) * (c.coordinate - B.x) / (A.x - B.x);
  }

  private static final class SegmentComparator implements Comparator<Object>
  {
    public SegmentComparator(){ super();}

    @Override
    public final int compare(Object o1, Object o2)
    {
      EdgeEvent a1 = (EdgeEvent) o1;
      EdgeEvent a2 = (EdgeEvent) o2;
      // Ascending by crossing y.
      return IntMath.compare(a1.sortKey, a2.sortKey);
    }
  }

  /**
   * One vertical strip of the original layout together with its placement in the stack.
   */
  private static final class Channel
  {
    /**
     * x of the strip's right border, where the sweep cut it; MAX_VALUE until set.
     */
    double coordinate;
    /**
     * Horizontal shift into the stacked layout.
     */
    double offset;
    /**
     * Vertical shift into the stacked layout.
     */
    double height;
    /**
     * Position in the channel list, set by startChannel and again by computeBoundsPre.
     */
    int index;
    /**
     * Nodes whose end event fell into this channel.
     */
    final CoordinateList nodes = new CoordinateList();
    /**
     * Segments whose second end was met in this channel.
     */
    final CoordinateList segments = new CoordinateList();
    /**
     * Events of segments crossing the right border, filled by computeCrossings.
     */
    final CoordinateList crossings = new CoordinateList();
    /**
     * Content bounds before stacking; negative size marks an empty channel.
     */
    final Rectangle bounds = new Rectangle(0, 0, -1, -1);
    /**
     * Segments open at the cut that ended this channel; null for the last channel.
     */
    CoordinateList blocks;

    public Channel(double p) {
      coordinate = p;
    }
  }

  /**
   * Sweep event at x = position; getPosition can report a larger x, which holds back the next cut
   * in computeBounds.
   */
  private static abstract class Event
  {
    double position;
    /**
     * Channel that was current when the event was applied.
     */
    Channel channel;

    protected Event(double position)
    {
      this.position = position;
    }

    public abstract double getPosition();
    public abstract void apply(CoordinateList activeNodes, CoordinateList segments, Channel channel, EdgeEvent[][] eventEdges, Channel[] channelMapping);
  }

  /**
   * Marks the start or end of a run of overlapping nodes; only the begin marker's extent affects
   * the sweep, and apply changes nothing.
   */
  private static class BlockEvent extends Event
  {
    boolean begin;
    double extent;

    protected BlockEvent(double position, boolean begin)
    {
      super(position);
      this.begin = begin;
      extent = position;
    }

    @Override
    public double getPosition()
    {
      // For a begin marker this is where its block ends.
      return extent;
    }

    @Override
    public void apply(CoordinateList activeNodes, CoordinateList segments, Channel channel, EdgeEvent[][] eventEdges, Channel[] channelMapping)
    {
      // nothing to do
    }

    @Override
    public String toString()
    {
      return "BlockEvent{x = " + position +
        ", begin=" + begin +
        ", extent=" + extent + '}';
    }
  }

  /**
   * An edge point in the sweep: the source (START), a bend (MIDDLE) or the target (END), with
   * index naming the segment it ends or starts.
   */
  private static class EdgeEvent extends Event
  {
    static final byte START = 0;
    static final byte MIDDLE = 1;
    static final byte END = 2;

    final Edge edge;
    final Point point;
    int index;
    final byte type;
    /**
     * Crossing y, set by computeCrossings.
     */
    double sortKey;
    /**
     * Track number from assignTracks; equal crossing y values share a rank.
     */
    int rank;

    public EdgeEvent( final Edge edge, final Point point, final int index, final byte type)
    {
      super(point.x);
      this.edge = edge;
      this.point = point;
      this.index = index;
      this.type = type;
    }

    @Override
    public double getPosition()
    {
      // Edge ends report at least their node's right border, so no cut falls between an edge end
      // and the rest of its node's x range.
      if(type == MIDDLE)
        return position;
      else if(type == START) {
          Node source = edge.source();
          BoundingBox bx = ((GraphData)source.getGraph()).getLayout(source);
          return Math.max(position, bx.getX() + bx.getWidth());
      }
      else if(type == END) {
          Node target = edge.target();
          BoundingBox bx = ((GraphData)target.getGraph()).getLayout(target);
          return Math.max(position, bx.getX() + bx.getWidth());
      }
      return position;
    }

    @Override
    public void apply(CoordinateList activeNodes, CoordinateList segments, Channel channel, EdgeEvent[][] eventEdges, Channel[] channelMapping)
    {
      // Each point widens the channel bounds by a 1 by 1 square.
      this.channel = channel;
      Rectangle bx = this.channel.bounds;
      Rectangle.union(bx, new Rectangle(point.x, point.y, 1, 1), bx);
      // A segment is matched by edge and index: its first end met is queued in segments, and the
      // second removes it and records the segment in the channel.
      if(type == START || type == END) {// first or last segment of the edge
        Bounds s1 = segments.firstCell();
        while(s1 != null) { // scan for the matching segment event
          EdgeEvent segment2 = (EdgeEvent)s1.value();
          if(segment2.edge == edge && segment2.index == index) {// matching segment found
            segments.removeCell(s1); // remove from queue
            channel.segments.add(this);
            return;
          }
          s1 = s1.next();
        }
        segments.add(this);
        return;
      }
      if(type == MIDDLE) {// bend: ends one segment and starts the next
        // Slot index + 1 of the edge's array holds this bend's own event, so its channel is
        // recorded there.
        eventEdges[edge.index()][index + 1].channel = channel;
        boolean foundSegmentTop = false;
        boolean foundSegmentBottom = false;
        Bounds s1 = segments.firstCell();
        while(s1 != null) {
            EdgeEvent segmentTop = (EdgeEvent)s1.value();
            if(segmentTop.edge == edge) {
                // The segment ending at this bend was opened earlier.
                if(segmentTop.index == index) {// matching segment part found
                    segments.removeCell(s1); // remove from queue
                    channel.segments.add(this);
                    foundSegmentTop = true;
                    if(foundSegmentBottom) {
                        break;
                    }
                }
                // The segment starting here was already opened from its far end.
                if(segmentTop.index == index + 1) {// following segment found
                    segments.removeCell(s1); // remove from queue
                    channel.segments.add(segmentTop);
                    foundSegmentBottom = true;
                    if(foundSegmentTop) {
                        break;
                    }
                }
            }
            s1 = s1.next();
        }
        if(!foundSegmentTop) { // no matching event found
          segments.add(this);
        }
        if(!foundSegmentBottom) { // no matching event found
          // Queues a START event at the same point for the segment beginning here, so its far end
          // can be matched later.
          segments.add(new EdgeEvent(edge, point, index + 1, EdgeEvent.START)); // the following segment starts here
        }
        return;
      }
    }

    @Override
    public String toString()
    {
      return "EdgeEvent{" +
        "edge=" + edge +
        ", point=" + point +
        ", index=" + index +
        ", type=" + type +
        ", x=" + position + '}';
    }
  }

  private static class NodeEvent extends Event
  {
    final Node node;
    boolean begin;

    public NodeEvent( final Node node, final double position, final boolean begin)
    {
      super(position);
      this.node = node;
      this.begin = begin;
    }

    @Override
    public double getPosition()
    {
      // A begin event reports the node's right border, which keeps computeBounds from cutting
      // inside the node.
      if(begin)
      {
        BoundingBox b = ((GraphData)node.getGraph()).getLayout(node);
        return b.getWidth() + position;
      }
      return position;
    }

    @Override
    public String toString()
    {
      return "NodeEvent{" +
        "node=" + node +
        ", begin=" + begin +
        ", x=" + position + '}';
    }

    @Override
    public void apply(CoordinateList activeNodes, CoordinateList segments, Channel channel, EdgeEvent[][] eventEdges, Channel[] channelMapping)
    {
      // Written on both events; the end event's channel is the one that remains.
      channelMapping[node.index()] = channel;
      this.channel = channel;

      // The first event for a node queues it; the second removes it and adds the node and its box
      // to the channel.
      Bounds nc = activeNodes.firstCell();
      while(nc != null) {
        Node n = (Node)nc.value();
        if(n == node) {// found matching node
          activeNodes.removeCell(nc); // remove from sorted node queue
          channel.nodes.add(n);
          this.channel = channel;
          BoundingBox b = ((GraphData)n.getGraph()).getLayout(n);
          Rectangle.union(channel.bounds, new Rectangle(b.getX(), b.getY(), b.getWidth(), b.getHeight()), channel.bounds);
          return;
        }
        nc = nc.next();
      }
      activeNodes.add(node);
    }
  }

  /**
   * Orders events by x. At equal x, block begins come first, then edge events, then node begin
   * events, then node end events, and block ends last; within a kind, edges and nodes go by
   * descending index.
   */
  private static class EventComparator implements Comparator<Object>
  {
    @Override
    public int compare(Object o1, Object o2)
    {
      Event a1 = (Event) o1;
      Event a2 = (Event) o2;
      int result = IntMath.compare(a1.position, a2.position);
      if(result != 0)
      {
        return result;
      }
      if(a1 instanceof NodeEvent)
      {
        return compareNode((NodeEvent) a1, a2);
      }
      if(a1 instanceof EdgeEvent)
      {
        return compareEdge((EdgeEvent) a1, a2);
      }
      if(a1 instanceof BlockEvent)
      {
        return compareBlock((BlockEvent) a1, a2);
      }

      throw new IllegalArgumentException("Unknown event type: "+TypeNames.nameOf(a1.getClass()));
    }

    private static int compareEdge(EdgeEvent a1, Event a2)
    {
      if(a2 instanceof EdgeEvent)
      {
        EdgeEvent e2 = (EdgeEvent) a2;
        // Compares the second event to the first, which gives descending edge index, then
        // descending segment index and type.
        int result = IntMath.compare(e2.edge.index(), a1.edge.index());
        if(result == 0)
        {
          result = IntMath.compare(e2.index, a1.index);
          if(result == 0)
          {
            result = IntMath.compare(e2.type, a1.type);
          }
          return result;
        }
        return result;
      } else if(a2 instanceof BlockEvent) {
          return ((BlockEvent)a2).begin ? 1 : -1;
      } else {
        return -1;
      }
    }

    private static int compareNode(NodeEvent a1, Event a2)
    {
      if(a2 instanceof NodeEvent)
      {
        NodeEvent n2 = (NodeEvent) a2;
        if (n2.begin != a1.begin)
        {
          return a1.begin ? - 1 : 1;
        }
        else
        {
          // Descending node index among events of the same kind.
          return IntMath.compare(n2.node.index(), a1.node.index());
        }
      } else if(a2 instanceof BlockEvent) {
          return ((BlockEvent)a2).begin ? 1 : -1;
      }
      else
      {
        return 1;
      }
    }

    /**
     * Two markers of the same kind tie; otherwise a begin marker sorts first and an end marker
     * last.
     */
    private static int compareBlock(BlockEvent a1, Event a2) {
        if(a2 instanceof BlockEvent) {
            if (((BlockEvent) a2).begin == a1.begin) {
                return 0;
            }
        }
        return a1.begin ? - 1 : 1;
    }
  }
}
