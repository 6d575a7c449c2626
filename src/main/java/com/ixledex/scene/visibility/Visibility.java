package com.ixledex.scene.visibility;

import com.ixledex.camera.ICamera;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.util.Array;
import com.ixledex.visibility.CullTest;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.ILod;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.MOrientedVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

/**
 * The view-frustum culling class.
 */
public final class Visibility {

	/**
	 * The culling frustum is owned here; update copies into it instead of keeping the caller's
	 * instance.
	 */
	private final Frustum frustum = new Frustum ();
	
	private int nodesTotal, nodesInvisible, nodesCulled;
	
	private boolean undefinedVolumeInsideFrustum;
	private int frustumCullingMaxDepth;
	private int currentDepth;
	
	private final Mat4x4 lookAtMatrix = new Mat4x4 ();
	private final MatrixStack matrixStack = new MatrixStack ();
	private final Mat4x4 nodeMatrix = new Mat4x4 ();
	private final MOrientedVolume orientedVolume = new MOrientedVolume ();
	
	private float[] sortKeys;
	
	public Visibility () {
		this.undefinedVolumeInsideFrustum = false;
		this.frustumCullingMaxDepth = -1;
	}
	
	/**
	 * @return the {@link Frustum} instance used for culling
	 */
	public final Frustum getFrustum () {
		return this.frustum;
	}
	
	/**
	 * @param frustum is copied into the culling frustum
	 */
	public final void update (final Frustum frustum) {
		// copy
		this.frustum.set (frustum);
	}
	
	/**
	 * Update frustum
	 */
	@Deprecated
	public final void update (final ICamera camera, final Mat4x4 projection) {
		camera.getLookAt (this.lookAtMatrix);
		this.frustum.update (projection, this.lookAtMatrix);
	}
	
	public final void setFrustumCullingMaxDepth (final int maxDepth) {
		this.frustumCullingMaxDepth = maxDepth;
	}
	
	public final int getFrustumCullingMaxDepth () {
		return this.frustumCullingMaxDepth;
	}
	
	public final void setUndefinedVolumeInsideFrustum (final boolean undefinedVolumeInsideFrustum) {
		this.undefinedVolumeInsideFrustum = undefinedVolumeInsideFrustum;
	}
	
	public final boolean getUndefinedVolumeInsideFrustum () {
		return this.undefinedVolumeInsideFrustum;
	}
	
	public final int getNodeInsideFrustum () {
		return (this.nodesTotal - this.nodesCulled - this.nodesInvisible);
	}
	
	public final int getNodesCulled () {
		return this.nodesCulled;
	}
	
	public final int getNodesInvisible () {
		return this.nodesInvisible;
	}
	
	/**
	 * Tests the {@link ICullableNode} for visibility with view-frustum.
	 * Traverses all underlying nodes and their children.
	 * @param cullableNode is the entity to be tested
	 * @see ICullable
	 * @see IVolume
	 */
	 public final void cull (final ICullableNode cullableNode) {
		 reset ();
		 cullNode (cullableNode);
	 }
	 
	 private final void reset () {
		this.nodesTotal = this.nodesInvisible = this.nodesCulled = this.currentDepth = 0;
		this.matrixStack.clear ();		 
	 }
	 
	private final void cullNode (final ICullableNode node) {
		++ this.nodesTotal;
		
		if (node.isVisible ()) {
			// The node matrix is pushed onto the parents' transform so volumes are tested in world
			// space. The pop below restores the parent transform for siblings. Only visible nodes
			// push, so push and pop stay paired.
			this.matrixStack.push ();
			this.matrixStack.multiply3x4 (node.getMatrix (this.nodeMatrix));
			if (isInsideFrustum (node)) {
				// A negative maximum depth disables the limit, which is the default. For a maximum
				// of 2, the root is at depth 0 and its children at 1. Nodes at depth 2 are still
				// tested but not descended. Children that are skipped are neither counted nor
				// flagged through setCulled.
				final boolean exceed = ((this.frustumCullingMaxDepth >= 0) && (this.currentDepth >= this.frustumCullingMaxDepth));
				
				if (!exceed) { // continue, can descend..
					
					for (final ICullable object: node.getCullableNodes ()) {
						this.currentDepth++;
						if (object instanceof ICullableNode) {
							cullNode ((ICullableNode) object);
							
						} else {
							++ this.nodesTotal;
							
							// For leaf objects, the result is stored through setCulled.
							// Culled leaves are also added to nodesCulled.
							if (object.isVisible ()) {
								if (!isInsideFrustum (object))
									++ this.nodesCulled;
							} else
								++ this.nodesInvisible;
						}
						this.currentDepth--;
					}
				}
			} else {
				++ this.nodesCulled;
			}
			this.matrixStack.pop ();
			
		} else {
			// An invisible node is not flagged through setCulled, and its children are neither
			// visited nor counted.
			++ this.nodesInvisible;
		}
	}
	
