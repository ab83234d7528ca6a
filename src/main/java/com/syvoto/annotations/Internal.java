/*
 * Marks a type or member as internal to the library: not part of its public surface.
 */
package com.syvoto.annotations;

import java.lang.annotation.Documented;

@Documented
public @interface Internal {
}
