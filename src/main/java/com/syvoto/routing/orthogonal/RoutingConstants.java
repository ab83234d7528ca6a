/*
 * Maps the three edge-selection route modes to integer codes and back, so the codes must stay
 * unique for fromValue to find the right constant.
 */
package com.syvoto.routing.orthogonal;

public enum RoutingConstants {
    ROUTE_ALL_EDGES(0), 
    
    ROUTE_AFFECTED_EDGES(1),
        
    ROUTE_EDGES_AT_AFFECTED_NODES(4);
    
    /**
     * Switches for the alternative code paths of this package; both stay 0.
     */
    public static final int FLAG = 0;
    public static final int debug = 0;

    /**
     * Key of a node provider: nodes for which it is true are taken as points (a 1 by 1 square
     * at their center) by the sweep.
     */
    public static final Object ANYPLACEHOLDER = "RoutingConstants.POINT_NODES_KEY";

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
