/*
 * Keeps per-edge and per-node routing records for a face graph. Each edge gets an InfoNode and
 * each node a NodeInfo holding in and out edge lists and a side code. Both are created on first
 * access in maps taken from the GraphData passed to the constructor, and writeBackFaces releases
 * those maps. Most edge getters first follow the layout's redirect when the edge is marked
 * redirected, so they read the record of the redirect target. resetNode or initAllNodes fill the
 * node lists from the cyclic NodeOrdering, and sortNodeEdges then reorders each node's out-edges
 * by those lists. Most methods cast layout to FaceGraph, so setLayout must receive one before they
 * run.
 */
package com.syvoto.layout.labeling;

import com.syvoto.layout.core.GraphData;
import com.syvoto.geom.Bounds;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import java.util.Comparator;

class LabelEnvironment
{
  /**
   * Source of both record maps; splitEdge also creates its copies in this graph.
   */
  NodeComparator graph;
  LabelLayoutGraph layout;
  private NodeOrdering ordering;
  private DataMap faceList;
  private EdgeMap infoMap;
  /**
   * Built once and shared: applyFaceMapper gives it to the layout and findPaths passes it to
   * tracePaths, and it answers each edge with getOppositeFace.
   */
  private final FaceFunction faceMapper;

  public LabelEnvironment(GraphData data, NodeOrdering cyclicOrder)
  {
    // The mapper is created before graph and ordering are assigned, which works because it reads
    // them only when mapEdge is called.
    this.faceMapper = new FaceMapper(this);

    this.graph = data;
    this.ordering = cyclicOrder;

    // The node map holds NodeInfo and the edge map InfoNode values; both stay allocated until
    // writeBackFaces disposes them.
    faceList = data.createNodeMap();
    infoMap = data.createEdgeMap();
  }

  public LabelLayoutGraph getLayout()
  {
    return layout;
  }

  public void setLayout(LabelLayoutGraph extra)
  {
    this.layout = extra;
  }

  /**
   * Every accessor reads faceList or infoMap, so call this only after the last use of this
   * environment.
   */
  public void writeBackFaces()
  {
    graph.disposeNodeMap(faceList);
    graph.disposeEdgeMap(infoMap);
  }

  public NodeOrdering getOrdering()
  {
    return ordering;
  }

  public NodeComparator getGraph()
  {
    return graph;
  }

  public boolean isRedirected(Edge edge)
  {
    return ((FaceGraph) layout).isRedirected(edge);
  }

  public void setRedirected(Edge edge, boolean redirected)
  {
    ((FaceGraph) layout).setRedirected(edge, redirected);
  }

  public DummyNode getPathOf(Edge edge)
  {
    return ((FaceGraph) layout).getPathOf(edge);
  }

  public Edge getRedirect(Edge edge)
  {
    return ((FaceGraph) layout).getRedirect(edge);
  }

  public void setRedirect(Edge e, Edge real)
  {
    ((FaceGraph) layout).setRedirect(e, real);
  }

  public EdgeRouteCursor getRouteOrder()
  {
    return layout.routeCursor();
  }

  public void applyFaceMapper()
  {
    ((FaceGraph) layout).setFaceMapper(faceMapper);
  }

  /**
   * bends goes into bendData, the slot that setCrossBends and setLink also write, so the last of
   * the three setters wins; routed records whether the slot currently holds route bends.
   */
  public void setBends(Edge edge, EdgeList bends)
  {
    if (bends != null) setRouted(edge, true);
    else
    {
      setRouted(edge, false);
      if (LabelLayoutGraph.cancelled) setRouted(edge, true);
    }
    getInfo(edge).bendData = bends;
  }

  /**
   * For a redirected edge this returns the bends of its redirect target, and null unless that
   * target is marked routed.
   */
  public EdgeList getBends(Edge edge)
  {
    if (((FaceGraph) layout).isRedirected(edge))
    {
      edge = ((FaceGraph) layout).getRedirect(edge);
    }

    if (!isRouted(edge)) return null;

    return (EdgeList) getInfo(edge).bendData;
  }

  public void setNextFace(Edge edge, Edge nextFace)
  {
    getInfo(edge).nextFace = nextFace;
  }

  public Edge getNextFace(Edge edge)
  {
    if (((FaceGraph) layout).isRedirected(edge))
    {
      edge = ((FaceGraph) layout).getRedirect(edge);
    }
    return getInfo(edge).nextFace;
  }

