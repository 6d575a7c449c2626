package com.ixledex.renderer;

import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;

import app.render.IndexBuffer;
import app.render.SkinBuffer;
import app.render.SkinMatrixBuffer;
import app.render.VboData;

/**
 * The GL side of a model or geometry: its index buffer, its own VAO and the versions of the
 * animation and vertex data last changed, which the renderer compares with what it uploaded.
 */
public final class HwData implements IDestroyable {
	public IndexBuffer indexData;
	public VboData vboData;
	public SkinBuffer skinBuffer;
	public SkinMatrixBuffer skinMatrices;
	public int lastAnimUpdate, lastVtxUpdate;
	private HwVao vao;
	
	/** @return this data's VAO, allocated on first use; null where VAOs are unsupported */
	public final HwVao getOrAllocVao(final IGL gl) {
		if (this.vao == null) this.vao = HwVao.alloc(gl);
		return this.vao;
	}
	
	/** The animation changed, so the animated data must be uploaded again. */
	public final void updateAnim() { this.lastAnimUpdate++; }
	
	/** The vertices changed, so they must be uploaded again. */
	public final void updateVtx() { this.lastVtxUpdate++; }
	
	/** Deletes the skin buffer's GL buffers and drops it with the skin matrices, so both are built again. */
	public final void destroySkinMatricesAndData(final IGL gl) {
		if (this.skinMatrices != null) this.skinMatrices.release();
		this.skinMatrices = null;
		if (this.skinBuffer != null) {
			this.skinBuffer.indexBuffer.destroy(gl);
			if (this.skinBuffer.vboId != 0) gl.glDeleteBuffer(this.skinBuffer.vboId);
		}
		this.skinBuffer = null;
	}
	
	/** Drops the GL objects of a lost context without deleting them, so they are created again. */
	final void forgetGLObjects() {
		this.vao = null;
		this.indexData = null;
		this.vboData = null;
		this.skinBuffer = null;
		this.lastVtxUpdate++;
		this.lastAnimUpdate++;
	}
	
	@Override
	public final void destroy(final IGL gl) {
		if (this.indexData != null) this.indexData.destroy(gl);
		this.indexData = null;
		if (this.vboData != null && this.vboData.vboId != 0) gl.glDeleteBuffer(this.vboData.vboId);
		this.vboData = null;
		destroySkinMatricesAndData(gl);
		if (this.vao != null) this.vao.destroy(gl);
		this.vao = null;
	}
}
