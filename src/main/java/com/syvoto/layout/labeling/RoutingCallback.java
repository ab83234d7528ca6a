package com.syvoto.layout.labeling;

/**
 * A LabelMover that can also be handed an EdgeSequencer to act on.
 */
interface RoutingCallback extends LabelMover {
   void handle(EdgeSequencer sequencer);
}
