/*
 * Receives the path ends the layout graph adds, changes or removes while an edge is routed.
 */
package com.syvoto.layout.portgroups;

/**
 * Listener for changes of path ends.
 */
public interface EdgeChangeListener {

    void onChange(PathEnd pathEnd, PenaltyContext context, ChangeType type);
}