  /**
   * Reads the next-face edge of the redirect-resolved edge and returns that edge's bends, or null
   * when no next face has been set.
   */
  public EdgeList getNextBends(Edge edge)
  {
    if (((FaceGraph) layout).isRedirected(edge))
    {
      edge = ((FaceGraph) layout).getRedirect(edge);
    }
    Edge nextFace = getNextFace(edge);
    if (nextFace != null)
    {
      return getBends(nextFace);
    }
    return null;
  }

  /**
   * edgeList is a cell of some list: the first edge is the value of the cell before it, and
   * getLastEdge uses the cell after it; either returns null when the cell or that neighbour is
   * absent.
   */
  public Edge getFirstEdge(Edge edge)
  {
    if (((FaceGraph) layout).isRedirected(edge))
    {
      edge = ((FaceGraph) layout).getRedirect(edge);
    }
    Bounds first = getInfo(edge).edgeList;
    if (first == null)
    return null;
    first = first.prev();
    if (first == null) return null;
    return (Edge) first.value();
  }

  public Edge getLastEdge(Edge edge)
  {
    if (((FaceGraph) layout).isRedirected(edge))
    {
      edge = ((FaceGraph) layout).getRedirect(edge);
    }
    Bounds last = getInfo(edge).edgeList;
    if (last == null) return null;
    last = last.next();
    if (last == null) return null;
    return (Edge) last.value();
  }

  public void setPrevFace(Edge edge, Edge prevFace)
  {
    getInfo(edge).prevFace = prevFace;
  }

  public Edge getPrevFace(Edge edge)
  {
    if (((FaceGraph) layout).isRedirected(edge))
    {
      edge = ((FaceGraph) layout).getRedirect(edge);
    }
    return getInfo(edge).prevFace;
  }

  /**
   * Unlike getFirstEdge and getLastEdge, setEdgeList and getEdgeList do not follow redirects.
   */
  public void setEdgeList(Edge edge, Bounds cell)
  {
    getInfo(edge).edgeList = cell;
  }

  public Bounds getEdgeList(Edge edge)
  {
    return getInfo(edge).edgeList;
  }

  /**
   * The copy has the same source and target, becomes the redirect of the given edge and is
   * registered with the layout, so later redirected lookups on edge resolve to it.
   */
  public Edge splitEdge(Edge edge)
  {
    getRedirect(edge);

    Edge copy = graph.createEdge(edge.source(), edge.target());
    ((FaceGraph) layout).setRedirect(edge, copy);

    ((FaceGraph) layout).registerEdge(copy);

    return copy;
  }

  /**
   * Uses the source's out-list when the source's ordering entry is the parent of the target's
   * entry, otherwise its in-list, and returns the edge following edge's redirect in that list.
   */
  public Edge getOppositeFace(Edge edge)
  {
    TreeNodeItem onLeft = ordering.sideOf(edge.source());
    TreeNodeItem onRight = ordering.sideOf(edge.target());

    Edge redir = getRedirect(edge);
    EdgeList faces;
    if (onLeft == onRight.parent())
    {
      faces = getOutEdges(edge.source());
      if (LabelLayoutGraph.cancelled) faces = getInEdges(edge.source());
    }
    else
    {
      faces = getInEdges(edge.source());
    }
    return (Edge) faces.next(faces.cellOf(redir)).value();
  }

  public void markVisited(Edge edge)
  {
    getInfo(edge).visited = true;
  }

  public boolean isVisited(Edge edge)
  {
    return getInfo(edge).visited;
  }

  public void markLocked(Edge edge)
  {
    getInfo(edge).locked = true;
  }

  public boolean isLocked(Edge edge)
  {
    return getInfo(edge).locked;
  }

  /**
   * markHidden and isHidden use the merged flag, while markMerged and isMerged use the pinned
   * flag; each pair must keep using the same field.
   */
  public void markHidden(Edge edge)
  {
    getInfo(edge).merged = true;
  }

  public boolean isHidden(Edge edge)
  {
    return getInfo(edge).merged;
  }

  public void markMerged(Edge edge)
  {
    getInfo(edge).pinned = true;
  }

  public boolean isMerged(Edge edge)
  {
    return getInfo(edge).pinned;
  }

  public void markReversed(Edge edge)
  {
    getInfo(edge).reversed = true;
  }

  public boolean isReversed(Edge edge)
  {
    return getInfo(edge).reversed;
  }

  /**
   * Depth starts at 0 in a fresh record and has no bound, so more decrements than increments make
   * it negative.
   */
  public void incrementDepth(Edge edge)
  {
    getInfo(edge).depth++;
  }

  public void decrementDepth(Edge edge)
  {
    getInfo(edge).depth--;
  }

  public void setDepth(Edge edge, int value)
  {
    getInfo(edge).depth = value;
  }

