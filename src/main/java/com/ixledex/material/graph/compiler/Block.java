package com.ixledex.material.graph.compiler;

import com.ixledex.util.Array;

/**
 * The vertex and fragment code of a node or a built-in value. The alternative, when all it needs
 * is compiled in, replaces this block (e.g. tangent-space vectors once a normal map needs the TBN
 * matrix). User uniforms and attributes override built-in declarations of the same name.
 */
public final class Block {
	public CodeBlock vertex, fragment;
	public Block alternative;
	public final Array<Uniform> userUniforms = new Array<Uniform>();
	public final Array<Attribute> userAttributes = new Array<Attribute>();
	
	/** Adds the names declared by the vertex or the fragment code. */
	public final void getDeclarations(final Compiler compiler, final Array<String> out, final boolean vertex) {
		final CodeBlock c = vertex ? this.vertex : this.fragment;
		if(c != null) out.addAll(c.declarations);
	}
	
	/** Adds the names the fragment stage sees from this block's vertex code: its varyings. */
	public final void getGlobalDeclarations(final Compiler compiler, final Array<String> out) {
		if(this.vertex != null) out.addAll(this.vertex.varyings);
	}
	
	/** A block with the same needs and declarations and the given code; a null code drops that stage. */
	public final Block withCode(final String vertexCode, final String fragmentCode) {
		final Block b = new Block();
		if(vertexCode != null && this.vertex != null) b.vertex = this.vertex.withCode(vertexCode);
		if(fragmentCode != null && this.fragment != null) b.fragment = this.fragment.withCode(fragmentCode);
		b.userUniforms.addAll(this.userUniforms);
		b.userAttributes.addAll(this.userAttributes);
		return b;
	}
}
