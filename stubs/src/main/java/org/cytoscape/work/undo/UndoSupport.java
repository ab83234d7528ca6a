/*
 * Stand-in for the Cytoscape API (work module): the host's undo service, handed to layout
 * algorithms and tasks. The stand-in keeps no undo history, so it declares no members.
 */
package org.cytoscape.work.undo;

public interface UndoSupport
{
}
