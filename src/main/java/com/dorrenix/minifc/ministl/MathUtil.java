package com.dorrenix.minifc.ministl;

import java.util.Random;

public final class MathUtil {
    /**
     * Fixed-point scale with 16 fractional bits, so 1.0 is stored as 65536 and 0.5 as HALF =
     * 32768.
     */
    public static final int ONE = 65536;
    public static final float rONE = 1.0f / ONE;
    public static final int HALF = ONE >> 1;
    public static final int FRCBITS = 16;

    /**
     * Must stay a power of two: sin and cos index the tables by masking with tableSize - 1.
     */
    private static int tableSize = 1 << 12;
    /**
     * Table entries per radian, about 651.9 for 4096 entries, so index i holds the value at angle
     * i / sinScale.
     */
    private static final float sinScale = (float) (tableSize / (2 * Math.PI));
    private static float[] sinTable = new float[tableSize];
    private static float[]  cosTable = new float[tableSize];

    private static final Random random = new Random(System.currentTimeMillis());
    
    public static final float E = 2.7182817f;
    public static final float PI = 3.1415927f;
    public static final float EPSILON = (float) 1e-10;

    static {
        float step = 1f / sinScale;

        for (int i = 0; i < tableSize; i++) {
            sinTable[i] = (float) Math.sin((float) i * step);
            cosTable[i] = (float) Math.cos((float) i * step);
        }
    }

    /**
     * Private method which calculates a sequence of Taylor series for
     * logarithms.
     */
    private static float lnSeries(float a) {
        // Written as !(a > 0) so that NaN also takes this branch.
        if (!(a > 0.0)) {
            return Float.NaN; // Logarithms only defined for positive numbers
        }

        int k = 0;

        // Use the fact that ln(a^k) = k*ln(a) to translate the problem into
        // a domain where the above sequence can be used (0 to 1)
        while (a > 0.0 && a <= 1.0) {
            a *= 2.0; // a = a * 2^k (e.g. solve the n-th root of the number)
            k++;
        }

        // One doubling too many was applied; halving brings a back into (0.5, 1], where the series
        // below converges fast.
        a /= 2f; // Correct the last k (it must be 2*k)
        --k;

        float result = 0.0f;
        // Series ln(a) = 2 * sum(f^n / n) for odd n, with f = (a - 1) / (a + 1); for a = 0.5, f =
        // -1/3.
        float f = (a - 1f) / (a + 1f);
        float fSq = f * f;
        float term = f;

        for (long n = 1; n < 50; n += 2) {
            result += term / n;
            term *= fSq;
        }

        result *= 2f;

        // Multiply by the power of 2 we took out when solving the n-th root
        // (using the fact that ln(a^k) = k*ln(a))
        for (int i = 0; i < k; i++) {
            // Each doubling multiplied a by 2, so ln 2 (0.6931...) is subtracted once per doubling
            // to undo it.
            result += -0.6931471805599453f;
        }

        return result;
    }

    /**
     * Private method which returns a color that is the blend of two colors.
     */
    private static final int blendPixel(int rgbNew, int rgbOld, int bias) {
        if ( bias == 0 ) return rgbNew;

        // The "Old" variables hold the channels of rgbNew and the deltas point toward rgbOld, so
        // bias 0 keeps rgbNew and bias 256 would give rgbOld.
        int aOld = rgbNew >>> 24;
        int aDelta = (rgbOld >>> 24) - aOld;
        int rOld = (rgbNew >> 16) & 0x000000FF;
        int rDelta = ((rgbOld >> 16) & 0x000000FF) - rOld;
        int gOld = (rgbNew >> 8) & 0x000000FF;
        int gDelta = ((rgbOld >> 8) & 0x000000FF) - gOld;
        int bOld = rgbNew & 0x000000FF;
        int bDelta = (rgbOld & 0x000000FF) - bOld;

        // bias is a weight out of 256: with bias 128, channels 0 and 200 blend to 0 + (128 * 200
        // >> 8) = 100.
        return ((aOld + (bias * aDelta >> 8)) << 24) |
               ((rOld + (bias * rDelta >> 8)) << 16) |
               ((gOld + (bias * gDelta >> 8)) <<  8) |
               ((bOld + (bias * bDelta >> 8)));
    }

    /**
     * Return the abs value of the number
     *
     * @param a float
     * @return float
     */
    public static float abs(float a) {
        return (a > 0.0f) ? a : -1.0f * a;
    }

