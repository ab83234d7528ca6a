/*
 * Places a parent's child cells in one block and routes each outgoing edge with two bends. Child
 * cell sizes are padded by the distances, transposed unless flipped, and arranged by
 * BoundsCalculator with the scale factor and alignment. The parent cell and each child cell are
 * then moved to the arranged slots. The sizes array links two passes over the out-edges, which
 * must visit edges in the same order. If the parent has an incoming edge, the requested side then
 * pins one coordinate of its cell to that edge's target point.
 */
package com.syvoto.tree.layout;

import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;
import com.syvoto.geom.Point;
import com.syvoto.geom.Rectangle;
import com.syvoto.layout.core.Alignment;
import com.syvoto.layout.core.BendList;
import com.syvoto.layout.core.BoundsCalculator;

import java.util.Comparator;

public class EdgeLabelLayout extends AbstractLayouter implements LayoutComparable {
  /**
   * Goes through the setters, so a negative distance, a non-positive scale factor or an
   * unsupported alignment throws here.
   */
  EdgeLabelLayout(boolean flipped, double scaleFactor, TextAlignment alignment, double horizontalDistance, double verticalDistance) {
    this.flipped = flipped;
    setHorizontalDistance(horizontalDistance);
    setVerticalDistance(verticalDistance);
    setScaleFactor(scaleFactor);
    setAlignment(alignment);
  }

  /**
   * Defaults are not flipped, both distances 40, scale factor 1.0 and leading alignment; these
   * values need no validation, so the fields are set directly.
   */
  public EdgeLabelLayout() {
    this.flipped = false;
    this.horizontalDistance = 40.0;
    this.verticalDistance = 40.0;
    this.scaleFactor = 1.0;
    setAlignment(TextAlignment.LEADING);
  }

  @Override
  protected PortSide sideOf(Node parent) {
    return PortSide.fromValue(flipped ? (byte) PortSide.NORTH.getValue() : (byte) PortSide.WEST.getValue());
  }

  @Override
  protected RoutingStrategy.RoutingResult layoutAt(Node parent, PortSide bestSide) {
    // Half of each distance; with the default 40, each padded slot keeps 20 on either side of its
    // child cell.
    double cushionX = horizontalDistance * .5;
    double cushionY = verticalDistance * .5;
    graph.getNodeLabelModel(parent);
    RoutingStrategy.RoutingResult result;
    // A leaf keeps its own cell, changed only by the final side adjustment.
    if(parent.outDegree() == 0){
      result = getPortCell(parent);
    }else {
      result = getPortCell(parent);
      result.getBounds();

      // retrieve the children sizes and widen the sizes according to the specified distances
      Rectangle[] sizes = new Rectangle[parent.outDegree()];
      int i = 0;
      Rectangle bounds = new Rectangle();
      for (Edge outEdge = parent.firstOutEdge(); outEdge != null; outEdge = outEdge
          .nextOutEdge()) {
        final Node child = outEdge.target();
        RoutingStrategy.RoutingResult cr = getNodeCell(child);
        final BendList labelModel = graph.getEdgeLabelModel((Object) outEdge);
        labelModel.clear();
        RoutingStrategy.RoutingResult.Bounds r = cr.getBounds();
        // Unflipped sizes are transposed: a 30 by 50 child with both distances 40 gives a 90 by 70
        // slot instead of 70 by 90, so the arrangement runs along the other axis.
        if (flipped) {
          sizes[i++] = new Rectangle(0, 0, r.getWidth() + horizontalDistance, r.getHeight() + verticalDistance);
        } else {
          sizes[i++] = new Rectangle(0, 0, r.getHeight() + verticalDistance, r.getWidth() + horizontalDistance);
        }
      }

      // arrange the child sizes; unless flipped, the sizes are transposed
      if (flipped) {
        BoundsCalculator.arrangeInRows(sizes, bounds, scaleFactor, Alignment.forValue(alignment));
      } else {
        // The transposed frame uses the reciprocal scale factor, for example 0.5 for a factor of
        // 2.
        BoundsCalculator.arrangeInRows(sizes, bounds, 1 / scaleFactor, Alignment.forValue(alignment));
      }
      // Moves the parent cell so its minimum corner sits at the arranged origin less the cushion;
      // when unflipped, the bounds' x and y are swapped back.
      if(flipped) {
        result.translate(-result.getLeft() + bounds.getX() - cushionX , -result.getTop() + bounds.getY() - cushionY );
      } else {
        result.translate(-result.getLeft() + bounds.getY() - cushionX , -result.getTop() + bounds.getX() - cushionY );
      }

      // Walks the out-edges again in the same order as the sizing loop, so pos picks the matching
      // slot.
      int pos = 0;
      for (Edge e = parent.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        final Node child = e.target();
        final RoutingStrategy.RoutingResult cell =
            getNodeCell(child);
        Rectangle size = sizes[pos++];

        // Places the child cell at its slot plus the cushion and swaps the slot's coordinates back
        // when unflipped.
        if(flipped) {
          cell.translate(-cell.getX() + size.x + cushionX, -cell.getY() + size.y + cushionY);
        } else {
          cell.translate(-cell.getX() + size.y + cushionX, -cell.getY() + size.x + cushionY);
        }

        final BendList cellBends = graph.getEdgeLabelModel((Object) e);
        cellBends.clear();
        // Two bends give an orthogonal route: when flipped, from the source x to the slot's y and
        // then across to the child's center x; when unflipped, the same with the axes swapped.
        if(flipped) {
          cellBends.addPoint(graph.getSourcePoint(e).x, size.y);
          cellBends.addPoint(cell.getBounds().getCenterX(), size.y);
        } else {
          cellBends.addPoint(size.y, graph.getSourcePoint(e).y);
          cellBends.addPoint(size.y, cell.getBounds().getCenterY());
        }
        cell.includeBends(cellBends);
        cell.merge(graph, e);

        result.merge(cell);
      }
    }

      // With an incoming edge, EAST pins the cell's x to that edge's target point and moves y back
      // by the cushion, while SOUTH pins y and moves x back; other sides leave the cell as
      // placed.
      if (parent.inDegree() > 0) {
        final Point center = graph.getTargetPoint(parent.firstInEdge());
        switch (bestSide) {
          case EAST:
            result.translate(center.x - result.getX(), -cushionY);
            break;
          case SOUTH:
            result.translate(-cushionX, center.y - result.getY());
            break;
          default:
            break;
        }
      }

      return result;
  }

