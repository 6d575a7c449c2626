/*
 * Generates fragment-shader source for a graph node that shifts a vec2 texture coordinate along
 * the view direction by an amount read from a height map. The compiler calls getBlock first, which
 * validates the fields, reserves the height texture unit and records the eye-vector dependency and
 * the input and output names; getCode then emits GLSL against that same block. With a bump scale
 * of zero both sides skip the texture and eye vector, and the output is a copy of the input.
 * Setters do no checks; bad values surface as exceptions when the block is built.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map;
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

public class Parallax extends GraphNode implements LazyCode {

	////////////////////// INPUTS //////////////////////
	
	/** The height map. */
	private Map.MapType	heightMap;
	/** The channel used to read the height map. */
	private int 	heightMapChannel;
	
	////////////////////// FIELDS //////////////////////
	
	/** If the search starts offset by the eye direction. */
	private boolean upward;
	/** If the heights in the bump map should be inverted. */
	private boolean inverseHeight;
	
	/** The number of steps of the linear search. */
	private int linearSteps;

	/** If the parallax offset is limited (no division by the eye's z) */
	private boolean offsetLimiting;

	////////////////////// PARAMETERS //////////////////////
	
	private float bumpScale;
	/**
	 * Added to each scaled height sample, so a texel h becomes h * bumpScale + bumpBias; with the
	 * defaults a height of 1.0 gives 0.02.
	 */
	private float bumpBias;
	
	/**
	 * Eye distance where the offset starts fading out over the next lodFadeRange units; values of
	 * 0.01 or less disable fading.
	 */
	private float lodDistance;
	private float lodFadeRange;
	
	
	
	////////////////// CONSTRUCTORS & GETTERS & SETTERS ////////////////////////
	
	public Parallax(){
		super("uv");
		
		this.setInputs(new GraphInput[]{new GraphInput("uv")});
		
		this.heightMap			= Map.MapType.Height;
		this.heightMapChannel 	= 0;
		
		// On by default here, so the offset is not divided by EYE.z and stays bounded at grazing
		// angles; switching it off doubles the offset at EYE.z = 0.5.
		this.offsetLimiting 	= true;
		this.upward 			= false;
		this.inverseHeight 		= false;
		// Values 0 and 1 both emit a single height sample, because the refinement loop in getCode
		// starts at 1.
		this.linearSteps 		= 1;
		
		this.bumpScale 	= 0.06f;
		this.bumpBias 	= -0.04f;
		
		this.lodDistance 	= 0;
		this.lodFadeRange 	= 0;
	}

	public final Map.MapType getHeightMap() {
		return heightMap;
	}

	public final void setHeightMap(Map.MapType heightMap) {
		this.heightMap = heightMap;
	}

	public final void setHeightMapChannel(int heightMapChannel) {
		this.heightMapChannel = heightMapChannel;
	}

	public final int getHeightMapChannel() {
		return heightMapChannel;
	}

	public final void setBumpScale(float bumpScale) {
		this.bumpScale = bumpScale;
	}

	public final float getBumpScale() {
		return bumpScale;
	}

	public final void setBumpBias(float bumpBias) {
		this.bumpBias = bumpBias;
	}

	public final float getBumpBias() {
		return bumpBias;
	}

	public final void setOffsetLimiting(boolean offsetLimiting) {
		this.offsetLimiting = offsetLimiting;
	}

	public final boolean isOffsetLimiting() {
		return offsetLimiting;
	}

	public final void setUpward(boolean upward) {
		this.upward = upward;
	}

	public final boolean isUpward() {
		return upward;
	}

	public final void setInverseHeight(boolean inverseHeight) {
		this.inverseHeight = inverseHeight;
	}

	public final boolean isInverseHeight() {
		return inverseHeight;
	}

	public void setLinearSteps(int linearSteps) {
		this.linearSteps = linearSteps;
	}

	public final int getLinearSteps() {
		return linearSteps;
	}

	public final void setLodDistance(float lodDistance) {
		this.lodDistance = lodDistance;
	}

	public final float getLodDistance() {
		return lodDistance;
	}

	public final void setLodFadeRange(float lodFadeRange) {
		this.lodFadeRange = lodFadeRange;
	}

	public final float getLodFadeRange() {
		return lodFadeRange;
	}

	
	///////////////////////// GraphNode Implementation //////////////////////////

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Fragment;
	}

	@Override
	public ShaderScope getBestScope() {
		return this.getResultScope();
	}

	////////////////////////// LazyCode Implementation //////////////////////////

	@Override
	public final Block getBlock(Compiler compiler, ShaderScope scope) {
		// Only fragment scope is accepted; the node has no vertex-stage form.
		if(scope != this.getResultScope())
			throw new WrongShaderScopeException(this);
		
		Block block = new Block();
		
		String uv = compiler.getInputVariableName(this, 0, false);
		String result = compiler.getOutputVariableName(this);
		
		// Validate
		if (bumpScale < 0) 
			throw new WrongFieldValueException(this, "bumpScale");
		if (linearSteps < 0) 
			throw new WrongFieldValueException(this, "linearSteps");
		if (heightMapChannel < 0 || heightMapChannel > 3) 
			throw new WrongFieldValueException(this, "heightMapChannel");
		
		// A null unit name means the height map cannot be bound, and that is reported as a bad
		// heightMap field.
		String heightSampler = compiler.getTexture2DUnit(block, heightMap);
		if(heightSampler == null) {
			throw new WrongFieldValueException(this, "heightMap");
		}
		
		CodeBlock fragmentBlock = new CodeBlock(this);
		
		// Dependencies are recorded only for a non-zero scale, matching the pass-through branch in
		// getCode that never reads the eye vector or sampler.
		if(bumpScale != 0){
			fragmentBlock.dependsOn(compiler, compiler.vEyeFrag);
			
			fragmentBlock.uniforms.put(heightSampler, null);
		}
		
		fragmentBlock.variables.add(uv);
		fragmentBlock.declarations.add(result);
		
		block.fragment = fragmentBlock;
		
		return block;
	}
	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope scope) {
		Variable uv = compiler.getInputVariable(this, 0, false);
		if(uv.type != ShaderType.vec2) 
			throw new WrongInputTypeException(this, 0);
		
		Variable result = compiler.getOrCreateOutputVariable(this, ShaderType.vec2, uv.precision);
		
		if(bumpScale == 0) {
			return "\t"+result.declaration()+" = "+uv+"; \n";
		}
		
		Variable vEyeFrag = compiler.getVariable(compiler.vEyeFrag);
		
		// Looks the unit up again on the block built by getBlock, so the name matches the uniform
		// registered there.
		String sampler = compiler.getTexture2DUnit(block, heightMap);
		
		// Describe the sample operation
		String heightChannel = null;
		// Swizzle letter for channels 0 to 3; getBlock already rejects other indices.
		switch(heightMapChannel){
			case 0: heightChannel = "r";
				break;
			case 1: heightChannel = "g";
				break;
			case 2: heightChannel = "b";
				break;
			case 3: heightChannel = "a";
				break;
			default: throw new WrongFieldValueException(this, "heightMapChannel");
		}
		String invertHeight = inverseHeight ? "1.0 - " : "";
		
		boolean lodFactor = lodDistance > 0.01f;
		String lodFactorStr = lodFactor ? " * lodFactor" : "";
		
		// Template with a %s slot for the coordinate; for channel 1, no inversion, default scale
		// and bias and fading on, it gives ((tex(sampler, %s).g * 0.06 + -0.04)) * lodFactor, tex
		// being the compiler's texture function.
		String heightSample = "(("+invertHeight+compiler.texture2DFunc()+"("+sampler+", %s)."+heightChannel+")"
				+scaleBias(bumpScale, bumpBias)+")" + lodFactorStr;
		
		// The brace opens a GLSL scope so temporaries such as EYE, Deye, height and Duv stay
		// local; only the result declared before it remains visible after the closing brace.
		String code = "\t"+result.declaration()+"; {\n";
		
		if(lodFactor){
			// lodFactor is 1 up to lodDistance and 0 beyond lodDistance + lodFadeRange; with 10
			// and 5, a fragment 12.5 units away gets 1 - smoothstep = 0.5.
			code += "\t"+ShaderPrecision.HIGHP+" float lodFactor = 1.0 - smoothstep("+lodDistance+
					", "+(lodDistance+lodFadeRange)+", length("+vEyeFrag+"));\n";
		}
		
		// Eye direction
		code += "\t"+ShaderPrecision.HIGHP+" vec3 EYE = -normalize("+vEyeFrag+");\n";
		
		// Compute the eye ray direction along UV space
		code += "\t"+ShaderPrecision.HIGHP+" vec2 Deye = EYE.xy;\n";
		
		// If no height correction by inclination is used
		if(!offsetLimiting)
			code += "\tDeye /= EYE.z;\n";
		
		// Calculate the starting point for the search
		if (upward)
			code += "\t" + result + " = " + uv + " + Deye;\n";
		else
			code += "\t"+result+" = "+uv+";\n";
		
		// When fading, the height reads run only where lodFactor > 0, so fully faded fragments
		// keep the starting coordinate.
		if(lodFactor){
			code += "\tif(lodFactor > 0.0) {;\n";
		}
		
		// Sample the height at the starting point
		code += "\t"+ShaderPrecision.HIGHP+" float height = "+String.format(heightSample, result.name)+";\n";
		
		// Starting delta
		code += "\t"+ShaderPrecision.HIGHP+" vec2 Duv = Deye * height;\n";
		
		// Refine the height by averaging with the sample at the offset point
		for(int i = 1; i < linearSteps; i++) {
			// Each extra step averages the height with the one sampled at the current offset and
			// recomputes the offset; linearSteps = 3 emits two such steps.
			code += "\theight = 0.5 * (height + "+String.format(heightSample, result.name+" + Duv")+");\n" + 
					"	Duv = Deye * height;\n";
		}
		
		// Delta offset
		code += "	"+result.name+" += Duv;\n";
		
		if(lodFactor){
			code += "\t}\n";
		}
		
		code += "	}\n";
			
		return code;
	}
	
	/**
	 * Builds the GLSL suffix for scale and bias, dropping a scale of 1 and a bias of 0: 0.06 and
	 * -0.04 give " * 0.06 + -0.04", while 1 and 0 give an empty string.
	 */
	protected static String scaleBias(float scale, float bias) {
		final String result;
		if(scale != 1 && bias != 0)
			result = " * " + scale + " + " + bias;
		else if(scale != 1)
			result = " * " + scale;
		else if(bias != 0)
			result = " + " + bias;
		else
			result = "";
		
		return result;
	}
}
