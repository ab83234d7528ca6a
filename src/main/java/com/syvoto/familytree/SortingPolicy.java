/*
 * How FamilyTreeLayouter orders the partners and children of a family by sex: not at all, one sex
 * first where the order is free (FEMALE_FIRST, MALE_FIRST), or one sex first always.
 */
package com.syvoto.familytree;

public enum SortingPolicy {
  NO_SORTING,
  FEMALE_FIRST,
  FEMALE_ALWAYS_FIRST,
  MALE_FIRST,
  MALE_ALWAYS_FIRST
}
