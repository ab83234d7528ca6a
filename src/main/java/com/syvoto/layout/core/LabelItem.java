package com.syvoto.layout.core;

import com.syvoto.geom.BoxPlacement;
import com.syvoto.geom.Bounds2;

/**
 * Represents a generic label with size, placement and value.
 */
public interface LabelItem {

   /**
    * Returns the size of the label.
    * 
    * @return Size.
    */
   Bounds2 getBounds();

   /**
    * Returns the placement attribute for the label.
    * 
    * @return Placement attribute.
    */
   BoxPlacement getPlacement();

   /**
    * Returns the value of this label.
    * 
    * @return The current value of this LabelItem.
    */
   Object getValue();

   /**
    * Sets the value of this label.
    * 
    * @param newValue The new value to set.
    */
   void setValue(Object newValue);

}
