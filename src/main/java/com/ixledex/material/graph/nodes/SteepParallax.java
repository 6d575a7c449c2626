package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.Output;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

/**
 * GLSL of steep parallax mapping: a ray from the top of the height field (ray height pointD 1)
 * down to its base (0) in uv space, where the uv at ray height d is startUv - delta * (1 - d).
 */
public final class SteepParallax {
	private SteepParallax() {
	}
	
	/** The block writes the pixel depth (gl_FragDepth). */
	public static final void outputDepth(final CodeBlock block) {
		block.outputs.add(new Output(ShaderType.Float, ShaderPrecision.HIGHP, -1, "gl_FragDepth", null));
	}
	
	/**
	 * Steps the ray in steps equal parts until it reaches the height field. Declares startUv (uv on
	 * entry), pointD and height (ray and field heights of the first point under the field), and
	 * prevPointD and prevHeight (those of the last point above it), then sets uv to the point
	 * found. With gradients (GLSL 1.30 and later) the samples in the loop use the derivatives of
	 * startUv, since implicit ones are undefined in the loop.
	 */
	public static final String linearSearch(final Compiler compiler, final String steps, final String sampler, final String channel,
			final String invert, final String uv, final String delta, final boolean gradients) {
		final boolean grad = gradients && compiler.getGlslVersion() >= 130;
		final String h = "\t" + ShaderPrecision.HIGHP + " ";
		final String sample = "(" + invert + (grad ? "textureGrad(" : compiler.texture2DFunc() + "(") + sampler + ", %s"
				+ (grad ? ", dUvX, dUvY)." : ").") + channel + ")";
		return h + "vec2 startUv = " + uv + ";\n"
				+ (grad ? h + "vec2 dUvX = dFdx(startUv);\n" + h + "vec2 dUvY = dFdy(startUv);\n" : "")
				+ h + "float stepD = 1.0 / max(float(" + steps + "), 1.0);\n"
				+ h + "float pointD = 1.0;\n"
				+ h + "float height = " + String.format(sample, "startUv") + ";\n"
				+ h + "float prevPointD = pointD;\n"
				+ h + "float prevHeight = height;\n"
				+ "\tfor(int i = 0; i < " + steps + "; i++) {\n"
				+ "\t\tif(height >= pointD) break;\n"
				+ "\t\tprevPointD = pointD;\n\t\tprevHeight = height;\n\t\tpointD -= stepD;\n"
				+ "\t\theight = " + String.format(sample, "startUv - " + delta + " * (1.0 - pointD)") + ";\n"
				+ "\t}\n"
				+ "\t" + uv + " = startUv - " + delta + " * (1.0 - pointD);\n";
	}
	
	/**
	 * Moves the eye-space depth eyeZ further along the view ray by the height field depth reached
	 * (depth, 0..1, scaled by bumpScale), a longer way at grazing angles (small eye.z).
	 */
	public static final String correctDepth(final String eyeZ, final String mvFrag, final String eye, final String depth,
			final float bumpScale) {
		return "\t" + eyeZ + " += normalize(" + mvFrag + ").z * " + depth + " * " + bumpScale + " / max(" + eye + ".z, 0.05);\n";
	}
	
	/** Writes the window depth of the eye-space depth eyeZ for the perspective near and far of projPlanes. */
	public static final String writeDepth(final String eyeZ) {
		final ShaderUniform.BuiltIn p = ShaderUniform.BuiltIn.projPlanes;
		return "\tgl_FragDepth = " + p + ".z * (1.0 + " + p + ".x / " + eyeZ + ");\n";
	}
}