    /**
     * Return the abs value of the integer
     *
     * @param a int
     * @return int
     */
    public static int abs(int a) {
        // Integer.MIN_VALUE has no positive counterpart, so negating it returns it unchanged.
        return (a > 0f) ? a : -1 * a;
    }

    /**
     * Return the arc cosine.
     *
     * @param a float
     * @return float
     */
    public static float acos(float a) {
        return 1.5707964f - asin(a);
    }

    /**
     * Return the arcsin.
     *
     * @param a float
     * @return float
     */
    public static float asin(float a) {
        if ((a < -1.0) || (a > 1.0)) return Float.NaN;
        if (a == -1.0) return -PI / 2;
        if (a == 1.0f) return PI / 2;

        return atan(a / (float) Math.sqrt(1.0f - (a * a)));
    }

    /**
     * Return the arctan.
     *
     * @param a float
     * @return float
     */
    public static float atan(float a) {
        float result = 0.0f;

        boolean negative = false;
        boolean inverted = false;
        int rotations = 0;

        if (a < 0) {
            negative = true;
            a = -a;
        }

        if (a > 1f) {
            inverted = true;
            a = 1f / a;
        }

        // While a exceeds pi/12 (0.2618), the identity atan(a) = pi/6 + atan((a*sqrt3 - 1)/(a +
        // sqrt3)) shrinks a; the while loop at 177 adds pi/6 back once per step.
        while (a > 0.2617994f) {
            ++rotations;
            a = (a * 1.7320508f - 1f) * (1f / (a + 1.7320508f));
        }

        float a2 = a * a;
        // Rational approximation of atan, used only for a within [0, pi/12].
        result = a *
                (0.5591371f / (1.4087812f + a2) + 0.6031058f - a2 * 0.05160454f);

        while (rotations > 0) {
            result += 0.5235988f;
            --rotations;
        }

        if (inverted) {
            result = (PI / 2) - result;
        }

        if (negative) {
            result = -result;
        }

        return result;
    }

    public static float atan2(float y, float x) {
	    float result;
	
	    // atan2(0, 0) is returned as 0 and never as NaN.
	    if ((y == 0.0f) && (x == 0.0f)) return 0.0f;
	
	    if (x > 0.0f) {
	        result = atan( y / x);
	    }
	    else if (x < 0.0f) {
	        if (y < 0.0f) {
	            // For x < 0 the angle is reflected into the left half-plane, giving results in
	            // (-pi, pi].
	            result = -(PI - atan(y / x));
	        }
	        else {
	            result = PI - atan(- y / x);
	        }
	    }
	    else {
	        if (y < 0.0f) {
	            result = -(PI / 2);
	        }
	        else {
	            result = PI / 2;
	        }
	    }
	
	    return result;
    }

    /**
     * Clear the buffer
     *
     * @param b1 int[]
     * @param offset int
     * @param size int
     * @param value int
     */
    public static final void clearBuffer(int[] b1, int offset, int size, int value) {
    	if (size == 0) {
    		return;
    	}
    	
        // Filling doubles the run each pass: a copy of x filled cells gives 2x, so n cells take
        // about log2(n) arraycopy calls.
        b1[offset] = value;

        --size;
        ++offset;
        int x = 1;
        while (x < size) {
            System.arraycopy(b1, offset - x, b1, offset, x);
            size -= x;
            offset += x;
            x <<= 1;
        }

        if (size != 0) {
            // Copies the remainder that is shorter than the current run.
            System.arraycopy(b1, offset - x, b1, offset, size);
        }
    }

    /**
     * Clear the object
     *
     * @param b1 Object[]
     * @param offset int
     * @param size int
     * @param value Object
     */
    public static final void clearObjectBuffer(Object[] b1, int offset, int size, Object value) {
        if (size == 0) {
    		return;
    	}
    	
        b1[offset] = value;

        --size;
        ++offset;
        int x = 1;
        while (x < size) {
            System.arraycopy(b1, offset - x, b1, offset, x);
            size -= x;
            offset += x;
            x <<= 1;
        }

        if (size != 0) {
            System.arraycopy(b1, offset - x, b1, offset, size);
        }
    }

    public static final void copy2DBuffer(int[] b1, int off1, int w1, int h1, int[] b2, int off2, int w2, int h2) {
        copy2DBuffer(b1, off1, w1, h1, b2, off2, w2, h2, false);
    }

