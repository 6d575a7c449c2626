/*
 * Fragment-scope node that samples a 2D map at a vec2 uv input and outputs a vec4. prepare
 * registers the map's sampler unit, and getCode builds the sampling call from the compiler's
 * texture function and that same unit. The sample is then either assigned directly or, for a
 * two-channel normal mode, split into a channel pair from which z is rebuilt.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.texture.TextureUncompress;

/**
 * The vec4 sampled from a map at the uv input. With a two-channel normal uncompress mode, xy come
 * from luminance and alpha (normalAl) or red and green (normalGr) and z is rebuilt, all in 0..1.
 */
public class Texture2d extends CodeNode {
	private final Map.MapType map;
	private ShaderPrecision precision = Compiler.C_P;
	private TextureUncompress textureUncompress;
	
	public Texture2d(final Map.MapType map, final GraphNode uv) {
		super(map.name(), ShaderScope.Fragment, ShaderScope.Fragment, "uv");
		this.map = map;
		connect(0, uv);
	}
	
	public final void setPrecision(final ShaderPrecision precision) {
		this.precision = precision;
	}
	
	public final void setTextureUncompress(final TextureUncompress textureUncompress) {
		this.textureUncompress = textureUncompress;
	}
	
	@Override
	void prepare(final Compiler compiler, final Block block, final CodeBlock code, final ShaderScope scope) {
		addMapSampler(code, compiler.getTexture2DUnit(block, this.map));
	}
	
	@Override
	public String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
		final Variable uv = input(compiler, 0, ShaderType.vec2);
		final String sample = compiler.texture2DFunc() + "(" + compiler.getTexture2DUnit(block, this.map) + ", " + uv + ")";
		// Null and the plain normal mode need no rebuilding, so the sample is assigned as is.
		if(this.textureUncompress == null || this.textureUncompress == TextureUncompress.normal)
			return assign(compiler, ShaderType.vec4, this.precision, sample);
		// Declared separately because the generated block writes this variable twice: first the
		// raw sample, then the rebuilt value.
		final Variable out = compiler.getOrCreateOutputVariable(this, ShaderType.vec4, this.precision);
		// The chosen pair is mapped from 0..1 to -1..1, z becomes sqrt(1 - x² - y²) floored at 0,
		// and all three go back to 0..1; stored 0.5, 0.5 gives nXy (0, 0) and z 1, so the output
		// is (0.5, 0.5, 1.0, 1.0).
		return "\t" + out.declaration() + " = " + sample + ";\n\t{\n\t\t" + Compiler.N_P + " vec2 nXy = "
				+ (this.textureUncompress == TextureUncompress.normalAl ? out + ".ra" : out + ".rg") + " * 2.0 - 1.0;\n\t\t" + out
				+ " = vec4(nXy * 0.5 + 0.5, sqrt(max(1.0 - dot(nXy, nXy), 0.0)) * 0.5 + 0.5, 1.0);\n\t}\n";
	}
}
