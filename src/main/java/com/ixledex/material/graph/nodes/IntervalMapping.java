package com.ixledex.material.graph.nodes;

import com.ixledex.shader.ShaderPrecision;

/** GLSL of interval mapping, refining the hit found by SteepParallax.linearSearch. */
public final class IntervalMapping {
	private IntervalMapping() {
	}
	
	/**
	 * Intersects the ray and the height field as two lines between the last point above and the
	 * first point under it, then sets pointD and uv to that point.
	 */
	public static final String intervalMappingIntersection(final String uv, final String delta) {
		final String h = "\t\t" + ShaderPrecision.HIGHP + " float ";
		return "\t{\n" + h + "above = prevPointD - prevHeight;\n" + h + "below = pointD - height;\n"
				+ "\t\tif(above - below > 0.000001) pointD = prevPointD + (pointD - prevPointD) * above / (above - below);\n"
				+ "\t\t" + uv + " = startUv - " + delta + " * (1.0 - pointD);\n\t}\n";
	}
}
