/*
 * Wraps the next layout stage so that, while it runs, every edge has a source and a target port
 * location under the graph's location keys. visitGraph keeps the location providers the graph
 * already holds and installs fresh edge maps, filling them per edge through findPortLocation. It
 * then runs the next stage, puts the kept providers back or removes the keys, and disposes the
 * temporary maps. findPortLocation prefers a location already given for the edge; otherwise it
 * derives one from a single port constraint, and also writes the edge's end point when that
 * constraint is fixed.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Edge;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.AbstractLayoutStage;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.GraphKeys;
import com.syvoto.layout.core.LayoutHost;
import com.syvoto.layout.core.LayoutStage;
import com.syvoto.layout.core.PortConstraint;
import com.syvoto.layout.core.PortLocation;
import com.syvoto.layout.core.PortNodeStore;

import java.util.Collection;

/**
 * A layout stage that adds information for constrained ports of the edges.
 */
class EdgePortPlacer extends LayoutStage {
    
    /**
     * Orientation code passed to PortNodeStore.fromCode for every constraint lookup; it starts as
     * top-to-bottom and is overwritten in visitGraph when the next stage is an
     * AbstractLayoutStage, so a value read in one run stays for later runs.
     */
    private byte ns = (byte) PortNodeStore.TOP_TO_BOTTOM.getCode();

    /**
     * Creates a new EdgePortPlacer instance.
     */
    public EdgePortPlacer() {
        // visitGraph always forwards to getNext().visitGraph, so a next stage has to be attached
        // before the first run.
        super((LayoutHost) null);
    }
    
    @Override
    public void visitGraph(final GraphData gd) {
        final boolean TERMINATE = LayoutFlags.FLAG;

        // configure port node store
        if(getNext() instanceof AbstractLayoutStage) {
            final AbstractLayoutStage stage = (AbstractLayoutStage) getNext();
            // Taking the next stage's port store makes offsets and locations come out in the
            // orientation that stage works in.
            ns = (byte) stage.getPortStore().getCode();
        }
        
        final EdgeMap2 sourceConstraints =
                gd.getDataProvider(PortConstraint.SOURCE_KEY);
        final EdgeMap2 targetConstraints =
                gd.getDataProvider(PortConstraint.TARGET_KEY);
        // With neither constraint provider there is nothing to derive, so the next stage runs on
        // the graph as it is.
        if(sourceConstraints == null && targetConstraints == null) {
            // there are no port settings and we have nothing to do
            getNext().visitGraph(gd);
            if (!TERMINATE) {
                return;
            }
        }
        
        // These references serve twice: as the first source of locations in findPortLocation and
        // as the providers put back after the next stage returns.
        final EdgeMap2 sourceLocations = gd
            .getDataProvider(GraphKeys.SOURCE_PORT_CONSTRAINT_KEY);
        final EdgeMap2 targetLocations = gd
            .getDataProvider(GraphKeys.TARGET_PORT_CONSTRAINT_KEY);
        
        // create temporary port location arrays
        final EdgeMap sourceLocs = gd.createEdgeMap();
        // The keys now point at the empty temporary maps, but the loop reads through the saved
        // references, so lookups still see the caller's locations rather than the maps being
        // filled.
        gd.addDataProvider(GraphKeys.SOURCE_PORT_CONSTRAINT_KEY, sourceLocs);
        final EdgeMap targetLocs = gd.createEdgeMap();
        gd.addDataProvider(GraphKeys.TARGET_PORT_CONSTRAINT_KEY, targetLocs);
        // create missing ports and locations
        
        visit:
        {
            // The cursor advances at the end of the body instead of in the header; each edge gets
            // both a source and a target entry, either of which may be null.
            for (final EdgeCursor efc0 = gd.edges(); efc0.ok();) {
                final Edge currentEdge = efc0.edge();
                final PortLocation sourcePortLocation =
                        findPortLocation(currentEdge, true, sourceLocations, targetLocations, 
                                         sourceConstraints, targetConstraints, gd);
                sourceLocs.set(currentEdge, sourcePortLocation);
                final PortLocation targetPortLocation =
                        findPortLocation(currentEdge, false, sourceLocations, targetLocations,
                                         sourceConstraints, targetConstraints, gd);
                targetLocs.set(currentEdge, targetPortLocation);
                efc0.next();

                if (TERMINATE) break visit;
            }
            
            // do what has to be done
            getNext().visitGraph(gd);
        }
        
        // restore old settings
        if(sourceLocations != null) {
            // Putting the caller's provider back undoes the replacement above; when there was
            // none, the key is removed so it no longer points at the map disposed next.
            gd.addDataProvider(GraphKeys.SOURCE_PORT_CONSTRAINT_KEY, sourceLocations);
            if (TERMINATE) {
                gd.removeDataProvider(GraphKeys.SOURCE_PORT_CONSTRAINT_KEY);
            }
        } else {
            gd.removeDataProvider(GraphKeys.SOURCE_PORT_CONSTRAINT_KEY);
        }
        // Disposed only after the key has been switched away from it.
        gd.disposeEdgeMap(sourceLocs);
        
        if(targetLocations != null) {
            gd.addDataProvider(GraphKeys.TARGET_PORT_CONSTRAINT_KEY, targetLocations);
            if (TERMINATE) {
                gd.removeDataProvider(GraphKeys.TARGET_PORT_CONSTRAINT_KEY);
            }
        } else {
            gd.removeDataProvider(GraphKeys.TARGET_PORT_CONSTRAINT_KEY);
        }
        gd.disposeEdgeMap(targetLocs);
    }
    
