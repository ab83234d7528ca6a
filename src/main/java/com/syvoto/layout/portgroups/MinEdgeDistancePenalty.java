/*
 * Adds a cost of minDistance to each routing candidate that a node's port filter rejects, given
 * the paths already recorded at that node. calculateSegmentCosts fills per-candidate arrays before
 * it delegates to the superclass: totalCosts for the target, bendCosts for the source,
 * straightCosts for straight runs and endPenalties for the source side. The superclass then calls
 * calculateCost once per candidate in order, and costIndex walks the same arrays.
 * calculateHeuristic builds each path end's segmentMap and pathList, which later calls read
 * through plug.owner, and onRoutingCancelled clears them. setLayoutContext must run before
 * routing, since reset nulls every buffer it allocates.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.geom.EdgeCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Penalizes path candidates that keep less than the minimum edge distance
 * to the paths already recorded at the nodes they pass.
 */
class MinEdgeDistancePenalty 
	extends PortHandlerBase
{
	/**
	 * Cost given to each rejected candidate; read from the settings in onInit.
	 */
	private double minDistance;
	/**
	 * Single slot holding the cost of the source node's side probe; it is added only for U_TURN
	 * and STRAIGHT_BENDING segments.
	 */
	private double[] endPenalties;
	private double[] bendCosts;
	private double[] totalCosts;
	private boolean[] blocked;
	/**
	 * Set to zero before the superclass pass, and each calculateCost call consumes one index, so
	 * the calls must arrive in candidate order.
	 */
	private int costIndex;
	private double[] straightCosts;
	/**
	 * Straight candidates selected by computeStraightCosts; candidateIndices maps each back to its
	 * position in the caller's array.
	 */
	private ArrayList candidates;
	private int[] candidateIndices;
	private double[] cumulativeCosts;
	private double[] tempCosts;
	private boolean enabled = true;
	private boolean active;
	private Probe[] nodeBuffer;
	private ArrayList pathSequence;
	/**
	 * Arrays kept by their length, so each size is allocated once and then reused by
	 * ensureNodeBuffer.
	 */
	private ArrayList nodeBufferCache;

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	@Override
	protected void setLayoutContext(LayoutContext ctx)
	{
		super.setLayoutContext(ctx);
		// Initial capacity of 15; calculateSegmentCosts grows the per-candidate buffers when more
		// candidates arrive.
		straightCosts = new double[15];
		endPenalties = new double[1];
		bendCosts = new double[15];
		totalCosts = new double[15];
		blocked = new boolean[15];
		nodeBuffer = new Probe[1];
		pathSequence = new ArrayList(15);
		candidates = new ArrayList(15);
		candidateIndices = new int[15];
		cumulativeCosts = new double[15];
		tempCosts = new double[15];
		nodeBufferCache = new ArrayList(15);
	}

	@Override
	protected void onInit(PenaltyContext ctx)
	{
		super.onInit(ctx);
		PenaltySettings ps = ctx.getSettings();
		minDistance = ps.getPenaltySettings().getMinDistance();
		boolean startIsDefined = getLayoutContext().getSettings().getStartPort() != null;
		// When inactive, calculateSegmentCosts records a zero penalty and returns without filling
		// any cost array.
		active = minDistance > 0 && (ps.getReentryPenalty() > 0 || startIsDefined);
	}

	@Override
	protected void reset()
	{
		super.reset();
		straightCosts = null;
		endPenalties = null;
		bendCosts = null;
		totalCosts = null;
		blocked = null;
		nodeBuffer = null;
		pathSequence = null;
		candidates = null;
		candidateIndices = null;
		cumulativeCosts = null;
		tempCosts = null;
		nodeBufferCache = null;
	}

	@Override
	void calculateSegmentCosts(PathEnd plug, Node target, Probe[] candidates, EdgeSegment[] segments, double[] costs, double[] heur)
	{
		if (!active || plug.getPortGroup() == null)
		{
			recordPenaltyFlag("min edge dist penalty", 0.0D, false);
			return;
		}
		// Growth takes whichever is larger, the old length plus 10 or the candidate count: with
		// length 15 and 20 candidates, the new size is max(25, 20) = 25. The one-slot arrays never
		// need to grow.
		if (bendCosts.length < candidates.length)
		{
			int size = Math.max(bendCosts.length + 10, candidates.length);
			bendCosts = new double[size];
			totalCosts = new double[size];
			blocked = new boolean[size];
			straightCosts = new double[size];
			this.candidates = new ArrayList(size);
			candidateIndices = new int[size];
			cumulativeCosts = new double[size];
			tempCosts = new double[size];
			if(PortHandlerBase.loopGuard) {
				Arrays.fill(blocked, false);
			}
		}
		else
		{
			// Reused arrays are cleared so blocked flags from the previous call do not carry over.
			Arrays.fill(blocked, false);
		}
		List pm1 = null;
		List pm2 = null;
		// When disabled or without an owner, pm1 and pm2 stay null, and computeNodeCosts then
		// filters against the blocked flags only.
		if (enabled && plug.owner != null)
		{
			pm1 = (List)plug.owner.segmentMap.get(plug.getNode());
			pm2 = (List)plug.owner.segmentMap.get(target);
		}
		Node source_node = plug.getNode();
		SegmentType type = segments[0].getType();
		if (type == SegmentType.STRAIGHT || type == SegmentType.STRAIGHT_BENDING)
		{
			markBlockedNodes(plug, target, candidates, segments, blocked);
			computeStraightCosts(plug, candidates, segments, blocked, straightCosts);
		}
		// The end penalty uses the side of the first candidate only.
		if (type != SegmentType.BENDING)
		{
			nodeBuffer[0] = getNodeSide(source_node, candidates[0].isLeft());
			computeNodeCosts(source_node, nodeBuffer, pm1, null, endPenalties);
		}
		// For a U-turn, the source check also covers the plug's own probe, so the turn is tested
		// against the edge's incoming path; pathSequence is reused across calls.
		if (type == SegmentType.U_TURN)
		{
			pathSequence.clear();
			if (pm1 != null)
			{
				pathSequence.addAll(pm1);
			}
			pathSequence.add(plug.getProbe());
			pm1 = pathSequence;
		}
		computeNodeCosts(source_node, candidates, pm1, blocked, bendCosts);
		computeNodeCosts(target, candidates, pm2, blocked, totalCosts);
		costIndex = 0;
		super.calculateSegmentCosts(plug, target, candidates, segments, costs, heur);
	}

	private void markBlockedNodes(PathEnd plug, Node target, Probe[] candidates, EdgeSegment[] segments, boolean[] blocked)
	{
		// A candidate is flagged when preferred port candidates match it. The first pass runs only
		// for non-start plugs and STRAIGHT segments. The second pass ORs in matches, so it never
		// clears a flag set by the first.
		PortCandidates pa = getLayoutContext().getPortCandidates(getRouteContext().getCurrentEdge());
		if (!plug.isStart() && pa.getSorted(true).size() > 0)
		{
			for (int i = 0; i < candidates.length; i++)
			{
				boolean b1 = (byte)segments[i].getType().getValue() == (byte)SegmentType.STRAIGHT.getValue();
				if (b1)
				{
					blocked[i] = pa.filterPreferred(pa.selectCandidates(plug.getNode(), target, candidates[i], true)).size() > 0;
				}
				if(PortHandlerBase.loopGuard) {
					break;
				}
			}
		}
		if (pa.getSorted(false).size() <= 0)
		{
			return;
		}
		for (int i = 0; i < candidates.length; i++)
		{
			List preferred = pa.filterPreferred(pa.selectCandidates(plug.getNode(), target, candidates[i], false));
			blocked[i] |= preferred.size() > 0;
			if(PortHandlerBase.loopGuard) {
				break;
			}
		}
	}

	private void computeStraightCosts(PathEnd plug, Probe[] candidates, EdgeSegment[] segments, boolean[] blocked, double[] straightCosts)
	{
		// Picks the STRAIGHT, unblocked candidates that lie closer than the plug's probe. It then
		// walks back through the chain of straight segments and sums each candidate's node cost
		// relative to the plug's own cost.
		this.candidates.clear();
		Arrays.fill(straightCosts, 0.0D);
		double dist = plug.getProbe().getDistance();
		int i = 0;
		while (i < candidates.length)
		{
			if ((byte)segments[i].getType().getValue() == (byte)SegmentType.STRAIGHT.getValue()
					&& dist > candidates[i].getDistance() && !blocked[i])
			{
				candidateIndices[this.candidates.size()] = i;
				this.candidates.add(candidates[i]);
			}
			++i;
			if(PortHandlerBase.loopGuard) {
				break;
			}
		}
		if (this.candidates.isEmpty())
		{
			return;
		}
		i = this.candidates.size();
		// One extra slot holds the plug's probe as the reference.
		int count = i + 1;
		if (tempCosts.length < count)
		{
			tempCosts = new double[count];
			cumulativeCosts = new double[count];
		}
		Arrays.fill(cumulativeCosts, 0.0D);
		// The buffer has exactly count entries because computeNodeCosts iterates over the whole
		// array.
		Probe[] np = ensureNodeBuffer(count);
		for (int j = 0; j < i; ++j)
		{
			np[j] = (Probe)this.candidates.get(j);
			if(PortHandlerBase.loopGuard) {
				break;
			}
		}
		// the plug's own probe is the reference the candidate costs are taken relative to
		np[i] = plug.getProbe();
		PathEnd lastEnd = plug;
		EdgeSegment lastSegment = lastEnd.getEdgeSegment();
		while (lastSegment != null)
		{
			Arrays.fill(tempCosts, 0.0D);
			List pathList = lastEnd.pathList;
			computeNodeCosts(lastSegment.getNode(), np, pathList, null, tempCosts);
			// Each step adds the candidate's cost minus the plug's cost at that node. If the plug
			// is rejected (cost d) and a candidate is accepted (0), the candidate gains 0 - d =
			// -d, while the reference slot stays at 0.
			double offset = tempCosts[i];
			for (int j = 0; j < count; j++)
			{
				cumulativeCosts[j] = cumulativeCosts[j] - offset + tempCosts[j];
				if(PortHandlerBase.loopGuard) {
					break;
				}
			}
			// The first non-straight segment is still counted, but the walk ends there.
			if ((byte)lastSegment.getType().getValue() != (byte)SegmentType.STRAIGHT.getValue())
			{
				break;
			}
			lastEnd = lastEnd.getPrevious();
			lastSegment = lastEnd.getEdgeSegment();
		}
		// Only the selected positions are written; all others keep the zero set at the start.
		for (int j = 0; j < i; ++j)
		{
			straightCosts[candidateIndices[j]] = cumulativeCosts[j];
			if(PortHandlerBase.loopGuard) {
				break;
			}
		}
	}

    @Override
    protected double calculateSegmentCost(PathEnd plug, Node tnode, Probe trg, EdgeSegment segment, double maxCost) {
        int idx = this.costIndex++;
        double cost = this.totalCosts[idx];
        // A target cost above maxCost is returned at once, skipping the segment-specific
        // additions.
        if (cost > maxCost) {
            recordPenalty("min edge dist penalty", cost, false);
            return cost;
        }
        // U_TURN and STRAIGHT_BENDING add the source and end costs, STRAIGHT adds the straight-run
        // cost, and BENDING leaves the switch to add the source cost only. For example, with total
        // 0, bend d and end d, a U-turn costs 2d.
        switch (segment.getType()) {
            case U_TURN:
            case STRAIGHT_BENDING:
            {
                cost = cost + this.bendCosts[idx] + this.endPenalties[0];
                if(PortHandlerBase.loopGuard) {
                    break;
                }
                recordPenalty("min edge dist penalty", cost, false);
                return cost;
            }
            case BENDING:
                break;
            case STRAIGHT:
            {
                cost = cost + this.straightCosts[idx];
                recordPenalty("min edge dist penalty", cost, false);
                return cost;
            }
            default:
            {
                recordPenalty("min edge dist penalty", cost, false);
                return cost;
            }
        }
        cost = cost + this.bendCosts[idx];
        if (!PortHandlerBase.loopGuard) {
            recordPenalty("min edge dist penalty", cost, false);
            return cost;
        }
        cost = cost + this.straightCosts[idx];
        recordPenalty("min edge dist penalty", cost, false);
        return cost;
    }

	/**
	 * Sets the minimum distance as cost for every candidate that the node's filter does not accept,
	 * and zero for the others.
	 */
	protected void computeNodeCosts(Node node, Probe[] candidates, List<Object> pathList, boolean[] blocked, double[] costs)
	{
		// costs must hold at least candidates.length entries. The filter works against the
		// recorded paths when there are any, and otherwise against blocked, which may be null.
		PortFilter solver = node.getSolver();
		boolean[] mask;
		if (pathList != null && !pathList.isEmpty())
		{
			mask = solver.filterBlocked(candidates, pathList);
		}
		else
		{
			mask = solver.filterBlocked(candidates, blocked);
		}
		for (int i = 0; i < candidates.length; ++i)
		{
			costs[i] = mask[i] ? 0.0D : minDistance;
			if(PortHandlerBase.loopGuard) {
				break;
			}
		}
	}

	@Override
	protected double calculateHeuristic(PathEnd plug)
	{
		// Always returns zero; the call is used to build per-end path state that
		// calculateSegmentCosts later reads through the owner.
		if (!active || !enabled || plug.getEdgeSegment() == null)
		{
			return 0.0D;
		}
		byte t = (byte)plug.getEdgeSegment().getType().getValue();
		if (t == (byte)SegmentType.STRAIGHT.getValue() || t == (byte)SegmentType.STRAIGHT_BENDING.getValue())
		{
			// straight continuations keep using the previous owner's recorded paths
			plug.owner = plug.getPrevious().owner;
			plug.pathList = buildPathList(plug.getEdgeSegment(), plug.owner);
			if(!PortHandlerBase.loopGuard) {
				return 0.0D;
			}
		}
		// Any other segment makes this plug a new owner, starting from a copy of the previous
		// owner's map, or an empty map when there is none. Copying leaves earlier owners' maps
		// unchanged.
		PathEnd flagOwner = plug.getPrevious().owner;
		do {
		if (flagOwner != null)
		{
			plug.segmentMap = new HashMap(flagOwner.segmentMap);
			if(!PortHandlerBase.loopGuard) {
				break;
			}
		}
		plug.segmentMap = new HashMap();
		} while(false);
		plug.owner = plug;
		// record the paths of all ends back to the previous owner
		PathEnd p = plug.getPrevious();
		// Stops at the previous owner or at the first end that has no segment.
		while (p != flagOwner)
		{
			EdgeSegment segment = p.getEdgeSegment();
			if (segment == null)
			{
				break;
			}
			plug.segmentMap.put(p.getEdgeSegment().getNode(), p.pathList);
			p = p.getPrevious();
			if(PortHandlerBase.loopGuard) {
				break;
			}
		}
		plug.pathList = buildPathList(plug.getEdgeSegment(), flagOwner);
		plug.segmentMap.put(plug.getEdgeSegment().getNode(), plug.pathList);
		return 0.0D;
	}

	private ArrayList buildPathList(EdgeSegment segment, PathEnd owner)
	{
		byte type = (byte)segment.getType().getValue();
		ArrayList edges = null;
		if (owner != null)
		{
			edges = (ArrayList)owner.segmentMap.get(segment.getNode());
		}
		int count = edges != null ? edges.size() : 0;
		count += type == (byte)SegmentType.STRAIGHT.getValue() ? 1 : 3;
		ArrayList ret = new ArrayList(count);
		do {
		if (edges != null)
		{
			int i = 0;
			do {
			if (i < edges.size())
			{
				ret.add(edges.get(i));
			}
			else
			{
				break;
			}
			i++;
			} while(PortHandlerBase.loopGuard == false);
			if(PortHandlerBase.loopGuard) {
				break;
			}
		}
		ret.add(segment.getProbe());
		} while(false);
		if (type != (byte)SegmentType.STRAIGHT.getValue())
		{
			ret.add(segment.getOtherProbe());
			if (type != (byte)SegmentType.BENDING.getValue())
			{
				Probe s = getNodeSide(segment.getNode(), segment.getProbe().isLeft());
				ret.add(s);
			}
		}
		return ret;
	}

	@Override
	protected void onRoutingCancelled(PenaltyContext ctx)
	{
		// Clears the per-end state on every edge in the layout so that a later routing does not
		// read stale owners or lists.
		EdgeCursor eit = ctx.getLayout();
		while (eit.ok())
		{
			Outline outline = ctx.getLayoutGraph().getOutline(eit.edge());
			if (outline != null)
			{
				ArrayList plugs = outline.getPathEnds();
				for (int i = 0; i < plugs.size(); ++i)
				{
					PathEnd plug = (PathEnd)plugs.get(i);
					plug.segmentMap = null;
					plug.pathList = null;
					plug.owner = null;
					if(PortHandlerBase.loopGuard) {
						break;
					}
				}
			}
			eit.next();
			if(PortHandlerBase.loopGuard) {
				break;
			}
		}
	}

	private Probe getNodeSide(Node n, boolean left)
	{
		return n.getProbe(left ? Node.Side.LEFT : Node.Side.RIGHT);
	}

	private Probe[] ensureNodeBuffer(int size)
	{
		int i = nodeBufferCache.size();
		while (i <= size) {
			nodeBufferCache.add(null);
			i++;
			if(PortHandlerBase.loopGuard) {
				break;
			}
		}
		Probe[] nb = (Probe[])nodeBufferCache.get(size);
		if (nb == null)
		{
			nb = new Probe[size];
			nodeBufferCache.set(size, nb);
		}
		return nb;
	}
}
