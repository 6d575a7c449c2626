/*
 * Builds a vertex-only block that writes one gl_ClipDistance entry from a position input and a
 * clip plane uniform. getBlock checks the stage and index, registers the plane with the compiler
 * and lists the block's needs. Later, getCode is called through LazyCode, once the input has a
 * type, and writes a dot product between the compiler's clip plane guards.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.IxleDex;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.BuiltInStruct;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.Output;
import com.ixledex.material.graph.compiler.PredefinedGLOutput;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

/**
 * Writes gl_ClipDistance[index] as the distance of the object-space position input to the plane
 * uniform clipPlaneN, when the clip plane count defined for the draw exceeds index (GLSL 1.30).
 */
public class ClippingPlane extends PredefinedGLOutput implements LazyCode {
	/**
	 * Starts at 0; getBlock rejects any value outside 0 to MAX_NUM_CLIP_PLANES - 1.
	 */
	private int clipPlaneIndex;
	
	public ClippingPlane() {
		super("clipDistance");
		setInputs(new GraphInput[] {new GraphInput("position")});
	}
	
	/** gl_ClipDistance needs GLSL 1.30, which the engine's version must reach. */
	public static final boolean isSupported() {
		return IxleDex.get().getGlslVersion() >= 130;
	}
	
	public final void setClipPlaneIndex(final int clipPlaneIndex) {
		this.clipPlaneIndex = clipPlaneIndex;
	}
	
	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Vertex;
	}
	
	@Override
	public ShaderScope getBestScope() {
		return ShaderScope.Vertex;
	}
	
	@Override
	public Block getBlock(final Compiler compiler, final ShaderScope scope) {
		// gl_ClipDistance is written only by the vertex stage, so a request for any other scope
		// fails.
		if(scope != ShaderScope.Vertex) throw new WrongShaderScopeException(this);
		if(this.clipPlaneIndex < 0 || this.clipPlaneIndex >= ShaderUniform.BuiltIn.MAX_NUM_CLIP_PLANES)
			throw new WrongFieldValueException(this, "clipPlaneIndex");
		compiler.registerClippingPlane(this.clipPlaneIndex);
		// Passing this node as the LazyCode defers writing the code until getCode, when the input
		// variable's type can be checked.
		final CodeBlock code = new CodeBlock(this);
		// The position input is passed as not optional.
		code.variables.add(compiler.getInputVariableName(this, 0, false));
		code.uniforms.put(ShaderUniform.BuiltIn.clipPlane(this.clipPlaneIndex).name(), null);
		// The "gl_" name marks it as a GLSL built-in, so no output declaration is written for it.
		code.outputs.add(new Output(ShaderType.Float, ShaderPrecision.NOP, -1, "gl_ClipDistance", null));
		// The default count defines let the code compile when the draw defines no clip plane
		// count.
		code.structures.add(BuiltInStruct.DEFAULT_COUNTS);
		// Asks the header for GLSL 1.30, the version that has gl_ClipDistance.
		code.versions.add(130);
		final Block b = new Block();
		b.vertex = code;
		return b;
	}
	
	@Override
	public String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
		final Variable p = compiler.getInputVariable(this, 0, false);
		// Only vec3 or vec4 positions are accepted; the position is converted to vec4 before the
		// dot product with the plane.
		if(p.type != ShaderType.vec4 && p.type != ShaderType.vec3) throw new WrongInputTypeException(this, 0);
		// The statement is wrapped in CLIP_PLANE_START and CLIP_PLANE_END for this index; for
		// index 2 it writes gl_ClipDistance[2] as the dot of plane uniform 2 and the position.
		return Compiler.CLIP_PLANE_START(this.clipPlaneIndex) + "\tgl_ClipDistance[" + this.clipPlaneIndex + "] = dot("
				+ ShaderUniform.BuiltIn.clipPlane(this.clipPlaneIndex) + ", " + compiler.impliciteConversion(ShaderType.vec4, p) + ");\n"
				+ Compiler.CLIP_PLANE_END;
	}
}
