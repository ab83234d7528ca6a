package com.syvoto.A.C.C;

import com.syvoto.geom.Node;
import com.syvoto.geom.NodeStack;

/**
 * Priority queue of nodes keyed by their weight.
 */
interface WeightQueue {
    // adds all given nodes
    void addAll(NodeStack nodes);

    // adds a node
    void add(Node node);

    // removes a node
    void remove(Node node);

    // whether the queue is empty
    boolean isEmpty();

    // removes and returns the first node
    Node removeFirst();

    // sets the weight of a node and updates its position in the queue
    void setWeight(Node node, double weight);
}