  public int getDepth(Edge edge)
  {
    return getInfo(edge).depth;
  }

  public void setRouted(Edge edge, boolean flag)
  {
    getInfo(edge).routed = flag;
  }

  public boolean isRouted(Edge edge)
  {
    return getInfo(edge).routed;
  }

  public void setEndpoint(Edge edge, boolean flag)
  {
    getInfo(edge).endpoint = flag;
  }

  public boolean isEndpoint(Edge edge)
  {
    return getInfo(edge).endpoint;
  }

  public void setCrossing(Edge edge, boolean flag)
  {
    getInfo(edge).crossing = flag;
  }

  public boolean isCrossing(Edge edge)
  {
    return getInfo(edge).crossing;
  }

  /**
   * Cross bends share bendData with setBends and setLink; crossing marks that the slot holds them,
   * and getCrossBends does not follow redirects.
   */
  public void setCrossBends(Edge edge, EdgeList crossBends)
  {
    if (crossBends != null) getInfo(edge).crossing = true;
    else
    {
      getInfo(edge).crossing = false;
      if (LabelLayoutGraph.cancelled) getInfo(edge).crossing = true;
    }
    getInfo(edge).bendData = crossBends;
  }

  public EdgeList getCrossBends(Edge edge)
  {
    if (!getInfo(edge).crossing) return null;
    return (EdgeList) getInfo(edge).bendData;
  }

  /**
   * The cast relies on endpoint being true only while bendData holds an Edge, as setLink leaves
   * it.
   */
  public Edge getLink(Edge edge)
  {
    if (!getInfo(edge).endpoint) return null;
    return (Edge) getInfo(edge).bendData;
  }

  public void setLink(Edge edge, Edge e)
  {
    if (e != null) getInfo(edge).endpoint = true;
    else
    {
      getInfo(edge).endpoint = false;
      if (LabelLayoutGraph.cancelled) getInfo(edge).endpoint = true;
    }
    getInfo(edge).bendData = e;
  }

  /**
   * A record is created and stored on the first lookup, so flags on an untouched edge read false,
   * depth 0 and references null.
   */
  private InfoNode getInfo(Edge edge)
  {
    InfoNode info = (InfoNode) infoMap.get(edge);
    if (info == null)
    {
      info = createInfo();
      infoMap.put(edge, info);
    }
    return info;
  }

  private InfoNode createInfo()
  {
    return new InfoNode();
  }

  /**
   * The stored list itself is returned, so callers that edit it change the node's record.
   */
  public EdgeList getInEdges(Node node)
  {
    return getNodeInfo(node).inEdges;
  }

  public void setInEdges(Node node, EdgeList inEdges)
  {
    getNodeInfo(node).inEdges = inEdges;
  }

  public void removeInEdge(Node node, Edge edge)
  {
    getInEdges(node).remove(edge);
  }

  /**
   * redirect inserts newEdge right after oldEdge and keeps oldEdge, mirror inserts it right
   * before, and transfer inserts after and then removes oldEdge so newEdge takes its exact
   * position.
   */
  public void redirectInEdge(Node node, Edge oldEdge, Edge newEdge)
  {
    EdgeList inEdges = getInEdges(node);
    inEdges.insertAfter(newEdge, inEdges.cellOf(oldEdge));
  }

  public void mirrorInEdge(Node node, Edge oldEdge, Edge newEdge)
  {
    EdgeList inEdges = getInEdges(node);
    inEdges.insertBefore(newEdge, inEdges.cellOf(oldEdge));
  }

  public void transferInEdge(Node node, Edge oldEdge, Edge newEdge)
  {
    EdgeList inEdges = getInEdges(node);
    inEdges.insertAfter(newEdge, inEdges.cellOf(oldEdge));
    inEdges.remove(oldEdge);
  }

  /**
   * The edge was split into the chain newEdges: the first piece takes its place among its
   * source's out-edges, the last among its target's in-edges, and each inner node of the chain
   * gets the piece before it as in-edge and the piece after it as out-edge.
   */
  public void replaceEdge(Edge edge, EdgeList newEdges)
  {
    transferOutEdge(edge.source(), edge, newEdges.firstEdge());
    transferInEdge(edge.target(), edge, newEdges.lastEdge());
    // before trails the cursor by one, so the first piece sets nothing; for a chain a->x, x->y,
    // y->b node x gets in [a->x], out [x->y] and y gets in [x->y], out [y->b].
    Edge before = null;
    for (EdgeCursor ec = newEdges.cursor(); ec.ok(); ec.next())
    {
      if (before != null)
      {
        setInEdges(before.target(), new EdgeList(before));
        setOutEdges(before.target(), new EdgeList(ec.edge()));
      }
      before = ec.edge();
    }
  }

