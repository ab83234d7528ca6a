package com.syvoto.layout.portgroups;

import java.util.List;

/**
 * A penalty handler is called for a segment of the path currently under construction.
 */
public interface PenaltyHandler {

    /**
     * Handles the given segment.
     *
     * @param pathEnd the path end the segment starts at
     * @param node the last node of the edge segment to check
     * @param probe the probe of the segment
     * @param edgeSegment the edge segment to check
     * @param penaltyContext the context of calculated data, to identify the currently handled segment
     */
    void handle(
        PathEnd pathEnd,
        Node node,
        Probe probe,
        List<Object> edgeSegment,
        PenaltyContext penaltyContext
        );
}