    /**
     * Scales the w2 x h2 image in b2 into the w1 x h1 image in b1,
     * optionally blending each pixel with its right and lower neighbours.
     *
     * @param b1 int[]
     * @param off1 int
     * @param w1 int
     * @param h1 int
     * @param b2 int[]
     * @param off2 int
     * @param w2 int
     * @param h2 int
     * @param bias boolean
     */
    public static final void copy2DBuffer(int[] b1, int off1, int w1, int h1, int[] b2, int off2, int w2, int h2, boolean bias) {
        if (w1 == w2 && h1 == h2) {
            // Equal sizes take a straight copy, with no scaling and no blending even when bias is
            // set.
            copyBuffer(b1, off1, b2, off2, w1 * h1);
            return;
        }
        
        // b2(w2, h2) -> b1(w1, h1)
        
        int lastRowSrcY = -1;
        // Step per destination pixel in 8.8 fixed point: scaling 100 source pixels to 400 gives
        // (100 << 8) / 400 = 64, i.e. a quarter pixel.
        int xRatio = (w2 << 8) /  w1;
        int yRatio = (h2 << 8) /  h1;
        int drcXIdx;
        int drcYIdx = 0;
        int srcXIdx;
        int srcYIdx = off2;
        int drcIdx;
        int srcIdxLimit = w2 * h2;
        int color1;
        boolean leftRightEdge;
        boolean topBottomEdge;

        for (int y = 0; y < h1; ++y) {
        	// Without blending, a destination row that maps to the same source row as the one
        	// before it is copied from the row above at 358.
        	if (bias || lastRowSrcY != srcYIdx) {
	            drcXIdx = 0;
	            srcXIdx = srcYIdx;
	            drcIdx = off1;
	            for (int x = 0; x < w1; ++x) {
	                color1 = b2[srcXIdx];
	        		if (bias) {
			        	// Border pixels skip the neighbour blends in that direction.
			        	leftRightEdge = (0 == x || w1 - 1 == x);
			        	topBottomEdge = (0 == y || h1 - 1 == y);

			        	if (!leftRightEdge) { 
			        		if ((srcXIdx + 1) < srcIdxLimit) {
			                    // The fractional source position (0..255) weights the blend toward
			                    // the next source pixel.
			                    color1 = blendPixel(color1, b2[srcXIdx + 1], drcXIdx);
			                }
			        	}

				        if (!topBottomEdge) { 
				        	if ((srcXIdx + w2) < srcIdxLimit) {
				                color1 = blendPixel(color1, b2[srcXIdx + w2], drcYIdx);
				            }
				        }
				        
				        if (!leftRightEdge && !topBottomEdge) { 
				        	if ((srcXIdx +  w2 + 1) < srcIdxLimit) {
				                // The product of the two fractions is shifted back into the 0..255
				                // range.
				                color1 = blendPixel(color1, b2[srcXIdx + w2 + 1], (drcXIdx * drcYIdx) >> 8);
				            }
				        }
	        		}
	        		
	                b1[drcIdx++] = color1;
	                drcXIdx += xRatio;
	                for (; drcXIdx >= 256; drcXIdx -= 256) {
	                	srcXIdx++;
	                }
	            }
	        	lastRowSrcY = srcYIdx;
        	} else {
                System.arraycopy(b1, off1 - w1, b1, off1, w1);
        	}

        	drcYIdx += yRatio;
        	for (; drcYIdx >= 256; drcYIdx -= 256) {
            	srcYIdx += w2;
            }
        	
            off1 += w1;
        }
    }

    /**
     * Copy the buffer from b2 to b1
     *
     * @param b1 int[]
     * @param off1 int
     * @param b2 int[]
     * @param off2 int
     * @param size int
     */
    public static final void copyBuffer(int[] b1, int off1, int[] b2, int off2, int size) {
        System.arraycopy(b2, off2, b1, off1, size);
    }

    /**
     * Return the cosine.
     *
     * @param a float
     * @return float
     */
    public static float cos(float a) {
        // the offset keeps negative angles positive before masking
        int j = (int) (sinScale * a) + 2097152;
        return cosTable[j&(tableSize - 1)];
    }

    /**
     * Return the crop value of the number
     *
     * @param a float
     * @param minimum float
     * @param maximum float
     * @return float
     */
    public static float crop(float a, float minimum, float maximum) {
        return (a < minimum)? minimum : (a > maximum)? maximum : a;
    }

    /**
     * Return the crop value of the integer
     *
     * @param a int
     * @param minimum int
     * @param maximum int
     * @return int
     */
    public static int crop(int a, int minimum, int maximum) {
        return (a < minimum)? minimum : (a > maximum)? maximum : a;
    }

    /**
     * Converts degrees to radians
     *
     * @param a float
     * @return float
     */
    public static float deg2rad(float a) {
        return 0.017453292f * a;
    }

