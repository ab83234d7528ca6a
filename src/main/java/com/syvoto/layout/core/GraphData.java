/*
 * Supplies a two-dimensional graph model on which every node and edge accessor rests on two
 * abstract lookups: getLayout for node bounds and getBends for an edge's point list. Node getters
 * read the returned BoundingBox, and node setters change it in place, so writes go straight into
 * the subclass's layout object. Edge end positions are kept in the BendList relative to the
 * centers of the end nodes and are turned into absolute points on read and write, so a node should
 * be placed before its edge ends are set. Loops over points read the static stopRequested flag
 * once at entry and, if it is set, stop after their first step. The nested helper builds and edits
 * labels on the graph returned by its getModel.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.geom.Rectangle;

import java.util.ArrayList;

/**
 * Abstraction of a 2-dimensional graph model for layout algorithms.
 * It gives access to the bounds of the nodes and to the paths of the edges,
 * and offers convenience accessors and setters on top of them.
 */
public abstract class GraphData
  extends com.syvoto.geom.NodeComparator
  implements LabelLayoutProvider
{
  /**
   * Null until the first getCache call, then holds the handler that createCache returned.
   */
  private LabelLayoutHandler cache;

  /**
   * Flag that makes the iterating methods stop after their first step.
   */
  public static boolean stopRequested;

  //~ Constructors -------------------------------------------------------------

  /**
   * Creates a new instance of GraphData.
   */
  public GraphData()
  {
  }

  /**
   * Creates a new instance of GraphData.
   * @param other the graph copy this object to
   */
  public GraphData(GraphData other)
  {
    // Passes the source graph's own node cursor on, so every node of other is handed to the copy
    // constructor below.
    this(other, other.nodes());
  }

  /**
   * Creates a new instance of GraphData.
   * @param other the graph copy this object to
   * @param copynew the Nodes to be copied
   */
  public GraphData(GraphData other, com.syvoto.geom.CoordinateIterator copynew)
  {
    // All copying is done by the superclass; cache is not carried over, so the new object builds
    // its own handler on its first getCache call.
    super(other, copynew);
  }

  //~ Methods ------------------------------------------------------------------

  /**
   * Returns the label layout handler, creating it on first use.
   */
  LabelLayoutHandler getCache()
  {
    // The field is read once into a local; while it is null, createCache runs and its result is
    // stored, so later calls return that same instance.
    LabelLayoutHandler ec = cache;
    // If createCache returns null, the field stays null and createCache runs again on the next
    // call.
    return (ec == null) ? (cache = createCache()) : ec;
  }

  /**
   * Create the cache.
   */
  protected abstract LabelLayoutHandler createCache();

  /**
   * Gets a reference to the layout object describing the specified node's shape.
   * 
   * @param nd the Node
   * @return a BoundingBox with the node layout data
   */
  public abstract BoundingBox getLayout(com.syvoto.geom.Node nd);

  /**
   * Gets a reference to the layout object describing the specified edge's path.
   * 
   * @param ed the Edge
   * @return a BendList with the edge layout data
   */
  public abstract BendList getBends(com.syvoto.geom.Edge ed);

  /**
   * Returns the layout of the given node.
   *
   * @param nodeLabelModel the node, which must be a {@link com.syvoto.geom.Node}
   * @return a BoundingBox with the node layout data
   */
  @Override
  @Deprecated @com.syvoto.annotations.Internal
  public BoundingBox getNodeLabelModel(Object nodeLabelModel)
  {
  	// An argument that is not a Node makes the cast throw ClassCastException.
  	return getLayout((com.syvoto.geom.Node)nodeLabelModel);
  }

  /**
   * Returns the bends of the given edge.
   *
   * @param edgeLabelModel the edge, which must be a {@link com.syvoto.geom.Edge}
   * @return a BendList with the edge layout data
   */
  @Override
  @Deprecated @com.syvoto.annotations.Internal
  public BendList getEdgeLabelModel(Object edgeLabelModel)
  {
  	return getBends((com.syvoto.geom.Edge)edgeLabelModel);
  }

  /**
   * Gets the Anchorables managed by the given Node.
   *
   * @param nodeLabel the node, which must be a {@link com.syvoto.geom.Node}
   * @return An array containing all <code>Anchorable</code>s associated with the given <code>Node</code>.
   */
  @Override
  @Deprecated @com.syvoto.annotations.Internal
  public Anchorable[] getNodeLabels(Object nodeLabel)
  {
  	// The result comes from getEdgesOf; an argument that is not a Node throws ClassCastException
  	// at the cast.
  	return getEdgesOf((com.syvoto.geom.Node)nodeLabel);
  }

  /**
   * Gets the EdgeLabels managed by the given Edge.
   *
   * @param graphObject the edge, which must be a {@link com.syvoto.geom.Edge}
   * @return An <code>EdgeLabel</code> array containing all <code>EdgeLabel</code> s associated with the given
   * <code>Edge</code>.
   */
  @Override
  @Deprecated @com.syvoto.annotations.Internal
  public EdgeLabel[] getEdgeLabels(Object graphObject)
  {
  	// The result comes from getNodesOf; an argument that is not an Edge throws ClassCastException
  	// at the cast.
  	return getNodesOf((com.syvoto.geom.Edge)graphObject);
  }

  /**
   * Gets the Anchorables managed by that Node.
   *
   * @param nd The Node whose Anchorables are being retrieved.
   * @return An array containing all <code>Anchorable</code>s associated with the given <code>Node</code>.
   */
  public abstract Anchorable[] getEdgesOf(com.syvoto.geom.Node nd);

  /**
   * Gets the EdgeLabels managed by that Edge.
   *
   * @param ed The Edge whose EdgeLabels are being retrieved.
   * @return An <code>EdgeLabel</code>array containing all <code>EdgeLabel</code>s associated with the given
   * <code>Edge</code>.
   */
  public abstract EdgeLabel[] getNodesOf(com.syvoto.geom.Edge ed);

  /**
   * Returns the node associated with the given <code>Anchorable</code>.
   *
   * @param anc the Anchorable whose source Node has to be retrieved
   *
   * @return com.syvoto.geom.Node the source Node related to this Anchorable
   */
  public abstract com.syvoto.geom.Node getSourceNode(Anchorable anc);

  /**
   * Returns the edge associated with the given label.
   *
   * @param lab the Label whose source Edge has to be retrieved
   *
   * @return com.syvoto.geom.Edge the source Edge related to this Label
   */
  public abstract com.syvoto.geom.Edge getEdgeFor(EdgeLabel lab);

  /**
   * Gets the x-coordinate of the center of the given node's bounds.
   *
   * @param nd the node of which to query the center point
   * @return double the x coordinate of the center
   */
  public double getCenterX(com.syvoto.geom.Node nd)
  {
    BoundingBox bounds = getLayout(nd);

    // Center is the left side plus half the width; for x = 10 and width = 30 this gives 25.
    return bounds.getX() + (bounds.getWidth() / 2.0);
  }

  /**
   * Gets the y-coordinate of the center of the given node's bounds.
   *
   * @param nd the node of which to query the center point
   * @return double the y coordinate of the center
   */
  public double getCenterY(com.syvoto.geom.Node nd)
  {
    BoundingBox bounds = getLayout(nd);

    // For y = 4 and height = 6 the center is 4 + 3 = 7.
    return bounds.getY() + (bounds.getHeight() / 2.0);
  }

  /**
   * Gets the center point of the given node's bounds.
   *
   * @param nd the node of which to query the center point
   * @return Point the 2d location of the center
   */
  public Point getCenter(final com.syvoto.geom.Node nd)
  {
    // Each coordinate does its own getLayout lookup; the Point is newly built, so changing it does
    // not move the node.
    double x = getCenterX(nd);
    double y = getCenterY(nd);
    return new Point(x, y);
  }

  /**
   * Gets the upper left horizontal coordinate of the given node.
   *
   * @param nd the node of which to query the location
   * @return double the x location of the node
   */
  public double getX(final com.syvoto.geom.Node nd)
  {
    return getLayout(nd).getX();
  }

  /**
   * Gets the upper left vertical coordinate of the given node.
   * 
   * @param nd the node of which to query the location
   * @return double the y location of the node
   */
  public double getY(final com.syvoto.geom.Node nd)
  {
    return getLayout(nd).getY();
  }

  /**
   * Gets the upper left point of the given node.
   *
   * @param nd the node of which to query the location
   * @return Point the 2d location of the node
   */
  public Point getLocation(final com.syvoto.geom.Node nd)
  {
    BoundingBox bb = getLayout(nd);
    // A new Point is built from the layout values, so changing the result leaves the node where it
    // is.
    return new Point(bb.getX(), bb.getY());
  }

  /**
   * Gets the width of the given node.
   *
   * @param nd the node of which to query the size
   * @return double the width of the node
   */
  public double getWidth(final com.syvoto.geom.Node nd)
  {
    return getLayout(nd).getWidth();
  }

  /**
   * Gets the height of the given node.
   *
   * @param nd the node of which to query the size
   * @return double the height of the node
   */
  public double getHeight(final com.syvoto.geom.Node nd)
  {
    return getLayout(nd).getHeight();
  }

  /**
   * Gets the width/height dimension of the given node.
   *
   * @param nd the Node of which to query the size
   *
   * @return Dimension the height and width of the node
   */
  public com.syvoto.geom.PortConstraint getSize(final com.syvoto.geom.Node nd)
  {
    // PortConstraint serves here as the width and height pair; setSizeFromDimension reads it back
    // the same way.
    return new com.syvoto.geom.PortConstraint(getWidth(nd), getHeight(nd));
  }

  /**
   * Get the x, y, height and width parameters of the node as a single object.
   *
   * @param nd the Node of which to query the size
   *
   * @return Bounds2 the parameters of the Node
   */
  public com.syvoto.geom.Bounds2 getBounds(final com.syvoto.geom.Node nd)
  {
    // Location and size come from separate getLayout lookups and are joined into one new Bounds2.
    return new com.syvoto.geom.Bounds2(getLocation(nd), getSize(nd));
  }

  /**
   * Moves the given node so that the center of its bounds is at the specified location.
   *
   * @param  nd the node to move
   * @param  p  new center.
   */
  public void setCenter(com.syvoto.geom.Node nd, Point p)
  {
    setCenterXY(nd, p.getX(), p.getY());
  }

  /**
   * Moves the given node so that the center of its bounds is at the specified location.
   *
   * @param  nd the node to move
   * @param  x  new x component of the center.
   * @param  y  new y component of the center.
   */
  public void setCenterXY(com.syvoto.geom.Node nd, double x, double y)
  {
    BoundingBox bounds = getLayout(nd);
    // Size is kept and only the corner moves: a center of (50, 20) with width 40 and height 10
    // puts the corner at (30, 15).
    bounds.setLocation(x - (bounds.getWidth() / 2.0), y - (bounds.getHeight() / 2.0));
  }

  /**
   * Sets the  size (width/height) of the given node.
   * 
   * @param nd the Node to set new size
   * @param x the new width
   * @param y the new height
   */
  public void setSize(com.syvoto.geom.Node nd, double x, double y)
  {
    // The size is written straight into the layout object that getLayout returns; the location is
    // not changed, so the center shifts.
    getLayout(nd).setSize(x, y);
  }

  /**
   * Sets the  size (width/height) of the given node.
   *
   * @param nd the Node to set new size
   * @param d the new size
   */
  public void setSizeFromDimension(com.syvoto.geom.Node nd, com.syvoto.geom.PortConstraint d)
  {
    setSize(nd, d.getWidth(), d.getHeight());
  }

  /**
   * Sets the new upper left coordinate of the given node's layout representation.
   * 
   * @param nd the Node to set the new location
   * @param x x-coordinate of the new location
   * @param y y-coordinate of the new location
   */
  public void setLocation(com.syvoto.geom.Node nd, double x, double y)
  {
    getLayout(nd).setLocation(x, y);
  }

  /**
   * Sets the new upper left coordinate of the given node's layout representation.
   * 
   * @param nd the Node to set the new location
   * @param newLocation the new location of the Node
   */
  public void setLocationFromPoint(com.syvoto.geom.Node nd, Point newLocation)
  {
    setLocation(nd, newLocation.getX(), newLocation.getY());
  }

  /**
   * Offsets the position of the given node relative to the current position.
   *
   * @param  gn the Node to move
   * @param  deltaX  offset to the x position of the Node
   * @param  deltaY  offset to the y position of the Node
   */
  public void moveNode(com.syvoto.geom.Node gn, double deltaX, double deltaY)
  {
    BoundingBox bb = getLayout(gn);
    // Moves relative to the current corner: (5, 5) moved by (-2, 3) ends at (3, 8).
    bb.setLocation(bb.getX() + deltaX, bb.getY() + deltaY);
  }

  /**
   * Gets a PointPath containing the bend points of the
   * specified edge. This path is returned without the first (source) and
   * last (target) point, which must be queried separately.
   * 
   * @param ed the Edge
   * @return the bend points
   */
  public com.syvoto.geom.PointPath getPathPoints(com.syvoto.geom.Edge ed)
  {
    // The flag is read once, so a change made during the loop has no effect; if it is set at
    // entry, only the first bend is copied.
    boolean stopped = stopRequested;
    BendList db = getBends(ed);

    // Capacity is sized to the bend count, since in the normal case every bend is copied.
    ArrayList points = new ArrayList(db.size());

    for (int i = 0; i < db.size(); i++) {
      points.add(db.getPoint(i));
      if (stopped) {
        break;
      }
    }

    return new com.syvoto.geom.PointPath(points);
  }

  /**
   * Retrieves the bend information for the given edge as Coordinate set.
   * This is the same sequence of points as in the <code>PointPath</code> returned
   * from <code>getPathPoints</code>.
   *
   * @param e the edge whose points to query
   *
   * @return the bend points
   */
  public com.syvoto.geom.CoordinateList getPathPointSet(com.syvoto.geom.Edge e)
  {
    // The flag is read once at entry; if it is set, the check inside the loop returns before
    // anything is added, so the list comes back empty.
    boolean shouldbreak = stopRequested;
    BendList db = getBends(e);
    com.syvoto.geom.CoordinateList coordinates = new com.syvoto.geom.CoordinateList();

    for (int i = 0; i < db.size(); i++) {
      if (shouldbreak) {
        return coordinates;
      }

      coordinates.add(db.getPoint(i));
      if (shouldbreak) {
        break;
      }
    }

    return coordinates;
  }

  /**
   * Gets a PointPath containing all geometry data of the
   * specified edge.
   * This is the complete path including source and target points,
   * while <code>getPathPoints</code> only returns
   * the intermediate path points of the edge.
   * 
   * @param ed the Edge
   * @return the complete path
   */
  public com.syvoto.geom.PointPath getFullPath(com.syvoto.geom.Edge ed)
  {
    boolean stopped = stopRequested;
    ArrayList points = new ArrayList();
    // The first entry is the absolute source position, worked out from the stored relative port or
    // from the source node's center.
    points.add(getSourcePosition(ed));

    // The intermediate points come from getPathPoints, which reads the stop flag on its own.
    com.syvoto.geom.CoordinateIterator it0 = getPathPoints(ed).typedIterator();

    do {
      // With no bends the loop ends at once, and the result is just the source and target
      // positions.
      if (!it0.ok()) {
        break;
      }

      points.add(it0.current());
      it0.next();

      if (stopped) {
        // If the flag was set at entry, the result holds the source position and at most one bend,
        // and no target position.
        return new com.syvoto.geom.PointPath(points);
      }
    } while (!stopped);

    // The target goes last, so in the normal case the order is source, bends, target.
    points.add(getTargetPosition(ed));

    return new com.syvoto.geom.PointPath(points);
  }

  /**
   * Retrieves the path information for the given edge as Coordinate set.
   * This is the same sequence of points as in the <code>PointPath</code> returned
   * from <code>getFullPath</code>.
   *
   * @param e the edge whose points to query
   * @return the complete path
   */
  public com.syvoto.geom.CoordinateList getFullPathSet(final com.syvoto.geom.Edge e)
  {
    boolean shouldbreak = stopRequested;
    com.syvoto.geom.CoordinateList coordinates = new com.syvoto.geom.CoordinateList();
    // The source position goes first, as in getFullPath.
    coordinates.add(getSourcePosition(e));

    com.syvoto.geom.CoordinateIterator it0 = getPathPoints(e).typedIterator();

    while (it0.ok()) {
      coordinates.add(it0.current());
      it0.next();

      // If the flag was set at entry, the list is returned after the first bend, without the
      // target position.
      if (shouldbreak) {
        return coordinates;
      }

      if (shouldbreak) {
        break;
      }
    }

    // In the normal case the list holds the source position, all bends, then the target position.
    coordinates.add(getTargetPosition(e));
    return coordinates;
  }

  /**
   * Sets the path for the given edge. The list specifies all points of the path
   * from source to target port.
   * 
   * @param ed the Edge
   * @param pathPoints the new path points
   */
  public void setPath(
    com.syvoto.geom.Edge ed,
    com.syvoto.geom.PointPath pathPoints
  )
  {
    // The flag is read once; if it is set, only the source and at most one bend are written, and
    // the target is not set.
    boolean stopped = stopRequested;

    BendList db = getBends(ed);
    // Old bends are removed first, so the edge ends up holding only what this path gives.
    db.clear();

    com.syvoto.geom.TypedPointCursor it = pathPoints.typedIterator();

    //the first point is the source point
    Point p = it.point();
    // setSourcePosition turns the absolute point into an offset from the source node's center and
    // stores it in the BendList that was just cleared.
    setSourcePosition(ed, p);

    // The last point is kept by reference, and the loop below stops on the identical object (==),
    // not on an equal one.
    p = pathPoints.last();

    /* set the intermediate points */
    it.next();

    // Precondition: the path has at least two points, since the loop relies on reaching the last
    // point and never tests ok().
    do {
      if (it.current() == p) {
        break;
      }

      Point current = it.point();

      // Only the coordinates are copied, so the edge does not hold the caller's Point objects.
      db.addPoint(current.getX(), current.getY());

      it.next();

      if (stopped) {
        return;
      }
    } while (!stopped);

    //the last point is the target point
    setTargetPosition(ed, p);
  }

  /**
   * Sets the path for the given edge. The list specifies all points of the path
   * from source to target port.
   * 
   * @param ed the Edge
   * @param pathPointSet the new path points given as Coordinate set
   */
  public void setPathFromSet(
    com.syvoto.geom.Edge ed,
    com.syvoto.geom.CoordinateList pathPointSet
  )
  {
    // The flag is read once at entry; if it is set, at most one bend is written and the target is
    // not set.
    boolean shouldbreak = stopRequested;

    BendList db = getBends(ed);
    db.clear();

    com.syvoto.geom.CoordinateIterator it = pathPointSet.cursor();

    //the first point is the source point
    Point p = (Point) it.current();
    // The first element must be a Point, or the cast throws ClassCastException; it is stored
    // relative to the source node's center.
    setSourcePosition(ed, p);

    // The target is kept by reference, and the loop stops when it meets this same object.
    p = (Point) pathPointSet.last();

    /* set the intermediate points */
    it.next();

    do {
      Point current = (Point) it.current();

      // An identity test, so an earlier element that is this same object ends the bends there.
      if (current == p) {
        break;
      }

      db.addPoint(current.getX(), current.getY());

      it.next();

      if (shouldbreak) {
        return;
      }
    } while (!shouldbreak);

    //the last point is the target point
    setTargetPosition(ed, p);
  }

  /**
   * Replaces the bends of the given edge with all points of the given path.
   * 
   * @param ed the Edge
   * @param pathPoints the new path points
   */
  public void appendPath(
    com.syvoto.geom.Edge ed,
    com.syvoto.geom.PointPath pathPoints
  )
  {
    // Clears the bends and then writes every point of the path as a bend, first and last included;
    // no position is turned into an offset from a node center.
    boolean stopped = stopRequested;

    BendList db = getBends(ed);
    db.clear();

    com.syvoto.geom.TypedPointCursor it = pathPoints.typedIterator();

    while (it.ok()) {
      Point current = it.point();

      // The coordinates are passed as doubles, so later changes to the path's Point objects do not
      // reach the edge.
      db.addPoint(current.getX(), current.getY());

      it.next();

      if (stopped) {
        break;
      }
    }
  }

  /**
   * Replaces the bends of the given edge with all points of the given list.
   * 
   * @param ed the Edge
   * @param pathPointSetList the new path points given as Coordinateset
   */
  public void setPathFromSetList(
    com.syvoto.geom.Edge ed,
    com.syvoto.geom.CoordinateList pathPointSetList
  )
  {
    boolean shouldbreak = stopRequested;

    BendList db = getBends(ed);
    db.clear();

    // Walks the list's cells from firstCell along succ until null; an empty list leaves the edge
    // with no bends.
    com.syvoto.geom.Bounds entry0 = pathPointSetList.firstCell();

    while (entry0 != null) {
      // Every cell value must be a Point, or the cast throws ClassCastException.
      Point current = (Point) entry0.value();
      db.addPoint(current.getX(), current.getY());

      entry0 = entry0.next();

      if (shouldbreak) {
        break;
      }
    }
  }

  /**
   * Sets the source and target ports of the given edge.
   * 
   * @param ed the Edge
   * @param sourcePort new source port
   * @param targetPort new target port
   */
  public void setPorts(
    com.syvoto.geom.Edge ed,
    Point sourcePort,
    Point targetPort
  )
  {
    // Source first, then target; each is stored as an offset from the center of its own node, so
    // both nodes should already be placed.
    setSourcePosition(ed, sourcePort);
    setTargetPosition(ed, targetPort);
  }

  /**
   * Gets the stored source port of the given edge.
   * 
   * @param ed the Edge to query
   * @return the source port
   */
  public Point getSourcePoint(
    com.syvoto.geom.Edge ed
  )
  {
    BendList db = getBends(ed);
    // Returns the stored first entry unchanged; getSourcePosition reads this entry as an offset
    // from the source node's center.
    return db.getFirst();
  }

  /**
   * Gets the stored target port of the given edge.
   * 
   * @param ed the Edge to query
   * @return the target port
   */
  public Point getTargetPoint(
    com.syvoto.geom.Edge ed
  )
  {
    BendList db = getBends(ed);
    // Returns the stored last entry unchanged; getTargetPosition reads this entry as an offset
    // from the target node's center.
    return db.getLast();
  }

  /**
   * Sets the stored source port of the given edge.
   * 
   * @param ed the Edge to set the source port to
   * @param sourcePort the new source port
   */
  public void setSourcePoint(
    com.syvoto.geom.Edge ed,
    Point sourcePort
  )
  {
    BendList db = getBends(ed);
    // Stores the point as given, without the center offset that setSourcePosition applies.
    db.addPointObject(sourcePort);
  }

  /**
   * Sets the stored target port of the given edge.
   * 
   * @param ed the Edge to set the target port to
   * @param targetPort the new target port
   */
  public void setTargetPoint(
    com.syvoto.geom.Edge ed,
    Point targetPort
  )
  {
    BendList db = getBends(ed);
    // Stored as given through insertPoint, without the center offset that setTargetPosition
    // applies.
    db.insertPoint(targetPort);
  }

  /**
   * Gets the absolute connecting location of the given edge on its source node.
   * The stored source port is relative to the source node's center;
   * if none is stored, the center itself is returned.
   *
   * @param ed the edge to query
   *
   * @return the connecting point of the edge on the source node
   */
  public Point getSourcePosition(
    com.syvoto.geom.Edge ed
  )
  {
    BendList db = getBends(ed);
    Point rel = db.getFirst();

    // A null first entry falls back to the node center; otherwise the offset is added, so center
    // (25, 7) and offset (5, -2) give (30, 5).
    if (rel == null) {
      return getCenter(ed.source());
    } else {
      return new Point(
        getCenterX(ed.source()) + rel.getX(),
        getCenterY(ed.source()) + rel.getY());
    }
  }

  /**
   * Gets the absolute connecting location of the given edge on its target node.
   * The stored target port is relative to the target node's center;
   * if none is stored, the center itself is returned.
   *
   * @param ed the edge to query
   *
   * @return the connecting point of the edge on the target node
   */
  public Point getTargetPosition(
    com.syvoto.geom.Edge ed
  )
  {
    BendList db = getBends(ed);
    Point rel = db.getLast();

    // The same rule as the source side, using the last entry and the target node's center.
    if (rel == null) {
      return getCenter(ed.target());
    } else {
      return new Point(
        getCenterX(ed.target()) + rel.getX(),
        getCenterY(ed.target()) + rel.getY());
    }
  }

  /**
   * Sets the connecting location of the given edge on its source node.
   * The absolute point is stored relative to the source node's center.
   *
   * @param ed the edge to query
   * @param p the new connecting point of the edge on the source node
   */
  public void setSourcePosition(
    com.syvoto.geom.Edge ed,
    Point p
  )
  {
    // The reverse of getSourcePosition: point (30, 5) and center (25, 7) are stored as (5, -2).
    // Moving the node later moves the end with it.
    Point rel = new Point(
        p.getX() - getCenterX(ed.source()),
        p.getY() - getCenterY(ed.source()));
    BendList db = getBends(ed);
    // Written with addPointObject, the same call setSourcePoint uses.
    db.addPointObject(rel);
  }

  /**
   * Sets the connecting location of the given edge on its target node.
   * The absolute point is stored relative to the target node's center.
   *
   * @param ed the edge to query
   * @param p the new connecting point of the edge on the target node
   */
  public void setTargetPosition(
    com.syvoto.geom.Edge ed,
    Point p
  )
  {
    // Offset from the target node's center, e.g. point (12, 9) and center (10, 10) store (2, -1).
    Point rel = new Point(
        p.getX() - getCenterX(ed.target()),
        p.getY() - getCenterY(ed.target()));
    BendList db = getBends(ed);
    // The target goes through insertPoint, while getTargetPosition reads it back with getLast.
    db.insertPoint(rel);
  }

  /**
   * Returns the set of all edges of the graph.
   *
   * @return com.syvoto.geom.EdgeList contains all edges of the graph
   */
  public com.syvoto.geom.EdgeList getNodeSet()
  {
    // Built from the edge cursor, so the list holds every edge of the graph.
    return new com.syvoto.geom.EdgeList(edges());
  }

  /**
   * Computes the bounds of this graph from the node bounds and the
   * bend points of the edges.
   * 
   * @return the bounds
   * @see #getParameters()
   */
  @Deprecated
  @com.syvoto.annotations.Internal
  public com.syvoto.geom.IntRectangle computeBounds()
  {
    // Read once; if it is set, the node loop stops before taking any node, and only the first bend
    // of the first edge is counted.
    boolean shouldbreak = stopRequested;
    double ox0 = Double.MAX_VALUE;
    double oy0 = Double.MAX_VALUE;
    // -MAX_VALUE, not Double.MIN_VALUE, which is the smallest positive double and would clamp
    // negative coordinates.
    double oy1 = -Double.MAX_VALUE;
    double ox1 = -Double.MAX_VALUE;

    for (NodeCursor citb = nodes(); citb.ok();) {
      Point loc = getLocation(citb.node());

      if (shouldbreak) {
        break;
      }

      com.syvoto.geom.PortConstraint dim = getSize(citb.node());

      ox0 = Math.min(loc.getX(), ox0);
      oy0 = Math.min(loc.getY(), oy0);
      // The right and bottom edges are location plus size, so the whole node box is covered.
      ox1 = Math.max(loc.getX() + dim.getWidth(), ox1);
      oy1 = Math.max(loc.getY() + dim.getHeight(), oy1);

      citb.next();
    }

    com.syvoto.geom.EdgeCursor ec = edges();

    while (ec.ok()) {
      // getPathPoints holds only the bends, so the source and target positions are not counted.
      com.syvoto.geom.CoordinateIterator pIter = getPathPoints(ec.edge())
          .pointsIterator();

      while (pIter.ok()) {
        com.syvoto.geom.Point p = (com.syvoto.geom.Point) pIter.current();
        ox0 = Math.min(p.getX(), ox0);
        oy0 = Math.min(p.getY(), oy0);
        ox1 = Math.max(p.getX(), ox1);
        oy1 = Math.max(p.getY(), oy1);
        pIter.next();

        if (shouldbreak) {
          break;
        }
      }

      ec.next();

      if (shouldbreak) {
        break;
      }
    }

    // Nothing was taken into account, so an empty rectangle of width and height -1 is returned.
    if ((ox0 == Double.MAX_VALUE) && (oy0 == Double.MAX_VALUE)) {
      // empty graph
      return new com.syvoto.geom.IntRectangle(0, 0, -1, -1);
    }

    // Rounds outward so the integer box encloses the real one: x from 2.5 to 7.2 becomes x 2,
    // width 6.
    ox0 = Math.floor(ox0);
    oy0 = Math.floor(oy0);
    ox1 = Math.ceil(ox1);
    oy1 = Math.ceil(oy1);
    
    // The (int) casts clamp values outside the int range to Integer.MIN_VALUE or MAX_VALUE.
    return new com.syvoto.geom.IntRectangle(
      (int) ox0,
      (int) oy0,
      (int) (ox1 - ox0),
      (int) (oy1 - oy0));
  }

  /**
   * Retrieve the bounds of the graph.
   * This rectangle will be the bounding box that covers all
   * the nodes and edge points of the graph.
   *
   * @return the bounds of the graph
   * @see #computeBounds
   */
  @Override
  public final Rectangle getParameters() {
    // Always delegates, so subclasses change the result by overriding computeBounds.
    return computeBounds();
  }

  /**
   * Wrap functionality for accessing labels{edges,node}.
   */
  abstract static class ItemCollectionHelper implements LabelLayoutHandler
  {
    /**
     * These abstract hooks read and write a graph's per-node and per-edge label arrays and tell a
     * label it has been taken out.
     */
    abstract void setEdgesOf(GraphData foi, com.syvoto.geom.Node next, Anchorable[] result);
    abstract Anchorable[] getEdgesForNode(GraphData model, com.syvoto.geom.Node node);
    abstract void setSourceOfEdge(GraphData model, Anchorable anchorable);

    abstract void setNodesOf(GraphData foi, com.syvoto.geom.Edge next, EdgeLabel[] result);
    abstract EdgeLabel[] getNodesForEdge(GraphData model, com.syvoto.geom.Edge edge);
    abstract void attachEdgeLabel(GraphData model, EdgeLabel anchorable);

    @Override
    public void removeNodeLabel(final com.syvoto.geom.Node node, final Anchorable a) {
      // Builds a copy one shorter that leaves out the first entry identical (==) to a; the flag is
      // read once, and if it is set the loop does not run and nothing changes.
      boolean stopped = stopRequested;
      GraphData graph = getModel();
      Anchorable[] arr = getEdgesForNode(graph, node);

      // A null or empty array leaves the node unchanged.
      if (arr == null || arr.length == 0) {
        return;
      }

      Anchorable[] newArr = new Anchorable[arr.length - 1];
      boolean nolabel = true;

      for (int i = 0, j = 0; i < arr.length && !stopped; ++i) {
        // Only the first match is dropped; later entries identical to a are copied like any other.
        if (nolabel & arr[i] == a) {
          nolabel = false;
          setSourceOfEdge(graph, a);
        } else if (j < newArr.length) {
          newArr[j++] = arr[i];
          if (stopped) {
            setSourceOfEdge(graph, a);
            nolabel = false;
          }
        } else {
          // Reached when the new array is full and the current entry is not a, meaning a is
          // absent: e.g. [x, y] with a = z copies x and then returns here without writing back.
          return;
        }
      }

      // The shorter array is written back only when a was found.
      if (!nolabel) {
        setEdgesOf(graph, node, newArr);
      }
    }

    @Override
    public Anchorable createNodeLabel(final com.syvoto.geom.Node node, final com.syvoto.geom.BoxPlacement box) {
      // Uses a new DefaultPortCandidateProvider as the factory.
      return createNodeLabel(node, box, new DefaultPortCandidateProvider());
    }

    @Override
    public Anchorable createNodeLabel(final com.syvoto.geom.Node node, final com.syvoto.geom.BoxPlacement box, PortCandidateProvider candfactory) {
      GraphData graph = getModel();
      PortCandidateHolder start = new PortCandidateHolder();

      start.setCandidateProvider(candfactory);
      // The factory gets the node's BoundingBox through getNodeLabelModel and builds the label's
      // parameter from the box and that layout.
      final Object anc = candfactory.getKey(box, graph.getNodeLabelModel(node));
      start.setParameter(anc);
      // The geometry comes from the box geometry, the node layout and the parameter just made; the
      // label is returned without being attached to the node.
      start.setGeometry(candfactory.createPlacement(box.getGeometry(), graph.getNodeLabelModel(node), anc));
      return start;
    }

    @Override
    public void addEdgeLabel(final com.syvoto.geom.Edge edge, final EdgeLabel l) {
      // Follows the same pattern as removeNodeLabel for edge labels: copies the array without the
      // first entry identical to l, calls attachEdgeLabel for that entry, and writes back through
      // setNodesOf only on a match.
      boolean stopped = stopRequested;
      GraphData graph = getModel();
      EdgeLabel[] arr = getNodesForEdge(graph, edge);

      if (arr == null || arr.length == 0) {
        return;
      }

      int i = 0, j = 0;
      EdgeLabel[] newArr = new EdgeLabel[arr.length - 1];
      boolean nolabel = true;

      for (; i < arr.length && !stopped; ++i) {
        if (nolabel & arr[i] == l) {
          nolabel = false;
          attachEdgeLabel(graph, l);
        } else if (j < newArr.length) {
          newArr[j++] = arr[i];
          if (stopped) {
            attachEdgeLabel(graph, l);
            nolabel = false;
          }
        } else {
          // Reached when l is not in the array, so nothing is written back.
          return;
        }
      }

      if (!nolabel) {
        setNodesOf(graph, edge, newArr);
      }
    }

    @Override
    public EdgeLabel createEdgeLabel(final com.syvoto.geom.Edge edge, final com.syvoto.geom.BoxPlacement box) {
      // Uses a new DefaultPathEdgeCreator and no LabelParams.
      return createEdgeLabel(edge, box, new DefaultPathEdgeCreator(), null);
    }

    @Override
    public EdgeLabel createEdgeLabel(final com.syvoto.geom.Edge edge, final com.syvoto.geom.BoxPlacement box, RoutingGraph routefactory,
            LabelParams params) {
      GraphData graph = getModel();
      LabelData start = new LabelData();

      start.setRoutingGraph(routefactory);
      // The parameter depends on the edge's bends and on the layouts of both end nodes, so all of
      // these should be final before the label is built.
      final Object rt = routefactory.createNodeObject(box, graph.getBends(edge),
              graph.getLayout(edge.source()),
              graph.getLayout(edge.target()));
      start.setParameter(rt);
      // The geometry is built from the same bends, layouts and parameter; the label is returned
      // without being attached to the edge.
      start.setGeometry(routefactory.createPlacement(box.getGeometry(), graph.getBends(edge), graph.getLayout(edge.source()),
              graph.getLayout(edge.target()), rt));

      // With null params the LabelData keeps whatever params it was created with.
      if (params != null) {
        start.setLabelParams(params);
      }
      return start;
    }

    @Override
    public abstract void addNodeLabel(com.syvoto.geom.Node gn, Anchorable anchorable);

    @Override
    public abstract void removeEdgeLabel(com.syvoto.geom.Edge edge, EdgeLabel label);

    /**
     * Gives the graph that every helper method above reads and edits.
     */
    @Override
    public abstract GraphData getModel();
  }

}
