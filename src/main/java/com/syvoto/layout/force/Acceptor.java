/*
 * Single-method callback that is handed a StateHistory snapshot.
 */
package com.syvoto.layout.force;

interface Acceptor {
    void accept(NodeSnapshots.Snapshot snapshot);
}
