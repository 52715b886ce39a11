package com.dorrenix.minifc.miniawt.gdi;

/**
 * Represents a single effect to be applied to an existing bitmap. Concrete
 * implementations should override the filter() method.
 * 
 */
public abstract class BitmapFilter {
	/**
	 * Not assigned by this class; setTargetBitmap stores the reference without copying it, so
	 * filter() works on the caller's bitmap in place.
	 */
	public Bitmap bitmap;
	/**
	 * Fixed point with 16 fraction bits: 65536 is 100%, 32768 is 50%.
	 */
	public int percent;
	
	protected BitmapFilter() {
	}
	
	/**
	 *  Applies the effect to the target bitmap.
	 */
	public abstract void filter();
	
	/**
	 *  Gets the fixed-point percentage (65536 = 100%)
	 */
	public int getPercentage() {
		return percent;
	}
	
	/**
	 *  Hook called before the filter is applied; does nothing.
	 */
	public final void preFilter() {
		
	}
	
	/**
	 *  Hook called after the filter is applied; does nothing.
	 */
	public final void postFilter() {
		
		
	}
	
	/**
	 * Sets the fixed-point percentage (65536 = 100%)
	 * 
	 * @param newPercent
	 */
	public void setPercentage(int newPercent) {
		percent = newPercent;
	}
	
	/**
	 *  Defines the original image to be filtered.
	 *  
	 *  @param target		The original image to be filtered.
	 */
	public void setTargetBitmap(Bitmap target) {
		bitmap = target;
	}
}
