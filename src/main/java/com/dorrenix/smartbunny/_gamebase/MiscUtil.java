/*
 * Static helpers for re-adding a sprite to its scene, pulsing the text of the selected item,
 * packing small integers into one int, reading the desktop scaling ratio and shuffling a Vector in
 * place.
 */
package com.dorrenix.smartbunny._gamebase;

import com.dorrenix.minifc.gameengine.Scene;
import com.dorrenix.minifc.gameengine.gui.GameCanvas;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.ministl.ArrayList;
import com.dorrenix.minifc.ministl.MathUtil;

import java.util.Vector;

public class MiscUtil 
{
	/**
	 * Removes the sprite from its own scene and adds it back under its name; the sprite must have
	 * a container.
	 */
	public static void bringToTop(Sprite sprite)
	{
		Scene scene = sprite.container;
		
		scene.removeGroup(sprite);
				
		scene.addGroup(sprite.name.toString(), sprite);
	}
	
	public static void changeSpriteTextSize(Scene pScene, int size, float eclipsedTime)
	{
		ArrayList pGroup = pScene.groups;
		int count = pGroup.size;
		size = Desktop.virtualToDesktop(size);
		
		for (int i = 0; i < count; i++)
		{
			Sprite pSpt = (Sprite)pGroup.elementAt(i);
			if (pSpt.guiType != Sprite.GUI_NONGUI)
			{
				if (!GameCanvas.disableBitmapFont)
				{
					// The pulse adds (int)(2 * (0.5 + sin(10t))) virtual units, which ranges from
					// -1 to 3; e.g. a sine of 1 adds 3.
					int size2 = size;
					
					// the selected item pulses in size
					if (pSpt.status == Sprite.STATUS_BRIGHT)
						size2 += Desktop.virtualToDesktop((int)(2 * (0.5f + MathUtil.sin(10 * eclipsedTime))));
					pSpt.textSize = size2;
					
				}
				else
				{
					// Without bitmap fonts, the bright item switches between font style 1 and 0
					// with the sign of the sine.
					boolean style = pSpt.status == Sprite.STATUS_BRIGHT && MathUtil.sin(10 * eclipsedTime) > 0;
					pSpt.textFontStyle = style ? 1 : 0;
				}
			}
		}
	}
	
	/**
	 * Packs sprite_type into the upper 16 bits, x into bits 8 to 15 and y into the low 8, so x and
	 * y must each fit in 0 to 255; getNumbersFrom88 reads back the low 16 bits.
	 */
	public static int putNumbersTo1688(int sprite_type, int x, int y)
	{
		return putNumbersTo1616(sprite_type, (x << 8) | y);
	}

	/**
	 * E.g. 3 and 5 give 0x00030005. y must fit in 16 bits and must not be negative, or it
	 * overwrites x.
	 */
	public static int putNumbersTo1616(int x, int y)
	{
		return (x << 16) | y;
	}
	
	public static void printToSprite(Sprite sptDest, int num)
	{
		sptDest.setText(String.valueOf(num));
	}
	
	public static void getNumbersFrom88(int xy, Point point)
	{
		point.x = xy >> 8;
		point.y = xy & 0xff;
	}
	
	/**
	 * Expects an Integer. The high half is taken with >>, so it keeps its sign.
	 */
	public static void getNumbersFrom1616(Object xxyy, Point point)
	{
		int x, y;
		x = ((Integer)xxyy).intValue();
		y = x & 0xffff;
		x >>= 16;
		
		point.x = x;
		point.y = y;
	}
	
	public static float getScalingRatio()
	{
		// Desktop.scaling is fixed point with MathUtil.ONE standing for 1.0.
		return Desktop.scaling / (float)MathUtil.ONE;
	}
	
	public static void scrambleList(Vector list)
	{
		scrambleList(list, 1);
	}
	
	/**
	 * Runs amount passes. Each pass swaps position i with r, which is i plus MathUtil.random(0,
	 * size - i - 1), so slots before i are not touched again in that pass.
	 */
	public static void scrambleList(Vector list, int amount)
	{
		for (int j = 0; j < amount; j++)
		{
			for(int i = 0; i < list.size(); i++)
			{
				int r = MathUtil.random(0, list.size() - i - 1) + i;
				Object temp = list.elementAt(r);
				list.setElementAt(list.elementAt(i), r);
				list.setElementAt(temp, i);
			}
		}
	}
	
}