    public static float exp(float a) {
        if (a == 0.0) return 1.0f;

        long n;
        boolean inverted = false;
        
        if (a < 0.0) {
        	a = -a;
        	inverted = true;
        }
        float sum = 1.0f;
        float term = a;
        // 48 Taylor terms for e^|a|; negative inputs are handled as 1 / e^|a|, which avoids the
        // cancellation of alternating terms.
        for (n = 2; n < 50; ++n) {
            sum += term;
            term = term * a / n;
        }

        return inverted ? 1.0f / sum : sum;
    }

	public static float fastPow(float a, int b) {
		if (b == 0) return 1.0f;
		if (b == 1) return a;
		
        float c = a;
        int i,
        result;
        // Squares a up to the largest power of two i not above b, then recurses for the remaining
        // b - i. b is taken as positive: a negative b never reaches 0 or 1 and so never stops
        // recursing.
        for (i = 1; (result = i<<1) <= b; i=result) {
            a = a * a;
        }
        
        return a * fastPow(c, b - i);
	}

	public static float fastSqrt(float n, int precision) {
		int shift = precision >> 1;
		// n is scaled by 2^(2*shift) so that the integer root carries shift fractional bits:
		// precision 8 gives n * 256, and the root is then divided by 16.
		return (float)(fastSqrtInt(((int)(n*(1<<shift<<shift))))) / (1<<shift);
	}

	public static int fastSqrtInt(int iIn) {
    	int result = 0;
    	int iT = iIn;
    	
    	// Bitwise square root that decides one result bit per step. result is kept doubled and
    	// halved at the end, so fastSqrtInt(100) = 10.
    	if (iT >= 1073741824) {
    	    result += 65536;
    	    iT -= 1073741824;
    	}
    	if (iT >= (result + 16384) << 14) {
    	    iT -= (result + 16384) << 14;
    	    result += 32768;
    	}
    	if (iT >= (result + 8192) << 13){
    	    iT -= (result + 8192) << 13;
    	    result += 16384;
    	}
    	if (iT >= (result + 4096) << 12){
    	    iT -= (result + 4096) << 12;
    	    result += 8192;
    	}
    	if (iT >= (result + 2048) << 11){
    	    iT -= (result + 2048) << 11;
    	    result += 4096;
    	}
    	if (iT >= (result + 1024) << 10){
    	    iT -= (result + 1024) << 10;
    	    result += 2048;
    	}
    	if (iT >= (result + 512) << 9){
    	    iT -= (result + 512) << 9;
    	    result += 1024;
    	}
    	if (iT >= (result + 256) << 8){
    	    iT -= (result + 256) << 8;
    	    result += 512;
    	}
    	if (iT >= (result + 128) << 7){
    	    iT -= (result + 128) << 7;
    	    result += 256;
    	}
    	if (iT >= (result + 64) << 6){
    	    iT -= (result + 64) << 6;
    	    result += 128;
    	}
    	if (iT >= (result + 32) << 5){
    	    iT -= (result + 32) << 5;
    	    result += 64;
    	}
    	if (iT >= (result + 16) << 4){
    	    iT -= (result + 16) << 4;
    	    result += 32;
    	}
    	if (iT >= (result + 8) << 3){
    	    iT -= (result + 8) << 3;
    	    result += 16;
    	}
    	if (iT >= (result + 4) << 2){
    	    iT -= (result + 4) << 2;
    	    result += 8;
    	}
    	if (iT >= (result + 2) << 1){
    	    iT -= (result + 2) << 1;
    	    result += 4;
    	}
    	if (iT >= (result + 1) << 0){
    	    result += 2;
    	}
    	return result >> 1;
	}
	
    public static int getClosetPowerOf2(int width) {
    	int count = 0;
    	int totalSize = 1;
    	int prevEstiSize = 1;
    	int nextEstiSize = 1;
    	
    	// Returns the exponent of the power of two nearest to width, not the power itself: 5 gives
    	// 2 (for 4) and 7 gives 3 (for 8).
    	while (totalSize < width) {
    		totalSize <<= 1;
    		count++;
    	}
    	
    	prevEstiSize = totalSize >> 1;
    	nextEstiSize = totalSize;
    	
    	if (Math.abs(nextEstiSize - width) < Math.abs(prevEstiSize - width)) {
    		return count;
    	}
    	else {
    		return count - 1;
    	}
    }
    	
    public static int getUpperPowerOf2(int n) {
        int count = 0, old_n = 1;
        // Smallest count with 2^count >= n; n <= 1 gives 0.
        for (; old_n < n; ++count, old_n <<= 1);
        return count;
    }

