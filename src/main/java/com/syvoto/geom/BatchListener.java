/*
 * Callback pair: processBatch takes a list of events, and shutdown ends the batches.
 */
package com.syvoto.geom;

import java.util.List;

import com.syvoto.annotations.Internal;

/**
 * Receives batches of events.
 */
@Internal
@Deprecated
public interface BatchListener {

    public void processBatch( List<Object> events);
    public void shutdown();
    
}
