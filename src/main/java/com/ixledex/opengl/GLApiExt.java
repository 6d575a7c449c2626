package com.ixledex.opengl;

/**
 * GL features the engine asks about through {@link IGL#isSupported}. Implementations keep one flag
 * per constant, indexed by ordinal.
 */
public enum GLApiExt {
	blendEq, fixedPipeline, multiTexturing, queryTimer, texture3D, textureAlphaToCoverage,
	textureAnisotropic, textureClamp, textureClampToEdge, textureClampToBorder, textureLodBias,
	textureCompressed, textureCompressed3dc, textureCompressedEtc1, textureCompressedHwMipmap,
	textureCompressedLatc, textureCompressedRgtc, textureCompressedS3tc, textureCubeMap, textureFloat,
	textureHwMipmap, textureLuminanceAlpha, textureNpod, textureParamLodBias, va, vao, vbo, vboMap,
	fbo, fboMixed, instancing, mrt, shader, shaderCompute, shaderDerivative, tesselationShader,
	targetMultisample, ubo;
	
	private static final int GL_VERSION = 0x1F02, GL_EXTENSIONS = 0x1F03;
	
	/**
	 * Reads GL_VERSION and GL_EXTENSIONS of the current context: a feature is supported when the
	 * version has it in core or the extension list names it. A core (forward-compatible) context
	 * has no fixed pipeline, client-side arrays, GL_CLAMP, luminance formats or automatic mipmap
	 * generation, whatever its extensions say.
	 * 
	 * @return one flag per constant, indexed by ordinal
	 */
	public static boolean[] checkOpenGLSupport(final IGL gl, final boolean core) {
		final int v = parseVersion(gl.glGetString(GL_VERSION));
		final String list = gl.glGetString(GL_EXTENSIONS);
		final String e = " " + (list == null ? "" : list.trim()) + " ";
		final boolean[] s = new boolean[values().length];
		
		final boolean shaders = v >= 20 || has(e, "GL_ARB_shader_objects") && has(e, "GL_ARB_vertex_shader") && has(e, "GL_ARB_fragment_shader");
		final boolean fboArb = v >= 30 || has(e, "GL_ARB_framebuffer_object");
		
		s[blendEq.ordinal()] = v >= 14 || has(e, "GL_EXT_blend_minmax");
		s[fixedPipeline.ordinal()] = !core;
		s[multiTexturing.ordinal()] = v >= 13 || has(e, "GL_ARB_multitexture");
		s[queryTimer.ordinal()] = v >= 33 || has(e, "GL_ARB_timer_query");
		s[texture3D.ordinal()] = v >= 12 || has(e, "GL_EXT_texture3D");
		s[textureAlphaToCoverage.ordinal()] = v >= 13 || has(e, "GL_ARB_multisample");
		s[textureAnisotropic.ordinal()] = v >= 46 || has(e, "GL_EXT_texture_filter_anisotropic") || has(e, "GL_ARB_texture_filter_anisotropic");
		s[textureClamp.ordinal()] = !core;
		s[textureClampToEdge.ordinal()] = v >= 12 || has(e, "GL_SGIS_texture_edge_clamp") || has(e, "GL_EXT_texture_edge_clamp");
		s[textureClampToBorder.ordinal()] = v >= 13 || has(e, "GL_ARB_texture_border_clamp");
		s[textureLodBias.ordinal()] = !core && (v >= 14 || has(e, "GL_EXT_texture_lod_bias"));
		s[textureCompressed.ordinal()] = v >= 13 || has(e, "GL_ARB_texture_compression");
		s[textureCompressed3dc.ordinal()] = has(e, "GL_ATI_texture_compression_3dc") || has(e, "GL_AMD_compressed_3DC_texture");
		// ETC1 textures upload as GL_ETC1_RGB8_OES, which only this extension takes (desktop GL's ETC2 formats don't)
		s[textureCompressedEtc1.ordinal()] = has(e, "GL_OES_compressed_ETC1_RGB8_texture");
		// glGenerateMipmap needs a colour-renderable base level, which no compressed format is.
		s[textureCompressedHwMipmap.ordinal()] = false;
		s[textureCompressedLatc.ordinal()] = has(e, "GL_EXT_texture_compression_latc");
		s[textureCompressedRgtc.ordinal()] = v >= 30 || has(e, "GL_ARB_texture_compression_rgtc") || has(e, "GL_EXT_texture_compression_rgtc");
		s[textureCompressedS3tc.ordinal()] = has(e, "GL_EXT_texture_compression_s3tc");
		s[textureCubeMap.ordinal()] = v >= 13 || has(e, "GL_ARB_texture_cube_map");
		s[textureFloat.ordinal()] = v >= 30 || has(e, "GL_ARB_texture_float");
		s[textureHwMipmap.ordinal()] = fboArb || !core && (v >= 14 || has(e, "GL_SGIS_generate_mipmap"));
		s[textureLuminanceAlpha.ordinal()] = !core;
		s[textureNpod.ordinal()] = v >= 20 || has(e, "GL_ARB_texture_non_power_of_two");
		s[textureParamLodBias.ordinal()] = v >= 14 || has(e, "GL_EXT_texture_lod_bias");
		s[va.ordinal()] = !core;
		s[vao.ordinal()] = v >= 30 || has(e, "GL_ARB_vertex_array_object");
		s[vbo.ordinal()] = v >= 15 || has(e, "GL_ARB_vertex_buffer_object");
		s[vboMap.ordinal()] = s[vbo.ordinal()];
		s[fbo.ordinal()] = fboArb || has(e, "GL_EXT_framebuffer_object");
		s[fboMixed.ordinal()] = fboArb;
		s[instancing.ordinal()] = v >= 33 || has(e, "GL_ARB_draw_instanced") && has(e, "GL_ARB_instanced_arrays");
		s[mrt.ordinal()] = v >= 20 || has(e, "GL_ARB_draw_buffers");
		s[shader.ordinal()] = shaders;
		s[shaderCompute.ordinal()] = v >= 43 || has(e, "GL_ARB_compute_shader");
		s[shaderDerivative.ordinal()] = shaders;
		s[tesselationShader.ordinal()] = v >= 40 || has(e, "GL_ARB_tessellation_shader");
		s[targetMultisample.ordinal()] = v >= 32 || has(e, "GL_ARB_texture_multisample");
		s[ubo.ordinal()] = v >= 31 || has(e, "GL_ARB_uniform_buffer_object");
		return s;
	}
	
	/**
	 * "4.6.0 NVIDIA 535" gives 46 and "OpenGL ES 3.2 Mesa" gives 32: the first major.minor pair in
	 * the string. null or a string without one gives 0.
	 */
	static int parseVersion(final String version) {
		if(version == null) return 0;
		for(int i = 0; i + 2 < version.length(); i++) {
			final char c = version.charAt(i);
			if(Character.isDigit(c) && version.charAt(i + 1) == '.' && Character.isDigit(version.charAt(i + 2))
					&& (i == 0 || !Character.isDigit(version.charAt(i - 1))))
				return (c - '0') * 10 + (version.charAt(i + 2) - '0');
		}
		return 0;
	}
	
	/** Whole-name match in a space-padded list, so "GL_ARB_multisample" does not match "GL_ARB_multisample_foo". */
	private static boolean has(final String paddedList, final String name) {
		return paddedList.contains(" " + name + " ");
	}
}
