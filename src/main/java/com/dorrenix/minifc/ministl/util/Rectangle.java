package com.dorrenix.minifc.ministl.util;

/**
 * 矩形
 */
public class Rectangle
{
	public int x, y;
	public int width, height;

	public Rectangle(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public Rectangle(Rectangle r)
	{
		this(r.x, r.y, r.width, r.height);
	}
	
	/**
	* 求两个矩形的交集
	* @param r 矩形
	* @return 两个矩形的交集
	*/
	public Rectangle intersection(Rectangle r)
	{
		int tx1 = this.x;
		int ty1 = this.y;
		int rx1 = r.x;
		int ry1 = r.y;
		// Right/bottom edges are widened to long so x + width cannot wrap; e.g. x = 2147483000,
		// width = 1000 gives 2147484000.
		long tx2 = tx1; tx2 += this.width;
		long ty2 = ty1; ty2 += this.height;
		long rx2 = rx1; rx2 += r.width;
		long ry2 = ry1; ry2 += r.height;
		// Keep the larger left/top edges and the smaller right/bottom edges; for disjoint inputs
		// the difference below goes negative rather than being clamped to zero.
		if (tx1 < rx1) tx1 = rx1;
		if (ty1 < ry1) ty1 = ry1;
		if (tx2 > rx2) tx2 = rx2;
		if (ty2 > ry2) ty2 = ry2;
		tx2 -= tx1;
		ty2 -= ty1;
		// tx2,ty2 will never overflow (they will never be
		// larger than the smallest of the two source w,h)
		// they might underflow, though...
		if (tx2 < Integer.MIN_VALUE) tx2 = Integer.MIN_VALUE;
		if (ty2 < Integer.MIN_VALUE) ty2 = Integer.MIN_VALUE;
		return new Rectangle(tx1, ty1, (int)tx2, (int)ty2);
	}

	/**
	* 判断两个矩形是否相交
	* @return 相交时返回true
	*/
	public boolean intersects(Rectangle r)
	{
		int tw = this.width;
		int th = this.height;
		int rw = r.width;
		int rh = r.height;
		// Any empty or negative dimension on either side means no intersection.
		if (rw <= 0 || rh <= 0 || tw <= 0 || th <= 0)
		{
			return false;
		}
		int tx = this.x;
		int ty = this.y;
		int rx = r.x;
		int ry = r.y;
		// From here the width/height variables hold right/bottom edges; int addition may wrap, and
		// the "rw < rx" style tests accept an edge that wrapped past Integer.MAX_VALUE.
		rw += rx;
		rh += ry;
		tw += tx;
		th += ty;
		return ((rw < rx || rw > tx) &&
			(rh < ry || rh > ty) &&
			(tw < tx || tw > rx) &&
			(th < ty || th > ry));
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(getClass().getName());
		sb.append("[x=");
		sb.append(x);
		sb.append(",y=");
		sb.append(y);
		sb.append(",width=");
		sb.append(width);
		sb.append(",height=");
		sb.append(height);
		sb.append("]");
		return sb.toString();
	}

	/**
	* 求两个矩形的并集
	* @param r 矩形
	* @return 两个矩形的并集
	*/
	public Rectangle union(Rectangle r)
	{
		long tx1 = this.width; // use tx1, ty1 as tmps
		long ty1 = this.height;
		// The OR of two values is negative exactly when at least one of them is negative, so one
		// test covers both dimensions.
		if ((tx1 | ty1) < 0)
	    {
			// this rect has negative dimensions..if r has non-negative
			// dimensions then it is the answer.  If it is also negative
			// dimensions then the merged rect must also have negative dimensions.
			return new Rectangle(r);
		}
		long rx1 = r.width;
		long ry1 = r.height;
		if ((rx1 | ry1) < 0)
	    {
			// r has negative dimensions so it is the answer.
			return new Rectangle(this);
		}
		int tx1b = this.x;
		int ty1b = this.y;
		// Edges are summed in long, so a right edge beyond Integer.MAX_VALUE stays exact until the
		// clamp below.
		tx1 += tx1b;
		ty1 += ty1b;
		int rx1b = r.x;
		int ry1b = r.y;
		rx1 += rx1b;
		ry1 += ry1b;
		if (tx1b > rx1b)
		{
			tx1b = rx1b;	// use tx1b,ty1b to store the smaller left/top edge
		}
		if (ty1b > ry1b) ty1b = ry1b;
		if (rx1 < tx1) rx1 = tx1;	// use rx1,ry1 to store the larger right/bottom edge
		if (ry1 < ty1) ry1 = ty1;
		rx1 -= tx1b;
		ry1 -= ty1b;
		// if rx1 or ry1 exceeds Integer.MAX_VALUE the resulting rectangle
		// is clipped to Integer.MAX_VALUE in that dimension

		if (rx1 > Integer.MAX_VALUE) rx1 = Integer.MAX_VALUE;
		if (ry1 > Integer.MAX_VALUE) ry1 = Integer.MAX_VALUE;
		return new Rectangle(tx1b, ty1b, (int)rx1, (int)ry1);
	}
}
