package com.ixledex.material.graph.nodes;

import com.ixledex.light.LightAttenuationFunction;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.BuiltInStruct;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

/**
 * The rgb a light slot adds to a material, from the light products of uniforms lightMaterialN_*:
 * ambient, diffuse N.L and specular (N.H)^shininess terms, times the distance attenuation (not for
 * directional lights, position w 0) and the spot cone factor. The code is compiled only when the
 * light count defined for the draw exceeds the slot index; otherwise the value is black.
 */
abstract class Lighting extends CodeNode {
	private int lightIndex;
	private boolean twoSided, ambient = true, diffuse = true, specular = true, attenuateDistance = true, attenuateSpot = true;
	private LightAttenuationFunction attenuationFunction = LightAttenuationFunction.exponential;
	
	Lighting(final ShaderScope scope, final String... inputs) {
		super("light", scope, scope, inputs);
	}
	
	public final void setLightIndex(final int lightIndex) {
		this.lightIndex = lightIndex;
	}
	
	/** Lights the back side with the flipped normal when uniform lightingTwoSided is not 0. */
	public final void setTwoSided(final boolean twoSided) {
		this.twoSided = twoSided;
	}
	
	public final void setAmbient(final boolean ambient) {
		this.ambient = ambient;
	}
	
	public final void setDiffuse(final boolean diffuse) {
		this.diffuse = diffuse;
	}
	
	public final void setSpecular(final boolean specular) {
		this.specular = specular;
	}
	
	public final void setAttenuateDistance(final boolean attenuateDistance) {
		this.attenuateDistance = attenuateDistance;
	}
	
	public final void setAttenuateSpot(final boolean attenuateSpot) {
		this.attenuateSpot = attenuateSpot;
	}
	
	public final void setAttenuationFunction(final LightAttenuationFunction attenuationFunction) {
		this.attenuationFunction = attenuationFunction;
	}
	
	final int getLightIndex() {
		return this.lightIndex;
	}
	
	boolean hasSpecular() {
		return this.specular;
	}
	
	/** The light direction block (unnormalized, to the light) of the slot for this stage. */
	abstract Block lightDirection(Compiler compiler);
	
	/** The half vector block of the slot, read when specular. */
	abstract Block halfVector(Compiler compiler);
	
	/** The eye-space vector from the light to the point, read for spots; null when L is in eye space. */
	abstract Block eyePosition(Compiler compiler);
	
	/** The normal expression and the statement facing it to the eye ("" when none). */
	abstract String normal(Compiler compiler);
	
	abstract String facing(Compiler compiler);
	
	/** The diffuse factor from "NdotL" (the clamped cosine). */
	String diffuseFactor() {
		return "NdotL";
	}
	
	/** The specular intensity expression multiplied in, or null. */
	String specularIntensity(final Compiler compiler) {
		return null;
	}
	
	@Override
	void prepare(final Compiler compiler, final Block block, final CodeBlock code, final ShaderScope scope) {
		if(this.lightIndex < 0 || this.lightIndex >= ShaderUniform.BuiltIn.MAX_NUM_LIGHTS) throw new WrongFieldValueException(this, "lightIndex");
		compiler.registerLight(this.lightIndex);
		code.structures.add(BuiltInStruct.lightMaterialStruct(this.lightIndex).structCode);
		code.uniforms.put(ShaderUniform.BuiltIn.lightMaterial(this.lightIndex).name(), null);
		code.dependsOn(compiler, lightDirection(compiler));
		if(hasSpecular()) code.dependsOn(compiler, halfVector(compiler));
		if(this.attenuateSpot && eyePosition(compiler) != null) code.dependsOn(compiler, eyePosition(compiler));
		if(this.twoSided) code.uniforms.put(ShaderUniform.BuiltIn.lightingTwoSided.name(), null);
	}
	
	@Override
	public String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
		final String m = ShaderUniform.BuiltIn.lightMaterial(this.lightIndex) + "_", h = ShaderPrecision.HIGHP + " ", n = Compiler.N_P + " ";
		final String out = compiler.getOutputVariableName(this);
		final StringBuilder s = new StringBuilder("\t").append(compiler.getOrCreateOutputVariable(this, ShaderType.vec3, Compiler.N_P).declaration())
				.append(" = vec3(0.0);\n").append(Compiler.LIGHT_START(this.lightIndex)).append("\t{\n");
		s.append("\t\t").append(h).append("vec3 L = ").append(compiler.getVariable(lightDirection(compiler))).append(";\n");
		s.append("\t\t").append(h).append("float dist = length(L);\n\t\tL /= max(dist, 0.000001);\n");
		s.append("\t\t").append(n).append("vec3 N = ").append(normal(compiler)).append(";\n");
		if(this.twoSided) s.append("\t\tif(").append(ShaderUniform.BuiltIn.lightingTwoSided).append(" != 0").append(facing(compiler)).append(") N = -N;\n");
		s.append("\t\t").append(n).append("float NdotL = max(dot(N, L), 0.0);\n");
		s.append("\t\t").append(out).append(" = ").append(this.ambient ? m + "ambient" : "vec3(0.0)");
		if(this.diffuse) s.append(" + ").append(m).append("diffuse * ").append(diffuseFactor());
		s.append(";\n");
		if(hasSpecular()) {
			final String intensity = specularIntensity(compiler);
			s.append("\t\tif(NdotL > 0.0) ").append(out).append(" += ").append(m).append("specular * pow(max(dot(N, normalize(")
					.append(compiler.getVariable(halfVector(compiler))).append(")), 0.0001), ").append(m).append("shininess)")
					.append(intensity != null ? " * " + intensity : "").append(";\n");
		}
		if(this.attenuateDistance) {
			final String f = this.attenuationFunction == LightAttenuationFunction.linear ? "clamp(1.0 - dist / " + m + "attenuation.x, 0.0, 1.0)"
					: "1.0 / (" + m + "attenuation.x + " + m + "attenuation.y * dist + " + m + "attenuation.z * dist * dist)";
			s.append("\t\tif(").append(m).append("position.w != 0.0) ").append(out).append(" *= ").append(f).append(";\n");
		}
		if(this.attenuateSpot) {
			final Block e = eyePosition(compiler);
			s.append("\t\tif(").append(m).append("spotCosCutoff > -1.0) {\n\t\t\t").append(h).append("float spotDot = dot(")
					.append(e != null ? "normalize(" + compiler.getVariable(e) + " * " + m + "position.w - vec3(" + m + "position))" : "-L")
					.append(", normalize(").append(m).append("spotDirection));\n\t\t\t").append(out).append(" *= spotDot < ").append(m)
					.append("spotCosCutoff ? 0.0 : pow(max(spotDot, 0.0001), ").append(m).append("spotExponent);\n\t\t}\n");
		}
		return s.append("\t}\n").append(Compiler.LIGHT_END).toString();
	}
}
