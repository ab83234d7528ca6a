/*
 * Stand-in for the Cytoscape API (model module): a node of a network, known by its identity.
 */
package org.cytoscape.model;

public final class CyNode
{
}
