/*
 * Axis-aligned bounds held as one Range per axis, where a point is inside only if every axis
 * contains it, ends included. Subclasses supply subdivision and normalization, and a box request
 * turns the three ranges into a Box volume.
 */
package com.ixledex.scene.octree.bounds;

import com.ixledex.math.Vec3;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

public abstract class CartesianBounds<T extends IBounds<T>> implements IBounds<T>
{
	public final Range x, y, z;
	
	public CartesianBounds(Range x, Range y, Range z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	@Override
	public boolean containsPoint(Vec3 p)
	{
		return x.contains(p.x) && y.contains(p.y) && z.contains(p.z);
	}

	@Override
	public IVolume<?> getVolume(int type)
	{
		type = VolumeOptions.withDefaultType(type, VolumeType.BOX);

		// Any type other than a box yields null.
		if (VolumeOptions.isOfType(type, VolumeType.BOX))
		{
			// The box corners are merged with the range minima and maxima through min and max
			// rather than set directly.
			Box box = Box.notInitialized();
			box.getMin().min (box.getMin(), new Vec3(x.min, y.min, z.min));
			box.getMax().max (box.getMax(), new Vec3(x.max, y.max, z.max));
			return box;
		}
		else
			return null;
	}
}
