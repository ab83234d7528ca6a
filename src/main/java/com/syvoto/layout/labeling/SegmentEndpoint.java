/*
 * An end of a segment (SegmentBase).
 */
package com.syvoto.layout.labeling;

interface SegmentEndpoint {
}
