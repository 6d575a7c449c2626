package com.ixledex.material.graph.compiler;

import com.ixledex.util.Array;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Code of one stage with what it needs: the variable names it reads (variables) and declares
 * (declarations), the varyings it writes, uniforms and attributes by name mapped to the #ifdef
 * condition they are used under (null for none), outputs, blocks it depends on, and structures,
 * functions, extensions and minimum GLSL versions for the shader header.
 */
public final class CodeBlock {
	private final String code;
	private final LazyCode lazyCode;
	
	public final Array<String> variables = new Array<String>();
	public final Array<String> declarations = new Array<String>();
	public final Array<String> varyings = new Array<String>();
	public final Map<String, String> uniforms = new LinkedHashMap<String, String>();
	public final Map<String, String> attributes = new LinkedHashMap<String, String>();
	public final Array<Output> outputs = new Array<Output>();
	public final Array<Block> blocks = new Array<Block>();
	public final Array<String> structures = new Array<String>();
	public final Array<String> functions = new Array<String>();
	public final Array<String> extensions = new Array<String>();
	public final Array<Integer> versions = new Array<Integer>();
	
	public CodeBlock(final String code) {
		this.code = code;
		this.lazyCode = null;
	}
	
	public CodeBlock(final LazyCode lazyCode) {
		this.code = null;
		this.lazyCode = lazyCode;
	}
	
	/** Reads the variable of block: the block is collected and this code is placed after it. */
	public final void dependsOn(final Compiler compiler, final Block block) {
		if(!this.blocks.contains(block)) this.blocks.add(block);
		final String name = compiler.getVariable(block).name;
		if(!this.variables.contains(name)) this.variables.add(name);
	}
	
	public final String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
		return this.lazyCode != null ? this.lazyCode.getCode(compiler, block, scope) : this.code;
	}
	
	/** A copy of everything but the code, with code instead. */
	final CodeBlock withCode(final String code) {
		final CodeBlock c = new CodeBlock(code);
		c.variables.addAll(this.variables);
		c.declarations.addAll(this.declarations);
		c.varyings.addAll(this.varyings);
		c.uniforms.putAll(this.uniforms);
		c.attributes.putAll(this.attributes);
		c.outputs.addAll(this.outputs);
		c.blocks.addAll(this.blocks);
		c.structures.addAll(this.structures);
		c.functions.addAll(this.functions);
		c.extensions.addAll(this.extensions);
		c.versions.addAll(this.versions);
		return c;
	}
}
