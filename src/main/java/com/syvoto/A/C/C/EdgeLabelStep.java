/*
 * Edge-label step. computeCandidates(xA) fills the list with candidates from the label's CA: a
 * single entry for the current placement when the flag is set, otherwise the full list built from
 * the edge path and both end nodes. resetParameter() writes the CA's A() value back into the label.
 */
package com.syvoto.A.C.C;

import com.syvoto.geom.Edge;
import com.syvoto.geom.CoordinateList;
import com.syvoto.layout.core.EdgeLabel;
import com.syvoto.layout.core.LabelParams;
import com.syvoto.layout.core.RoutingGraph;
import com.syvoto.layout.core.BendList;
import com.syvoto.layout.core.PortCandidate2;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.GraphData;

/**
 * Placement step for an edge label.
 */
class EdgeLabelStep extends PlacementStep {

    EdgeLabel label;

    public EdgeLabelStep(int index, EdgeLabel label) {
        super(index);
        kind = EDGE_LABEL;
        this.label = label;
    }

    @Override
    public void computeCandidates(GraphData data) {
        RoutingGraph routingGraph = label.getRoutingGraph();
        Object candidate = label.getParameter();
        Edge edge = data.getEdgeFor(label);
        if (keepsCurrent()) {
            // With the flag set and no CA, the list keeps its earlier value, which may be null.
            if (routingGraph == null) {
                return;
            }
            if (candidate == null) {
                // Falls back to the CA's A() value, the same value that resetParameter() writes into the label.
                candidate = routingGraph.createEmpty();
            }
            BendList bends = data.getBends(edge);
            BoundingBox source = data.getLayout(edge.source());
            BoundingBox target = data.getLayout(edge.target());
            com.syvoto.geom.BoxPlacement box = routingGraph.createPlacement(label.getBox().getGeometry(), bends, source, target, candidate);
            LabelParams labelParams = label.getLabelParams();
            PortCandidate2 realizer = new PortCandidate2(box,
                    candidate, label, labelParams.isCentered());
            candidates = new CoordinateList();
            candidates.add(realizer);
        } else if (routingGraph != null) {
            candidates = routingGraph.createRealizer(label, data.getBends(edge),
                    data.getNodeLabelModel(edge.source()),
                    data.getNodeLabelModel(edge.target()));
        }
    }

    @Override
    public void resetParameter() {
        ((com.syvoto.layout.core.DataHolder) label).setParameter(label.getRoutingGraph().createEmpty());
    }

    @Override
    public String toString() {
        return label.toString();
    }
}
