package com.ixledex.math;

/**
 * An object placed in space by a Transform.
 */
public interface ITransformable {
	/**
	 * Copies the current transform into out. Returns out, or null when the object has no transform
	 * (out then holds identity).
	 */
	Transform getTransform(Transform out);
	
	void setTransform(Transform transform);
	
	/**
	 * Composes offset onto the current transform.
	 */
	void transform(Transform offset);
}
