package com.ixledex.material;

import com.ixledex.IxleDex;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.model.GeometryData;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGL;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderIn;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Generated vertex and fragment code shared by surfaces under its name (its feature key), counted
 * by references. Programs are made from the code per number of lights and clip planes, which the
 * code reads from the IXLEDEX_NUM_LIGHTS and IXLEDEX_NUM_CLIP_PLANES defines, and per geometry
 * whose vertices are skinned or morphed, which switch on the vertex stage's IXLEDEX_SKINNING,
 * IXLEDEX_MORPHING and IXLEDEX_MORPHTARGETS branches.
 */
public final class MaterialShader {
	private final String name;
	private String vertex, fragment;
	private int refCount;
	private final HashMap<String, Shader> programs = new HashMap<>();
	
	/** assets is the manager whose library shares the shader (null for an unshared shader). */
	public MaterialShader(final AssetManager assets, final String name) {
		this.name = name;
	}
	
	public final String getName() {
		return this.name;
	}
	
	public final String getVertex() {
		return this.vertex;
	}
	
	public final String getFragment() {
		return this.fragment;
	}
	
	/** Sets the code; programs made from older code are dropped. */
	public final synchronized void set(final String vertex, final String fragment) {
		this.vertex = vertex;
		this.fragment = fragment;
		this.programs.clear();
	}
	
	public final synchronized void use() {
		this.refCount++;
	}
	
	/** Takes a reference on shader and gives back old's: the shader to keep in place of old. */
	static MaterialShader swap(final MaterialShader old, final MaterialShader shader) {
		if (shader != null)
			shader.use();
		if (old != null)
			old.release();
		return shader;
	}
	
	/** Gives back a reference; the last one drops the programs. */
	public final synchronized void release() {
		if (this.refCount > 0 && --this.refCount == 0)
			this.programs.clear();
	}
	
	/** True when the vertex code declares or reads the input. */
	public final boolean isInputActive(final ShaderIn in) {
		return this.vertex != null && Pattern.compile("\\b" + in.name() + "\\b").matcher(this.vertex).find();
	}
	
	/**
	 * The program for geometry (null: none skinned or morphed) and the counts; -1 keeps the code's
	 * default (maximum) count. Null without code. A new program is loaded on the context the
	 * engine's renderer draws on, if it draws.
	 */
	public final synchronized Shader getShader(final GeometryData geometry, final int numLights, final int numClipPlanes) {
		if (this.vertex == null || this.fragment == null)
			return null;
		String defines = geometry == null ? "" : switches(geometry.getVertices());
		if (numLights >= 0)
			defines += "#define " + Compiler.NUM_LIGHTS + " " + numLights + "\n";
		if (numClipPlanes >= 0)
			defines += "#define " + Compiler.NUM_CLIP_PLANES + " " + numClipPlanes + "\n";
		Shader shader = this.programs.get(defines);
		if (shader == null) {
			shader = new Shader(this.name + "#" + numLights + "#" + numClipPlanes, defines + this.vertex, defines + this.fragment);
			final IGL gl = IxleDex.get().getRenderer().glState.gl;
			if (gl != null)
				shader.load(gl);
			this.programs.put(defines, shader);
		}
		return shader;
	}
	
	/**
	 * The vertex stage switches for the vertices: skinning, and key-frame morphing or else morph
	 * targets, each with normals and tangents when there are some, morphing also with UVs.
	 */
	private static String switches(final VertexData v) {
		final boolean nrmTan = v.hasNormals() || v.hasTangents();
		String s = "";
		if (v.hasSkinning())
			s += define(Compiler.SKIN) + (nrmTan ? define(Compiler.SKIN_NRMTAN) : "");
		if (v.hasMorphing())
			s += define(Compiler.MORPH) + (nrmTan ? define(Compiler.MORPH_NRMTAN) : "") + (v.hasTexCoords() ? define(Compiler.MORPH_UV) : "");
		else if (v.hasMorphTargets())
			s += define(Compiler.MORPHTARGETS) + (nrmTan ? define(Compiler.MORPHTARGETS_NRMTAN) : "");
		return s;
	}
	
	private static String define(final String name) {
		return "#define " + name + "\n";
	}
}
