package com.ixledex.material.graph.compiler;

import com.ixledex.shader.LightMaterial;

/**
 * Declarations of the light slot uniforms: "lightMaterialN_" + each LightMaterial field, preceded
 * by the default light and clip plane counts for code compiled without them.
 */
public enum BuiltInStruct {
	lightMaterial0, lightMaterial1, lightMaterial2, lightMaterial3;
	
	/** Defaults of the counts a draw may define before the code: every slot compiled in. */
	public static final String DEFAULT_COUNTS = "#ifndef " + Compiler.NUM_LIGHTS + "\n#define " + Compiler.NUM_LIGHTS + " "
			+ Compiler.MAX_NUM_LIGHTS + "\n#endif\n#ifndef " + Compiler.NUM_CLIP_PLANES + "\n#define " + Compiler.NUM_CLIP_PLANES
			+ " " + Compiler.MAX_NUM_CLIP_PLANES + "\n#endif\n";
	
	public final String structCode;
	
	private BuiltInStruct() {
		final StringBuilder s = new StringBuilder(DEFAULT_COUNTS);
		for(int i = 0; i < LightMaterial.FIELDS.length; i++) {
			s.append("uniform HIGHP ").append(LightMaterial.SIZES[i] == 1 ? "float" : "vec" + LightMaterial.SIZES[i]).append(' ').append(name()).append('_')
					.append(LightMaterial.FIELDS[i]).append(";\n");
		}
		this.structCode = s.toString();
	}
	
	public static final BuiltInStruct lightMaterialStruct(final int index) {
		return values()[index];
	}
}
