/*
 * Splits edge segments that share one depth into groups whose ranges match or overlap, and returns
 * new splitters for the segments that go on to the next depth. sortNodes divides the segments by
 * side and sorts them with ClusterOrder. clusterByX builds candidate clusters for each side, and
 * mergeClusters joins the two sides. split then records which candidates hold each segment. It
 * commits the lowest-scoring candidate with findCheapest and buildCluster, again and again until
 * no candidate is left. The shared seen set lets mergeClusters skip intersection ranges that a
 * cluster has already used. split hands back the deeper splitters instead of running them.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.layout.core.LabelSide;
import com.syvoto.geom.Bounds;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.IntMath;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class ClusterSplitter {

  final List<Object> nodes;
  final int depth;

  /**
   * Holds the bounds of every Cluster built by this splitter, because both Cluster constructors
   * add to it; mergeClusters reads it to avoid making the same intersection twice.
   */
  final HashSet seen = new HashSet();
  /**
   * Read from the first segment, so nodes must not be empty; the context uses it when it judges a
   * cluster's range in updateScore.
   */
  final boolean vertical;
  final LayoutContext context;

  ClusterSplitter(List<Object> nodes, int depth, LayoutContext context) {
    this.nodes = nodes;
    this.depth = depth;
    this.context = context;
    vertical = ((EdgeSegment) nodes.get(0)).getNodeInfo(depth).isVertical();
  }

  /**
   * Splits the nodes into clusters.
   */
  CoordinateList split() {
    CoordinateList clusters = new CoordinateList();
    CoordinateList ranges = sortNodes();
    HashMap nodeRanges = new HashMap();

    // index the cells of all ranges by the nodes they contain
    Bounds rnode = ranges.firstCell();
    int i = 0;
    Cluster cluster = null;
    for (; rnode != null; rnode = rnode.next()) {
      cluster = (Cluster) rnode.value();
      // Every candidate is scored once here, before any segment is removed; after that,
      // removeNodes rescores only the candidates that lose segments.
      cluster.updateScore();

      for (Object node : cluster.nodes) {
        boolean contains = nodeRanges.containsKey(node);
        // Each segment maps to the list of all candidate cells that contain it; a cell stays in
        // these lists after it is removed, so buildCluster skips the committed cluster's own cell
        // by identity.
        Object obj = contains ? nodeRanges.get(node) : new CoordinateList();

        ((List) obj).add(rnode);
        if (!contains) {
          nodeRanges.put(node, obj);
        }
      }
    }

    ClusterSplitter split;
    // Each pass removes at least the chosen cell, so the loop ends once every candidate is either
    // committed or emptied by an earlier commit.
    for (i = ranges.size(); i > 0; i = ranges.size()) {
      // take the cheapest range from the list
      rnode = findCheapest(ranges);
      cluster = (Cluster) rnode.value();
      ranges.removeCell(rnode);

      // group its nodes and remove them from the other ranges
      split = buildCluster(cluster, ranges, nodeRanges);
      // buildCluster gives null when fewer than two of the committed segments reach a deeper
      // depth.
      if (split != null) {
        clusters.add(split);
      }
    }

    return clusters;
  }

  private ClusterSplitter buildCluster(Cluster cluster, CoordinateList iterRanges, HashMap nodeRanges) {

    HashSet nested = new HashSet();
    ArrayList nestedRanges = new ArrayList();
    ArrayList list = new ArrayList();

    List nestedNodes = new ArrayList(5);
    NodeGroup nestedMergedGroup = new NodeGroup(cluster.bounds, nestedNodes);
    Iterator e = cluster.nodes.iterator();
    while (e.hasNext()) {
      Object node = e.next();
      EdgeSegment ingroup = (EdgeSegment) node;
      NodeInfo nodeInfo = ingroup.getNodeInfo(depth);

      // A single-segment candidate gets no group and its segment is not carried deeper, but it is
      // still removed from every other candidate below.
      if (cluster.nodes.size() > 1) {
        // a cluster of several nodes gets a common group
        nestedNodes.add(nodeInfo);
        nodeInfo.assignGroup(nestedMergedGroup);

        // connections ending on this depth get the group as well
        List edges = (List) ingroup.getConnections();
        for (Object edge : edges) {
          Connection srcEdge = (Connection) edge;
          // Only connection ends at this depth take the group; ends at other depths keep whatever
          // group they already had.
          if (srcEdge.getSource() != null && srcEdge.getSourceDepth() == depth) {
            srcEdge.setSourceGroup(nestedMergedGroup);
          }
          if (srcEdge.getTarget() != null && srcEdge.getTargetDepth() == depth) {
            srcEdge.setTargetGroup(nestedMergedGroup);
          }
        }

        if (ingroup.getDepthCount() > depth + 1) {
          // the node goes on to the next depth
          list.add(ingroup);
        }

      }

      // collect the other ranges that contain this node
      List ranges = (List) nodeRanges.get(ingroup);
      int fi = 0;
      while (fi < ranges.size()) {
        Bounds r = (Bounds) ranges.get(fi);
        Cluster range = (Cluster) r.value();
        // The nested set makes sure each affected candidate is handled once, even when several
        // committed segments share it.
        if (range != cluster && nested.add(r)) {
          nestedRanges.add(r);
        }
        fi++;
      }
    }

    // mergeNodes reads the first node, so it may only run on a non-empty group.
    if (nestedMergedGroup.getNodes().size() > 0) {
      nestedMergedGroup.mergeNodes();
    }

    // remove nodes from the affected ranges and dispose empty ranges
    int fi = 0;
    for (; fi < nestedRanges.size(); fi++) {
      Bounds node = (Bounds) nestedRanges.get(fi);
      Cluster range = (Cluster) node.value();

      // Removing all committed segments means no segment can be committed twice. For example,
      // after {s1,s2} is committed, a candidate {s2,s3} keeps only s3 and is rescored, while a
      // candidate {s1} becomes empty and leaves the list.
      boolean empty = range.removeNodes(cluster.nodes);
      if (empty) {
        iterRanges.removeCell(node);
      }
    }

    ClusterSplitter split = null;
    if (list.size() > 1) {
      // go on with the next depth if at least two nodes remain
      split = new ClusterSplitter(list, depth + 1, this.context);
    }
    return split;
  }

  /**
   * Sorts the nodes of both sides and merges their clusters.
   */
  private CoordinateList sortNodes() {
    LabelSide labelSide = null;

    ArrayList leftAligned = new ArrayList(nodes.size());
    ArrayList rightAligned = new ArrayList(nodes.size());

    // split into the nodes on the side of the first node and all others
    Iterator e = nodes.iterator();
    while (e.hasNext()) {
      EdgeSegment node = (EdgeSegment) e.next();

      NodeInfo ep = node.getNodeInfo(depth);
      LabelSide side = ep.getSide();
      // The first segment's side is the reference; sides are compared by reference, and every
      // segment whose side differs goes to the second list.
      if (labelSide == null) {
        labelSide = side;
      }

      if (labelSide == side) {
        leftAligned.add(node);
      } else {
        rightAligned.add(node);
      }
    }
    // After sorting, ranges with the same minimum are ordered widest first, so equal ranges end up
    // next to each other.
    Comparator comparer = new ClusterOrder(this);
    IntMath.sort(leftAligned, comparer);
    IntMath.sort(rightAligned, comparer);

    // cluster both lists and merge the results
    return mergeClusters(clusterByX(leftAligned), clusterByX(rightAligned));
  }

  private CoordinateList clusterByX(ArrayList sorted) {
    CoordinateList clusters = new CoordinateList();

    Cluster currentCluster = null;
    int i = 0;
    while (i < sorted.size()) {
      EdgeSegment node = (EdgeSegment) sorted.get(i);
      // Because the list is sorted, a run of ranges that are equal within 1e-6 forms one cluster,
      // and its bounds stay those of the run's first segment.
      if (currentCluster == null 
              || !currentCluster.bounds.nearlyEquals(node.getNodeInfo(depth).getRange(), 0.000001)) {
        currentCluster = new Cluster(this, node);
        clusters.add(currentCluster);
      } else {
        currentCluster.addNode(node);
      }
      i++;
    }

    // now compare each cluster with its predecessors
    Bounds rnode = clusters.firstCell();
    // Each cluster is compared with every cluster before it, including intersection clusters
    // inserted earlier; inserted clusters are visited later in turn.
    while (rnode != null) {
      Cluster a = (Cluster) rnode.value();
      Range ra = a.bounds;

      Bounds rangeNode = clusters.firstCell();
      while (rangeNode != rnode) {
        Cluster b = (Cluster) rangeNode.value();
        Range rb = b.bounds;
        boolean contains = ra.containsInterval(rb, 0.000001);

        if (contains) {
          a.addNodes(b.nodes);
        } else if (ra.intersectsWithTolerance(rb, 0.000001)) {
          // For example, a = [2,8] and b = [0,5] intersect in [2,5], and the new cluster for that
          // range holds the segments of both.
          Range intersection = Range.intersect(ra, rb);

          // look for an equal range among the following clusters
          boolean exists = false;
          // The walk stops at the first later cluster that starts after the intersection or ends
          // before it; the new cluster is inserted before that point, or at the end if the walk
          // ran out.
          Bounds walk = rnode.next();
          while (walk != null) {
            Range range = ((Cluster) walk.value()).bounds;
            if (range.getMin() > intersection.getMin() + 0.000001
                    || range.getMax() < intersection.getMax() - 0.000001)
            {
              break;
            } else if (range.nearlyEquals(intersection, 0.000001)) {
              exists = true;
              break;
            }
            walk = walk.next();
          }

          // When an equal range already follows, no cluster is made and no segments are added to
          // the existing one.
          if (!exists) {
            Cluster cluster = new Cluster(this, a, b, intersection);
            if (walk == null) {
              clusters.addLast(cluster);
            } else {
              clusters.insertBefore(cluster, walk);
            }
          }
        }
        rangeNode = rangeNode.next();
      }
      rnode = rnode.next();
    }

    return clusters;
  }

  /**
   * lhs always holds the first segment's side and so is never empty. Each right-hand cluster is
   * therefore either absorbed by an equal left-hand cluster or added to the result exactly once.
   */
  private CoordinateList mergeClusters(CoordinateList lhs, CoordinateList rhs) {
    CoordinateList clusters = new CoordinateList();

    Bounds lnode = rhs.lastCell();
    while (lnode != null) {
      Cluster a = (Cluster) lnode.value();
      Range ra = a.bounds;

      Bounds rnode = lhs.lastCell();
      while (rnode != null) {
        Cluster b = (Cluster) rnode.value();

        Range rb = b.bounds;

        // In this case a itself is never added to the result; its segments survive only inside b.
        if (rb.nearlyEquals(ra, 0.000001)) {
          // equal ranges: b takes over the nodes of a
          b.absorb(a);
          break;
        }

        if (ra.containsInterval(rb, 0.000001)) {
          // a contains b
          a.addNodes(b.nodes);
          clusters.add(a);
          break;
        }

        // When b contains a, b gains a's segments and the scan goes on, so a can still be added
        // below.
        if (rb.containsInterval(ra, 0.000001)) {
          // b contains a
          b.addNodes(a.nodes);
        } else if (rb.intersectsWithTolerance(ra, 0.000001)) {
          Range intersection = Range.intersect(rb, ra);

          // An intersection is skipped when seen already holds it, whether from a clusterByX
          // cluster or an earlier pair.
          if (!seen.contains(intersection)) {
            Cluster cluster = new Cluster(this, b, a, intersection);
            clusters.add(cluster);
          }
        }

        rnode = rnode.prev();
        // a is added once the scan has passed the first left-hand cluster without finding an equal
        // range or one it contains.
        if (rnode == null) {
          clusters.add(a);
        }
      }

      lnode = lnode.prev();
    }

    // append the clusters of the left-hand list
    clusters.addAll(lhs);
    return clusters;
  }

  /**
   * Because the test is strict, the first cluster in list order wins a tie; the result is null
   * only for an empty list, which split never passes.
   */
  private Bounds findCheapest(CoordinateList ranges) {
    double score = Double.MAX_VALUE;
    Bounds bestc = null;
    Bounds rnode = ranges.firstCell();
    while (rnode != null) {
      Cluster cluster = (Cluster) rnode.value();
      double nodeScore = cluster.getScore();

      if (nodeScore < score) {
        score = nodeScore;
        bestc = rnode;
      }
      rnode = rnode.next();
    }
    return bestc;
  }

  /**
   * A candidate group: the range it covers and the segments that fit it. The nodes list and
   * nodeSet are kept in step so that addNode can ignore duplicates.
   */
  static class Cluster {

    private static final double WEIGHT_BALANCE = 1.0;
    private static final double WEIGHT_SPREAD = 5.0;
    CoordinateList nodes;
    Set<Object> nodeSet;
    Range bounds;
    double score;
    private final ClusterSplitter owner;

    Cluster(ClusterSplitter splitter, EdgeSegment node) {
      owner = splitter;
      nodes = new CoordinateList();
      nodeSet = new HashSet<>();
      nodes.add(node);
      nodeSet.add(node);
      bounds = node.getNodeInfo(splitter.depth).getRange();
      splitter.seen.add(bounds);
    }

    Cluster(ClusterSplitter splitter, Cluster a, Cluster b, Range bounds) {
      owner = splitter;
      // Starts from a's segments and adds b's, skipping duplicates; the range is passed in, not
      // computed from the two clusters.
      nodes = new CoordinateList(a.nodes);
      nodeSet = new HashSet<>(a.nodeSet);
      addNodes(b.nodes);
      this.bounds = bounds;
      splitter.seen.add(bounds);
    }

    public void addNode(EdgeSegment node) {
      if (nodeSet.add(node)) {
        nodes.add(node);
      }
    }

    public void addNodes(CoordinateList nodes) {
      for (Object item : nodes) {
        addNode((EdgeSegment) item);
      }
    }

    public void absorb(Cluster cluster) {
      // Like addNodes, absorb adds the other cluster's segments and skips duplicates.
      addNodes(cluster.nodes);
    }

    public double getScore() {
      return score;
    }

    final void updateScore() {
      final double counts = nodes.size();

      // penalty for clusters holding few of all nodes
      final double equality = (((double) owner.nodes.size() / counts) - 1) * WEIGHT_SPREAD;

      // penalty if the context does not accept the cluster's range
      final double commonCoordinate;
      // Without a context there is never a penalty for the range.
      if (owner.context != null && !owner.context.accepts(bounds, owner.vertical)) {
        commonCoordinate = 1;
      } else {
        commonCoordinate = 0;
      }

      // distance of the anchored range ends to the cluster bounds, relative to the range lengths
      double valcounts = 0;
      Iterator e = nodes.iterator();
      while (e.hasNext()) {
        EdgeSegment node = (EdgeSegment) e.next();
        NodeInfo ep = node.getNodeInfo(owner.depth);
        Range range = ep.getRange();

        // Zero-length ranges and segments with other anchors add nothing to valcounts, but they
        // still count in the divisor below.
        if (range.getLength() != 0) {
          byte type = (byte) ep.getAnchor().getValue();
          if (type == (byte) Anchor.MIN.getValue()) {
            valcounts += bounds.distanceTo(range.getMin()) / range.getLength();
          } else if (type == (byte) Anchor.MAX.getValue()) {
            valcounts += bounds.distanceTo(range.getMax()) / range.getLength();
          }
        }
      }

      // A lower score is better; findCheapest commits the minimum.
      score = equality + commonCoordinate * WEIGHT_BALANCE + (valcounts / nodes.size());
    }

    /**
     * @return true if the cluster is empty after removal of nodes.
     */
    public boolean removeNodes(CoordinateList toRemove) {
      nodes.removeAll(toRemove);
      // An emptied cluster returns before updateScore runs, so updateScore is never called here
      // with zero segments.
      if (nodes.size() == 0) {
        return true;
      }
 
      nodeSet.removeAll(toRemove);
      updateScore();
      return false;
    }
  }

  /**
   * Orders segments by range minimum ascending, then maximum descending. For example, [0,10] comes
   * before [0,5], which comes before [2,3].
   */
  private static final class ClusterOrder implements Comparator<Object> {

    private final ClusterSplitter owner;

    public ClusterOrder(ClusterSplitter splitter) {
      owner = splitter;
    }

    @Override
    public final int compare(Object objA, Object objB) {
      Range a = ((EdgeSegment) objA).getNodeInfo(owner.depth).getRange();
      double ac = a.getMin();
      Range b = ((EdgeSegment) objB).getNodeInfo(owner.depth).getRange();
      double bc = b.getMin();

      if (ac < bc) {
        return -1;
      } else if (ac > bc) {
        return 1;
      }

      ac = a.getMax();
      bc = b.getMax();
      if (ac > bc) {
        return -1;
      } else if (ac < bc) {
        return 1;
      }

      return 0;
    }
  }
}
