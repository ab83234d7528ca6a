package com.syvoto.routing.orthogonal;

import com.syvoto.geom.Bend;
import com.syvoto.geom.DataProvider;

import java.util.HashMap;

/**
 * Data provider that keeps an arbitrary value for each Bend in a HashMap, filled by setValue and
 * read by getObject.
 */
class EdgeValueProvider extends DataProvider 
{
    private HashMap edgeValues = new HashMap();
    
    public EdgeValueProvider ()
    {
    }
    
    /**
     * Tells whether this DataProvider defines data for the specified item
     */
    public boolean defines(Object dataHolder)
    {
        // Every Bend counts as defined even without a stored value, in which case getObject
        // returns null. Other holders are not defined, yet getObject still looks them up.
        if (dataHolder instanceof Bend)
        {
            return true;  
        } 
        return false;
    }
    /**
     * Returns the data object for the specified data holder.
     */
    @Override
    public Object getObject(Object dataHolder)
    {
        return edgeValues.get(dataHolder);  
    }
    
    public void setValue(Bend dataHolder, Object value)
    {
        edgeValues.put(dataHolder, value);
    }


    
}
