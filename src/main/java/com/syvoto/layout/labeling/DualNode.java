/*
 * An element held by a DualLink of a chain.
 */
package com.syvoto.layout.labeling;

interface DualNode {
}
