/*
 * Collects short code constants for routing mode, alignment, line style, direction and port side.
 * The private constructor prevents instances. Codes overlap across groups, so a value of 0 alone
 * does not tell which group it belongs to.
 */
package com.syvoto.layout.labeling;

final class RoutingConstants {
   /**
    * The mode codes 0 to 4 use the same numbers as the first five GroupLayoutStyle values.
    */
   public static final short MODE_NONE = 0;
   public static final short MODE_UNIFORM = 1;
   public static final short MODE_BOX = 2;
   public static final short MODE_MIXED = 3;
   public static final short MODE_TREE = 4;
   public static final short ALIGN_START = 0;
   public static final short ALIGN_END = 1;
   public static final short STYLE_NONE = 0;
   public static final short STYLE_SOLID = 1;
   public static final short STYLE_DASHED = 2;
   public static final short DIR_FORWARD = 0;
   public static final short DIR_BACK = 1;
   public static final short PORT_NORTH = 0;
   public static final short PORT_SOUTH = 1;
   public static final short PORT_EAST = 2;
   public static final short PORT_WEST = 3;

   private RoutingConstants() {
   }
}