  private boolean flipped;

  private double horizontalDistance;

  private double verticalDistance;

  private double scaleFactor;

  /**
   * Holds the TextAlignment's int code as a byte; getAlignment converts it back.
   */
  private byte alignment;

  public boolean isFlipped() {
    return flipped;
  }

  public void setFlipped(boolean flipped) {
    this.flipped = flipped;
  }

  public double getVerticalDistance() {
    return verticalDistance;
  }

  public void setVerticalDistance(double verticalDistance) {
    // Distances may be zero but not negative.
    if (verticalDistance < 0.0) {
      throw new IllegalArgumentException();
    }
    this.verticalDistance = verticalDistance;
  }

  public double getHorizontalDistance() {
    return horizontalDistance;
  }

  public void setHorizontalDistance(double horizontalDistance) {
    if (horizontalDistance < 0.0) {
      throw new IllegalArgumentException();
    }
    this.horizontalDistance = horizontalDistance;
  }

  public double getScaleFactor() {
    return scaleFactor;
  }

  public void setScaleFactor(double scaleFactor) {
    // Must be strictly positive, because the unflipped arrangement divides by it.
    if (scaleFactor <= 0.0) {
      throw new IllegalArgumentException();
    }
    this.scaleFactor = scaleFactor;
  }

  public TextAlignment getAlignment() {
    return TextAlignment.fromValue(alignment);
  }

  public void setAlignment(TextAlignment alignment) {
    // Only these four alignments are accepted; any other constant throws IllegalArgumentException.
    switch (alignment) {
      case JUSTIFY:
      case CENTERED:
      case LEADING:
      case TRAILING:
        this.alignment = (byte) alignment.getValue();
        return;
      default:
        throw new IllegalArgumentException(
            "Unknown fill style: " + (byte) alignment.getValue()
        );
    }
  }

  @Override
  public Comparator<Object> getComparator() {
    // The comparator's flag is true exactly when this layout is not flipped.
    return new TreeLayouter2.PositionComparator(isFlipped() == false);
  }

}
