/*
 * Generates fragment-shader source for a graph node that shifts a vec2 texture coordinate by
 * tracing the view ray through a height map: a linear search whose step count depends on the
 * viewing angle, an interval-mapping refinement, and optionally a corrected depth. getBlock
 * validates the settings, reserves the height texture unit and records the eye vector and
 * eye-space normal, plus the model-view position and projection-planes uniform, and calls
 * SteepParallax.outputDepth when depth correction is on; getCode emits code that reads exactly
 * those. A bump scale of zero makes both sides skip the texture and copy the input. The search,
 * refinement and depth snippets come from SteepParallax and IntervalMapping helpers and are
 * concatenated in a fixed order.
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
import com.ixledex.shader.ShaderUniform;

public class ParallaxOcclusion extends GraphNode implements LazyCode {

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
	
	/** The min number of steps of the search. */
	private int minSteps;
	/** The max number of steps of the search. */
	private int maxSteps;

	/** If the parallax offset is limited (no division by the eye's z) */
	private boolean offsetLimiting;

	/** If the corrected depth is written by the material. */
	private boolean depthCorrection;

	////////////////////// PARAMETERS //////////////////////
	
	private float bumpScale;
	/**
	 * Eye distance where the whole search starts fading out over lodFadeRange; values of 0.01 or
	 * less disable fading.
	 */
	private float lodDistance;
	private float lodFadeRange;
	
	
	
	////////////////// CONSTRUCTORS & GETTERS & SETTERS ////////////////////////
	
	public ParallaxOcclusion(){
		super("uv");
		
		this.setInputs(new GraphInput[]{new GraphInput("uv")});
		
		this.heightMap			= Map.MapType.Height;
		this.heightMapChannel 	= 0;
		
		// Off by default here, so Deye is divided by EYE.z and lengthens at grazing angles; at
		// EYE.z = 0.25 it is four times longer.
		this.offsetLimiting 	= false;
		this.upward 			= false;
		this.inverseHeight 		= false;
		
		this.minSteps 	= 8;
		// The generated step count is mix(maxSteps, minSteps, dot(EYE, normal)) truncated to int:
		// 32 steps when the view grazes the surface, 8 head-on, and 20 at a dot of 0.5. Both
		// values are cast to float so they are emitted as float literals such as 32.0.
		this.maxSteps 	= 32;
		
		// Unlike Parallax, the scale multiplies the eye ray rather than each height sample, and no
		// bias is applied.
		this.bumpScale 	= 0.06f;
		
		this.lodDistance 	= 0;
		this.lodFadeRange 	= 0;
		
		this.depthCorrection = false;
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

	public final void setMinSteps(int minSteps) {
		this.minSteps = minSteps;
	}

	public final int getMinSteps() {
		return minSteps;
	}

	public final void setMaxSteps(int maxSteps) {
		this.maxSteps = maxSteps;
	}

	public final int getMaxSteps() {
		return maxSteps;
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

	public final void setDepthCorrection(boolean depthCorrection) {
		this.depthCorrection = depthCorrection;
	}

	public final boolean isDepthCorrection() {
		return depthCorrection;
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
		if(scope != this.getResultScope())
			throw new WrongShaderScopeException(this);
		
		Block block = new Block();
		
		String uv = compiler.getInputVariableName(this, 0, false);
		String result = compiler.getOutputVariableName(this);
		
		// Validate
		if (bumpScale < 0) 
			throw new WrongFieldValueException(this, "bumpScale");
		// At least one step is required, and maxSteps may not fall below minSteps; equal values
		// give a fixed count.
		if (minSteps <= 0 || maxSteps < minSteps) 
			throw new WrongFieldValueException(this, "minSteps|maxSteps");
		if (heightMapChannel < 0 || heightMapChannel > 3) 
			throw new WrongFieldValueException(this, "heightMapChannel");
		
		String heightSampler = compiler.getTexture2DUnit(block, heightMap);
		if(heightSampler == null) {
			throw new WrongFieldValueException(this, "heightMap");
		}
		
		CodeBlock fragmentBlock = new CodeBlock(this);
		
		// All dependencies hang on a non-zero scale, matching the pass-through in getCode.
		if(bumpScale != 0){
			fragmentBlock.dependsOn(compiler, compiler.vEyeFrag);
			fragmentBlock.dependsOn(compiler, compiler.nEyeFrag);
			
			fragmentBlock.uniforms.put(heightSampler, null);			
			
			if(depthCorrection){
				fragmentBlock.dependsOn(compiler, compiler.vMvFrag);
				fragmentBlock.uniforms.put(ShaderUniform.BuiltIn.projPlanes.name(), null);
				
				SteepParallax.outputDepth(fragmentBlock);
			}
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
		Variable mvFrag = null;
		// The model-view position is fetched only for depth correction, as getBlock registers it
		// only then.
		if(depthCorrection){
			mvFrag = compiler.getVariable(compiler.vMvFrag);
		}
		Variable nEyeFrag = compiler.getVariable(compiler.nEyeFrag);
		
		String sampler = compiler.getTexture2DUnit(block, heightMap);
		
		// Describe the sample operation
		String heightChannel = null;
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
		// Used as a prefix so it scales the ray, as in Deye = EYE.xy * lodFactor * 0.06, shrinking
		// the search toward nothing at distance.
		String lodFactorStr = lodFactor ? "lodFactor * " : "";
		
		// The brace scopes the temporaries EYE, Deye, lodFactor, vertexEyeZ and the search
		// variables; only the result survives the closing brace.
		String code = "\t"+result.declaration()+"; {\n";
		
		if(lodFactor){
			code += "\t"+ShaderPrecision.HIGHP+" float lodFactor = 1.0 - smoothstep("+lodDistance+
					", "+(lodDistance+lodFadeRange)+", length("+vEyeFrag+"));\n";
		}
		
		// Copy Z to be used for depth correction
		if(depthCorrection){
			// Copied before the fading branch so the depth write after that branch can still use
			// it.
			code += "\t"+ShaderPrecision.HIGHP+" float vertexEyeZ = "+mvFrag+".z;\n";
		}
		
		// Eye direction
		code += "\t"+ShaderPrecision.HIGHP+" vec3 EYE = -normalize("+vEyeFrag+");\n";
		
		// Compute the eye ray direction along UV space
		code += "\t"+ShaderPrecision.HIGHP+" vec2 Deye = EYE.xy * "+lodFactorStr+bumpScale+";\n";
		
		// If no height correction by inclination is used
		if(!offsetLimiting)
			code += "	Deye /= EYE.z;\n";
		
		// Calculate the starting point for the search
		if (upward)
			code += "\t\t" + result + " = " + uv + " + Deye;\n";
		else
			code += "\t\t"+result+" = "+uv+";\n";
		
		// With fading on, the search and depth correction run only where lodFactor > 0.
		if(lodFactor){
			code += "\tif(lodFactor > 0.0) {;\n";
		}
		
		///// Start of the search
		code += "	int linearSteps = int(mix("+((float)maxSteps)+", "+((float)minSteps)+", dot(EYE, " + nEyeFrag + ")));\n";
		
		// Linear search for intersection with the heightmap
		code += SteepParallax.linearSearch(compiler, "linearSteps", sampler, heightChannel, invertHeight, result.name, "Deye", true);
		
		// Interval mapping refinement of the intersection
		code += IntervalMapping.intervalMappingIntersection(result.name, "Deye");
		
		// Depth correction
		code += depthCorrection ? SteepParallax.correctDepth("vertexEyeZ", mvFrag.name, "EYE", lodFactorStr+"(1.0 - pointD)", bumpScale) : "";
				
		// The depth-correction expression above uses pointD, which this method never declares, so
		// it depends on the search code emitted before it; the depth write comes after this brace
		// and so also runs for faded fragments.
		if(lodFactor){
			code += "	}\n";
		}
		
		// Depth output
		code += depthCorrection ? SteepParallax.writeDepth("vertexEyeZ") : "";
		
		code +="	}";
		
		return code;
	}
}
