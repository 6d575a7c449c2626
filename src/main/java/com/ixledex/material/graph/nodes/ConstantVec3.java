/*
 * Produces a fixed vec3 that either stage can compute, assigned to the output variable through a
 * vec3 constructor.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.math.Vec3;
import com.ixledex.shader.ShaderType;

public class ConstantVec3 extends CodeNode {
	private final Vec3 value;
	
	public ConstantVec3(final Vec3 value) {
		super("value", ShaderScope.Both, ShaderScope.Both);
		// Copies the given vector, so later changes to the caller's Vec3 leave the constant
		// unchanged.
		this.value = new Vec3().set(value);
	}
	
	@Override
	public String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
		final Vec3 v = this.value;
		// Each component is printed as Java number text, e.g. (1, 0, 0.5) gives "vec3(1.0, 0.0,
		// 0.5)".
		return assign(compiler, ShaderType.vec3, Compiler.N_P, "vec3(" + v.x + ", " + v.y + ", " + v.z + ")");
	}
}
