/*
 * Maps the three edge-selection route modes to integer codes and back, so the codes must stay
 * unique for fromValue to find the right constant.
 */
package com.syvoto.routing.orthogonal;

public enum RoutingConstants {
    ROUTE_ALL_EDGES(0), 
    
    ROUTE_AFFECTED_EDGES(1),
        
    ROUTE_EDGES_AT_AFFECTED_NODES(4);
    
    private final int value;
    
    RoutingConstants(int value) {
        this.value = value;    
    }
    
    public int getValue() {
        return this.value;
    }
    
    /**
     * Scans every constant in turn: for example, fromValue(4) returns
     * ROUTE_EDGES_AT_AFFECTED_NODES, while fromValue(2) throws IllegalArgumentException.
     */
    public static final RoutingConstants fromValue(int value) {
        for (RoutingConstants type : RoutingConstants.values()) {
            if (value == (type.value)) {
                return type;
            }
        }
        
        throw new IllegalArgumentException("Enum has no value "+value);
    }
    
}
