package com.dorrenix.minifc.gameengine.gui;

import com.dorrenix.minifc.miniawt.sound.Sound;
import com.dorrenix.minifc.ministl.HashMap;
import com.dorrenix.minifc.ministl.StringUtil;

import java.util.Enumeration;

/**
 * The Class SoundWarehouse.
 */
public class SoundWarehouse
{
    
    /** The comes from warehouse. */
    public boolean comesFromWarehouse;
    
    /** The sounds. */
    private HashMap sounds;
	
    /**
	 * Instantiates a new sound warehouse.
	 */
	public SoundWarehouse()
    {
        sounds = new HashMap();
    }
	
    /**
	 * Clean stock.
	 */
	public void cleanStock()
    {
        Enumeration e = sounds.elements();
		
		while (e.hasMoreElements())
		{
            Sound sound = (Sound)e.nextElement();
            sound.destruct();
        }
        
		// Every cached sound is destroyed before the map is emptied, so sounds handed out earlier
		// must not be used after this.
		sounds.clear();
    }
	
    /**
	 * Gets the sound.
	 *
	 * @param path the path
	 * @param name the name
	 * @return the sound
	 */
	public Sound getSound(String path, String name)
	{
		return getSound(path,name, true);
	}
	
    /**
	 * Gets the sound.
	 *
	 * @param path the path
	 * @param name the name
	 * @param loop the loop
	 * @return the sound
	 */
	public Sound getSound(String path, String name, boolean loop)
    {
        String fullName;
        
        // Sounds are cached by name alone, so the same name under another path, or with another
        // loop flag, returns the first sound loaded.
        Sound sound = (Sound)sounds.get(name); 
		if (sound == null)
        {
            fullName = StringUtil.makeFullResourceName(path, name);
			sound = new Sound(fullName, loop);
			sounds.put(name, sound);
			// comesFromWarehouse reports only on the latest call, telling whether the sound was
			// reused.
			comesFromWarehouse = false;
        }
		else
        {
            comesFromWarehouse = true;
        }
		return sound;
    }
	
    /**
	 * Removes the sound.
	 *
	 * @param sound the sound
	 */
	public void removeSound(Sound sound)
    {
    	// Scans for the entry holding this exact object and stops after the first match; a sound
    	// not in the map is left undestroyed.
    	Enumeration e = sounds.keys();
		while (e.hasMoreElements())
		{
			String name = (String)e.nextElement();
			if (sound == (Sound)sounds.get(name))
			{
				sound.destruct();
				sounds.remove(name);
				break;
			}
		}
    }
	
    /**
	 * Removes the sound.
	 *
	 * @param name the name
	 */
	public void removeSound(String name)
    {
    	Sound sound = (Sound)sounds.get(name);
		if (sound != null)
		{
			sound.destruct();
			sounds.remove(name);
		}
    }
}
