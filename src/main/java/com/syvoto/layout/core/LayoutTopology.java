/*
 * Wraps a graph in a Layouter that also uses the graph as its label layout provider, hands that
 * layouter to the next stage and runs it. Nothing happens when no next stage is set.
 */
package com.syvoto.layout.core;

/**
 * Runs the next layout stage on a {@link Layouter} that is created from the graph of this stage, which also serves as
 * the {@link LabelLayoutProvider}.
 */
public class LayoutTopology extends LayoutStage {

   public LayoutTopology() {
      this((LayoutHost) null);
   }

   /**
    * Constructor
    * @param child A child layout stage.
    */
   public LayoutTopology(LayoutHost child) {
      super((LayoutHost) null);
      setNext(child);
   }

   /**
    * Uses the given {@link GraphData graph} of this stage as input for the child layout and as the
    * {@link LabelLayoutProvider label provider}.
    */
   @Override
   public void visitGraph(GraphData graph) {
      // The graph is passed twice, once as the topology and once as the label provider.
      layout(graph, graph);
   }

   /**
    * Creates a {@link Layouter} for the given graph and label layout provider, passes it to the next stage and runs it.
    * @param graph  the layout topology.
    * @param labelLayoutProvider the label layout provider.
    */
   void layout(GraphData graph, LabelLayoutProvider labelLayoutProvider) {
      // if no next stage do nothing
      if (getNext() != null) {
         Layouter notifier = new Layouter(graph, labelLayoutProvider);
         // The next stage receives the layouter before run is called on it.
         notifyNext(notifier);
         notifier.run();
      }
   }
}
