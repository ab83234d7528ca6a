/*
 * Reports every pair of items whose bounding boxes overlap. It sweeps in x over sorted start and
 * end events, while an index over the y extents holds the boxes currently open. buildEvents turns
 * each box into a START event at its left edge and an END event at its right edge. sweepIntervals
 * finds the y range and feeds the events to a BucketTree; on each START the new interval is
 * queried against the open ones before it is inserted, so each pair is reported once. Throughout,
 * a snapshot of CoordinateList.stopRequested makes loops end after their first pass when it is
 * set.
 */
package com.syvoto.geom;

import java.util.Comparator;

/**
 * Represents a utility class that performs an interval sweep on a list of items.
 */
public final class IntervalSweep {

  private IntervalSweep() {
  }

  /**
   * Sweeps through all intervals in x and calls back into the visitor whenever intervals intersect.
   */
  public static final void sweepIntervals(CoordinateList items, IntervalVisitor visitor) {
  boolean a = CoordinateList.stopRequested;
    Event[] events = buildEvents(items);

    new Stopwatch();
    // Only boxes with non-negative height widen the y range. If none qualify, minY stays
    // Double.MAX_VALUE and maxY stays -Double.MAX_VALUE.
    double maxY = -Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    Bounds yNode = items.firstCell();
    while (yNode != null) {
      Item item = (Item) yNode.value();
      Bounds2 b = item.getBounds();
      double height = b.height;
      if (height >= 0) {
        minY = Math.min(minY, b.y);
        maxY = Math.max(maxY, b.y + height);
      }
      yNode = yNode.next();
      if (a)
        break;
    }

    // The tree spans the y range of all boxes, not x; its minX and maxX fields refer to this axis.
    IntervalIndex index = new BucketTree(minY, maxY, BUCKET_COUNT);

    new Stopwatch();
    int eventNumber;

    for (eventNumber = 0; eventNumber < events.length; eventNumber++) {
      Event ev = events[eventNumber];
      switch (ev.getType()) {
        // Querying before inserting keeps an interval from being reported against itself. It also
        // reports each pair only when the second of the two opens, as visit(new item, already open
        // item).
        case EventType.START:
          index.query(ev.getInterval(), visitor);
          index.insert(ev.getInterval());
          if (a) {
            index.remove(ev.getInterval());
          }
          break;
        // Removing at END closes the box. Starts sort before ends at equal x, so boxes that only
        // touch in x are still reported.
        case EventType.END:
          index.remove(ev.getInterval());
          break;
        default:
          break;
      }
      if (a)
        break;
    }
  }

  static class EventType {
    public static final int START = 0;
    public static final int END = 1;
  }

  public interface IntervalVisitor {
    void visit(Object obj1, Object obj2);
  }

  /**
   * Fifteen buckets form a complete binary tree: inner nodes 0 to 6 with children 2i+1 and 2i+2,
   * and leaves 7 to 14.
   */
  static final int BUCKET_COUNT = 15;

  static final Event[] buildEvents(CoordinateList items) {
  boolean a = CoordinateList.stopRequested;
    CoordinateList events = new CoordinateList();

    CoordinateIterator iter = items.cursor();
    while (iter.ok()) {
      Item item = (Item) iter.current();
      Bounds2 b = item.getBounds();
      double height = b.height;
      double width = b.width;
      // Boxes with negative width or height produce no events and are never reported.
      if (height < 0 || width < 0) 
        {
          iter.next();
          if (a)
            break;
          continue;
        }

      // The interval spans the box's y extent and carries the item, which is what the visitor
      // receives.
      Interval i1 = new Interval(b.y, b.y + height, item);
      Event e1 = new Event(b.x, EventType.START, i1);
      Event e2 = new Event(b.x + width, EventType.END, i1);
      events.add(e1);
      events.add(e2);

      iter.next();

      if (a)
        break;
    }

    Event[] list = new Event[events.size()];
    events.toArray(list);

    // EventOrder sorts by ascending x, with START before END at equal x; sweepIntervals relies on
    // this order.
    IntMath.sort(list, new EventOrder());

    return list;
  }

