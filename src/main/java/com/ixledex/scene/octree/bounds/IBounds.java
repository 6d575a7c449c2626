package com.ixledex.scene.octree.bounds;

import com.ixledex.math.Vec3;
import com.ixledex.visibility.IBoundable;

public interface IBounds<T extends IBounds<T>> extends IBoundable
{
	int MAX_NUM_CHILDS_OCTREE = 8;
	int MAX_NUM_CHILDS_QUADTREE = 4;

	/**
	 * Bit flags for subdivide. A set bit picks the upper half of that axis and a clear bit the
	 * lower half. For example, AXIS_0 | AXIS_2 = 5 takes the upper half of axes 0 and 2 and the
	 * lower half of axis 1.
	 */
	int AXIS_0 = 1, AXIS_1 = 2, AXIS_2 = 4; 
	
	/**
	 * Returns the number of axis this hierarchy has, 3 means it uses an Octree, 2 means a Quadtree.
	 * @return an int from 2-3
	 */
	int getNumAxis ();

	/**
	 * Subdivide this hyper-bounds for (1st, 0x01) axis 0, (2nd, 0x02) the axis 1 and (3rd, 0x04) the axis 2.
	 * 
	 * @param axes 3 bits for the 3 axes, 3 axes give 8 (2^3) combinations and bits is for 2 given values.
	 * @return the subdivided bounds.
	 */
	T subdivide (int axes);

	/**
	 * Converts the given point into normalized coordinates within this IBounds area, 0 being the min
	 * and 1 being the max of each range.
	 * 
	 * @param p the world point to get the normalized point from.
	 * @return the normalized point.
	 */
	Vec3 getPointT (Vec3 p);

	boolean containsPoint(Vec3 p);
	
}
