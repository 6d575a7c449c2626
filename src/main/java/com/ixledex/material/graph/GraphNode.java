package com.ixledex.material.graph;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;

/**
 * A node of a material graph: named inputs connected to other nodes, and the shader code that
 * computes its value in a stage.
 */
public abstract class GraphNode {
	/** A named input slot and the node connected to it (null when unconnected). */
	public static class GraphInput {
		public final String name;
		private GraphNode connection;
		
		public GraphInput(final String name) {
			this.name = name;
		}
		
		public final GraphNode getConnection() {
			return this.connection;
		}
	}
	
	private final String name;
	private GraphInput[] inputs = new GraphInput[0];
	
	/** @param name name of the node's value, may be null */
	public GraphNode(final String name) {
		this.name = name;
	}
	
	public final void setInputs(final GraphInput[] inputs) {
		this.inputs = inputs;
	}
	
	/** Connects node (null disconnects) to input index. */
	public final void connect(final int index, final GraphNode node) {
		this.inputs[index].connection = node;
	}
	
	public final GraphInput getInput(final int index) {
		return this.inputs[index];
	}
	
	public final int getNumInputs() {
		return this.inputs.length;
	}
	
	/** The stages the value can be computed in, ignoring the inputs. */
	public abstract ShaderScope getResultScope();
	
	/** The stages the value is best computed in, e.g. Vertex for values that interpolate well. */
	public abstract ShaderScope getBestScope();
	
	/** The code computing the value in scope (Vertex or Fragment). */
	public abstract Block getBlock(Compiler compiler, ShaderScope scope);
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + (this.name != null ? "(" + this.name + ")" : "");
	}
}
