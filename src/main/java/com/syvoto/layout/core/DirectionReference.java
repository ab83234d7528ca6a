/*
 * Defines three int-backed constants that tell whether a direction follows the edge flow or is
 * absolute, and maps ints and names back to them. forValue returns the shared constant for 1, 2 or
 * 4 and a fresh unnamed instance for any other value. forName searches the CONSTANTS array
 * case-insensitively.
 */
package com.syvoto.layout.core;

/**
 * Constants that tell whether a direction is taken relative to the edge flow or as an absolute direction.
 */
public final class DirectionReference extends com.syvoto.annotations.IntEnum<DirectionReference>{
   
   public final static DirectionReference RELATIVE_TO_EDGE_FLOW = new DirectionReference(1, "RELATIVE_TO_EDGE_FLOW");

   public final static DirectionReference ABSOLUTE_WITH_LEFT_IN_NORTH = new DirectionReference(2, "ABSOLUTE_WITH_LEFT_IN_NORTH");

   public final static DirectionReference ABSOLUTE_WITH_RIGHT_IN_NORTH = new DirectionReference(4, "ABSOLUTE_WITH_RIGHT_IN_NORTH");

   /**
    * Constructs a new instance with the specified value.
    * @param value the integer value for the new constant
    * @param name  A representative name for the value.
    */
   private DirectionReference(int value, String name) {
      super(value, name);
   }

   /**
    * Returns the int value for the current constant.
    * @return int The int value of this constant.
    */
   public int getValue() {
      return intValue();
   }

   /**
    * This method returns the public constants of this class as array.
    * @return the public static constants of this class.
    */
   @Override
   protected final DirectionReference[] getValues() {
      return CONSTANTS;
   }

   /**
    * Returns the constant instance for the given value.
    * @param value the value to map to an instance.
    * @return constant instance for the given value.
    */
   @Override
   protected final DirectionReference lookup(int value) {
      // Delegates to forValue, so unknown values also give fresh instances here.
      return forValue(value);
   }

   /**
    * This array contains the public static constants of this class.
    */
   private final static DirectionReference[] CONSTANTS = {RELATIVE_TO_EDGE_FLOW, ABSOLUTE_WITH_LEFT_IN_NORTH, ABSOLUTE_WITH_RIGHT_IN_NORTH};

   /**
    * Returns the instance of this enum whose representative int value equals the given value.
    * @param value   The int value of a constant.
    * @return The constant with the given value, or a new instance for an unknown value.
    */
   public final static DirectionReference forValue(int value) {
      switch (value) {
         case 1:
            return RELATIVE_TO_EDGE_FLOW;
         case 2:
            return ABSOLUTE_WITH_LEFT_IN_NORTH;
         case 4:
            return ABSOLUTE_WITH_RIGHT_IN_NORTH;
         default:
            // An unknown value, say 3, yields a new instance with a null name on each call, so it
            // is never identical to any constant nor to another result for the same value.
            return new DirectionReference(value, null);
      }

   }

   /**
    * Returns the instance of this enum with the given name (case-insensitive).
    * @param name   A constant's name.
    * @return The constant with the given name, or <code>null</code> if no constant has that name.
    */
   public final static DirectionReference forName(String name) {
      boolean stopRequested = GraphData.stopRequested;
      DirectionReference[] constants = CONSTANTS;
      for (final DirectionReference constant : constants) {
         // Compares against each constant's toString ignoring case; a null name makes
         // compareToIgnoreCase throw a NullPointerException.
         if (constant.toString().compareToIgnoreCase(name) == 0) {
            return constant;
         }
         if (stopRequested) break;
      }
      return null;
   }
}
