/*
 * A border line: a step function over one axis, kept as segments [min, max] with a value each,
 * sorted and not overlapping (neighbours may share an end point). A tree layout keeps one per side
 * of a subtree, e.g. the bottom line maps each x to the lowest y covered there. distanceTo tells how
 * far another line lies beyond this one over the positions both cover; merge and add join lines,
 * keeping the larger value where both have one (the outer value of a bottom or right line).
 */
package com.syvoto.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Interval {
  /** min, max and value of each segment, in order of position. */
  private List<double[]> segments = new ArrayList<double[]>();

  public Interval(double min, double max, double value) {
    segments.add(new double[] {min, max, value});
  }

  /**
   * The line with this value over the whole axis.
   */
  public Interval(double value) {
    this(-Double.MAX_VALUE, Double.MAX_VALUE, value);
  }

  private Interval(List<double[]> segments) {
    this.segments = segments;
  }

  /** The start of the first segment. */
  public double getMin() {
    return segments.get(0)[0];
  }

  /** The end of the last segment. */
  public double getMax() {
    return segments.get(segments.size() - 1)[1];
  }

  /** The value of the first segment. */
  public double getValue() {
    return segments.get(0)[2];
  }

  /** The value of the last segment. */
  public double getEnd() {
    return segments.get(segments.size() - 1)[2];
  }

  /** Gives every segment this value. */
  public void setValue(double value) {
    for (double[] s : segments) {
      s[2] = value;
    }
  }

  /**
   * Adds the segment [min, max] with value, keeping the larger value where the line has one.
   */
  public void add(double min, double max, double value) {
    List<double[]> one = new ArrayList<double[]>();
    one.add(new double[] {min, max, value});
    segments = combine(segments, one, true);
  }

  /**
   * Joins other into this line, keeping the larger value where both have one.
   */
  public void merge(Interval other) {
    segments = combine(segments, other.segments, true);
  }

  /**
   * The least amount by which other's value exceeds this line's value, over the positions both
   * cover; Double.MAX_VALUE when they share none.
   */
  public double distanceTo(Interval other) {
    double result = Double.MAX_VALUE;
    List<double[]> b = other.segments;
    int j = 0;
    for (double[] s : segments) {
      while (j < b.size() && b.get(j)[1] < s[0]) {
        j++;
      }
      for (int k = j; k < b.size() && b.get(k)[0] <= s[1]; k++) {
        result = Math.min(result, b.get(k)[2] - s[2]);
      }
    }
    return result;
  }

  /**
   * A copy of this line, mirrored along the axis (position p goes to -p) if mirror is set and with
   * negated values if negate is set.
   */
  public Interval copy(boolean mirror, boolean negate) {
    List<double[]> result = new ArrayList<double[]>(segments.size());
    for (double[] s : segments) {
      double v = negate ? -s[2] : s[2];
      if (mirror) {
        result.add(0, new double[] {-s[1], -s[0], v});
      } else {
        result.add(new double[] {s[0], s[1], v});
      }
    }
    return new Interval(result);
  }

  /**
   * Widens every segment by before at its start and after at its end, so the line also covers
   * the positions that close to it; where widened segments meet, the larger value wins if
   * keepLarger is set, the smaller one otherwise.
   */
  public void extend(double before, double after, boolean keepLarger) {
    List<double[]> result = new ArrayList<double[]>();
    for (double[] s : segments) {
      List<double[]> one = new ArrayList<double[]>();
      one.add(new double[] {grow(s[0], -before), grow(s[1], after), s[2]});
      result = combine(result, one, keepLarger);
    }
    segments = result;
  }

  /**
   * Shifts the line by d along the axis.
   */
  public void move(double d) {
    for (double[] s : segments) {
      s[0] = grow(s[0], d);
      s[1] = grow(s[1], d);
    }
  }

  /** p + d, leaving the open ends of the axis where they are. */
  private static double grow(double p, double d) {
    return Math.abs(p) >= Double.MAX_VALUE ? p : p + d;
  }

  /**
   * The union of two segment lists: the axis is cut at every segment end; each cut point and each
   * range between two cuts takes the larger (or smaller) value of the segments covering it, and
   * neighbouring pieces of equal value are joined again.
   */
  private static List<double[]> combine(List<double[]> a, List<double[]> b, boolean keepLarger) {
    double[] cuts = new double[2 * (a.size() + b.size())];
    int n = 0;
    for (List<double[]> list : Arrays.asList(a, b)) {
      for (double[] s : list) {
        cuts[n++] = s[0];
        cuts[n++] = s[1];
      }
    }
    Arrays.sort(cuts, 0, n);
    List<double[]> result = new ArrayList<double[]>();
    int[] from = new int[2];
    for (int i = 0; i < n; i++) {
      if (i > 0 && cuts[i] == cuts[i - 1]) {
        continue;
      }
      int next = i + 1;
      while (next < n && cuts[next] == cuts[i]) {
        next++;
      }
      // the cut point itself, then the open range up to the next cut
      appendPiece(result, cuts[i], cuts[i], a, b, from, keepLarger);
      if (next < n) {
        appendPiece(result, cuts[i], cuts[next], a, b, from, keepLarger);
      }
    }
    return result;
  }

  private static void appendPiece(List<double[]> result, double start, double end, List<double[]> a,
      List<double[]> b, int[] from, boolean keepLarger) {
    boolean point = start == end;
    boolean covered = false;
    double value = 0;
    for (int l = 0; l < 2; l++) {
      List<double[]> list = l == 0 ? a : b;
      while (from[l] < list.size() && list.get(from[l])[1] < start) {
        from[l]++;
      }
      for (int k = from[l]; k < list.size() && list.get(k)[0] <= end; k++) {
        double[] s = list.get(k);
        boolean covers = point ? s[0] <= start && start <= s[1] : s[0] < end && start < s[1];
        if (covers) {
          value = !covered ? s[2] : keepLarger ? Math.max(value, s[2]) : Math.min(value, s[2]);
          covered = true;
        }
      }
    }
    if (!covered) {
      return;
    }
    double[] last = result.isEmpty() ? null : result.get(result.size() - 1);
    if (last != null && last[1] == start && last[2] == value) {
      last[1] = end;
    } else {
      result.add(new double[] {start, end, value});
    }
  }

  public String toString() {
    StringBuilder sb = new StringBuilder("Interval");
    for (double[] s : segments) {
      sb.append(" [").append(s[0]).append(", ").append(s[1]).append("]=").append(s[2]);
    }
    return sb.toString();
  }
}
