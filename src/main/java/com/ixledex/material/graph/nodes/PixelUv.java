/*
 * Copies the interpolated texture coordinates as a vec2 or vec3 in the fragment stage, at UV_P
 * precision. Both prepare and getCode go through source, which checks numComponents and picks uv
 * or uv3, so the dependency that is registered and the variable that is read are the same block.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.WrongFieldValueException;

/** The interpolated texture coordinates: vec2, or vec3 for cube maps. */
public class PixelUv extends CodeNode {
	/**
	 * Defaults to 2, the vec2 case.
	 */
	private int numComponents = 2;
	
	public PixelUv() {
		super("uv", ShaderScope.Fragment, ShaderScope.Fragment);
	}
	
	/** 2 or 3. */
	public final void setNumComponents(final int numComponents) {
		this.numComponents = numComponents;
	}
	
	private Block source(final Compiler compiler) {
		// Any other count, for example 4, throws in prepare, before any code is emitted.
		if(this.numComponents != 2 && this.numComponents != 3) throw new WrongFieldValueException(this, "numComponents");
		return this.numComponents == 3 ? compiler.uv3 : compiler.uv;
	}
	
	@Override
	void prepare(final Compiler compiler, final Block block, final CodeBlock code, final ShaderScope scope) {
		code.dependsOn(compiler, source(compiler));
	}
	
	@Override
	public String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
		return assign(compiler, vector(this.numComponents), Compiler.UV_P, compiler.getVariable(source(compiler)).name);
	}
}
