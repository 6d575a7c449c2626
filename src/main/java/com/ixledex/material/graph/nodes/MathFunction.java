/*
 * Each enum constant builds a graph node through create, which checks the input count and connects
 * the inputs in order. The private Node subclass then emits the matching GLSL expression in either
 * stage. getCode reads input 0, and also input 1 for functions with two or more inputs. It derives
 * the output precision as the higher of their precisions, then picks the result type per function
 * or rejects an input.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * GLSL operations as nodes. add and multiply take a float and a vector, two vectors of one size,
 * or (multiply) a mat3 and a vec3; refract2 takes the incident vector, the normal and the
 * refraction index eta, and bends by 1 / eta (entering the material).
 */
public enum MathFunction {
	/**
	 * The number is the input count. It also picks the input names: x for one input, a and b for
	 * two, and i, n and eta for three.
	 */
	add(2), multiply(2), normalize(1), inversesqrt(1), reflect(2), refract2(3);
	
	private final int numInputs;
	
	private MathFunction(final int numInputs) {
		this.numInputs = numInputs;
	}
	
	/** A node computing this function of the nodes, connected in order. */
	public final GraphNode create(final GraphNode... nodes) {
		// For example, add given three nodes throws before any node is built.
		if(nodes.length != this.numInputs) throw new IllegalArgumentException(name() + " takes " + this.numInputs + " inputs");
		final Node n = new Node(this);
		for(int i = 0; i < nodes.length; i++) n.connect(i, nodes[i]);
		return n;
	}
	
	private static final class Node extends CodeNode {
		private final MathFunction function;
		
		Node(final MathFunction function) {
			super(function.name(), ShaderScope.Both, ShaderScope.Both, function.numInputs == 1 ? new String[] {"x"}
					: function.numInputs == 2 ? new String[] {"a", "b"} : new String[] {"i", "n", "eta"});
			this.function = function;
		}
		
		@Override
		public String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
			final Variable a = compiler.getInputVariable(this, 0, false);
			final Variable b = this.function.numInputs > 1 ? compiler.getInputVariable(this, 1, false) : null;
			final ShaderPrecision p = b == null ? a.precision : ShaderPrecision.max(a.precision, b.precision);
			switch(this.function) {
			case add, multiply -> {
				// Result type examples: vec3 + float gives vec3, float * vec4 gives vec4, and vec2
				// * vec3 throws on input 1.
				final ShaderType t;
				// The mat3 by vec3 case is tested before the size checks, so it skips them. Every
				// other pair needs a nonzero size on both sides.
				if(this.function == multiply && a.type == ShaderType.mat3 && b.type == ShaderType.vec3) t = ShaderType.vec3;
				else if(size(a.type) == 0) throw new WrongInputTypeException(this, 0);
				else if(size(b.type) == 0) throw new WrongInputTypeException(this, 1);
				else if(a.type == b.type || b.type == ShaderType.Float) t = a.type;
				else if(a.type == ShaderType.Float) t = b.type;
				else throw new WrongInputTypeException(this, 1);
				return assign(compiler, t, p, a + (this.function == add ? " + " : " * ") + b);
			}
			case normalize, inversesqrt -> {
				// Only an input with a nonzero size is accepted, and the result keeps its type and
				// precision.
				if(size(a.type) == 0) throw new WrongInputTypeException(this, 0);
				return assign(compiler, a.type, a.precision, this.function.name() + "(" + a + ")");
			}
			default -> {
				// reflect and refract2 both require vec3 incident and normal vectors.
				if(a.type != ShaderType.vec3) throw new WrongInputTypeException(this, 0);
				if(b.type != ShaderType.vec3) throw new WrongInputTypeException(this, 1);
				if(this.function == reflect) return assign(compiler, ShaderType.vec3, p, "reflect(" + a + ", " + b + ")");
				// eta is read as a float and inverted inside the call, so eta 1.5 passes 1.0 /
				// 1.5, about 0.667, to refract.
				final Variable eta = input(compiler, 2, ShaderType.Float);
				return assign(compiler, ShaderType.vec3, p, "refract(" + a + ", " + b + ", 1.0 / " + eta + ")");
			}
			}
		}
	}
}
