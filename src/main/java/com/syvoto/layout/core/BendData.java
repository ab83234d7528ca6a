/*
 * The node label record that copies and graph mappings create: the box and model parameter of
 * PortCandidateHolder, with setAnchor setting the label model (the PortCandidateProvider).
 */
package com.syvoto.layout.core;

public class BendData extends PortCandidateHolder {
  public void setAnchor(PortCandidateProvider anchor) {
    setCandidateProvider(anchor);
  }
}
