package com.syvoto.A.C.C;

import com.syvoto.geom.Node;
import com.syvoto.geom.NodeStack;

/**
 * Priority queue of nodes keyed by their weight.
 */
interface C {
    // adds all given nodes
    void A(NodeStack nodes);

    // adds a node
    void A(Node node);

    // removes a node
    void B(Node node);

    // whether the queue is empty
    boolean A();

    // removes and returns the first node
    Node B();

    // sets the weight of a node and updates its position in the queue
    void A(Node node, double weight);
}
