/*
 * Callback pair: processBatch takes a list of events, and createStrategy takes nothing.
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
    public void createStrategy();
    
}
