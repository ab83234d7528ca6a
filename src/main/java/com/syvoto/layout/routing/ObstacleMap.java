/*
 * Turns a free region and a list of obstacle boxes, both in model coordinates, into grid
 * rectangles sized for one item, then answers whether a grid point can hold that item's center.
 * expandBoxes must run before containsPoint, isEmpty and cellDistance give useful answers, since
 * until then cellRect is null and innerBoxes is empty. Each obstacle is grown by half the item
 * size on every side, so a center inside a grown box means the item overlaps the obstacle.
 */
package com.syvoto.layout.routing;

import com.syvoto.geom.Bounds2;
import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Point;

/**
 * Grid-based containment test for a free region and a set of obstacle boxes.
 */
class ObstacleMap {
  /**
   * Converts the free region and the obstacle boxes to grid rectangles for an item of the given
   * size.
   */
  void expandBoxes(Bounds2 size, double gridResolution) {
    // The half sizes pull the free region inward and push each obstacle outward, so later tests
    // only need to look at the item's center.
    double halfWidth = size.getWidth() / 2;
    double halfHeight = size.getHeight() / 2;
    freeRegion:
    if (bounds != null) {
      // When MODE is 0 the first candidate that fits is kept: the whole interior if both width and
      // height fit, else the bottom edge if only the width fits, else the vertical center line if
      // only the height fits; if nothing fits, cellRect becomes null and isEmpty reports true.
      if (size.getWidth() <= bounds.getWidth() && size.getHeight() <= bounds.getHeight()) {
        // central location
        cellRect = toGrid(new Bounds2(bounds.getX() + halfWidth, bounds.getY() + halfHeight,
            bounds.getWidth() - size.getWidth(), bounds.getHeight() - size.getHeight()),
            gridResolution, false);
        if (Constants.MODE == 0) {
          break freeRegion;
        }
      }
      if (size.getWidth() <= bounds.getWidth()) {
        // at the bottom
        Bounds2 proposalRect = new Bounds2(bounds.getX() + halfWidth, bounds.getY()
            + bounds.getHeight(), bounds.getWidth() - size.getWidth(), 0);
        cellRect = toGrid(proposalRect, gridResolution, false);
        if (Constants.MODE == 0) {
          break freeRegion;
        }
      }
      if (size.getHeight() <= bounds.getHeight()) {
        // on the vertical center line
        cellRect = toGrid(new Bounds2(bounds.getX() + bounds.getWidth() / 2, bounds.getY()
            + halfHeight, 0, bounds.getHeight() - size.getHeight()), gridResolution, false);
        if (Constants.MODE != 0) {
          cellRect = null;
        }
      } else {
        cellRect = null;
      }
    }
    if (outerBoxes != null) {
      CoordinateIterator it = outerBoxes.cursor();
      for (; it.ok(); it.next()) {
        Bounds2 box = (Bounds2) it.current();
        // Example: box (10, 10, 20, 20) and an item of size 6 by 4 give (7, 8, 26, 24).
        Bounds2 refined = new Bounds2(box.getX() - halfWidth, box.getY() - halfHeight, box
            .getWidth()
            + size.getWidth(), box.getHeight() + size.getHeight());
        // Boxes are only appended here, so a second call adds to the boxes from the first call.
        innerBoxes.add(toGrid(refined, gridResolution, true));
        if (Constants.MODE != 0) {
          return;
        }
      }
    }
  }

  /**
   * Converts a floating point rectangle to an integer grid rectangle.
   * 
   * @param coords
   *          An axes rectangle in model coordinates.
   * @param res
   *          The grid resolution.
   * @param includeBoundary
   *          Whether to return an enclosing rectangle (true) or an enclosed one (false).
   * @return The according integer coordinates in the grid.
   */
  final static Bounds2 toGrid(Bounds2 coords, final double res,
      final boolean includeBoundary) {
    if (coords == null) {
      return null;
    }
    // Example with res 10 and (5, 12, 23, 8): enclosing gives (0, 1, 4, 2); enclosed gives (1, 2,
    // 1, 1), with width and height never below 1 even for input narrower than a cell.
    if (includeBoundary) {
      return new Bounds2((int) Math.floor(coords.x / res), (int) Math.floor(coords.y / res),
          (int) Math.ceil(coords.width / res) + 1, (int) Math.ceil(coords.height / res) + 1);
    } else {
      return new Bounds2((int) Math.ceil(coords.x / res), (int) Math.ceil(coords.y / res),
          Math.max(1, (int) Math.floor(coords.width / res) - 1), Math.max(1,
              (int) Math.floor(coords.height / res) - 1));
    }
  }

  public boolean marked = false;

  // in model coordinates
  public Bounds2 bounds = null;

  // in model coordinates
  public CoordinateList outerBoxes = new CoordinateList();

  // in grid coordinates
  private CoordinateList innerBoxes = new CoordinateList();

  // in grid coordinates
  private Bounds2 cellRect = null;

  // whether the free region restricts containment
  private boolean enabled = true;

  boolean isEmpty() {
    // Also true before expandBoxes has run, because cellRect starts out null.
    return bounds != null && cellRect == null;
  }

  int cellDistance() {
    if (cellRect != null) {
      // Diagonal of the cell rectangle rounded up, e.g. 3 by 4 gives 5; without a cell rectangle
      // the result is Integer.MAX_VALUE, so any real distance compares smaller.
      return (int) Math.ceil(Math.sqrt(cellRect.getWidth() * cellRect.getWidth()
          + cellRect.getHeight() * cellRect.getHeight()));
    }
    return Integer.MAX_VALUE;
  }

  /**
   * Tests containment in the representative grid region; points inside an obstacle box are
   * rejected.
   */
  boolean containsPoint(final Point p) {
    boolean test;
    check:
    {
      if (innerBoxes != null) {
        CoordinateIterator it = innerBoxes.cursor();
        while (it.ok()) {
          test = rectContains((Bounds2) it.current(), p);
          if (Constants.MODE != 0) {
            break check;
          }
          if (test) {
            return false;
          }
          it.next();
          if (Constants.MODE != 0) {
            break;
          }
        }
      }
      // A disabled map, or one with no cell rectangle, accepts every point that no obstacle box
      // holds.
      test = getEnabled();
    }
    if (test && cellRect != null) {
      return rectContains(cellRect, p);
    }
    return true;
  }

  private static boolean rectContains(final Bounds2 rect, final Point p) {
    // All four edges count as inside, and p is compared directly with grid rectangles, so it must
    // be given in grid units.
    return p.x >= rect.x && p.x - rect.x <= rect.width && p.y >= rect.y
        && p.y - rect.y <= rect.height;
  }

  public boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(boolean value) {
    enabled = value;
  }
}