  /**
   * Index over the y intervals of the boxes currently open. query must call the visitor for every
   * stored interval that overlaps the given one.
   */
  interface IntervalIndex {
    void insert(Interval interval);

    void query(Interval interval, IntervalVisitor visitor);

    void remove(Interval interval);
  }


  static class Interval {
    final double start;
    final double end;
    final int position;
    /**
     * rest is the item handed to the visitor. node is the list node that holds this interval in
     * its bucket; insert sets it and remove needs it to unlink the interval.
     */
    Object rest;
    Bounds node;

    /**
     * Creates a new Interval.
     */
    public Interval(double b, double e, Object rest) {
      this.start = b;
      this.end = e;
      this.position = 0;
      this.rest = rest;
    }

    public Interval(double b, double e, Object rest, int position) {
      this.start = b;
      this.end = e;
      this.position = position;
      this.rest = rest;
    }
  }


  static class EventOrder implements Comparator<Object> {

    /**
     * Orders events by their x position; at the same position start events come before end events.
     */
    public int compare(Object a, Object b) {
      Event e1 = (Event) a;
      Event e2 = (Event) b;
      if (e1.getX() < e2.getX()) {
        return -1;
      } else if (e1.getX() > e2.getX()) {
        return 1;
      }
      if (e1.getType() == EventType.END && e2.getType() == EventType.START) {
        return 1;
      }
      if (e1.getType() == EventType.START && e2.getType() == EventType.END) {
        return -1;
      }
      return 0;
    }

    public boolean equals(Object obj) {
      return false;
    }
  }


  /**
   * Represents a vertical event of an interval.
   *
   */
  static class Event {
    final double x;
    final int type;
    final Interval interval;

    /**
     * Creates a new {@link Event} instance.
     */
    public Event(double x, int type, Interval interval) {
      this.interval = interval;
      this.x = x;
      this.type = type;
    }

    /**
     * Gets the x position the event is to occur.
     */
    public double getX() {
      return x;
    }

    /**
     * Gets the type of the event.
     */
    public int getType() {
      return type;
    }

    /**
     * Gets the interval the event should occur at.
     */
    public Interval getInterval() {
      return interval;
    }
  }


  /**
   * Stores intervals in a fixed binary tree of buckets. An interval moves down from the root while
   * it lies entirely below or entirely above the node's split value dx, which is half of x2 - x1
   * for the node's current range. It stays at the first node it straddles, or at a leaf. Example
   * with minX 0 and maxX 100: [10, 20] ends below 50, so it goes to node 1 with x2 = 50; it ends
   * below 25, so it goes to node 3 with x2 = 25; it straddles 12.5, so it stays in bucket 3.
   */
  static class BucketTree implements IntervalIndex {
    CoordinateList[] intervals;
    double minX;
    double maxX;
    double distance;
    int depth;
    // list nodes for reuse, chained through their item
    Bounds recycled;

    BucketTree(double minX, double maxX, int capacity) {
    boolean a = CoordinateList.stopRequested;
      intervals = new CoordinateList[capacity];
      int i = 0;
      while (i < intervals.length) {
        intervals[i] = new CoordinateList();
        i++;
        if (a) 
          return;
        if (a) 
          break;
      }

      this.minX = minX;
      this.maxX = maxX;
      distance = this.maxX - this.minX + 1;
      // Half the bucket count, 7 for 15 buckets: indices below it are inner nodes and the rest are
      // leaves.
      depth = intervals.length / 2;
    }

