/*
 * Names two case-insensitive string comparison modes; no behavior is attached here.
 */
package com.syvoto.annotations;

/**
 * @deprecated For internal use only.
 */
@Internal
@Deprecated
public enum StringComparison {
  ORDINAL_IGNORE_CASE,
  INVARIANT_CULTURE_IGNORE_CASE
}
