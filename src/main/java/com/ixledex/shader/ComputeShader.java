package com.ixledex.shader;

import com.ixledex.opengl.IGL;

/** A GLSL compute program; run dispatches the work group counts last set. */
public class ComputeShader {
	private final String name;
	private String code;
	private final ShaderState state = new ShaderState();
	private int program;
	private int groupsX = 1, groupsY = 1, groupsZ = 1;
	
	public ComputeShader(final String name, final String code) {
		this.name = name;
		this.code = code;
	}
	
	/** Null frees the source, e.g. once the program is loaded. */
	public final void setCode(final String code) {
		this.code = code;
	}
	
	public final ShaderState getState() {
		return this.state;
	}
	
	public final boolean isLoaded() {
		return this.program != 0;
	}
	
	public final boolean load(final IGL gl) {
		if(this.program != 0) return true;
		if(this.code == null) return false;
		final int s = Shader.compile(gl, 37305, this.code, this.name); // GL_COMPUTE_SHADER
		if(s == 0) return false;
		this.program = Shader.link(gl, this.name, s);
		gl.glDeleteShader(s);
		this.state.link(this.program);
		return this.program != 0;
	}
	
	public final void unload(final IGL gl) {
		if(this.program != 0) gl.glDeleteProgram(this.program);
		this.program = 0;
		this.state.link(0);
	}
	
	public final void bind(final IGL gl) {
		gl.glUseProgram(this.program);
	}
	
	public final void unbind(final IGL gl) {
		gl.glUseProgram(0);
	}
	
	public final void sendUniforms(final IGL gl) {
		this.state.send(gl);
	}
	
	public final void setWorkGroup(final int x, final int y, final int z) {
		this.groupsX = x;
		this.groupsY = y;
		this.groupsZ = z;
	}
	
	/** Dispatches the work groups; the shader must be bound. */
	public final void run(final IGL gl) {
		gl.glDispatchCompute(this.groupsX, this.groupsY, this.groupsZ);
	}
}
