/*
 * Arranges a node's label infos as rows above and below a line, followed by a run of centered
 * labels, then searches sorted occupied x coordinates for a free slot between two endpoints and
 * moves the labels there. The constructor computes each label's position relative to the block and
 * the block's extent once. hasRoomIn then fixes the x offset, and setYOffset fixes the y offset
 * and writes the final locations, notifying the graph's label callback. isDirty reports whether
 * the constructor judged the labels movable, and clearDirty resets that flag.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.EdgeInfo;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LabelCallback;
import com.syvoto.layout.core.LabelParams;
import com.syvoto.layout.core.LabelPosition;
import com.syvoto.layout.core.LabelSide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Places the labels of a node into a free slot between occupied coordinates.
 */
class EdgeSlotPlacer
{

	private final GraphData graph;
	private boolean dirty;
	private final double startCoord;
	private final SideExtent bounds;
	/**
	 * Position of each label info relative to the block; computeBounds fills it for every entry of
	 * nodes.
	 */
	private final HashMap nodeInfo;
	private final ArrayList nodes;
	private final Node node;
	/**
	 * Set by hasRoomIn only on success; otherwise it stays 0 or keeps its last value, which
	 * applyPositions still uses.
	 */
	private double xOffset;
	private double yOffset;
	private final double endCoord;
	private double gap;
	private double margin;

	EdgeSlotPlacer(Node node, LayerContext layerContext, Point sourceCoord, Point targetCoord,
	               boolean topToBottom, SpacingInfo spacingInfo, Edge outEdge)
	{
		this.graph = (GraphData) node.getGraph();
		// Margin and gap both fall back to 10 when no spacing info is given.
		this.margin = spacingInfo == null ? 10d : spacingInfo.getMargin();
		this.gap = spacingInfo == null ? 10d : spacingInfo.getGap();
		this.node = node;
		this.nodeInfo = new HashMap();
		this.nodes = SpacingInfo.edgesOf(node);

		final boolean oppositeHasLabelPlacement = hasLabel(node, layerContext);
		this.bounds = computeBounds(oppositeHasLabelPlacement,
		                            sourceCoord.x < targetCoord.x, outEdge, layerContext);

		final byte directAlignmentFlags = oppositeHasLabelPlacement == topToBottom
		                                  ? (byte) LabelParams.RIGHT
		                                  : (byte) LabelParams.LEFT;
		// The labels count as movable only when the horizontal distance between the endpoints
		// exceeds the block width plus a margin on each side, every label carries the chosen
		// alignment flag, no label is fixed, and both the height and the width are positive.
		final boolean canAdjust = Math.abs(sourceCoord.x - targetCoord.x) > bounds.getStart() + 2d * margin
		                          && hasStyleFlag(directAlignmentFlags)
		                          && !hasFixedNode() && bounds.getSpan() > 0 && bounds.getStart() > 0;

		this.dirty = canAdjust;

		// Start and end swap with direction, so hasRoomIn may scan either rightward or leftward.
		this.startCoord = topToBottom ? sourceCoord.x : targetCoord.x;
		this.endCoord = topToBottom ? targetCoord.x : sourceCoord.x;
	}

