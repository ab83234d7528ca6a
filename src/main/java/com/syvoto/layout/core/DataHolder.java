/*
 * Common state of the label implementations LabelData and PortCandidateHolder: the label box and
 * the model parameter that produced it.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.BoxPlacement;

public abstract class DataHolder implements Positioned {
  private BoxPlacement box;
  private Object parameter;

  @Override
  public BoxPlacement getBox() {
    return box;
  }

  public void setGeometry(BoxPlacement box) {
    this.box = box;
  }

  @Override
  public Object getParameter() {
    return parameter;
  }

  public void setParameter(Object parameter) {
    this.parameter = parameter;
  }
}
