/*
 * An element that can be kept in a CircularList.
 */
package com.syvoto.layout.labeling;

interface ListItem {
}