	void clearDirty()
	{
		this.dirty = false;
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public Node getNode()
	{
		return node;
	}

	public boolean hasRoomIn(double[] xOccupied)
	{
		// The slot needs the block width plus a margin on each side, and xOccupied must be sorted
		// ascending for binarySearch. Example: with start 0, end 100, occupied {20, 90}, width 30
		// and margin 10, the slot is 50; 20 leaves a gap of only 20, so the scan moves to 20, then
		// 90 leaves 70 and xOffset becomes 30.
		final double slot = bounds.getStart() + 2d * margin;

		final int idxStart = Arrays.binarySearch(xOccupied, startCoord);
		final int startOffset = idxStart < 0 ? -idxStart - 1 : idxStart;

		double guessedCoord = startCoord;
		if(startCoord < endCoord)
		{
			for(int i = startOffset; i < xOccupied.length && xOccupied[i] < endCoord; ++i)
			{
				if(xOccupied[i] - guessedCoord >= slot)
				{
					xOffset = guessedCoord + margin;
					return true;
				}
				else
				{
					guessedCoord = xOccupied[i];
				}
			}

			// The last gap, up to the end coordinate, is checked after the loop.
			if(endCoord - guessedCoord >= slot)
			{
				xOffset = guessedCoord + margin;
				return true;
			}
		}
		else if(startCoord > endCoord)
		{
			// without an exact match the insertion point lies above the start coordinate
			final int descendingOffset = idxStart < 0 ? startOffset - 1 : startOffset;
			for(int i = descendingOffset; i >= 0 && xOccupied[i] > endCoord; --i)
			{
				if(guessedCoord - xOccupied[i] >= slot)
				{
					// When scanning leftward, the block's right edge sits one margin left of the
					// current coordinate.
					xOffset = guessedCoord - bounds.getStart() - margin;
					return true;
				}
				else
				{
					guessedCoord = xOccupied[i];
				}
			}

			if(guessedCoord - endCoord >= slot)
			{
				xOffset = guessedCoord - bounds.getStart() - margin;
				return true;
			}
		}
		// If start equals end, or no slot is found, xOffset stays unchanged.
		return false;
	}

	private static boolean hasLabel(Node node, LayerContext layerContext)
	{
		// True only when the node has an associated edge that the layer context marks as reversed.
		Edge currentEdge = layerContext.getNodeInfo(node).getListener();
		return currentEdge != null && layerContext.getEdgeInfo(currentEdge).isReversed();
	}

	private boolean hasStyleFlag(byte flags)
	{
		return (computeStyleFlags() & flags) != 0;
	}

	public double getStart()
	{
		return bounds.getStart();
	}

	public double getCenter()
	{
		return bounds.getCenter();
	}

	public double getEnd()
	{
		return bounds.getEnd();
	}

	public void setYOffset(double v)
	{
		// The line lies marginsTop below the block's top, so subtracting the center puts that line
		// at v.
		this.yOffset = v - bounds.getCenter();
		applyPositions();
	}

	private void applyPositions()
	{
		LabelCallback labelCallback = SpacingInfo.labelCallbackOf(graph);
		for(Iterator it = nodes.iterator(); it.hasNext(); )
		{
			EdgeInfo edgeInfo = (EdgeInfo) it.next();
			Point point = (Point) nodeInfo.get(edgeInfo);
			// Each label moves to the block offset plus its relative position, and the callback,
			// if present, is told of every move.
			edgeInfo.setLocation(xOffset + point.getX(),
			                   yOffset + point.getY());
			if(labelCallback != null)
			{
				labelCallback.apply(graph, edgeInfo);
			}
		}
	}

	private SideExtent computeBounds(boolean needsFarSide, boolean defaultBottomPlacement,
	                                 Edge edge, LayerContext layerContext)
	{
		// Labels are assigned ABOVE when both flags agree, and BELOW otherwise.
		final LabelSide placeAtBottom = needsFarSide == defaultBottomPlacement
		                              ? LabelSide.up : LabelSide.down;

		// The first pass finds how far the labels reach above and below the line; the second pass
		// needs these maxima to align the rows.
		double marginsTop = 0d;
		double marginsBottom = 0d;

		LabelCallback labelCallback = SpacingInfo.labelCallbackOf(graph);
		Iterator it = nodes.iterator();
		while(it.hasNext())
		{
			EdgeInfo edgeInfo = (EdgeInfo) it.next();

			if(labelCallback != null)
			{
				labelCallback.prepare(graph, edgeInfo, placeAtBottom);
				SpacingInfo.applyLabelPlacement(edgeInfo.getParams(), edge, layerContext);
			}

			final LabelParams labelParams = edgeInfo.getParams();
			if(labelParams.isCentered())
			{
				// centered labels extend equally to both sides
				marginsTop = Math.max(marginsTop, edgeInfo.getHeight() / 2d);
				marginsBottom = Math.max(marginsBottom, edgeInfo.getHeight() / 2d);
			}
			else
			{
				// the label's own side preference is interpreted relative to the assigned side
				if(labelParams.isAbove() ^ placeAtBottom.equals(LabelSide.up))
				{
					marginsTop = Math.max(marginsTop, edgeInfo.getHeight() + getNodeMargin(edgeInfo));
				}
				else
				{
					marginsBottom = Math.max(marginsBottom, edgeInfo.getHeight() + getNodeMargin(edgeInfo));
				}
			}
		}

		// In the second pass, side labels are laid left to right in their own row, separated by
		// gap, with y measured from the block's top. Example: top-row widths 30 and 20 with gap 10
		// give x values 0 and 40, leaving top at 60.
		final ArrayList cornerNodes = new ArrayList(nodes.size());

		double top = 0d;
		double bottom = 0d;

		it = nodes.iterator();
		while(it.hasNext())
		{
			final EdgeInfo edgeInfo = (EdgeInfo) it.next();
			final LabelParams labelParams = edgeInfo.getParams();
			if(labelParams.isCentered())
			{
				cornerNodes.add(edgeInfo);
			}
			else if(labelParams.isAbove() ^ placeAtBottom.equals(LabelSide.up))
			{
				// The gap is added only once the row already has positive width, so a first label
				// of zero width is not followed by a gap.
				if(top > 0d)
				{
					top += gap;
				}
				// A top label's bottom edge ends one node margin above the line at marginsTop.
				nodeInfo.put(edgeInfo, new Point(top, marginsTop - edgeInfo.getHeight()
				                                            - getNodeMargin(edgeInfo)));
				top += edgeInfo.getWidth();
			}
			else
			{
				if(bottom > 0d)
				{
					bottom += gap;
				}
				nodeInfo.put(edgeInfo, new Point(bottom, marginsTop + getNodeMargin(edgeInfo)));
				bottom += edgeInfo.getWidth();
			}
		}

		// centered labels follow the side labels and are centered on the line
		double width = Math.max(top, bottom);
		for(int i = 0; i < cornerNodes.size(); i++)
		{
			if(width > 0d)
			{
				width += gap;
			}
			final EdgeInfo edgeInfo = (EdgeInfo) cornerNodes.get(i);
			nodeInfo.put(edgeInfo, new Point(width, marginsTop - edgeInfo.getHeight() / 2d));
			width += edgeInfo.getWidth();
		}

		// Start holds the total width, end the extent below the line and center the extent above
		// it, so span is the full height.
		return new SideExtent(width, marginsBottom, marginsTop);
	}

	private static double getNodeMargin(EdgeInfo edgeInfo)
	{
		final LabelParams labelParams = edgeInfo.getParams();
		// Only labels placed above or below keep a distance, and it is clamped at zero.
		return labelParams.isAbove() || labelParams.isBelow()
		       ? Math.max(0d, labelParams.getDistance())
		       : 0d;
	}

	private boolean hasFixedNode()
	{
		for(Iterator it = nodes.iterator(); it.hasNext(); )
		{
			EdgeInfo edgeInfo = (EdgeInfo) it.next();
			if(edgeInfo.getParams().isAtSourcePort() || edgeInfo.getParams().isAtTargetPort())
			{
				return true;
			}
		}
		return false;
	}

	private byte computeStyleFlags()
	{
		boolean allLines = true;
		boolean allNodes = true;
		// The loop stops once neither flag can hold for all labels; with no labels both stay true,
		// so both flags are returned.
		for(Iterator it = nodes.iterator(); it.hasNext() && (allLines || allNodes); )
		{
			byte flags = (byte) ((EdgeInfo) it.next()).getParams().getPosition();
			allLines &= (flags & (byte) LabelParams.LEFT) != 0;
			allNodes &= (flags & (byte) LabelParams.RIGHT) != 0;
		}

		if(allLines && allNodes)
		{
			return (byte) (LabelParams.LEFT | LabelParams.RIGHT);
		}
		else if(allLines)
		{
			return (byte) LabelParams.LEFT;
		}
		else if(allNodes)
		{
			return (byte) LabelParams.RIGHT;
		}
		else
		{
			return 0;
		}
	}

	private static class SideExtent
	{

		private final double start;
		private final double end;
		private final double span;
		private final double center;

		SideExtent(double start, double end, double center)
		{
			this.start = start;
			this.end = end;
			this.center = center;
			this.span = center + end;
		}

		public double getCenter()
		{
			return center;
		}

		public double getEnd()
		{
			return end;
		}

		public double getSpan()
		{
			return span;
		}

		public double getStart()
		{
			return start;
		}
	}
}
