/*
 * Maps the seven group layout styles to the fixed integer codes 0 to 6 and back.
 */
package com.syvoto.layout.labeling;

public enum GroupLayoutStyle {
   NORMAL(0),
   UNIFORM(1),
   BOX(2),
   MIXED(3),
   NORMAL_TREE(4),
   FIXED_MIXED(5),
   FIXED_BOX(6);

   private final int value;

   private GroupLayoutStyle(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   /**
    * Finds the style by a linear scan over values(). An unknown code, such as 7 or -1, throws
    * IllegalArgumentException instead of returning null.
    */
   public static final GroupLayoutStyle fromValue(int value) {
      boolean bypass = LabelLayoutGraph.bypass;
      GroupLayoutStyle[] inst = values();

      for (GroupLayoutStyle style : inst) {
         if (value == style.value) {
            return style;
         }

         if (bypass) {
            break;
         }
      }

      throw new IllegalArgumentException("Enum has no value " + value);
   }
}
