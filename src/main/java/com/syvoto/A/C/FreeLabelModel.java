/*
 * Marks a node label model whose labels may sit anywhere around their node. The label search in
 * A.C.C skips its self-test for such a model and places candidates on a grid around the node.
 */
package com.syvoto.A.C;

import com.syvoto.layout.core.PortCandidateProvider;

public interface FreeLabelModel extends PortCandidateProvider {
}
