/*
 * Fragment-scope node that samples a cube map along a vec3 direction input and outputs a vec4 at
 * the compiler's C_P precision. prepare registers the cube sampler unit for the map, and getCode
 * reads the same unit when it builds the textureCube call. The package-only constructor leaves the
 * map unset until setMap is called.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderType;

/** The vec4 sampled from a cube map in the direction of the vec3 input. */
public class TextureCube extends CodeNode {
	private Map.MapType map;
	
	public TextureCube(final Map.MapType map, final GraphNode direction) {
		super(map.name(), ShaderScope.Fragment, ShaderScope.Fragment, "direction");
		this.map = map;
		connect(0, direction);
	}
	
	TextureCube(final String name) {
		super(name, ShaderScope.Fragment, ShaderScope.Fragment, "direction");
	}
	
	/** The map sampled; Diffuse, Reflect or Refract. */
	public final void setMap(final Map.MapType map) {
		this.map = map;
	}
	
	@Override
	void prepare(final Compiler compiler, final Block block, final CodeBlock code, final ShaderScope scope) {
		// A null map is passed on as a null sampler instead of looking up a unit.
		addMapSampler(code, this.map == null ? null : compiler.getTexture3DUnit(block, this.map));
	}
	
	@Override
	public String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
		final Variable d = input(compiler, 0, ShaderType.vec3);
		return assign(compiler, ShaderType.vec4, Compiler.C_P,
				compiler.textureCubeFunc() + "(" + compiler.getTexture3DUnit(block, this.map) + ", " + d + ")");
	}
}
