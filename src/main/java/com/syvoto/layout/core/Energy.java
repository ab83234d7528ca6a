/*
 * A cost function over label candidates: the lower the score of a candidate, the better the
 * placement it stands for.
 */
package com.syvoto.layout.core;

public interface Energy {
  double score(PortSide candidate);
}
