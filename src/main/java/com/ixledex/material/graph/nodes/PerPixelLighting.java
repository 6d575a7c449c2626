/*
 * Supplies the fragment-stage sources to the shared Lighting code: eye-space light directions,
 * fragment half vectors, vMvFrag for spots, the normalized normal input, gl_FrontFacing for
 * two-sided lighting and an optional float specular scale. The package-private constructor builds
 * a node with only a normal input, so specularIntensity returns null for it.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderType;

/**
 * A light slot computed per pixel with the normal input (input 0) in the space of the light
 * vectors; input 1, optional, scales the specular term (e.g. a specular map).
 */
public class PerPixelLighting extends Lighting {
	public PerPixelLighting() {
		super(ShaderScope.Fragment, "normal", "specularIntensity");
	}
	
	PerPixelLighting(final String normal) {
		super(ShaderScope.Fragment, normal);
	}
	
	@Override
	boolean isOptional(final int index) {
		// Only the specular scale may be left unconnected.
		return index == 1;
	}
	
	@Override
	Block lightDirection(final Compiler compiler) {
		return compiler.lightsDirEye[getLightIndex()];
	}
	
	@Override
	Block halfVector(final Compiler compiler) {
		return compiler.halfVectorsEyeFrag[getLightIndex()];
	}
	
	@Override
	Block eyePosition(final Compiler compiler) {
		return compiler.vMvFrag;
	}
	
	@Override
	String normal(final Compiler compiler) {
		final Variable n = input(compiler, 0, ShaderType.vec3);
		return "normalize(" + n + ")";
	}
	
	@Override
	String facing(final Compiler compiler) {
		// This text is appended to the two-sided test, so the normal flips only on back faces.
		return " && !gl_FrontFacing";
	}
	
	@Override
	String specularIntensity(final Compiler compiler) {
		if(getNumInputs() < 2) return null;
		final Variable s = compiler.getInputVariable(this, 1, true);
		// A connected input of any type other than float is rejected. An unconnected one gives
		// null, and no scale is multiplied in.
		if(s != null && s.type != ShaderType.Float) throw new WrongInputTypeException(this, 1);
		return s == null ? null : s.name;
	}
}
