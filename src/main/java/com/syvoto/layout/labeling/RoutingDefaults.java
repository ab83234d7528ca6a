/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.syvoto.layout.labeling;

class RoutingDefaults {
}
