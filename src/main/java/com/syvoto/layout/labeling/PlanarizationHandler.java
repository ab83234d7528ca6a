/*
 * Wraps a fallback PlanarizationStep. layout first tries a LayoutFacade and hands the graph to the
 * delegate only when that attempt returns false, and getResult returns the result of whichever
 * step ran. The state field records this: 0 before layout, 1 when the facade succeeded and 2 when
 * the delegate ran, so getResult must be called after layout.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.EdgeList;

/**
 * Runs the normal planarization first and the given handler for non-planar graphs
 * if the normal planarization does not succeed.
 */
class PlanarizationHandler implements PlanarizationStep {
    PlanarizationStep delegate = null;
    private int state = 0;
    private LayoutFacade planarizer;

    public PlanarizationHandler( PlanarizationStep delegate ) {
        if (delegate == null)
            throw new IllegalArgumentException("You must specify a handler for non-planar graphs!");

        this.delegate = delegate;

        planarizer = new LayoutFacade();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void layout( LabelLayoutGraph lab ) {
        if (planarizer.layout(lab)) {
            state = 1;
            if (!LabelLayoutGraph.interrupted)
                return;
        }
        delegate.layout(lab);
        state = 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EdgeList getResult(){
        if (state == 0)
            throw new RuntimeException("Invalid Execution Order: call 'createPlanarization' first!");

        if (state == 1) {
            return planarizer.getResult();
        } else {
            return delegate.getResult();
        }
    }
}