    /**
     * Finds a suitable port location to use.
     */
    private PortLocation findPortLocation(final Edge edge, final boolean sourcePort,
                                          final EdgeMap2 sourceLocations,
                                          final EdgeMap2 targetLocations,
                                          final EdgeMap2 sourceConstraints, 
                                          final EdgeMap2 targetConstraints, 
                                          final GraphData gd) {
        // An explicit location for the requested end wins; constraints are consulted only when
        // that lookup yields nothing or no provider exists.
        PortLocation location = null;
        if(sourcePort && sourceLocations != null) {
            // source edge port
            location = (PortLocation) sourceLocations.getObject(edge);
        } else if(!sourcePort && targetLocations != null) {
            // target edge port
            location = (PortLocation) targetLocations.getObject(edge);
        }
        if(location == null) {
            if(sourcePort && sourceConstraints != null) {
                final Collection constraints = (Collection) sourceConstraints.getObject(edge);
                // Only a collection holding exactly one constraint is used; an empty collection or
                // several constraints leave the location null.
                if(constraints != null && constraints.size() == 1) {
                    final PortConstraint cs =
                            (PortConstraint) constraints.iterator().next();
                    // A fixed constraint also pins the edge's source point to the constraint's
                    // offsets, read in orientation ns, before the location itself is taken from
                    // the same constraint.
                    if(cs.isFixed()) {
                        final double x = cs.getXOffset(PortNodeStore.fromCode(ns)); 
                        final double y = cs.getYOffset(PortNodeStore.fromCode(ns));
                        gd.setSourcePoint(edge, new Point(x, y));
                    }
                    // add location
                    location = cs.getLocation(PortNodeStore.fromCode(ns));
                }
                if (!LayoutFlags.FLAG) return location;
            }
            if(!sourcePort && targetConstraints != null) {
                final Collection constraints = (Collection) targetConstraints.getObject(edge);
                if(constraints != null && constraints.size() == 1) {
                    final PortConstraint ct =
                            (PortConstraint) constraints.iterator().next();
                    // Mirrors the source branch, but writes the target point instead.
                    if(ct.isFixed()) {
                        final double x = ct.getXOffset(PortNodeStore.fromCode(ns)); 
                        final double y = ct.getYOffset(PortNodeStore.fromCode(ns));
                        gd.setTargetPoint(edge, new Point(x, y));
                    }
                    location = ct.getLocation(PortNodeStore.fromCode(ns));
                }
            }
        }
        // we found a location or there is none
        return location;
    }
    
}
