/*
 * Closed float interval used per axis by the bounds types, for halving, inclusive containment and
 * normalizing a coordinate.
 */
package com.ixledex.scene.octree.bounds;

public class Range
{
	public final float min, max;
	
	public Range (float min, float max)
	{
		this.min = min;
		this.max = max;
	}
	
	@Override
	public String toString()
	{
		return min + " -> " + max;
	}
	
	public float size()
	{
		return max - min;
	}
	
	public float center()
	{
		return (max + min) / 2;
	}
	
	/**
	 * Splits at the center: 0..8 gives 4..8 when second is true, else 0..4.
	 */
	public Range divide (boolean second)
	{
		float center = center();
	
		if (second)
			return new Range(center, max);
		else
			return new Range(min, center);
	}

	public boolean contains (float f)
	{
		return min <= f && f <= max;
	}

	/**
	 * Maps min to 0 and max to 1, e.g. 3 in 2..6 gives 0.25; points outside the range land outside
	 * 0..1.
	 */
	public float t (float p)
	{
		return (p - min) / (max - min);
	}
	
}
