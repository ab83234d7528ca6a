/*
 * Callbacks around routing one path: its start, its routed segments, its end.
 */
package com.syvoto.layout.portgroups;

import java.util.List;

/**
 * Receives notifications about the routing of paths.
 */
public interface RoutingListener
{
    void onStart(Node path);

    void onRoute(Node path, List<Object> segments);

    void onEnd(Node path);
}
