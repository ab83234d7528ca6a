/*
 * Stores the routing graph and label parameters of one edge label, both read back through the
 * EdgeLabel getters.
 */
package com.syvoto.layout.core;

import com.syvoto.annotations.Internal;

/**
 * Container for edge label information.
 *
 */
@Deprecated
@Internal
public class LabelData extends DataHolder implements EdgeLabel {
   
   private RoutingGraph routingGraph;
   /**
    * Starts from the default position, and the setter rejects null, so getLabelParams never
    * returns null.
    */
   private LabelParams labelParams = new LabelParams();
   
   @Override
   public RoutingGraph getRoutingGraph() {
      return routingGraph;
   }
   
   public void setRoutingGraph(RoutingGraph routingGraph) {
      this.routingGraph = routingGraph;
   }

   @Override
   public LabelParams getLabelParams() {
      return labelParams;
   }

   public void setLabelParams(LabelParams labelParams) {
      if (labelParams == null) {
         throw new IllegalArgumentException("null");
      }
      this.labelParams = labelParams;
   }
   
}
