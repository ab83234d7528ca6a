/*
 * Wraps a graph node with the rank data of a search: a rank, a low index and a lower bound that
 * only decrease until reset, a circular list of fixed paths, ordered lists of incident and target
 * path ends, and paths waiting to join its chain. mergePath joins two paths through
 * LayoutCore.mergePath and adds the consumed path's content to one end of the chain. The rank
 * queries isRankFixed, isBoundedBy and isFree combine the low index, the fixed list and the first
 * target.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;
import java.util.Iterator;

/**
 * Search element wrapping a node of the original graph.
 */
class SearchNode extends SearchElement {

  /** node from original graph */
  private Node graphNode = null;

  /**
   * The constructor and reset set all three to the same rank; the update methods only lower them,
   * and updateLowIndex keeps lowerBound at or below lowIndex.
   */
  private int rank = -1;
  private int lowIndex = Integer.MAX_VALUE;
  private int lowerBound = Integer.MAX_VALUE;

  /** edges fixed on node */
  private CircularList fixedEdges = new CircularList();

  /** paths added through addPendingEdge, created on first use */
  private CoordinateList pendingEdges;

  /** parent path end */
  private PathEnd parent = null;

  private CoordinateList incidentEdges = new CoordinateList();

  private CoordinateList edgeTargets = new CoordinateList();


  private CoordinateList shadowEdges = null;


  /**
   * startEnd becomes the parent, from which getParentRank reads the rank.
   */
  SearchNode(Node node, int rank, PathEnd startEnd) {
    this.graphNode = node;

    this.rank = rank;
    this.lowIndex = rank;
    this.lowerBound = rank;
    this.parent = startEnd;
  }

  @Override
  public String toString() {
    // chain is inherited; without one, only the rank is printed.
    if (chain != null) {
      return String.valueOf(getRank()) + ": " + chain.toString();
    }
    return String.valueOf(getRank());

  }

  @Override
  String shortString() {
    return String.valueOf(getRank());
  }

  @Override
  SearchNode asSearchNode() {
    return this;
  }

  /**
   * Both state lookups delegate to the fixed-edge list.
   */
  PathState headState(SearchPath path) {
    return fixedEdges.headStateOf(path);
  }

  PathState tailState(SearchPath path) {
    return fixedEdges.tailStateOf(path);
  }

  CircularList getFixedEdges() {
    return fixedEdges;
  }

  CoordinateList getIncidentEdges() {
    return incidentEdges;
  }

  /**
   * Merges the path at {@code thisSide} with the path at this element's {@code thatSide}.
   *
   * @return the path end created by {@link LayoutCore#mergePath}
   */
  PathEnd mergePath(SearchPath path, int thisSide, int thatSide) {
    final boolean TRACE  = LabelLayoutGraph.TRACE;

    // thisSide ^ 1 flips between sides 0 and 1, e.g. 1 becomes 0, so each side is looked up from
    // the other element's viewpoint.
    PathEnd consumedEnd = path.getEnd(thisSide);
    SearchElement consumed = consumedEnd.getOtherSide(path);
    int consumedSide = consumed.sideOf(consumedEnd, thisSide ^ 1);

    PathEnd mergeEnd = getEnd(thatSide);
    SearchElement merge = mergeEnd.getOtherSide(this);
    PathEnd mergeHead = merge.getHead();
    int mergeSide = merge.sideOf(mergeEnd, thatSide ^ 1);

    // The new end's length is the sum of both ends' lengths.
    PathEnd newEnd = LayoutCore.mergePath(consumed, merge, consumedSide,
                                                        mergeSide, consumedEnd.getLength() + mergeEnd.getLength());
      
    // The merged element's previous head is attached again at the side where the merge happened.
    if (mergeHead != null) {
      if (mergeSide == 0) {
        merge.attachLow(mergeHead);
      } else if (mergeSide == 1) {
        merge.attachHigh(mergeHead);
      }
    }

    // The consumed path is disposed, and routing finishes only when both sides match.
    path.dispose();
    if (thisSide == thatSide) {
      path.finishRouting();
    }


    // A merge at side 0 adds the content at the low end and returns; otherwise it goes to the high
    // end.
    if (thatSide == 0) {
      chain.addLow(path.getContent());
      return newEnd;
    }

    chain.addHigh(path.getContent());
    return newEnd;

  }

  /**
   * The list is created on first use, so getPendingEdges returns null until a path was added.
   */
  void addPendingEdge(SearchPath path) {
    if (pendingEdges == null) {
      pendingEdges = new CoordinateList();
    }
    pendingEdges.add(path);
  }


