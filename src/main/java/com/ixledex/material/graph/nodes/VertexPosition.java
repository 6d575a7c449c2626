package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.shader.ShaderType;

/**
 * The vertex position after morphing and skinning: in object space as vec4, or in eye space as
 * vec3 (always eye space, even when the lights are in tangent space).
 */
public class VertexPosition extends CodeNode {
	private boolean eyeSpace;
	
	public VertexPosition() {
		super("position", ShaderScope.Vertex, ShaderScope.Vertex);
	}
	
	public final void setEyeSpace(final boolean eyeSpace) {
		this.eyeSpace = eyeSpace;
	}
	
	public final boolean isEyeSpace() {
		return this.eyeSpace;
	}
	
	@Override
	void prepare(final Compiler compiler, final Block block, final CodeBlock code, final ShaderScope scope) {
		if(this.eyeSpace) {
			code.blocks.add(compiler.vEyeMvVert);
			code.variables.add(compiler.vMvVertVar.name);
		} else code.variables.add(compiler.positionVar.name);
	}
	
	@Override
	public String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
		return this.eyeSpace ? assign(compiler, ShaderType.vec3, Compiler.V_P, compiler.vMvVertVar.name)
				: assign(compiler, ShaderType.vec4, Compiler.V_P, compiler.positionVar.name);
	}
}
