/*
 * Something a routing stage works on (see GraphTraversal).
 */
package com.syvoto.layout.labeling;

interface RoutingElement {
}
