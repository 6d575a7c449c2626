package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;

/** A light slot computed per vertex in eye space with the vertex normal, then interpolated. */
public class PerVertexLighting extends Lighting {
	public PerVertexLighting() {
		super(ShaderScope.Vertex);
	}
	
	@Override
	Block lightDirection(final Compiler compiler) {
		return compiler.lightsDirMvVert[getLightIndex()];
	}
	
	@Override
	Block halfVector(final Compiler compiler) {
		return compiler.halfVectorsMvVert[getLightIndex()];
	}
	
	@Override
	Block eyePosition(final Compiler compiler) {
		return null;
	}
	
	@Override
	void prepare(final Compiler compiler, final Block block, final CodeBlock code, final ShaderScope scope) {
		super.prepare(compiler, block, code, scope);
		code.dependsOn(compiler, compiler.nMvVert);
		code.variables.add(compiler.vMvVertVar.name);
	}
	
	@Override
	String normal(final Compiler compiler) {
		return compiler.getVariable(compiler.nMvVert).name;
	}
	
	/** The vertex faces away when the normal points along the eye ray. */
	@Override
	String facing(final Compiler compiler) {
		return " && dot(N, " + compiler.vMvVertVar + ") > 0.0";
	}
}
