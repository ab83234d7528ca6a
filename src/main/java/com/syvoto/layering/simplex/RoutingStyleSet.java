/*
 * Holds five routing styles, for edges, bends, source ports, target ports and labels, each stored
 * as the byte code of a RoutingStyle. The constructor sends one style through all five setters, so
 * every setting starts out equal and passes the same check. Each setter accepts only OCTILINEAR,
 * ORTHOGONAL or POLYLINE and throws IllegalArgumentException for anything else. Each getter turns
 * the stored byte back into a constant with RoutingStyle.fromValue.
 */
package com.syvoto.layering.simplex;

public class  RoutingStyleSet {
  /**
   * These fields hold byte codes rather than enum references. Every write goes through a setter,
   * so after construction each field holds the code of one of the three accepted styles.
   */
  private  byte edgeStyle;
  private  byte bendStyle;
  private  byte sourcePortStyle;
  private  byte targetPortStyle;
  private  byte labelStyle;

  /**
   * Any other style makes the first setter, setEdgeStyle, throw, so no object is created. A null
   * style fails with a NullPointerException at the getValue call.
   */
  public  RoutingStyleSet(RoutingStyle style) {
    super();
    setEdgeStyle(style);
    setBendStyle(style);
    setSourcePortStyle(style);
    setLabelStyle(style);
    setTargetPortStyle(style);
  }


  /**
   * Reads the stored bend code and converts it back to its constant.
   */
  public RoutingStyle getBendStyle() {
    return RoutingStyle.fromValue(bendStyle);
  }

  /**
   * Sets the {@link RoutingStyle} for routing bends within the routed edge paths.
   *
   * @param value one of the enum values {@link RoutingStyle#OCTILINEAR},
   * {@link RoutingStyle#ORTHOGONAL} or {@link RoutingStyle#POLYLINE}.
   * @throws IllegalArgumentException when an invalid style is given
   * @see #setEdgeStyle(RoutingStyle)
   * @see #setSourcePortStyle(RoutingStyle)
   * @see #setTargetPortStyle(RoutingStyle)
   * @see #setLabelStyle(RoutingStyle)
   */


  public void setBendStyle(RoutingStyle value) {
    // The check and the stored value both use the code narrowed to a byte, so the comparison in
    // isValidStyle and the field always see the same value.
    if (!isValidStyle((byte)value.getValue())) {
      throw  new IllegalArgumentException();
    }
    bendStyle = (byte) value.getValue();
  }

  /**
   * Returns true only for the byte codes of OCTILINEAR, ORTHOGONAL and POLYLINE. The catch
   * rethrows unchanged, so any IllegalArgumentException raised here reaches the setter's caller.
   */
  private boolean isValidStyle(byte value) {
    try {
    return value == (byte)RoutingStyle.OCTILINEAR.getValue() || value == (byte)RoutingStyle.ORTHOGONAL.getValue() || value == (byte)RoutingStyle.POLYLINE.getValue();
    } catch (IllegalArgumentException ex) {
      throw ex;
    }
  }

  /**
   * Returns the {@link RoutingStyle} for arranging the entering path segment of
   * an edge into its target port.
   *
   * @return one of the enum values {@link RoutingStyle#OCTILINEAR},
   * {@link RoutingStyle#ORTHOGONAL} or {@link RoutingStyle#POLYLINE}.
   * @see #setTargetPortStyle(RoutingStyle)
   */

  public RoutingStyle getTargetPortStyle() {
    return RoutingStyle.fromValue(targetPortStyle);
  }

  /**
   * Sets the {@link RoutingStyle} for arranging the entering path segment of
   * an edge into its target port.
   *
   * @param value one of the enum values {@link RoutingStyle#OCTILINEAR},
   * {@link RoutingStyle#ORTHOGONAL} or {@link RoutingStyle#POLYLINE}.
   * @throws IllegalArgumentException when an invalid style is given
   * @see #setEdgeStyle(RoutingStyle)
   * @see #setBendStyle(RoutingStyle)
   * @see #setSourcePortStyle(RoutingStyle)
   * @see #setLabelStyle(RoutingStyle)
   */


  public void setTargetPortStyle(RoutingStyle value) {
    if (!isValidStyle((byte)value.getValue())) {
      throw  new IllegalArgumentException();
    }
    targetPortStyle = (byte) value.getValue();
  }

  /**
   * Returns the {@link RoutingStyle} for arranging the leaving path segment of
   * an edge along its source port.
   *
   * @return one of the enum values {@link RoutingStyle#OCTILINEAR},
   * {@link RoutingStyle#ORTHOGONAL} or {@link RoutingStyle#POLYLINE}.
   * @see #setSourcePortStyle(RoutingStyle)
   */

  public RoutingStyle getSourcePortStyle() {
    return RoutingStyle.fromValue(sourcePortStyle);
  }

  /**
   * Sets the {@link RoutingStyle} for arranging the leaving path segment of
   * an edge along its source port.
   *
   * @param value one of the enum values {@link RoutingStyle#OCTILINEAR},
   * {@link RoutingStyle#ORTHOGONAL} or {@link RoutingStyle#POLYLINE}.
   * @throws IllegalArgumentException when an invalid style is given
   * @see #setEdgeStyle(RoutingStyle)
   * @see #setBendStyle(RoutingStyle)
   * @see #setTargetPortStyle(RoutingStyle)
   * @see #setLabelStyle(RoutingStyle)
   */


  public void setSourcePortStyle(RoutingStyle value) {
    if (!isValidStyle((byte)value.getValue())) {
      throw  new IllegalArgumentException();
    }
    sourcePortStyle = (byte) value.getValue();
  }

  /**
   * Returns the {@link RoutingStyle} for arranging the paths of edge labels.
   *
   * @return one of the enum values {@link RoutingStyle#OCTILINEAR},
   * {@link RoutingStyle#ORTHOGONAL} or {@link RoutingStyle#POLYLINE}.
   * @see #setLabelStyle(RoutingStyle)
   */

  public RoutingStyle getLabelStyle() {
    return RoutingStyle.fromValue(labelStyle);
  }

  /**
   * Sets the {@link RoutingStyle} for arranging the paths of edge labels.
   *
   * @param value one of the enum values {@link RoutingStyle#OCTILINEAR},
   * {@link RoutingStyle#ORTHOGONAL} or {@link RoutingStyle#POLYLINE}.
   * @throws IllegalArgumentException when an invalid style is given
   * @see #setEdgeStyle(RoutingStyle)
   * @see #setBendStyle(RoutingStyle)
   * @see #setSourcePortStyle(RoutingStyle)
   * @see #setTargetPortStyle(RoutingStyle)
   */

  public void setLabelStyle(RoutingStyle value) {
    if (!isValidStyle((byte)value.getValue())) {
      throw  new IllegalArgumentException();
    }
    labelStyle = (byte) value.getValue();
  }


  /**
   * Returns the stored edge style converted back from its byte code.
   */
  public RoutingStyle getEdgeStyle() {
    return RoutingStyle.fromValue(edgeStyle);
  }


  /**
   * Follows the same rule as the other setters: only the three accepted styles are stored, and the
   * field keeps its old value when the check throws.
   */
  public void setEdgeStyle(RoutingStyle value) {
    if (!isValidStyle((byte)value.getValue())) {
      throw  new IllegalArgumentException();
    }
    edgeStyle = (byte) value.getValue();
  }

}