  public EdgeList getOutEdges(Node node)
  {
    return getNodeInfo(node).outEdges;
  }

  public void setOutEdges(Node node, EdgeList outEdges)
  {
    getNodeInfo(node).outEdges = outEdges;
  }

  public void removeOutEdge(Node node, Edge edge)
  {
    getOutEdges(node).remove(edge);
  }

  /**
   * Same insertion rules as the in-edge versions, applied to the out-list.
   */
  public void redirectOutEdge(Node node, Edge oldEdge, Edge newEdge)
  {
    EdgeList outEdges = getOutEdges(node);
    outEdges.insertAfter(newEdge, outEdges.cellOf(oldEdge));
  }

  public void mirrorOutEdge(Node node, Edge oldEdge, Edge newEdge)
  {
    EdgeList outEdges = getOutEdges(node);
    outEdges.insertBefore(newEdge, outEdges.cellOf(oldEdge));
  }

  public void transferOutEdge(Node node, Edge oldEdge, Edge newEdge)
  {
    EdgeList outEdges = getOutEdges(node);
    outEdges.insertAfter(newEdge, outEdges.cellOf(oldEdge));
    outEdges.remove(oldEdge);
  }

  /**
   * The order is copies of the out-list followed by the in-list; for example out [e2] and in [e1,
   * e3] sort the node's out-edges as e2, e1, e3.
   */
  public void sortNodeEdges(Node node)
  {
    EdgeList allEdges = new EdgeList();

    allEdges.addAll(new EdgeList(getOutEdges(node)));

    allEdges.addAll(new EdgeList(getInEdges(node)));

    node.sortOutEdges(new ByOrderComparator(allEdges));
  }

  /**
   * Sorting reads the current in and out lists, so run this after resetNode or initAllNodes has
   * built them.
   */
  public void computeAllNodes()
  {
	  boolean done = LabelLayoutGraph.cancelled;

	  NodeCursor nc = graph.nodes();
	  while(nc.ok())
	  {
		  Node node = nc.node();

		  sortNodeEdges(node);

		  nc.next();
		  if(done) break; 
	  }
  }

  /**
   * Side codes are 0 unassigned, 1 for A and 2 for B, matching the NodeInfo constants; a new
   * record starts at 0.
   */
  public boolean isSideA(Node node)
  {
    return getNodeInfo(node).side == 1;
  }

  public void markSideA(Node node)
  {
    getNodeInfo(node).side = 1;
  }

  public boolean isSideB(Node node)
  {
    return getNodeInfo(node).side == 2;
  }

  public void markSideB(Node node)
  {
    getNodeInfo(node).side = 2;
  }

  public int getSide(Node node)
  {
    return getNodeInfo(node).side;
  }

  public boolean isUnassigned(Node node)
  {
    return getNodeInfo(node).side == 0;
  }

  public EdgeList getGroupBends(Node node)
  {
    return getNodeInfo(node).groupBends;
  }

  public void setGroupBends(Node node, EdgeList groupBends)
  {
    getNodeInfo(node).groupBends = groupBends;
  }

  public void initAllNodes()
  {
	  boolean done = LabelLayoutGraph.cancelled;

	  NodeCursor nc = graph.nodes();
	  while(nc.ok())
	  {
		  Node node = nc.node();

		  resetNode(node);

		  nc.next();

		  if(done) break;
	  }
  }

  /**
   * Both lists are cleared first, so calling this again does not duplicate entries. Each edge is
   * classified by comparing this node's entry with the side of the edge's target.
   */
  public void resetNode(Node node)
  {
	  boolean done = LabelLayoutGraph.cancelled;

	  EdgeList inEdges = getInEdges(node);
	  inEdges.clear();

	  EdgeList outEdges = getOutEdges(node);
	  outEdges.clear();

	  Node otherNode;
	  for(EdgeCursor edgeCursor = node.outEdges((Edge) null); edgeCursor.ok(); edgeCursor.next())
	  {
		  Edge edge = edgeCursor.edge();
		  otherNode = edge.target();
		  TreeNodeItem entryOfOtherNode = ordering.sideOf(otherNode);
		  // An out-edge goes to the out-list only when this node's ordering entry is the parent of
		  // the target's entry; every other out-edge goes to the in-list.
		  if (ordering.sideOf(node) != entryOfOtherNode.parent()) {
			  inEdges.add(edgeCursor.current());
			  if (done)
				  outEdges.add(edgeCursor.current());
		  } else {
			  outEdges.add(edgeCursor.current());
		  }

		  if(done) break;
	  }
  }