    public static boolean inrange(int n, int min, int max) {
        return (n >= min) && (n <= max);
    }

    public static float log(float a) {
        if (!(a > 0.0)) {
            return Float.NaN; // Logarithms only defined for positive numbers
        }

        if (a == 1.0) {
            return 0.0f; // ln(1) = 0
        }
        else if (a > 1.0) {
            // lnSeries needs an argument at most 1, so ln(a) is computed as -ln(1/a).
            return -lnSeries(1f / a);
        }
        else {
            return lnSeries(a);
        }
    }

    public static float log10(float a) {
		return log(a)/2.3025851f;
    }

    public static float pow(float a, float power) {
        // Any power of 0 returns 0 here, including power 0 and negative powers.
        if (a == 0.0f) {
            return 0.0f;
        }
        else if (a == 1.0f) {
            return 1.0f;
        }
        else if (power == 0.0f) {
            return 1.0f;
        }
        else if (power == 1.0f) {
            return a;
        }

        float result = 0.0f;

        long longPower = (long) Math.floor(power);

        // When the power is an integer, use the very fast old fashioned way
        if (power == longPower) {
            boolean subunity = false;

            if (power < 0.0) {
                subunity = true;
            }

            result = a;
            // Integer powers use repeated multiplication, taking |power| - 1 steps.
            for (long i = 1; i < (subunity? -longPower : longPower); ++i) {
                result *= a;
            }

            if (subunity) {
                result = 1f / result;
            }
        }
        // a^pow = EXP(pow * LN(a))
        else {
            if (a > 0.0f) {
                result = exp(log(a) * power);
            }
            else {
                // The power is not an integer and we have a negative base,
                // so the result is a complex number (we're not prepared
                // for that)
                result = Float.NaN;
            }
        }

        return result;
    }

    /**
     * Converts radians to degrees
     *
     * @param a float
     * @return float
     */
    public static float rad2deg(float a) {
    	return 57.29578f * a;
    }

    /**
     * Return a random float within the minimum and the maximum
     *
     * @param minimum float
     * @param maximum float
     * @return float
     */
    public static float random(float minimum, float maximum) {
        float span = maximum - minimum;
        float frandom = random.nextFloat(); // generate between [0..1]
        return (frandom*span) + minimum;
    }

    /**
     * Return a random integer within the minimum and the maximum
     *
     * @param minimum int
     * @param maximum int
     * @return int
     */
    public static int random(int minimum, int maximum) {
    	// Both bounds are inclusive; maximum must be at least minimum or nextInt throws.
    	return random.nextInt(maximum - minimum + 1) + minimum;
    }

    public static void resetRandomSeed() {
    	random.setSeed(System.currentTimeMillis());
    }

    /**
     * Round up to the next power of 2
     *
     * @param val int
     * @return int
     */
    public static int roundUpPower2(int val) {
        // Sets every bit below the highest set bit, then adds 1; an exact power of two maps to
        // itself (8 gives 8) and 0 gives 0.
        val--;
        val |= val >> 1;
        val |= val >> 2;
        val |= val >> 4;
        val |= val >> 8;
        val |= val >> 16;
        return val + 1;
    }

    /**
     * Return the sign the number
     *
     * @param a float
     * @return float
     */
    public static float sign(float a) {
    	return (a == 0)? 0.0f : (a > 0)? 1.0f : -1.0f;
    }

    /**
     * Return the sign the integer
     *
     * @param a int
     * @return int
     */
    public static int sign(int a) {
    	return (a==0)? 0 : (a>0)? 1 : -1;
    }

    /**
     * Return the sine.
     *
     * @param a float
     * @return float
     */
    public static float sin(float a) {
        // the offset keeps negative angles positive before masking
        int i = (int) (sinScale * a) + 2097152;
        return sinTable[i&(tableSize - 1)];
    }

    /**
     * Return the number wrap within the minimum and maximum
     *
     * @param a float
     * @param minimum float
     * @param maximum float
     * @return float
     */
    public static float wrap(float a, float minimum, float maximum) {
	    // Values out of range jump to the opposite bound rather than being taken modulo the span.
	    return (a > maximum)? minimum : (a < minimum)? maximum : a;
    }

    /**
     * Return the integer wrap within the minimum and maximum
     *
     * @param a int
     * @param minimum int
     * @param maximum int
     * @return int
     */
    public static int wrap(int a, int minimum, int maximum) {
	    return (a > maximum)? minimum : (a < minimum)? maximum : a;
    }
}