	private final boolean isInsideFrustum (final ICullable cullable) {
		boolean isInside;
		
		// The oriented volume is transformed by the current stack top. The single-object cull uses
		// the axis-aligned volume with no transform.
		final IVolume volume = cullable.getVolume (VolumeOptions.orientedVisible (VolumeType.DEFAULT));
		if (volume != null) {
			this.orientedVolume.internalSet (volume, this.matrixStack.peek ());
			isInside = this.orientedVolume.insideFrustum (this.frustum);
			
		} else {
			// Without a volume, the result is the undefinedVolumeInsideFrustum setting, which
			// defaults to false, so volume-less items are culled.
			isInside = this.undefinedVolumeInsideFrustum;
		}
		cullable.setCulled (!isInside); 
		
		return isInside;
	}
	 
	/**
	 * Tests the {@link ICullable} for visibility with view-frustum.
	 * Tests only one cullable entity (not underlying children).
	 * @param cullable is the entity to be tested
	 * @return the {@link CullTest} result
	 * @see ICullable
	 * @see IVolume
	 */
	public final CullTest cull (final ICullable cullable) {
		// Counters are reset, so afterwards they describe only this one object.
		reset ();
		
		++ this.nodesTotal;

		if (cullable.isVisible ()) {
			boolean isInside;

			final IVolume volume = cullable.getVolume (VolumeOptions.axisAlignedVisible (VolumeType.DEFAULT));
			if (volume != null)
				isInside = volume.insideFrustum (this.frustum);
			else
				isInside = this.undefinedVolumeInsideFrustum;
			
			/* update cullable object */
			cullable.setCulled (!isInside);
			if (!isInside)
				++ this.nodesCulled;
			
			return (isInside) ? CullTest.Visible : CullTest.Culled;
			
		} else {
			++ this.nodesInvisible;

			return CullTest.Invisible;
		}
	}
	 
	/**
	 * Sort the input inputBoundables {@link Array} by distance to the view.
	 * @param sortedOutputBoundables are the result output sorted elements
	 * @param inputBoundables are the input boundables, copied into the output and sorted
	 * @param ascendingByDistance as TRUE sort from near to far
	 */
	public final <T extends IBoundable> void sort (final Array<T> sortedOutputBoundables, final Array<T> inputBoundables, final boolean ascendingByDistance) {
		// When output and input are the same array, the copy is skipped and sorting happens in
		// place.
		if (sortedOutputBoundables != inputBoundables) // may happen
			sortedOutputBoundables.set (inputBoundables);
		sortByDistance (sortedOutputBoundables.fastAccess (), sortedOutputBoundables.size (), ascendingByDistance, false);
	}
	
	/**
	 * Sort the input inputBoundables by distance to the view.
	 * The input array will be returned as sorted.
	 * @param inputBoundables are the input boundables, to be sorted
	 * @param ascendingByDistance as TRUE sort from near to far
	 */
	public final <T extends IBoundable> void sort (final T[] inputBoundables, final boolean ascendingByDistance) {
		sortByDistance (inputBoundables, inputBoundables.length, ascendingByDistance, false);
	}
	
	/**
	 * Sort and assign view-frustum Level-of-Detail.
	 * @param sortedOutputLods are the result output sorted elements
	 * @param inputLods are the input lods, copied into the output and sorted
	 * @param ascendingByDistance as TRUE sort from near to far
	 */
	public final <T extends ILod> void sortAndLodLevel (final Array<T> sortedOutputLods, final Array<T> inputLods, final boolean ascendingByDistance) {
		if (sortedOutputLods != inputLods) // may happen
			sortedOutputLods.set (inputLods);
		sortByDistance (sortedOutputLods.fastAccess (), sortedOutputLods.size (), ascendingByDistance, true);
	}

