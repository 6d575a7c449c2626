package com.ixledex.gamekit;

import com.ixledex.gamekit.component.RenderableComponent;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.util.Array;

/** An object of a game scene: components, an optional renderable and a world transform (null for identity). */
public class GameObject {
	public RenderableComponent renderable;
	private final Array<Object> components = new Array<>();
	private Transform worldTransform;
	private boolean visible = true;
	
	public final void addComponent(final Object component) {
		this.components.add(component);
	}
	
	/** Appends to <code>result</code> the components that are instances of <code>type</code>. */
	public final <T> void getComponents(final Class<T> type, final Array<? super T> result) {
		for(int i = 0; i < this.components.size(); i++) {
			final Object component = this.components.get(i);
			if(type.isInstance(component))
				result.add(type.cast(component));
		}
	}
	
	/** {@link #getComponents} for an interface type only. */
	public final <T> void getComponentsFromInterface(final Class<T> type, final Array<? super T> result) {
		if(!type.isInterface())
			throw new IllegalArgumentException(type + " is not an interface");
		getComponents(type, result);
	}
	
	/** Keeps <code>transform</code> itself. */
	public final void setWorldTransform(final Transform transform) {
		this.worldTransform = transform;
	}
	
	/** <code>store</code> filled with the world matrix, or null for identity. */
	public final Mat4x4 getWorldMatrix(final Mat4x4 store) {
		return this.worldTransform == null || this.worldTransform.isIdentity() ? null : this.worldTransform.getMatrix(store);
	}
	
	public final void setNodeVisible(final boolean visible) {
		this.visible = visible;
	}
	
	public final boolean isNodeVisible() {
		return this.visible;
	}
	
	/** False while the renderable's node is still missing (being loaded). */
	public final boolean isReady() {
		return this.renderable == null || this.renderable.getRenderable() != null;
	}
}
