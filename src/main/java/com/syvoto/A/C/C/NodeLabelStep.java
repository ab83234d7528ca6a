/*
 * Node-label counterpart of EdgeLabelStep. computeCandidates(xA) fills the list from the label's F_2 and from
 * data.S of its owner node: a single candidate for the current placement when the flag is set,
 * otherwise the scheme's full list.
 */
package com.syvoto.A.C.C;

import com.syvoto.geom.Node;
import com.syvoto.geom.PortConstraint;
import com.syvoto.geom.CoordinateList;
import com.syvoto.layout.core.PortCandidateProvider;
import com.syvoto.layout.core.LabelLayoutBinding;
import com.syvoto.layout.core.Anchorable;
import com.syvoto.layout.core.GraphData;

/**
 * Placement step for a node label.
 */
class NodeLabelStep extends PlacementStep {

    Anchorable label;

    public NodeLabelStep(int index, Anchorable label) {
        super(index);
        kind = NODE_LABEL;
        this.label = label;
    }

    @Override
    public void computeCandidates(GraphData data) {
        PortCandidateProvider scheme = label.getAnchor();
        Object domain = label.getParameter();
        Node owner = data.getSourceNode(label);
        if (keepsCurrent()) {
            // With no F_2, the list keeps its earlier value, which may be null.
            if (scheme == null) {
                return;
            }
            if (domain == null) {
                // Falls back to scheme.A(), the value that resetParameter() also stores.
                domain = scheme.getKey();
            }
            PortConstraint size = label.getBox().getGeometry();
            candidates = new CoordinateList();
            LabelLayoutBinding realizer = new LabelLayoutBinding(scheme.createPlacement(size, data.getNodeLabelModel(owner), domain), domain, label, false);
            candidates.add(realizer);
        } else if (scheme != null) {
            candidates = scheme.createPath(label, data.getNodeLabelModel(owner));
        }
    }

    @Override
    public void resetParameter() {
        ((com.syvoto.layout.core.DataHolder) label).setParameter(label.getAnchor().getKey());
    }

    @Override
    public String toString() {
        return label.toString();
    }
}
