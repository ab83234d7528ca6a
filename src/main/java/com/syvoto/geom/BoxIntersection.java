/*
 * Reports every pair of items whose bounds (RectItem.getBounds) overlap or touch, by a sweep over
 * x: the items are taken in order of their left side, and each is tested against the items whose
 * right side the sweep has not passed yet.
 */
package com.syvoto.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class BoxIntersection {
  private BoxIntersection() {
  }

  /**
   * Receives the overlapping pairs.
   */
  public interface PairHandler {
    void handle(Object first, Object second);
  }

  /**
   * Hands each overlapping pair of the RectItems in items to handler once.
   */
  public static void findIntersections(Collection<?> items, PairHandler handler) {
    List<Object[]> boxes = new ArrayList<Object[]>(items.size());
    for (Object item : items) {
      boxes.add(new Object[] {item, ((RectItem) item).rect()});
    }
    boxes.sort((a, b) -> Double.compare(((Bounds2) a[1]).getX(), ((Bounds2) b[1]).getX()));
    List<Object[]> active = new ArrayList<Object[]>();
    for (Object[] box : boxes) {
      Bounds2 r = (Bounds2) box[1];
      for (Iterator<Object[]> it = active.iterator(); it.hasNext();) {
        Object[] other = it.next();
        Bounds2 o = (Bounds2) other[1];
        if (o.getX() + o.getWidth() < r.getX()) {
          it.remove();
        } else if (o.getY() <= r.getY() + r.getHeight() && r.getY() <= o.getY() + o.getHeight()) {
          handler.handle(other[0], box[0]);
        }
      }
      active.add(box);
    }
  }
}
