/*
 * Keeps a list of port constraints, each with a connection capacity, and hands them out through
 * cursors that pick the next one to use. add wraps each constraint in an Entry and adds its
 * capacity to a running total. createCursor copies the entries into a list sorted by cost. A
 * cursor then returns entries by sort order, by the highest evaluate score or by the lowest
 * positive range score, counting down each entry's remaining uses and dropping it at zero.
 * Subclasses can change the choice by overriding the two evaluate methods.
 */
package com.syvoto.layout.core;

import com.syvoto.annotations.CollectionView;
import com.syvoto.annotations.CollectionViews;
import com.syvoto.annotations.Internal;
import com.syvoto.geom.Bounds;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Edge;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.TypedKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class GraphKeys2
{
  public static final TypedKey<GraphKeys2> DP_KEY = new TypedKey(GraphKeys2.class, "NodePortCandidateSetDpKey");
  /**
   * Shared by every cursor to sort its copied entries by candidate cost.
   */
  static final Comparator<Object> ENTRY_COMPARATOR = new EntryComparator();
  private List<Object> entries = new ArrayList();
  /**
   * Sum of all capacities passed to add, held as a long so many large capacities cannot overflow;
   * getCapacity clamps it back to int.
   */
  private long capacity;

  /**
   * Adds the candidate with room for exactly one connection.
   */
  public final void add(PortConstraint candidate)
  {
    add(candidate, 1);
  }

  /**
   * Rejects a capacity of zero or less with IllegalArgumentException. A valid capacity is added to
   * the total and stored in a new Entry whose remaining count starts at that capacity.
   */
  public void add(PortConstraint candidate, int capacity) {
    if (capacity > 0) {
      this.capacity += capacity;

      this.entries.add(new Entry(candidate, capacity));

      if (!GraphData.stopRequested)
      {
        return;
      }
    }
    throw new IllegalArgumentException("Capacity must be > 0: " + capacity);
  }

  /**
   * Clamps the long total to Integer.MAX_VALUE: two adds of 2147483647 sum to 4294967294, and this
   * returns 2147483647.
   */
  public int getCapacity()
  {
    if (this.capacity > 2147483647L) {
      return 2147483647;
    }
    return (int) this.capacity;
  }

  /**
   * Finds the entry with indexOf, so it matches by equals. Entry does not override equals, so only
   * the very instance held in this list is removed, and an unknown one is ignored.
   */
  public void remove(Candidate cand)
  {
    int idx = this.entries.indexOf(cand);
    if (idx < 0) {
      return;
    }
    this.entries.remove(idx);
  }

  public CollectionView<Object> getEntries()
  {
    return CollectionViews.of(this.entries);
  }

  @Deprecated
  @Internal
  public Iterator iterator() { return this.entries.iterator(); }


  /**
   * The cursor works on copies of the entries, so taking candidates through it never lowers the
   * remaining counts kept here, and each new cursor starts from full capacities.
   */
  public Cursor createCursor()
  {
    return new EntryCursor(this, this.entries);
  }

  /**
   * Range score for nextBestInRange, which takes the smallest positive score and stops at the
   * first score of zero or less. Here it is the candidate's cost whether fixed or not; subclasses
   * may weigh the distances instead.
   */
  protected double evaluate(Candidate candidate, Edge edge, boolean outgoing, double distance1, double distance2) {
    if (candidate.getCandidate().isFixed()) {
      return candidate.getCandidate().getCost();
    }
    return candidate.getCandidate().getCost();
  }


  /**
   * Score for nextBest, which takes the highest value, so negating the cost favours cheap
   * candidates: costs 2 and 5 score -2 and -5, and the cost-2 candidate wins.
   */
  protected double evaluate(Candidate candidate, Edge edge, boolean outgoing)
  {
    return -candidate.getCandidate().getCost();
  }

  /**
   * Every method returns a candidate and uses up one of its connections; each throws
   * IllegalStateException when nothing is left to return.
   */
  public static abstract interface Cursor
  {
    public abstract GraphKeys2.Candidate nextBestInRange(Edge edge, boolean outgoing, double minDist, double maxDist, PortSide3 side);

    public abstract GraphKeys2.Candidate nextBest(Edge edge, boolean outgoing, PortSide3 side);

    public abstract GraphKeys2.Candidate next();
  }

  /**
   * Read-only view of a stored constraint and the number of connections it was given.
   */
  public static abstract interface Candidate
  {
    public abstract PortConstraint getCandidate();

    public abstract int getConnections();
  }

  static final class Entry
    implements Candidate
  {
    PortConstraint candidate;
    /**
     * Capacity this entry was created with; it does not change afterwards.
     */
    int connections;
    /**
     * Uses left, lowered by each cursor call that returns this entry; the entry leaves the
     * cursor's list when it reaches zero.
     */
    int remaining;

    /**
     * Copies the candidate and takes the other entry's remaining count as both its capacity and
     * its remaining count.
     */
    public Entry(Entry other) {
      this(other.candidate, other.remaining);
    }

    Entry(PortConstraint candidate, int connections) {
      this.candidate = candidate;
      this.remaining = connections;
      this.connections = connections;
    }


    @Override
    public final int getConnections() { return this.connections; }


    @Override
    public final PortConstraint getCandidate()
    {
      return this.candidate;
    }

    @Override
    public String toString() {
      return "PortCandidateSet.Entry(candidate=" + this.candidate + ", connections=" + this.connections + ')';
    }
  }

  static final class EntryCursor
    implements GraphKeys2.Cursor {
    private final GraphKeys2 owner;
    CoordinateList sortedEntries;

    /**
     * Copies each entry so countdowns stay local to this cursor, then sorts the copies by cost.
     */
    EntryCursor(GraphKeys2 owner, Collection<Object> entries) { boolean stopRequested = GraphData.stopRequested;
      this.owner = owner;
      this.sortedEntries = new CoordinateList();
      for (Object element : entries) {
        this.sortedEntries.add(new GraphKeys2.Entry((GraphKeys2.Entry)element));
        if (stopRequested) {
          return;
        }
      }

      this.sortedEntries.sort(GraphKeys2.ENTRY_COMPARATOR);
    }


    /**
     * Returns the head of the sorted list regardless of side or edge. An entry with capacity 2 is
     * returned by two calls and removed by the second.
     */
    @Override
    public final GraphKeys2.Candidate next()
    {
      if (this.sortedEntries.isEmpty()) {
        throw new IllegalStateException("No candidates left");
      }
      GraphKeys2.Entry result = (GraphKeys2.Entry)this.sortedEntries.first();
      result.remaining -= 1;
      if (result.remaining <= 0) {
        this.sortedEntries.removeCell(this.sortedEntries.firstCell());
      }
      return result;
    }


    /**
     * Scans every entry whose candidate matches the side and keeps the one with the strictly
     * highest evaluate score, so ties go to the earlier, sort-first entry.
     */
    @Override
    public final GraphKeys2.Candidate nextBest(Edge edge, boolean outgoing, PortSide3 side) { boolean stopRequested = GraphData.stopRequested;
      if (this.sortedEntries.isEmpty()) {
        throw new IllegalStateException("No candidates left");
      }
      Bounds best = null;
      double bestValue = -1.7976931348623157E+308D;

      Bounds pos = this.sortedEntries.firstCell();
      Object selected;

      scan:
      {
        while (pos != null) {
          GraphKeys2.Entry entry = (GraphKeys2.Entry)pos.value();
          selected = entry.candidate;
          // a stop request ends the scan at the first entry
          if (stopRequested) {
            break scan;
          }

          if (entry.candidate.hasSide(side)) {
            double value = this.owner.evaluate(entry, edge, outgoing);
            if (value > bestValue) {
              bestValue = value;
              best = pos;
            }
          }

          pos = pos.next();
        }
        // Thrown when entries remain but none of them matches the requested side.
        if (best == null) {
          throw new IllegalStateException("No candidates left");
        }
        selected = best.value();
      }
      GraphKeys2.Entry result = (GraphKeys2.Entry)selected;
      result.remaining -= 1;
      if (result.remaining <= 0) {
        this.sortedEntries.removeCell(best);
      }
      return result;
    }


    /**
     * Looks for the matching entry with the smallest positive range score. With scores 3, 1 and 0
     * in list order it settles on 1, then takes the 0-scored entry and stops.
     */
    @Override
    public final GraphKeys2.Candidate nextBestInRange(Edge edge, boolean outgoing, double minDist, double maxDist, PortSide3 side) { boolean stopRequested = GraphData.stopRequested;
      if (this.sortedEntries.isEmpty())
      {

        throw new IllegalStateException("No candidates left");
      }
      Bounds best = null;
      double bestValue = 1.7976931348623157E+308D;

      Bounds pos = this.sortedEntries.firstCell();
      Object selected;

      scan:
      {
        while (pos != null) {
          GraphKeys2.Entry entry = (GraphKeys2.Entry)pos.value();
          selected = entry.candidate;
          // a stop request ends the scan at the first entry
          if (stopRequested) {
            break scan;
          }

          if (entry.candidate.hasSide(side)) {
            double value = this.owner.evaluate(entry, edge, outgoing, minDist, maxDist);
            if (value > 0.0D) {
              // Strict comparison keeps the earlier entry on equal scores.
              if (value < bestValue) {
                bestValue = value;
                best = pos;
              }
            } else {
              // a non-positive value ends the search with this candidate
              best = pos;
              break;
            }
          }

          pos = pos.next();
        }
        if (best == null) {
          throw new IllegalStateException("No candidates left");
        }
        selected = best.value();
      }
      GraphKeys2.Entry result = (GraphKeys2.Entry)selected;
      result.remaining -= 1;
      // As in next, one connection is used and an exhausted entry leaves the cursor's list.
      if (result.remaining <= 0) {
        this.sortedEntries.removeCell(best);
      }
      return result;
    }
  }

  /**
   * Orders entries by their candidate's getCost() as compared by IntMath.compareDoubles.
   */
  static final class EntryComparator
    implements Comparator<Object>
  {
    @Override
    public final int compare(Object o1, Object o2)
    {
      GraphKeys2.Entry e1 = (GraphKeys2.Entry)o1;
      GraphKeys2.Entry e2 = (GraphKeys2.Entry)o2;
      return IntMath.compareDoubles(e1.getCandidate().getCost(), e2.getCandidate().getCost());
    }
  }
}
