package com.dorrenix.minifc.gameengine.gui;

import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.ministl.HashMap;
import com.dorrenix.minifc.ministl.StringUtil;

import java.util.Enumeration;

/**
 * Handle a HashMap of Textures.
 */
public class ImageWarehouse
{
    private HashMap		textures;
    public boolean comesFromWarehouse;

    /**
     * Clean the stock by destroying all the loaded image. All what reference to
     * the images has to be released in order to free the memory.
     */
    public void cleanStock()
    {
        Enumeration en = textures.elements();
        while (en.hasMoreElements())
        {
            ((Texture) en.nextElement()).destruct();
        }
        textures.clear();
    }

    /**
     * Get a texture from the stock if it has already been loaded, or load it and
     * add to the stock in order to load it only once.
     */
    public Texture getTexture(String directory, String filename, boolean useMaskImage)
    {
        return getTexture(directory, filename, useMaskImage, false);
    }

    /**
     * Get a texture from the stock if it has already been loaded, or load it and
     * add to the stock in order to load it only once.
     */
    public Texture getTexture(String directory, String filename,
        boolean useMaskImage, boolean onRequest)
    {
        // The stock is keyed by file name only, so the same name in two directories gives back the
        // texture from whichever directory was loaded first.
        Texture texture = (Texture) textures.get(filename);
        // An entry whose bitmap is null is reloaded and replaced, and the flag then reports it as
        // not taken from the stock.
        if (texture == null || texture.bitmap == null)
        {
            String filePath = StringUtil.makeFullResourceName(directory, filename);
            texture = new Texture(filePath, useMaskImage, onRequest);
            textures.put(filename, texture);
            // This flag describes only the latest getTexture() call, so it must be read right
            // after that call.
            comesFromWarehouse = false;
        }
        else
        {
            comesFromWarehouse = true;
        }
        return texture;
    }

    /**
     * Constructor.
     */
    public ImageWarehouse()
    {
        textures = new HashMap();
    }

    /**
     * Remove a texture from the stock.
     */
    public void removeTexture(Texture texture)
    {
        Enumeration en = textures.keys();
        String entryKey;
        while (en.hasMoreElements())
        {
            entryKey = (String) en.nextElement();
            // The match is by reference. Only the first key that holds this texture is destructed
            // and removed.
            if (texture == (Texture) textures.get(entryKey))
            {
                texture.destruct();
                textures.remove(entryKey);
                // The loop stops at once because the key set has just changed under the
                // enumeration.
                break;
            }
        }
    }

    /**
     * Remove a texture from the stock.
     */
    public void removeTexture(String filename)
    {
        Texture texture = (Texture) textures.get(filename);
        if (texture != null)
        {
            texture.destruct();
            textures.remove(filename);
        }
    }
}
