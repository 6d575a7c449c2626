package com.ixledex.material;

import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderIn;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Generated vertex and fragment code shared by surfaces under its name (its feature key), counted
 * by references. Programs are made from the code per number of lights and clip planes, which the
 * code reads from the IXLEDEX_NUM_LIGHTS and IXLEDEX_NUM_CLIP_PLANES defines.
 */
public final class MaterialShader {
	private final String name;
	private String vertex, fragment;
	private int refCount;
	private final HashMap<Integer, Shader> programs = new HashMap<>();
	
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
	
	/** Gives back a reference; the last one drops the programs. */
	public final synchronized void release() {
		if (this.refCount > 0 && --this.refCount == 0)
			this.programs.clear();
	}
	
	/** True when the vertex code declares or reads the input. */
	public final boolean isInputActive(final ShaderIn in) {
		return this.vertex != null && Pattern.compile("\\b" + in.name() + "\\b").matcher(this.vertex).find();
	}
	
	/** The program for the counts; -1 keeps the code's default (maximum) count. Null without code. */
	public final synchronized Shader getShader(final int numLights, final int numClipPlanes) {
		if (this.vertex == null || this.fragment == null)
			return null;
		final int key = (numLights + 1) << 16 | (numClipPlanes + 1);
		Shader shader = this.programs.get(key);
		if (shader == null) {
			String defines = "";
			if (numLights >= 0)
				defines += "#define " + Compiler.NUM_LIGHTS + " " + numLights + "\n";
			if (numClipPlanes >= 0)
				defines += "#define " + Compiler.NUM_CLIP_PLANES + " " + numClipPlanes + "\n";
			shader = new Shader(this.name + "#" + numLights + "#" + numClipPlanes, defines + this.vertex, defines + this.fragment);
			this.programs.put(key, shader);
		}
		return shader;
	}
}
