/*
 * Exposes a uniform set by the renderer as a node value: prepare checks the chosen built-in and
 * registers its uniform, then getCode copies it into the node's output variable in either stage.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

/** The value of a built-in uniform that the renderer sets: a float, int, vector or matrix. */
public class BuiltInUniform extends CodeNode {
	/**
	 * Null until setBuiltIn is called; compiling while it is unset makes prepare throw.
	 */
	private ShaderUniform.BuiltIn builtIn;
	
	public BuiltInUniform() {
		super("uniform", ShaderScope.Both, ShaderScope.Both);
	}
	
	public final void setBuiltIn(final ShaderUniform.BuiltIn builtIn) {
		this.builtIn = builtIn;
	}
	
	@Override
	void prepare(final Compiler compiler, final Block block, final CodeBlock code, final ShaderScope scope) {
		// Light material structs, texture units and arrays are rejected, since the output is one
		// plain value assigned from the uniform's name.
		if(this.builtIn == null || this.builtIn.type == ShaderType.LightMaterial || this.builtIn.type.isTextureUnit()
				|| this.builtIn.arrayLength > 0) throw new WrongFieldValueException(this, "builtIn");
		// The null value means the uniform is declared under no #ifdef condition.
		code.uniforms.put(this.builtIn.name(), null);
	}
	
	@Override
	public String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
		// The output variable takes the built-in's own type and precision.
		return assign(compiler, this.builtIn.type, this.builtIn.precision, this.builtIn.name());
	}
}
