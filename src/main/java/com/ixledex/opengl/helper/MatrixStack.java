package com.ixledex.opengl.helper;

import com.ixledex.math.Mat4x4;
import com.ixledex.util.Array;

import java.util.EmptyStackException;

/**
 * A stack of transforms whose top is the current one. push copies the top (identity on an empty
 * stack), multiply and multiply3x4 append a transform to the top, pop restores the one below. The
 * matrices are kept and reused, so a matrix returned by peek or push changes with later calls.
 */
public final class MatrixStack {
	private final Array<Mat4x4> matrices = new Array<Mat4x4>();
	private int depth;
	
	/** @return the new top, a copy of the previous top or identity if the stack was empty */
	public final Mat4x4 push() {
		return this.depth == 0 ? push(null) : push(this.matrices.get(this.depth - 1));
	}
	
	/** @return the new top, a copy of {@code m} (identity for null) */
	public final Mat4x4 push(final Mat4x4 m) {
		if(this.depth == this.matrices.size()) this.matrices.add(new Mat4x4());
		final Mat4x4 top = this.matrices.get(this.depth++);
		return m == null ? top.setIdentity() : top.set(m);
	}
	
	public final void pop() {
		if(this.depth == 0) throw new EmptyStackException();
		this.depth--;
	}
	
	public final Mat4x4 peek() {
		if(this.depth == 0) throw new EmptyStackException();
		return this.matrices.get(this.depth - 1);
	}
	
	/** Replaces the top with a copy of {@code m}; on an empty stack it is pushed. */
	public final Mat4x4 set(final Mat4x4 m) {
		return this.depth == 0 ? push(m) : peek().set(m);
	}
	
	/** top = top * m, so m acts on a vector first. */
	public final Mat4x4 multiply(final Mat4x4 m) {
		final Mat4x4 top = peek();
		return top.multiply(top, m);
	}
	
	/** As {@link #multiply} with both bottom rows taken as 0, 0, 0, 1; null stands for identity. */
	public final Mat4x4 multiply3x4(final Mat4x4 m) {
		final Mat4x4 top = peek();
		return m == null ? top : top.multiply3x4(top, m);
	}
	
	public final int depth() {
		return this.depth;
	}
	
	public final void clear() {
		this.depth = 0;
	}
}
