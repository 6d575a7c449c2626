package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * A node whose code declares its output variable from its inputs in one stage. The block reads
 * the connected inputs, declares the output and is made once per compiler, since the compiler
 * collects nodes shared by the position and the colour graphs twice.
 */
abstract class CodeNode extends GraphNode implements LazyCode {
	private final ShaderScope resultScope, bestScope;
	private Compiler blockCompiler;
	private Block block;
	
	CodeNode(final String name, final ShaderScope resultScope, final ShaderScope bestScope, final String... inputs) {
		super(name);
		this.resultScope = resultScope;
		this.bestScope = bestScope;
		final GraphInput[] in = new GraphInput[inputs.length];
		for(int i = 0; i < in.length; i++) in[i] = new GraphInput(inputs[i]);
		setInputs(in);
	}
	
	@Override
	public ShaderScope getResultScope() {
		return this.resultScope;
	}
	
	@Override
	public ShaderScope getBestScope() {
		return this.bestScope;
	}
	
	@Override
	public final Block getBlock(final Compiler compiler, final ShaderScope scope) {
		if(this.blockCompiler == compiler && this.block != null) return this.block;
		if(this.resultScope != ShaderScope.Both && scope != this.resultScope) throw new WrongShaderScopeException(this);
		final Block b = new Block();
		final CodeBlock code = new CodeBlock(this);
		for(int i = 0; i < getNumInputs(); i++) {
			final String in = compiler.getInputVariableName(this, i, isOptional(i));
			if(in != null) code.variables.add(in);
		}
		code.declarations.add(compiler.getOutputVariableName(this));
		prepare(compiler, b, code, scope);
		Compiler.assignCodeWithScope(this, b, code, scope);
		this.blockCompiler = compiler;
		return this.block = b;
	}
	
	/** True when input index may stay unconnected. */
	boolean isOptional(final int index) {
		return false;
	}
	
	/** Adds the uniforms, blocks and header parts the code needs. */
	void prepare(final Compiler compiler, final Block block, final CodeBlock code, final ShaderScope scope) {
	}
	
	/** "\tdeclaration = value;\n" for the output variable. */
	final String assign(final Compiler compiler, final ShaderType type, final ShaderPrecision precision, final String value) {
		return "\t" + compiler.getOrCreateOutputVariable(this, type, precision).declaration() + " = " + value + ";\n";
	}
	
	/** The variable of input index, which must be a float or vector. */
	final Variable genInput(final Compiler compiler, final int index) {
		final Variable v = compiler.getInputVariable(this, index, false);
		if(!compiler.isGenType(v)) throw new WrongInputTypeException(this, index);
		return v;
	}
	
	/** The variable of input index, which must be of type. */
	final Variable input(final Compiler compiler, final int index, final ShaderType type) {
		final Variable v = compiler.getInputVariable(this, index, false);
		if(v.type != type) throw new WrongInputTypeException(this, index);
		return v;
	}
	
	/** Declares the sampler of the node's map; null when the map is not set or cannot be sampled so. */
	final void addMapSampler(final CodeBlock code, final String sampler) {
		if(sampler == null) throw new WrongFieldValueException(this, "map");
		code.uniforms.put(sampler, null);
	}
	
	/** Number of components of a float or vector type, 0 for others. */
	static int size(final ShaderType type) {
		return switch(type) {
		case Float -> 1;
		case vec2 -> 2;
		case vec3 -> 3;
		case vec4 -> 4;
		default -> 0;
		};
	}
	
	/** The float or vector type of n components. */
	static ShaderType vector(final int n) {
		return n == 1 ? ShaderType.Float : n == 2 ? ShaderType.vec2 : n == 3 ? ShaderType.vec3 : ShaderType.vec4;
	}
}
