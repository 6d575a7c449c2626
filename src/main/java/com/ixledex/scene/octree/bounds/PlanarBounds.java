/*
 * Two-axis bounds that halve and normalize only x and z and keep y as given, so the two axis bits
 * give four child combinations.
 */
package com.ixledex.scene.octree.bounds;

import com.ixledex.math.Vec3;

public class PlanarBounds extends CartesianBounds<PlanarBounds>
{
	public PlanarBounds (Range x, Range y, Range z)
	{
		super(x, y, z);
	}


	@Override
	public String toString()
	{
		return "plane(" + x + ", " + y + ", " + z + ")";
	}
	
	@Override
	public int getNumAxis()
	{
		return 2;
	}

	@Override
	public PlanarBounds subdivide (int axes)
	{
		// Bit AXIS_0 picks the upper x half and AXIS_1 the upper z half: axes 3 on x 0..8, z 0..4
		// gives x 4..8, z 2..4.
		Range x = this.x.divide((axes & AXIS_0) != 0);
		Range z = this.z.divide((axes & AXIS_1) != 0);
	
		return new PlanarBounds(x, y, z);
	}

	@Override
	public Vec3 getPointT (Vec3 p)
	{
		return new Vec3 (
			x.t (p.x),
			0.0f,
			z.t (p.z)
		);
	}
	
}
