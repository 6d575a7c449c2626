package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.math.Mat4x4;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.VolumeOptions;

/**
 * What a game object draws: a cullable node tree, placed by the node matrix then the object's world matrix. The
 * node may be missing (still loading); the object is not ready then.
 */
public final class RenderableComponent implements ICullable {
	private final GameObject owner;
	private final Mat4x4 nodeMatrix = new Mat4x4();
	private final Mat4x4 worldMatrix = new Mat4x4();
	private final ICullableNode renderable;
	private boolean culled;
	
	public RenderableComponent(final GameObject owner, final ICullableNode renderable) {
		this.owner = owner;
		this.renderable = renderable;
	}
	
	public final ICullableNode getRenderable() {
		return this.renderable;
	}
	
	@Override
	public final boolean isVisible() {
		return this.renderable != null && this.renderable.isVisible();
	}
	
	@Override
	public final boolean isCulled() {
		return this.culled;
	}
	
	@Override
	public final void setCulled(final boolean culled) {
		this.culled = culled;
	}
	
	/** Oriented: the node's own volume. Otherwise that volume placed by the node then the world matrix. */
	@Override
	public final IVolume<?> getVolume(final int volumeOptions) {
		if(this.renderable == null)
			return null;
		final IVolume<?> local = this.renderable.getVolume(VolumeOptions.withOrientedFlag(volumeOptions));
		if(local == null || VolumeOptions.hasOrientedFlag(volumeOptions))
			return local;
		Mat4x4 matrix = this.renderable.getMatrix(this.nodeMatrix);
		final Mat4x4 world = this.owner.getWorldMatrix(this.worldMatrix);
		if(world != null)
			matrix = matrix == null ? world : this.nodeMatrix.multiply(world, this.nodeMatrix);
		return matrix == null ? local : OrientedVolume.of(local, matrix);
	}
}
