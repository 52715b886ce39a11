/*
 * Mutable pair of int coordinates, filled in place by the unpacking helpers in MiscUtil.
 */
package com.dorrenix.smartbunny._gamebase;

public class Point 
{
	public int x;
	public int y;
	
	public Point()
	{
		reset();
	}
	
	public Point(int x, int y)
	{
		set(x, y);
	}
	
	public Point(Point p)
	{
		clone(p);
	}
	
	public void clone(Point p)
	{
		set(p.x, p.y);
	}
	
	public void reset()
	{
		set(0, 0);
	}
	
	public void set(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

}