    public void insert(Interval node) {
    boolean a = CoordinateList.stopRequested;
      double x1 = minX;
      double x2 = maxX;
      int idx = 0, depth = this.depth;
      while (true) {
        // Same descent as in remove and query. The bounds never change, so an interval always
        // lands in the same bucket.
        if (idx < depth) {
          double dx = .5 * (x2 - x1);
          if (a) 
            break;
          if (node.end < dx) {
            idx = (idx << 1) + 1;
            x2 = dx;
            if (!a)
              continue;
          }
          if (node.start > dx) {
            idx = (idx << 1) + 2;
            x1 = dx;
            if (!a)
              continue;
          }
        }
        // Reuses a list node freed by remove, popping it off a chain whose links are kept in the
        // nodes' items. Repeated insert and remove calls therefore need no new list nodes.
        if (recycled != null) {
          Bounds n0 = (Bounds) recycled.value();
          recycled.setValue(node);
          intervals[idx].appendCell(recycled);
          node.node = recycled;
          recycled = n0;
          if (!a) 
            return;
        }
        break;
      }
      // Without a recycled node, the bucket creates one, and its handle is kept for remove.
      node.node = intervals[idx].addLast(node);
    }

    public void remove(Interval node) {
    boolean a = CoordinateList.stopRequested;
      double x1 = minX;
      double x2 = maxX;
      int idx = 0, depth = this.depth;
      while (true) {
        if (idx < depth) {
          double dx = .5 * (x2 - x1);
          if (a) 
            break;
          if (node.end < dx) {
            idx = (idx << 1) + 1;
            x2 = dx;
            if (!a)
              continue;
          }
          if (node.start > dx) {
            idx = (idx << 1) + 2;
            x1 = dx;
            if (!a)
              continue;
          }
        }
        // Unlinks through the handle stored by insert, so the interval must have been inserted and
        // not yet removed.
        intervals[idx].removeCell(node.node);
        break;
      }
      // Pushes the freed list node onto the recycle chain; its item now points to the previous
      // chain head.
      node.node.setValue(recycled);
      recycled = node.node;
    }

    public void query(Interval node, IntervalVisitor visitor) {
      query(node, visitor, 0, minX, maxX);
    }

    void query(Interval node, IntervalVisitor visitor, int idx, double x1, double x2) {
    boolean a = CoordinateList.stopRequested;
      double dx = .5 * (x2 - x1);
      Object rest = node.rest;
      if (idx < depth) {
        // The query lies wholly below dx, so only this bucket needs the overlap test, and only the
        // left child can hold more overlaps.
        if (node.end < dx) {
          Bounds n = intervals[idx].firstCell();
          while (n != null) {
            Interval ni = (Interval) n.value();
            if (a) 
              break;
            // Closed-interval overlap test: intervals that only share an endpoint count as
            // overlapping.
            if (ni.end >= node.start && ni.start <= node.end) {
              visitor.visit(rest, ni.rest); //intersection found
            }
            n = n.next();
            if (a)
              break;
          }
          if (a) 
            return;
          query(node, visitor, (idx << 1) + 1, x1, dx);
          return;
        }
        // Mirror case for a query wholly above dx: only the right child is searched further.
        if (node.start > dx) {
          Bounds n = intervals[idx].firstCell();
          while (n != null) {
            Interval ni = (Interval) n.value();
            if (a) 
              break;
            if (ni.end >= node.start && ni.start <= node.end) {
              visitor.visit(rest, ni.rest); //intersection found
            }
            n = n.next();
            if (a)
              break;
          }
          if (a) 
            return;
          query(node, visitor, (idx << 1) + 2, dx, x2);
          return;
        }
        // intervals stored here contain dx, so they all intersect the query
        Bounds n = intervals[idx].firstCell();
        while (n != null) {
          Interval ni = (Interval) n.value();
          visitor.visit(rest, ni.rest); //intersection found
          n = n.next();
          if (a)
            break;
        }
        if (a) 
          return;
        // A query that straddles dx may overlap intervals on both sides, so both children are
        // searched.
        query(node, visitor, (idx << 1) + 1, x1, dx);
        query(node, visitor, (idx << 1) + 2, dx, x2);
      } else {
        // Leaves have no children, so every stored interval is tested directly.
        Bounds n = intervals[idx].firstCell();
        while (n != null) {
          Interval ni = (Interval) n.value();
          if (ni.end >= node.start && ni.start <= node.end) {
            visitor.visit(rest, ni.rest);
          }
          n = n.next();
          if (a)
            break;
        }
      }
    }
  }
}
