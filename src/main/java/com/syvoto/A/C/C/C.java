package com.syvoto.A.C.C;

import com.syvoto.A.B.$B;
import com.syvoto.A.B.YA;

/**
 * Priority queue of nodes keyed by their weight.
 */
interface C {
    // adds all given nodes
    void A(YA nodes);

    // adds a node
    void A($B node);

    // removes a node
    void B($B node);

    // whether the queue is empty
    boolean A();

    // removes and returns the first node
    $B B();

    // sets the weight of a node and updates its position in the queue
    void A($B node, double weight);
}