  /**
   * Each pending path's content joins the high end of the chain, and the path is then disposed.
   */
  void releasePending() {
    final boolean TRACE  = LabelLayoutGraph.TRACE;

    if (pendingEdges != null) {
      for (Iterator i = pendingEdges.iterator(); i.hasNext();) {
        SearchPath path = (SearchPath) i.next();
        this.chain.addHigh(path.getContent());
        path.dispose();
      }
    }
  }


  CoordinateList getPendingEdges() {
    return pendingEdges;
  }

  @Override
  int getRank() {
    return rank;
  }

  /**
   * Restores the same starting state as the constructor, for reuse with a new rank and parent.
   */
  void reset(int newRank, PathEnd parent) {
    this.rank = newRank;
    this.lowIndex = newRank;
    this.lowerBound = newRank;
    this.parent = parent;
  }

  Node getGraphNode() {
    return this.graphNode;
  }

  PathEnd getParent() {
    return parent;
  }

  /**
   * Rank of the element at the other side of the parent path end, or -1 without parent.
   */
  int getParentRank() {
    // Without a parent the result is -1; otherwise it is the rank of the element at the parent's
    // other side.
    if (parent == null) {
      return -1;
    }
    return parent.getOtherSide(this).getRank();
  }


  /**
   * Example: lowIndex 5 and lowerBound 3, then update with 4, gives lowIndex 4 with lowerBound
   * still 3.
   */
  void updateLowIndex(int index) {
    lowIndex = Math.min(lowIndex, index);
    lowerBound = Math.min(lowIndex, lowerBound);
  }

  
  void updateLowerBound(int ptr) {
    lowerBound = Math.min(lowerBound, ptr);
  }

  int getLowerBound() {
    return lowerBound;
  }


  void addIncidentEdge(PathEnd edge) {
    incidentEdges.insert(edge);
  }


  CoordinateList getEdgeTargets() {
    return edgeTargets;
  }


  PathEnd firstIncident() {
    return (PathEnd) incidentEdges.first();
  }


  void addEdgeTarget(PathEnd edge) {
    edgeTargets.insert(edge);
  }


  /**
   * -1 for an empty list, otherwise the rank of the first target's element.
   */
  int getFirstTargetRank() {
    if (edgeTargets.isEmpty()) {
      return -1;
    }

    return ((PathEnd) edgeTargets.first()).getElement().getRank();
  }

  /**
   * An empty list yields Integer.MAX_VALUE rather than -1.
   */
  int getLastTargetRank() {
    if (edgeTargets.isEmpty()) {
      return Integer.MAX_VALUE;
    }

    return ((PathEnd) edgeTargets.last()).getElement().getRank();
  }

  PathEnd lastTarget() {
    if (edgeTargets.isEmpty()) {
      return null;
    }

    return (PathEnd) edgeTargets.tail();
  }

  
  PathEnd firstTarget() {
    if (edgeTargets.isEmpty()) {
      return null;
    }

    return (PathEnd) edgeTargets.first();
  }
  

  /**
   * Bounded when the low index lies below the rank or the head of the fixed list extends below it.
   */
  boolean isBoundedBy(int rankValue) {
    return (lowIndex < rankValue)
            || ((fixedEdges.getHead() != null)
                    && (fixedEdges.getHead().extendsBelow(rankValue)));
  }


  boolean isHeadOf(SearchPath path) {
    return fixedEdges.getHead() == path;
  }

  boolean hasFixedRank(int rankValue) {
    return ((fixedEdges.getTail() != null) && (fixedEdges.getTail().fixesRank(rankValue)));
  }

  /**
   * Fixed when the fixed list's tail fixes the rank or the first target has exactly that rank.
   */
  boolean isRankFixed(int rankValue) {
    return hasFixedRank(rankValue) || (getFirstTargetRank() == rankValue);
  }
  
  boolean isFree(int rankValue) {
    return !isRankFixed(rankValue) && !isBoundedBy(rankValue);
  }
  
  /**
   * Created on first use; getShadowEdges returns null until then or until setShadowEdges supplies
   * a list.
   */
  void addShadowEdge(Edge e) {
    if (shadowEdges == null) {
      shadowEdges = new CoordinateList();
    }
    
    shadowEdges.add(e);
  }
  
  CoordinateList getShadowEdges() {
    return shadowEdges;
  }

  void setShadowEdges(CoordinateList c) {
    shadowEdges = c;
  }

}
