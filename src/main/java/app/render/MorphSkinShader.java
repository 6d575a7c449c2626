/*
 * Emits the vertex-stage shader snippet that first morphs and then skins the vertex position and,
 * optionally, normal, tangent and UVs. createBlock registers the needed uniforms and attributes,
 * each paired with the preprocessor symbol that guards its use, and declares the output variables.
 * getCode then writes GLSL with three exclusive morph branches followed by an optional skinning
 * pass. That pass reads the variables the morph branch just wrote, so its order must stay. The
 * four flags decide which attributes are requested and which lines appear, and they must match
 * between the two methods.
 */
package app.render;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderUniform.BuiltIn;

public final class MorphSkinShader implements LazyCode {
	/**
	 * Fixed at construction, so createBlock and getCode always agree on which attributes exist.
	 */
	private final boolean hasNormal, hasTangent, hasUv, hasUvSet2;
	
	public MorphSkinShader(boolean hasNormal, boolean hasTangent, boolean hasUv, boolean hasUvSet2) {
		this.hasNormal = hasNormal;
		this.hasTangent = hasTangent;
		this.hasUv = hasUv;
		this.hasUvSet2 = hasUvSet2;
	}
	
	public final Block createBlock(Compiler compiler) {
		CodeBlock vertex = new CodeBlock(this);
		// The map value names the define under which getCode reads the input; a null value marks
		// inputs read in every branch.
		vertex.uniforms.put(BuiltIn.t.name(), "IXLEDEX_MORPHING");
		vertex.attributes.put(ShaderIn.vertex2.name(), "IXLEDEX_MORPHING");
		
		vertex.uniforms.put(BuiltIn.targetWeight0.name(), "IXLEDEX_MORPHTARGETS");
		vertex.uniforms.put(BuiltIn.targetWeight1.name(), "IXLEDEX_MORPHTARGETS");
		vertex.uniforms.put(BuiltIn.targetWeight2.name(), "IXLEDEX_MORPHTARGETS");
		vertex.uniforms.put(BuiltIn.targetWeight3.name(), "IXLEDEX_MORPHTARGETS");
		vertex.attributes.put(ShaderIn.targetPos0.name(), "IXLEDEX_MORPHTARGETS");
		vertex.attributes.put(ShaderIn.targetPos1.name(), "IXLEDEX_MORPHTARGETS");
		vertex.attributes.put(ShaderIn.targetPos2.name(), "IXLEDEX_MORPHTARGETS");
		vertex.attributes.put(ShaderIn.targetPos3.name(), "IXLEDEX_MORPHTARGETS");
		
		vertex.uniforms.put(BuiltIn.skinMatrices.name(), "IXLEDEX_SKINNING");
		vertex.attributes.put(ShaderIn.skinIDs.name(), "IXLEDEX_SKINNING");
		vertex.attributes.put(ShaderIn.skinWeights.name(), "IXLEDEX_SKINNING");
		
		// The base position is declared unconditionally because all three morph branches and the
		// skinning pass write or read it.
		vertex.attributes.put(ShaderIn.vertex.name(), null);
		vertex.declarations.add(compiler.positionVar.name);
		if (hasNormal) {
			vertex.attributes.put(ShaderIn.normal.name(), null);
			vertex.attributes.put(ShaderIn.normal2.name(), "IXLEDEX_MORPHING_NRMTAN");
			vertex.attributes.put(ShaderIn.targetNrm0.name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
			vertex.attributes.put(ShaderIn.targetNrm1.name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
			vertex.attributes.put(ShaderIn.targetNrm2.name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
			vertex.attributes.put(ShaderIn.targetNrm3.name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
			vertex.declarations.add(compiler.normalVar.name);
		}
		if (hasTangent) {
			vertex.attributes.put(ShaderIn.tangent.name(), null);
			vertex.attributes.put(ShaderIn.tangent2.name(), "IXLEDEX_MORPHING_NRMTAN");
			vertex.attributes.put(ShaderIn.targetTan0.name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
			vertex.attributes.put(ShaderIn.targetTan1.name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
			vertex.attributes.put(ShaderIn.targetTan2.name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
			vertex.attributes.put(ShaderIn.targetTan3.name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
			vertex.declarations.add(compiler.tangentVar.name);
		}
		if (hasUv) {
			vertex.attributes.put(ShaderIn.uv.name(), null);
			vertex.attributes.put(ShaderIn.uv2.name(), "IXLEDEX_MORPHING_UV");
			vertex.declarations.add(compiler.uvVar.name);
		}
		// uvSet2 has no morph or skin inputs; every branch copies it straight through.
		if (hasUvSet2) {
			vertex.attributes.put(ShaderIn.uvSet2.name(), null);
			vertex.declarations.add(compiler.uvSet2Var.name);
		}
		
		Block block = new Block();
		block.vertex = vertex;
		return block;
	}
	
	@Override
	public final String getCode(Compiler comp, Block block, ShaderScope scope) {
		Variable position = comp.positionVar, normal = comp.normalVar, tangent = comp.tangentVar, uv = comp.uvVar;
		return "" +
			"#ifdef IXLEDEX_MORPHING\n\t" +
				position.declaration() + " = vec4(mix(" + ShaderIn.vertex + ", " + ShaderIn.vertex2 + ", " + BuiltIn.t + "), 1.0);\n" + 
				(hasNormal ? "" +
					"#ifdef IXLEDEX_MORPHING_NRMTAN\n\t" +
					normal.declaration() + " = mix(" + ShaderIn.normal + ", " + ShaderIn.normal2 + ", " + BuiltIn.t + ");\n" +
					"#else\n" +
					"\t" + normal.declaration() + " = " + ShaderIn.normal + ";\n" +
					"#endif\n" : "") + 
				(hasTangent ? "" +
					"#ifdef IXLEDEX_MORPHING_NRMTAN\n\t" +
					tangent.declaration() + " = mix(" + ShaderIn.tangent + ", vec3(" + ShaderIn.tangent2 + "), " + BuiltIn.t + ");\n" +
					"#else\n" +
					"\t" + tangent.declaration() + " = " + ShaderIn.tangent + ";\n" +
					"#endif\n" : "") + 
				(hasUv ? "" +
					"#ifdef IXLEDEX_MORPHING_UV\n\t" +
					uv.declaration() + " = mix(" + ShaderIn.uv + ", " + ShaderIn.uv2 + ", " + BuiltIn.t + ");\n" +
					"#else\n" +
					"\t" + uv.declaration() + " = " + ShaderIn.uv + ";\n" +
					"#endif\n" : "") + 
				(hasUvSet2 ? "\t" + comp.uvSet2Var.declaration() + " = " + ShaderIn.uvSet2 + ";\n" : "") +
			"#elif defined IXLEDEX_MORPHTARGETS\n\t" +
				position.declaration() + " = vec4(" + ShaderIn.vertex + "\n\t" +
					"\t+ " + ShaderIn.targetPos0 + " * " + BuiltIn.targetWeight0 + "\n\t" +
					"\t+ " + ShaderIn.targetPos1 + " * " + BuiltIn.targetWeight1 + "\n\t" +
					"\t+ " + ShaderIn.targetPos2 + " * " + BuiltIn.targetWeight2 + "\n\t" +
					"\t+ " + ShaderIn.targetPos3 + " * " + BuiltIn.targetWeight3 +
					"\n\t, 1.0);\n" + 
				
				(hasNormal ? "" +
					"#ifdef IXLEDEX_MORPHTARGETS_NRMTAN\n\t" +
					normal.declaration() + " = " + ShaderIn.normal + "\n" +
					"\t\t+ " + ShaderIn.targetNrm0 + " * " + BuiltIn.targetWeight0 + "\n" +
					"\t\t+ " + ShaderIn.targetNrm1 + " * " + BuiltIn.targetWeight1 + "\n" +
					"\t\t+ " + ShaderIn.targetNrm2 + " * " + BuiltIn.targetWeight2 + "\n" +
					"\t\t+ " + ShaderIn.targetNrm3 + " * " + BuiltIn.targetWeight3 + "\n" +
					"\t;\n" +
					"#else\n" +
					"\t" + normal.declaration() + " = " + ShaderIn.normal + ";\n" +
					"#endif\n" : "") + 
				(hasTangent ? "" +
					"#ifdef IXLEDEX_MORPHTARGETS_NRMTAN\n\t" +
					tangent.declaration() + " = " + ShaderIn.tangent + "\n" +
					"\t\t+ " + ShaderIn.targetTan0 + " * " + BuiltIn.targetWeight0 + "\n" +
					"\t\t+ " + ShaderIn.targetTan1 + " * " + BuiltIn.targetWeight1 + "\n" +
					"\t\t+ " + ShaderIn.targetTan2 + " * " + BuiltIn.targetWeight2 + "\n" +
					"\t\t+ " + ShaderIn.targetTan3 + " * " + BuiltIn.targetWeight3 + "\n" +
					"\t;\n" +
					"#else\n" +
					"\t" + tangent.declaration() + " = " + ShaderIn.tangent + ";\n" +
					"#endif\n" : "") + 
				(hasUv ? "\t" + uv.declaration() + " = " + ShaderIn.uv + ";\n" : "") + 
				(hasUvSet2 ? "\t" + comp.uvSet2Var.declaration() + " = " + ShaderIn.uvSet2 + ";\n" : "") +
			"#else\n\t" +
				position.declaration() + " = vec4(" + ShaderIn.vertex + ", 1.0);\n" + 
				(hasNormal ? "\t" + normal.declaration() + " = " + ShaderIn.normal + ";\n" : "") + 
				(hasTangent ? "\t" + tangent.declaration() + " = " + ShaderIn.tangent + ";\n" : "") + 
				(hasUv ? "\t" + uv.declaration() + " = " + ShaderIn.uv + ";\n" : "") + 
				(hasUvSet2 ? "\t" + comp.uvSet2Var.declaration() + " = " + ShaderIn.uvSet2 + ";\n" : "") + 
			"#endif\n" + 
			"#ifdef IXLEDEX_SKINNING\n\t" + 
				"{\n\t" + 
					Compiler.V_P + " vec4 skinPos = vec4(0.0);\n\t" + 
					Compiler.V_P + " vec4 attribPos = " + position + ";\n" + 
					(!hasNormal && !hasTangent ? "" : "#ifdef IXLEDEX_SKINNING_NRMTAN\n" + 
						(hasNormal   ? "\t" + Compiler.N_P + " vec4 skinNrm = vec4(0.0);\n\t"     + Compiler.N_P + " vec4 attribNrm = vec4(" + normal + ", 0.0);\n" : "") + 
						(hasTangent   ? "\t" + Compiler.N_P + " vec4 skinTan = vec4(0.0);\n\t"     + Compiler.N_P + " vec4 attribTan = vec4(" + tangent + ", 0.0);\n" : "") + 
					"#endif\n") + 
					skinBlendCode() + 
					"\t" + position + " = vec4(vec3(skinPos) / skinPos.w, 1.0);\n" + 
					(!hasNormal && !hasTangent ? "" : "#ifdef IXLEDEX_SKINNING_NRMTAN\n" + 
						(hasNormal   ? "\t" + normal + " = vec3(skinNrm);\n" : "") + 
						(hasTangent   ? "\t" + tangent + " = vec3(skinTan);\n" : "") + 
					"#endif\n") + 
				"\t}\n" + 
			"#endif\n"; 
	}
	
	// One weighted matrix blend per bone influence (x, y, z, w of the skin attributes)
	private final String skinBlendCode() {
		String skinBlendCode = "";
		// Four influences are unrolled, one per vector component, so each vertex always blends
		// exactly four matrices; a zero weight makes its term vanish.
		for (int i = 0; i < 4; i++) {
			String component;
			switch (i) {
			case 0:  component = ".x"; break;
			case 1:  component = ".y"; break;
			case 2:  component = ".z"; break;
			default: component = ".w"; break;
			}
			// The bone index is stored as a float component and cast to int before indexing
			// skinMatrices, and the matrix is declared with that uniform's own precision and type.
			// Each term accumulates into the sums that getCode declared before this code and reads
			// after it.
			skinBlendCode += "" +
			"\t{\n" + 
				"\t\t" + Compiler.W_P + " float weight = " + ShaderIn.skinWeights + component + ";\n" + 
				"\t\t" + BuiltIn.skinMatrices.precision + " " + BuiltIn.skinMatrices.type + " skinMatrix = " +
					BuiltIn.skinMatrices + "[int(" + ShaderIn.skinIDs + component + ")];\n" + 
				"\t\tskinPos += (skinMatrix * attribPos) * weight;\n" + 
				(!hasNormal && !hasTangent ? "" : "#ifdef IXLEDEX_SKINNING_NRMTAN\n" + 
					(hasNormal   ? "\t\tskinNrm += (skinMatrix * attribNrm) * weight;\n" : "") + 
					(hasTangent   ? "\t\tskinTan += (skinMatrix * attribTan) * weight;\n" : "") + 
				"#endif\n") + 
			"\t}\n";
		}
		// The result is spliced into getCode between the accumulator declarations and the final
		// divide.
		return skinBlendCode;
	}
}