  /**
   * A new node gets empty in and out lists, so the list getters do not return null unless a setter
   * stored null.
   */
  private NodeInfo getNodeInfo(Node node)
  {
    NodeInfo info = (NodeInfo) faceList.get(node);
    if (info == null)
    {
      info = new NodeInfo();
      info.outEdges = new EdgeList();
      info.inEdges = new EdgeList();
      info.side = 0;
      info.groupBends = null;
      faceList.put(node, info);
    }
    return info;
  }

  /**
   * The old path is removed from the layout's dummy nodes, and the two traces, from e and from its
   * redirect, share one marks array sized to the graph's edge count.
   */
  public DummyNode[] findPaths(DummyNode path, Edge e)
  {
    this.layout.dummyNodes.remove(path);
    DummyNode[] pos = new DummyNode[2];

    boolean[] marks = new boolean[graph.edgeCount()];
    pos[0] = ((FaceGraph) this.layout).tracePaths(e, this.faceMapper, marks);
    pos[1] = ((FaceGraph) this.layout).tracePaths(getRedirect(e), this.faceMapper, marks);
    return pos;
  }

  /**
   * When e starts at barrier its redirect is used; left is the redirect of the next in-list edge
   * at barrier after it, and right is the edge after that one.
   */
  public DummyNode[] rerouteAroundNode(DummyNode path, Edge e, Node barrier)
  {
	  boolean cancelled = LabelLayoutGraph.cancelled;
	  
    Edge realInEdge = e;
    if (e.source() == barrier) {
      realInEdge = getRedirect(e);
    }
    EdgeList inEdges = getInEdges(barrier);
    Bounds enc1 = inEdges.next(inEdges.cellOf(realInEdge));
    Edge left = getRedirect((Edge) enc1.value());

    Bounds enc2 = inEdges.next(enc1);
    Edge right = (Edge) enc2.value();

    // find the path edge running from the left edge's target to the right edge's source
    Edge found = null;
    Edge e0;
    EdgeCursor ea = path.edges();
    // Scans the path for the edge whose source is left's target and whose target is right's
    // source, then switches to that edge's redirect.
    while (true)
    {
      if (ea.ok())
      {
        found = ea.edge();
        e0 = found;
        if (cancelled)
          break;
        if (e0.target() != right.source() || found.source() != left.target())
        {
          ea.next();
          if (!cancelled)
            continue;
        }
      }
      e0 = getRedirect(found);
      break;
    }

    // The redirect is replaced in its own path by left and right, both are assigned to that path,
    // and then the original path is retraced.
    Edge oldEdge = e0;
    DummyNode path2 = getPathOf(oldEdge);
    path2.replaceEdge(oldEdge, left, right);
    ((FaceGraph) this.layout).setPathOf(left, path2);
    ((FaceGraph) this.layout).setPathOf(right, path2);

    return findPaths(path, e);
  }

  /**
   * Compares edges by position in order; indexOf is a linear scan, so each comparison costs up to
   * the list length.
   */
  static class ByOrderComparator
    implements Comparator<Object>
  {
    private EdgeList order;

    ByOrderComparator(EdgeList order)
    {
      this.order = order;
    }

    public int compare(Object o1, Object o2)
    {
      Edge e1 = (Edge) o1;
      Edge e2 = (Edge) o2;
      return IntMath.compare(this.order.indexOf(e1), this.order.indexOf(e2));
    }
  }

  private static class NodeInfo
  {
    static final int SIDE_UNASSIGNED = 0;
    static final int SIDE_A = 1;
    static final int SIDE_B = 2;
    int side;
    EdgeList inEdges;
    EdgeList outEdges;
    EdgeList groupBends;
  }

  /**
   * bendData holds an EdgeList for setBends or setCrossBends, or an Edge for setLink, and the
   * routed, crossing and endpoint flags tell which.
   */
  private static class InfoNode extends FaceGraph.FaceRecord
  {
    Object bendData;
    Edge nextFace;
    Edge prevFace;
    Bounds edgeList;
    boolean merged;
    boolean locked;
    boolean pinned;
    boolean reversed;
    boolean visited;
    boolean routed;
    boolean endpoint;
    boolean crossing;
    int depth = 0;
  }

  /**
   * Lets the layout request an edge's opposite face without access to this environment's maps.
   */
  private static final class FaceMapper
    implements FaceFunction
  {
    private final LabelEnvironment environment;

    public FaceMapper(LabelEnvironment environment)
    {
      this.environment = environment;
    }

    public final Edge mapEdge(Edge edge)
    {
      return environment.getOppositeFace(edge);
    }
  }
}
