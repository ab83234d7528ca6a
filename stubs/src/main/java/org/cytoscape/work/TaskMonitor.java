/*
 * Stand-in for the Cytoscape API (work module): what a running task reports progress to. The
 * plug-in reports nothing, so the stand-in declares no members.
 */
package org.cytoscape.work;

public interface TaskMonitor
{
}
