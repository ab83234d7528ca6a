/*
 * Whether a split keeps or drops the empty pieces between adjacent separators.
 */
package com.syvoto.annotations;

@Internal
@Deprecated
public enum SplitOptions {
  REPORT_EMPTY_ENTRIES,
  REMOVE_EMPTY_ENTRIES
}
