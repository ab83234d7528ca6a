/*
 * Declares the operations of a sweep state: handling and advancing through events, plus queries
 * that place nodes and count them relative to the state.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Node;

interface SweepState
{

	public void handleEvent (LabelLayoutContext context);

	public boolean hasMoreEvents ();

	public double getPriority ();

	public int getSide ();

	public boolean isDone ();

	public void advance ();

	public boolean isInside (Node node);

	public boolean isOnEdge (Node node);

	public int countRight (Node node);

	public int countAbove (Node node);

	public int countLeft (Node node);

	public int countBelow (Node node);

}
