/*
 * Decides, for each visible and not yet culled instance, which stored clipping planes cut through
 * its axis-aligned visible box, and stores just those planes on the instance's render options. An
 * instance whose box lies outside any plane is marked culled instead of clipped. The list from
 * setClippingPlanes is the only shared state, so clip always uses the list set last, and reset
 * clears the planes stored on each instance.
 */
package com.ixledex.scene.clipping;

import com.ixledex.math.Plane;
import com.ixledex.model.ModelInstance;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.util.Array;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.IntersectTest;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

public class ClippingManager {

	/**
	 * Empty means no clipping, and clip then stores null planes on each instance it handles.
	 */
	private final Array<Plane> planes = new Array<Plane>();

	/**
	 * @param clippingPlanes
	 *            Might be <code>null</code> to disable any clipping.
	 */
	public void setClippingPlanes(final Array<Plane> clippingPlanes) {
		if (clippingPlanes == null) {
			planes.clear();
		} else {
			planes.set(clippingPlanes);
		}
	}
	/** Clip the specified model instances against the clipping planes */
	public final void clip(final Array<ModelInstance> instances) {
		for (int i = 0; i < instances.size(); i++) {
			clip(instances.get(i));
		}
	}

	public final void clip(final ModelInstance... instances) {
		for (final ModelInstance instance : instances) {
			clip(instance);
		}
	}

	public final void clip(final ModelInstance instance) {
		clip(instance, instance.renderOptions);
	}

	public final void clip(final ICullable instance, final RenderOptions renderOptions) {
		// Hidden or already culled instances are skipped, so their render options keep whatever
		// planes they had.
		if (instance.isVisible() && (!instance.isCulled())) {
			Array<Plane> clipPlanes = null;
			if (!planes.isEmpty()) {
				final IVolume<?> volume = Volumes.asBox(instance.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.DEFAULT)));

				for (int i = 0; i < planes.size(); i++) {
					final Plane plane = planes.get(i);
					final IntersectTest result = volume.intersectTest(plane);
					if (result == IntersectTest.Intersect) {
						if (clipPlanes == null)
							clipPlanes = new Array<Plane>(planes.size() - i);
						clipPlanes.add(plane);
					} else if (result == IntersectTest.Outside) {
						clipPlanes = null;
						instance.setCulled(true);
						break;
					}
				}
			}

			// Null when no plane intersects, when the instance was just culled, or when no planes
			// are set.
			renderOptions.setClipPlanes(clipPlanes);
		}
	}

	public final void reset(final Array<ModelInstance> instances) {
		for (int i = 0; i < instances.size(); i++) {
			reset(instances.get(i));
		}
	}

	public final void reset(final ModelInstance... instances) {
		for (final ModelInstance instance : instances) {
			reset(instance);
		}
	}

	public final void reset(final ModelInstance instance) {
		instance.renderOptions.setClipPlanes(null);
	}

}