	/**
	 * Sort and assign view-frustum Level-of-Detail.
	 * @param inputLods are the input lods, sorted in place
	 * @param ascendingByDistance as TRUE sort from near to far
	 */
	public final <T extends ILod> void sortAndLodLevel (final T[] inputLods, final boolean ascendingByDistance) {
		sortByDistance (inputLods, inputLods.length, ascendingByDistance, true);
	}

	@SuppressWarnings("unchecked")
	private final <T extends IBoundable> void sortByDistance (final Object[] inputBoundables, final int inputCount, final boolean ascendingByDistance, final boolean assignLodLevel) {
		// Negating the keys lets one ascending quicksort produce far-to-near order. Distances 3
		// and 7 give keys -3 and -7, so 7 comes first.
		final float greaterFactor = (ascendingByDistance) ? +1 : -1;
		
		// The key buffer only grows and is reused between calls. Only the first inputCount entries
		// are meaningful.
		if ((this.sortKeys == null) || (this.sortKeys.length < inputCount))
			this.sortKeys = new float [inputCount];

		final float[] sortKeys = this.sortKeys;
		for (int i = 0; i < inputCount; ++ i) {
			final IBoundable boundable = (T) inputBoundables [i];
			float distance = distanceToView (boundable, ascendingByDistance); // distance from the Camera frustum Near view plane
			if (assignLodLevel)
				computeLodLevel ((ILod) boundable, (distance == -Float.MAX_VALUE) ? Float.MAX_VALUE : distance);
			sortKeys [i] = greaterFactor * distance;
		}
		// With inputCount 0, high is -1 and quickSort returns at once.
		quickSort (inputBoundables, sortKeys, 0, inputCount - 1);
	}
	
	/**
	 * Compute Level-of-Detail of the input {@link ILod}.
	 * @param inputLod
	 * @return the computed Level-of-Detail.
	 */
	public final int lodLevel (final ILod inputLod) {
		return computeLodLevel (inputLod, distanceToView (inputLod, true));
	}
	
	private static int computeLodLevel (final ILod inputLod, final float distance) {
		// The level is the distance divided by the LOD distance, truncated and clamped. With a LOD
		// distance of 10 and 4 levels, distance 25 gives 2 and distance 95 gives 9, clamped to 3.
		// Negative distances give 0.
		final int lodLevel = MathFunc.clamp ((int)(distance / inputLod.getLodDistance ()), 0, inputLod.getNumLodLevels () - 1);
		inputLod.setLodLevel (lodLevel);
		return lodLevel;
	}

	public final float distanceToView (final IBoundable inputBoundable, final boolean ascendingByDistance) {
		final IVolume volume = inputBoundable.getVolume (VolumeOptions.axisAlignedVisible (VolumeType.DEFAULT));
		if (volume == null)
			return ascendingByDistance ? Float.MAX_VALUE : -Float.MAX_VALUE;
		else 
			return volume.distanceToPlane (this.frustum.getPlane (4), ascendingByDistance); // near plane: its inward normal makes the distance grow away from the view
	}
	
	/**
	 * Quicksort with a middle pivot that swaps keys and objects in lockstep, so index i of the
	 * keys always describes object i. Equal keys may be reordered.
	 */
	private final void quickSort (final Object[] inputBoundables, final float[] sortKeys, final int low, final int high) {
		if (low < high) {
			float x = sortKeys [(low + high) / 2];
			int left = low;
			int right = high;
			while (left <= right) {
				while (sortKeys [left] < x) ++ left;
				while (sortKeys [right] > x) -- right;
				if (left <= right) {
					// When both indices meet on one element, no swap is needed but both still move
					// past it.
					if (left != right) {
						final Object o;
						float f;

						f = sortKeys [left];
						sortKeys [left] = sortKeys [right];
						sortKeys [right] = f;

						o = inputBoundables [left];
						inputBoundables [left] = inputBoundables [right];
						inputBoundables [right] = o;
					}
					++ left;
					-- right;
				}
			}
			quickSort (inputBoundables, sortKeys, low, right);
			quickSort (inputBoundables, sortKeys, left, high);
		}
	}
}
