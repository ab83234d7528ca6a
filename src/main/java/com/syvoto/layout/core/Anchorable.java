package com.syvoto.layout.core;

/**
 * An element that has an anchor where connections may attach.
 */
public interface Anchorable extends Positioned {
    /**
     * The anchor of the current state.
     */
    PortCandidateProvider getAnchor();
}
