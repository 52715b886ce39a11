package com.dorrenix.minifc.gameengine.gui;

import com.dorrenix.minifc.ministl.HashMap;

/**
 * The Class ModelWarehouse.
 */
public class ModelWarehouse
{
    
    /**
     * Instantiates a new model warehouse.
     */
    public ModelWarehouse()
    {
        // The map is created and dropped, so this class keeps no stock and cleanStock has nothing
        // to release.
        new HashMap();
    }
    
    /**
     * Clean stock.
     */
    public void cleanStock()
    {
    }
    
    /** The comes from warehouse. */
    public boolean comesFromWarehouse;
}
