/*
 * Declares no fields or methods, so instances carry no state.
 */
package com.syvoto.layout.labeling;

class EmptyHolder {

}
