/*
 * Compiles a MaterialGraph into a GLSL vertex shader string and a GLSL fragment shader string. The
 * constructor prebuilds shared Blocks: the normal, the TBN matrix, the eye-space position, the
 * face side, the UVs, and the direction and half vectors for four lights. Each Block is a vertex
 * and/or fragment CodeBlock that lists the variables it reads and declares. compile() gives each
 * graph node a stage, collects the nodes' blocks and their dependencies, and swaps in
 * tangent-space alternatives where their inputs exist. It then adds the morph/skin block, verifies
 * declarations, orders blocks so declarations come before uses, gathers uniforms, attributes and
 * varyings, and assembles the source text. Nodes call back into the public helpers for names,
 * varyings and texture units, and all of this state lives in per-instance maps that are never
 * cleared.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.IxleDex;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.nodes.VertexPosition;
import com.ixledex.math.MathFunc;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.util.Array;

import app.render.FragmentOutputCode;
import app.render.FragmentVaryingNode;
import app.render.MorphSkinShader;
import app.render.PositionNode;
import app.render.ShaderLayout;
import app.render.ShaderInterface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * The material graph compiler.
 */
public final class Compiler
{	
	/**
	 * Position vector's precision.
	 */
	public final static ShaderPrecision V_P = ShaderPrecision.HIGHP;
	
	/**
	 * Regular float, normal, tangent's precision.
	 */
	public final static ShaderPrecision N_P = ShaderPrecision.MEDIUMP;
	
	/**
	 * UV's precision.
	 */
	public final static ShaderPrecision UV_P = ShaderPrecision.MEDIUMP;
	
	/**
	 * Weight vectors's precision.
	 */
	public final static ShaderPrecision W_P = ShaderPrecision.MEDIUMP;
	
	/**
	 * Color's precision.
	 */
	public final static ShaderPrecision C_P = ShaderPrecision.LOWP;
	
	/**
	 * Prepended to both shaders. Under GL_ES each ShaderPrecision constant's string form becomes a
	 * macro for the matching GLSL qualifier; on desktop GLSL it expands to nothing. Generated
	 * declarations can therefore always put the constant before a type.
	 */
	private static final String precisionHeader = "#ifdef GL_ES\n" +
											"#define "+ShaderPrecision.HIGHP+" highp\n" +
											"#define "+ShaderPrecision.MEDIUMP+" mediump\n" +
											"#define "+ShaderPrecision.LOWP+" lowp\n" +
											"#else\n" +
											"#define "+ShaderPrecision.HIGHP+" \n" +
											"#define "+ShaderPrecision.MEDIUMP+" \n" +
											"#define "+ShaderPrecision.LOWP+" \n" +
											"#endif\n\n";
	
	/**
	 * Preprocessor macro names tested by generated code with #ifdef or #if; SKIN_NRMTAN, for
	 * instance, gates renormalization of the normal in the nMvVert block.
	 */
	public final static String SKIN = "IXLEDEX_SKINNING";
	public final static String SKIN_NRMTAN = "IXLEDEX_SKINNING_NRMTAN";
	public final static String MORPH = "IXLEDEX_MORPHING";
	public final static String MORPH_UV = "IXLEDEX_MORPHING_UV";
	public final static String MORPH_NRMTAN = "IXLEDEX_MORPHING_NRMTAN";
	public final static String MORPHTARGETS = "IXLEDEX_MORPHTARGETS";
	public final static String MORPHTARGETS_NRMTAN = "IXLEDEX_MORPHTARGETS_NRMTAN";
	public final static String MAX_NUM_LIGHTS = "IXLEDEX_MAX_NUM_LIGHTS";
	public final static String NUM_LIGHTS = "IXLEDEX_NUM_LIGHTS";
	
	/**
	 * Opens a guard for the light at index: LIGHT_START(2) gives "#if IXLEDEX_NUM_LIGHTS > 2". The
	 * code up to LIGHT_ELSE or LIGHT_END then runs only when at least three lights are defined.
	 */
	public static final String LIGHT_START(int index)
	{	
		return "#if " + NUM_LIGHTS + " > " + index + "\n";
	}
	
	public static final String LIGHT_ELSE = "#else\n";
	public static final String LIGHT_END = "#endif\n";
	
	public final static String MAX_NUM_CLIP_PLANES = "IXLEDEX_MAX_NUM_CLIP_PLANES";
	public final static String NUM_CLIP_PLANES = "IXLEDEX_NUM_CLIP_PLANES";
	
	/**
	 * Same guard for clip planes: CLIP_PLANE_START(0) gives "#if IXLEDEX_NUM_CLIP_PLANES > 0",
	 * true as soon as one plane is defined.
	 */
	public static final String CLIP_PLANE_START(int index)
	{	
		return "#if " + NUM_CLIP_PLANES + " > " + index + "\n";
	}
	
	public static final String CLIP_PLANE_ELSE = "#else\n";
	public static final String CLIP_PLANE_END = "#endif\n";
			
	// GLOBAL AND COMPILATION VARIABLES
	
	// Material texture uniforms
	private final Uniform diffuseUniform = new Uniform(ShaderUniform.BuiltIn.diffuseMap);
	/**
	 * Uses the same uniform name as diffuseUniform but a samplerCube type and no precision;
	 * getTexture3DUnit hands it out for the Diffuse channel.
	 */
	private final Uniform diffuseCubeUniform = new Uniform(ShaderType.samplerCube, ShaderPrecision.NOP, -1, ShaderUniform.BuiltIn.diffuseMap.name(), null);
	private final Uniform diffuse2Uniform = new Uniform(ShaderUniform.BuiltIn.diffuse2Map);
	private final Uniform normalUniform = new Uniform(ShaderUniform.BuiltIn.normalMap);
	private final Uniform heightUniform = new Uniform(ShaderUniform.BuiltIn.heightMap);
	private final Uniform opacityUniform = new Uniform(ShaderUniform.BuiltIn.opacityMap);
	private final Uniform reflectUniform = new Uniform(ShaderUniform.BuiltIn.reflectMap);
	private final Uniform reflectCubeUniform = new Uniform(ShaderUniform.BuiltIn.reflectCubemap);
	private final Uniform refractUniform = new Uniform(ShaderUniform.BuiltIn.refractMap);
	private final Uniform refractCubeUniform = new Uniform(ShaderUniform.BuiltIn.refractCubemap);
	private final Uniform specularUniform = new Uniform(ShaderUniform.BuiltIn.specularMap);
	private final Uniform emissionUniform = new Uniform(ShaderUniform.BuiltIn.emissionMap);
	private final Uniform lightmapUniform = new Uniform(ShaderUniform.BuiltIn.lightmapMap);
	
	// Outputs and variables
	private final HashMap<Object, String> outputNames;
	/**
	 * Maps each node or Block to its Variable. getOrCreateVariableFor fills it, and findVariable
	 * treats a missing entry as an internal error.
	 */
	private final HashMap<Object, Variable> variablesByObject;
	/**
	 * Every varying name handed out by createVaryingName, so generated names are not repeated.
	 */
	private final HashSet<String> usedVaryingNames;
	/**
	 * Varying definitions by name. collectUniformsAndAttributes resolves a block's varying names
	 * here, and createVaryingName starts counting at its size.
	 */
	private final HashMap<String, Varying> varyingsByName;
	/**
	 * Collected blocks in discovery order, consumers before the inputs they depend on;
	 * optimizeBlocks later reorders them for emission.
	 */
	private final Array<Block> blocks;
	/**
	 * Stage chosen for each graph node by checkNodeScope; collectNode reads it.
	 */
	private final HashMap<GraphNode, ShaderScope> nodeScopes;
	/**
	 * Stage each block was collected for, passed to CodeBlock.getCode when the shader body is
	 * built.
	 */
	private final HashMap<Block, ShaderScope> blockScopes;
	/**
	 * Nodes whose result is also carried across stages by a FragmentVaryingNode block; filled
	 * during scope assignment.
	 */
	private final HashSet<GraphNode> fragmentNodes;
	/**
	 * Alternatives chosen by resolveAlternatives. Every later pass uses isBlockActif to put an
	 * active alternative in place of its parent block.
	 */
	private final HashSet<Block> activeBlocks;
	
	// Light and clip plane management
	private int maxLightIndex;
	/**
	 * Highest light and clip plane indices registered by nodes. -1 means none, which
	 * buildShaderCode turns into a MAX define of 0.
	 */
	private int maxClipPlaneIndex;
	
	// Shader resources (uniforms, attribute, code ...)
	private final ShaderLayout shaderResources;
	
	// Generated vertex and fragment shader code
	
	private String vertexShaderCode;
	/**
	 * Both strings are set only at the end of buildShaderCode and stay null until a compile
	 * succeeds.
	 */
	private String fragmentShaderCode;
	
	// Normal * Tangent matrix
	
	private Variable tbnVariable;
	
	// VERTEX VALUES AND BLOCKS
	
	// Vector iVertex by world matrix
	public final Variable positionVar;
	
	// Vector normal
	public final Variable normalVar;
	
	// Vector tangent
	public final Variable tangentVar;
	
	// Vertex position by model view matrix
	public final Variable vMvVertVar;
	
	// UV
	public final Variable uvVar;
	
	// UVSet2
	public final Variable uvSet2Var;
	
	// Vector position by world matrix
	public final Block position;
	
	// Vector normal
	public final Block normal;
	
	// Vector normal by TBN matrix
	public final Block tbn;
	
	// Vector position by modelview to eye space matrix
	public final Block vEyeMvVert;
	/**
	 * Eye-space position passed through a varying and read in the fragment stage.
	 */
	public final Block vEyeFrag;
	
	// Position by modelview
	public final Block vMvFrag;
	
	// Normal by model view matrix
	public final Block nMvVert;
	
	// Normal by model view matrix varying fragment
	public final Block nEyeFrag;
	
	// Face side
	public final Block faceSide;
	
	// UV
	public final Block uv;
	
	// UV Vector3
	public final Block uv3;
	
	// UVSet2
	public final Block uvSet2;
	
	// Vector light position by model view to eye space matrix
	public final Block[] lightsDirMvVert;
	
	// Vector light position by model view matrix
	public final Block[] lightsDirMv;
	
	// Direction light to vertex by model view to eye space matrix
	public final Block[] lightsDirEye;
	
	// Half Vector
	public final Block[] halfVectorsMvVert;
	/**
	 * Half vectors carried to the fragment stage. Like the other light arrays it has four entries,
	 * indices 0 to 3, built in the constructor.
	 */
	public final Block[] halfVectorsEyeFrag;

	/**
	 * glslVersion is the requested minimum; buildShaderCode raises it when a block lists a higher
	 * version.
	 */
	private final MaterialGraph graph;
	private final int glslVersion;

	/**
	 * Version settled on by buildShaderCode; texture2DFunc and textureCubeFunc read it.
	 */
	private Integer computedGlslVersion;
	
	/**
	 * Create a compiler for a material graph using the engine's GLSL version.
	 *
	 * @param graph Material graph to compile.
	 */
	public Compiler(MaterialGraph graph)
	{	
		// Takes the version from the engine singleton.
		this(graph, IxleDex.get().getGlslVersion());
	}
	
	/**
	 * Create a compiler for a material graph using the specified GLSL version.
	 *
	 * @param graph Material graph to compile.
	 * @param glslVersion GLSL version to use.
	 */
	public Compiler(MaterialGraph graph, int glslVersion)
	{
		this.graph = graph;
		this.glslVersion = glslVersion;
		
		outputNames = new HashMap<Object, String>();
		variablesByObject = new HashMap<Object, Variable>();
		usedVaryingNames = new HashSet<String>();
		varyingsByName = new HashMap<String, Varying>();
		blocks = new Array<Block>();
		nodeScopes = new HashMap<GraphNode, ShaderScope>();
		fragmentNodes = new HashSet<GraphNode>();
		blockScopes = new HashMap<Block, ShaderScope>();
		activeBlocks = new HashSet<Block>();
		maxLightIndex = -1;
		maxClipPlaneIndex = -1;
		shaderResources = new ShaderLayout();
		
		// VERTEX VALUES AND BLOCKS
		
		vMvVertVar = new Variable("positionMvVar", ShaderType.vec3, V_P);
		// These variables have fixed names and are not registered in variablesByObject.
		// setVertexFlags looks for these names in block variables to tell which vertex streams the
		// morph/skin block must provide.
		positionVar = new Variable("positionVar", ShaderType.vec4, V_P);
		normalVar = new Variable("normalVar", ShaderType.vec3, N_P);
		tangentVar = new Variable("tangentVar", ShaderType.vec3, N_P);
		uvVar = new Variable("uvVar", ShaderType.vec2, UV_P);
		uvSet2Var = new Variable("uvSet2Var", ShaderType.vec2, UV_P);
		

		// Normal
		
		// normalVar
		Block b = new Block();
		// Blocks are built in dependency order. Each later getVariable call looks up the Variable
		// registered for an earlier block, and findVariable throws an internal error if that block
		// was not built yet.
		Variable output = getOrCreateVariable(b, ShaderType.vec3, N_P);
		CodeBlock vertexBlock;
		// The block lists normalVar as read and its output as declared. orderBlocks and the
		// declaration checks work only from these lists, not from the code text, so they must
		// match what the code uses.
		vertexBlock = new CodeBlock("\t"+output.declaration()+" = "+normalVar+";\n");
		vertexBlock.variables.add(normalVar.name);
		vertexBlock.declarations.add(output.name);
		b.vertex = vertexBlock;
		normal = b;
		
		// Normal by model view matrix
		
		b = new Block();
		ShaderPrecision p = N_P;
		Variable input = getVariable(normal);
		output = getOrCreateVariable(b, input.type, p);
		// Transforms the normal by normalMatrix and renormalizes it when skinning of normals and
		// tangents is defined.
		vertexBlock = new CodeBlock("\t"+output.declaration()+" = "+ShaderUniform.BuiltIn.normalMatrix+" * "+input+";\n"
				+ "#ifdef "+Compiler.SKIN_NRMTAN+"\n"
				+ "\t" + output+" = normalize("+output+");\n"
				+ "#endif\n");
		// A null map value means the uniform is not wrapped in any #ifdef when declared.
		vertexBlock.uniforms.put(ShaderUniform.BuiltIn.normalMatrix.name(), null);
		// Declares the dependency on the normal block, whose output variable this code reads;
		// addBlock uses such dependencies to collect the normal block too.
		vertexBlock.dependsOn(this, normal);
		vertexBlock.declarations.add(output.name);
		b.vertex = vertexBlock;
		nMvVert = b;
		
		// TBN matrix
		
		b = new Block();
		// Sets the tbnVariable field that getTbnVariable requires. Every bump map alternative
		// built below reads it, so this block must come before them.
		tbnVariable = getOrCreateVariable(b, ShaderType.mat3, N_P);
		// This local shadows the normal field and holds nMvVert's eye-space normal.
		Variable normal = getVariable(nMvVert);
		// Builds mat3(T, B, N) with B = cross(N, T) times tbnOrientation, so an orientation of -1
		// flips the bitangent. In GLSL, v * M multiplies by the transpose, so an alternative's "x
		// *= tbn" projects an eye-space vector onto T, B and N, which moves it into tangent space.
		vertexBlock = new CodeBlock("\t"+tbnVariable.declaration()+"; {\n"
				+ "\t\t" + normal.precision + " vec3 nrmMv = " + normal + ";\n"
				+ "\t\t" + tangentVar.precision + " vec3 tanMv = normalize("+ShaderUniform.BuiltIn.normalMatrix+" * "+tangentVar+");\n"
				+ "\t\t" + tbnVariable + " = mat3(tanMv, cross(nrmMv, tanMv) * float("+ShaderUniform.BuiltIn.tbnOrientation+"), nrmMv);\n"
				+ "\t}");
		vertexBlock.dependsOn(this, nMvVert);
		vertexBlock.variables.add(tangentVar.name);
		vertexBlock.uniforms.put(ShaderUniform.BuiltIn.normalMatrix.name(), null);
		vertexBlock.uniforms.put(ShaderUniform.BuiltIn.tbnOrientation.name(), null);
		vertexBlock.declarations.add(tbnVariable.name);
		b.vertex = vertexBlock;
		tbn = b;
		
		// Position in eye/world in vertex space
		
		position = new PositionNode(graph.getPositionModifier(), graph.isScreenSpace(), graph.isPositionModifierInEyeSpace()).getBlock(this, ShaderScope.Vertex);
		
		// iVertex by model view matrix
		
		// vMvVert
		b = new Block();
		// vMvVertVar keeps the untransformed eye-space position. Output is a copy that the
		// alternative then rotates into tangent space, leaving vMvVertVar for code that needs eye
		// space, such as faceSide and the light blocks.
		p = V_P;
		input = getVariable(position);
		output = getOrCreateVariable(b, ShaderType.vec3, p);
		vertexBlock = new CodeBlock("\t"+vMvVertVar.declaration()+" = vec3("+ShaderUniform.BuiltIn.modelviewMatrix+" * "+input.name+");\n"
				+ "\t"+output.declaration()+" = "+vMvVertVar+";\n");
		vertexBlock.uniforms.put(ShaderUniform.BuiltIn.modelviewMatrix.name(), null);
		vertexBlock.dependsOn(this, position);
		vertexBlock.declarations.add(vMvVertVar.name);
		vertexBlock.declarations.add(output.name);
		b.vertex = vertexBlock;
		
		// Bump map alternative
		CodeBlock fragmentBlock;
		// The alternative reuses this block's vertex code text and appends the multiply by the TBN
		// matrix, so its output is the tangent-space position.
		Block alternative = b.withCode(b.vertex.getCode(this, b, null)+"\t"+output.name+" *= "+getTbnVariable()+";\n", null);
		// Listing the TBN name as a read variable means resolveAlternatives activates this
		// alternative only when the tbn block, which declares that name, has been collected.
		alternative.vertex.variables.add(getTbnVariable().name);
		b.alternative = alternative;
		vEyeMvVert = b;
		
		// iVertex by model view matrix varying fragment
		
		// vEyeMv
		b = new Block();
		input = getVariable(vEyeMvVert);
		
		Varying varying = createVarying(input.type, input.precision, -1);

		output = getOrCreateVariable(b, varying.type, varying.precision);
		// The vertex side writes the varying and the fragment side copies it into a local.
		// Fragment code lists the varying under variables, not varyings; optimizeBlocks adds it to
		// the fragment interface from there.
		vertexBlock = new CodeBlock("\t"+varying.name+" = "+input.name+";\n");
		vertexBlock.dependsOn(this, vEyeMvVert);
		vertexBlock.varyings.add(varying.name);
		fragmentBlock = new CodeBlock("\t"+output.declaration()+" = "+varying.name+";\n");
		fragmentBlock.variables.add(varying.name);
		fragmentBlock.declarations.add(output.name);
		b.vertex = vertexBlock;
		b.fragment = fragmentBlock;
		vEyeFrag = b;
		
		// vMv
		b = new Block();
		// vMvFrag is a fragment-only copy of vEyeFrag's value.
		Variable inputFrag = getVariable(vEyeFrag);
		output = getOrCreateVariable(b, inputFrag.type, inputFrag.precision);
		fragmentBlock = new CodeBlock("\t"+output.declaration()+" = "+inputFrag.name+";\n");
		fragmentBlock.dependsOn(this, vEyeFrag);
		fragmentBlock.declarations.add(output.name);
		b.fragment = fragmentBlock;
		// Bump map alternative
		alternative = new Block();
		// The alternative forwards the untransformed vMvVertVar through its own varying, so the
		// fragment stage keeps the eye-space position even when vEyeMvVert's alternative has moved
		// its output into tangent space. The TBN name in its variables ties its activation to the
		// tbn block being collected, like the other alternatives.
		varying = createVarying(inputFrag.type, inputFrag.precision, -1);
		vertexBlock = new CodeBlock("\t"+varying.name+" = "+vMvVertVar.name+";\n");
		vertexBlock.dependsOn(this, vEyeMvVert);
		vertexBlock.variables.add(getTbnVariable().name);
		vertexBlock.varyings.add(varying.name);
		CodeBlock mFragBlock = new CodeBlock("\t"+output.declaration()+" = "+varying.name+";\n");
		mFragBlock.variables.add(varying.name);
		mFragBlock.declarations.add(output.name);
		alternative.vertex = vertexBlock;
		alternative.fragment = mFragBlock;
		b.alternative = alternative;
		vMvFrag = b;
		
		// Face side
		
		b = new Block();
		input = getVariable(nMvVert);
		output = getOrCreateVariable(b, ShaderType.Float, input.precision);
		varying = createVarying(output.type, output.precision, -1);
		// With the eye at the origin of eye space, dot(N, -normalize(P)) is positive when the
		// normal faces the viewer and negative when it faces away. For example, N = (0,0,1) and P
		// = (0,0,-5) give dot((0,0,1),(0,0,1)) = 1.
		vertexBlock = new CodeBlock("\t"+output.declaration()+" = dot("+input.name+", -normalize("+vMvVertVar+"));\n"
				+ "\t"+varying.name+" = "+output.name+";\n");
		vertexBlock.dependsOn(this, nMvVert);
		vertexBlock.dependsOn(this, vEyeMvVert);
		vertexBlock.declarations.add(output.name);
		vertexBlock.varyings.add(varying.name);
		fragmentBlock = new CodeBlock("\t"+output.declaration()+" = "+varying.name+";\n");
		fragmentBlock.variables.add(varying.name);
		fragmentBlock.declarations.add(output.name);
		b.vertex = vertexBlock;
		b.fragment = fragmentBlock;
		faceSide = b;
		
		// Normal by model view matrix varying fragment
		
		// nMvFrag
		b = new Block();
		input = getVariable(nMvVert);				
		varying = createVarying(input.type, input.precision, -1);
		output = getOrCreateVariable(b, varying.type, varying.precision);
		vertexBlock = new CodeBlock("\t"+varying.name+" = "+input.name+";\n");
		vertexBlock.dependsOn(this, nMvVert);
		vertexBlock.varyings.add(varying.name);
		// Renormalized in the fragment stage because interpolating unit vectors across a triangle
		// yields shorter vectors.
		fragmentBlock = new CodeBlock("\t"+output.declaration()+" = normalize("+varying.name+");\n");
		fragmentBlock.variables.add(varying.name);
		fragmentBlock.declarations.add(output.name);
		b.vertex = vertexBlock;
		b.fragment = fragmentBlock;
		
		// Bump map alternative
		alternative = b.withCode(b.vertex.getCode(this, b, null)+"\t"+varying.name+" *= "+getTbnVariable()+";\n", b.fragment.getCode(this, b, null));
		alternative.vertex.variables.add(getTbnVariable().name);
		b.alternative = alternative;
		nEyeFrag = b;
		
		// UV
		
		// uvVar
		b = new Block();
		// Texture coordinates pass straight through a fresh varying.
		varying = createVarying(ShaderType.vec2, uvVar.precision, -1);
		output = getOrCreateVariable(b, varying.type, varying.precision);
		vertexBlock = new CodeBlock("\t"+varying.name+" = "+uvVar+";\n");
		vertexBlock.variables.add(uvVar.name);
		vertexBlock.varyings.add(varying.name);
		fragmentBlock = new CodeBlock("\t"+output.declaration()+" = "+varying.name+";\n");
		fragmentBlock.variables.add(varying.name);
		fragmentBlock.declarations.add(output.name);
		b.vertex = vertexBlock;
		b.fragment = fragmentBlock;
		uv = b;
		
		// UV Vector 3
		
		// variable user's uv vector3
		b = new Block();
		// Registers a vec3 attribute under ShaderIn.uv's name in userAttributes.
		// collectUniformsAndAttributes searches userAttributes before the ShaderIn table, so when
		// this block is collected the attribute is declared as vec3.
		Attribute userAttribute = new Attribute(ShaderType.vec3, ShaderIn.uv.precision, -1, ShaderIn.uv.name(), null);
		b.userAttributes.add(userAttribute);
		varying = createVarying(userAttribute.type, userAttribute.precision, userAttribute.length);
		output = getOrCreateVariable(b, userAttribute.type, userAttribute.precision);
		vertexBlock = new CodeBlock("\t"+varying.name+" = "+userAttribute.name+";\n");
		vertexBlock.attributes.put(userAttribute.name, null);
		vertexBlock.varyings.add(varying.name);
		fragmentBlock = new CodeBlock("\t"+output.declaration()+" = "+varying.name+";\n");
		fragmentBlock.variables.add(varying.name);
		fragmentBlock.declarations.add(output.name);
		b.vertex = vertexBlock;
		b.fragment = fragmentBlock;
		uv3 = b;
		
		// UVSet2Var
		b = new Block();
		varying = createVarying(ShaderType.vec2, uvSet2Var.precision, -1);
		output = getOrCreateVariable(b, varying.type, varying.precision);
		vertexBlock = new CodeBlock("\t"+varying.name+" = "+uvSet2Var+";\n");
		vertexBlock.variables.add(uvSet2Var.name);
		vertexBlock.varyings.add(varying.name);
		fragmentBlock = new CodeBlock("\t"+output.declaration()+" = "+varying.name+";\n");
		fragmentBlock.variables.add(varying.name);
		fragmentBlock.declarations.add(output.name);
		b.vertex = vertexBlock;
		b.fragment = fragmentBlock;
		uvSet2 = b;

		// LIGHT BLOCKS
		
		// Light direction blocks for max number of lights
		lightsDirMvVert = new Block[] { buildLightDirMvVert(0), buildLightDirMvVert(1), buildLightDirMvVert(2), buildLightDirMvVert(3) };
		lightsDirMv = new Block[] { buildLightDirMv(0), buildLightDirMv(1), buildLightDirMv(2), buildLightDirMv(3) };
		lightsDirEye = new Block[] { buildLightDirEye(0), buildLightDirEye(1), buildLightDirEye(2), buildLightDirEye(3) };
		
		// Half vector
		halfVectorsMvVert = new Block[] { buildHalfVectorMvVert(0), buildHalfVectorMvVert(1), buildHalfVectorMvVert(2), buildHalfVectorMvVert(3) };
		halfVectorsEyeFrag = new Block[] { buildHalfVectorEyeFrag(0), buildHalfVectorEyeFrag(1), buildHalfVectorEyeFrag(2), buildHalfVectorEyeFrag(3) };
		
	}
	
	
	
	/**
	 * Général method for graph compilation.
	 */
	public final Compiler compile() throws CompilerException
	{
		// Check graph
		GraphNode[] fragDatas = graph.getFragDatas();
		// A graph must write at least one fragment output; a null or empty array stops
		// compilation.
		if(fragDatas == null || fragDatas.length == 0) throw new CompilerException("Color not written");
		GraphNode nodePos = graph.getPositionModifier();
		// Only an exact VertexPosition instance is checked (getClass, not instanceof), so
		// subclasses are not rejected here.
		if(nodePos != null && nodePos.getClass() == VertexPosition.class && ((VertexPosition)nodePos).isEyeSpace())
		{
			throw new CompilerException(VertexPosition.class.getSimpleName() + " with world space property can't be connected to "
					 + "position modifier.\nUse MaterialGraph's world space property instead.");
		}
		
		// SHADER SCOPE ASSIGNEMENT
			
		// Assign scopes to nodes
		GraphNode first = graph.getPositionModifier();
		GraphNode[] last = graph.getFragDatas();
		// The position modifier's subgraph is expected in the vertex stage and the outputs'
		// subgraph in the fragment stage. nodeScopes is shared between both calls, so a node
		// reached from both keeps the scope chosen by the first call.
		if(first != null) assignScopes(new GraphNode[]{first}, ShaderScope.Vertex);
		// Scopes must exist before buildOutputs, because collectNode treats a node without one as
		// an internal error. Each later step reads what the earlier ones fill in: collected
		// blocks, active alternatives, then ordered blocks.
		assignScopes(last, ShaderScope.Fragment);
		
		// SHADER CODE
		
		// Collect the blocks of all nodes
		
		buildOutputs();
		
		// Take alternatives in account
		resolveAlternatives();
		
		// Create morph and skin blocks with the right shader flags and 
		// add it to the gather uniforms and attributes
		setVertexFlags();
		
		// Check that every used variable is declared
		checkUniforms();
		
		// Order blocks by linkage requirement and remove unused varyings
		optimizeBlocks();

		// Build the final shader code
		buildShaderCode();
		
		// Returns itself so the getters can be chained.
		return this;
	}
	
	/**
	 * Compile the material graph and set the generated code to the given shader.
	 *
	 */
	public final void compile(final MaterialShader shader) throws CompilerException
	{
		// The shader receives the strings only if compile returns without throwing.
		compile();
		
		shader.set(vertexShaderCode, fragmentShaderCode);
	}
	
	/**
	 * Return the compiled vertex shader code.
	 * <p>
	 * Result is available after calling {@link #compile(MaterialShader)} or {@link #compile()}.
	 *
	 * @return Vertex shader code.
	 */
	public final String getVertexShaderCode()
	{
		return vertexShaderCode;
	}
	
	/**
	 * Return the compiled fragment shader code.
	 * <p>
	 * Result is available after calling {@link #compile(MaterialShader)} or {@link #compile()}.
	 *
	 * @return Fragment shader code.
	 */
	public final String getFragmentShaderCode()
	{
		return fragmentShaderCode;
	}
	
	// Assign scopes to node and detect invalid setup
	private final void assignScopes(GraphNode[] nodes, ShaderScope expectedScope)
	{
		// Each call uses fresh min and best maps, so the vertex and fragment passes compute them
		// independently.
		HashMap<GraphNode, ShaderScope> minScopes = new HashMap<GraphNode, ShaderScope>();
		HashMap<GraphNode, ShaderScope> maxScopes = new HashMap<GraphNode, ShaderScope>();
		
		// Resolve minimum and maximum scopes for each node
		for (GraphNode n : nodes)
		{
			// All minimum scopes, then all best scopes, are resolved before any node is fixed,
			// because checkNodeScope reads both maps for every node it reaches.
			resolveMinScope(minScopes, n);
		}
		for (GraphNode n : nodes)
		{
			resolveBestScope(maxScopes, n);
		}
		
		// Compile node scope scheme and detect scope issues
		for (GraphNode n : nodes)
		{
			// The expected stage is the fallback for roots whose own preference is None or Both.
			ShaderScope optimal = expectedScope;
			if (checkNodeScope(minScopes, maxScopes, n, optimal, expectedScope) == ShaderScope.Vertex)
			{
				// Vertex results must be passed to the fragment stage
				if(!(n instanceof PredefinedGLOutput)) fragmentNodes.add(n);
			}
		}
	}
	
	/**
	 * Memoized depth-first walk. A node's scope is its getResultScope intersected with the scopes
	 * of all connected inputs, so a node reached by several paths is resolved once.
	 */
	private final ShaderScope resolveMinScope(HashMap<GraphNode, ShaderScope> scopes, GraphNode node)
	{
		ShaderScope nodeScope = scopes.get(node);
		
		if (nodeScope != null) return nodeScope;
		else nodeScope = node.getResultScope();
		
		for (int i = 0; i < node.getNumInputs(); i++)
		{
			GraphNode input = node.getInput(i).getConnection();
			if (input != null)
			{
				ShaderScope inputScope = resolveMinScope(scopes, input);
				
				// Update resulting scope according to inputs. Eg. operator + with vertex
				// input 0 and fragment input 1 must be compute in fragment stage.
				nodeScope = nodeScope.intersection(inputScope);
			}
		}
		
		scopes.put(node, nodeScope);
		
		return nodeScope;
	}
	
	/**
	 * Same walk as resolveMinScope, starting from getBestScope instead.
	 */
	private final ShaderScope resolveBestScope(HashMap<GraphNode, ShaderScope> scopes, GraphNode node)
	{
		ShaderScope nodeScope = scopes.get(node);
		
		if (nodeScope != null) return nodeScope;
		else nodeScope = node.getBestScope();
		
		for (int i = 0; i < node.getNumInputs(); i++)
		{
			GraphNode input = node.getInput(i).getConnection();
			if (input != null)
			{
				ShaderScope inputScope = resolveBestScope(scopes, input);
				
				// Restrict the best scope according to the inputs
				nodeScope = nodeScope.intersection(inputScope);
			}
		}
		
		scopes.put(node, nodeScope);
		
		return nodeScope;
	}
	
	/**
	 * Fixes the node's stage. A definite Vertex or Fragment from min intersected with best is
	 * kept, while None or Both falls back to highestScope, the stage of the consuming node, so
	 * undecided inputs follow their consumer. The result is cached in nodeScopes before the inputs
	 * are visited.
	 */
	private final ShaderScope checkNodeScope(HashMap<GraphNode, ShaderScope> minScopes, HashMap<GraphNode, ShaderScope> maxScopes, GraphNode node, ShaderScope highestScope, ShaderScope expectedScope)
	{
		ShaderScope nodeScope = nodeScopes.get(node);
		if(nodeScope != null) return nodeScope;
		ShaderScope minS = minScopes.get(node);
		ShaderScope maxS = maxScopes.get(node);
		ShaderScope prefered = minS.intersection(maxS);
		switch(prefered)
		{
			case Vertex:
			case Fragment:
				nodeScope = prefered;
			break;
			case None:
			case Both:
				nodeScope = highestScope;
			break;
			default:
				throw new CompilerException("Internal error");
		}
		nodeScopes.put(node, nodeScope);
		
		// Check expected scope
		if (expectedScope.higherScope(nodeScope) != expectedScope) throw new WrongShaderScopeException(node);
		
		// Check dependencies
		for (int i = 0; i < node.getNumInputs(); i++)
		{
			GraphNode input = node.getInput(i).getConnection();
			if (input != null)
			{
				// Each input is checked with this node's stage as its fallback.
				ShaderScope inputScope = checkNodeScope(minScopes, maxScopes, input, nodeScope, expectedScope);
				if (nodeScope != inputScope)
				{
					// Conversion needed, add varying using fragment block
					fragmentNodes.add(input);
				}
			}
		}
		
		return nodeScope;
	}
	
	private final void buildOutputs()
	{	
		GraphNode posModifier = graph.getPositionModifier();

		GraphNode[] fragDatas = graph.getFragDatas();
		
		// The position modifier's nodes get a separate collected list, so a node also reached from
		// a fragment output is visited again; addBlock's contains check keeps its block from being
		// added twice.
		if (posModifier != null) collectNode(posModifier, new Array<GraphNode>());
		
		Array<GraphNode> collected = new Array<GraphNode>();
		for (GraphNode n : fragDatas)
		{
			collectNode(n, collected);
		}
		
		// Position block
		addBlock(position, ShaderScope.Vertex);
		
		// The output code reads each input that is not a PredefinedGLOutput through its variable
		// name; numOutputs counts those, so three outputs with one predefined give 2.
		FragmentOutputCode out = new FragmentOutputCode(fragDatas);
		CodeBlock b = new CodeBlock(out);
		int numOutputs = 0;
		for (GraphNode n : out.inputNodes)
		{
			if(!(n instanceof PredefinedGLOutput))
			{
				String name = getOutputVariableName(n);
				b.variables.add(name);
				numOutputs++;
			}
		}
		out.createOutput(b, 110, ShaderPrecision.LOWP, numOutputs);
		Block block = new Block();
		block.fragment = b;
		addBlock(block, ShaderScope.Fragment);
	}
	
	private final void collectNode(GraphNode node, Array<GraphNode> collected)
	{
		if (collected.contains(node)) return;
				
		// Every collected node must have been given a scope by assignScopes.
		ShaderScope scope = nodeScopes.get(node);
		if(scope == null) throwInternalError();
		
		Block block = node.getBlock(this, scope);
		addBlock(block, scope);
		
		// Varying node
		if (fragmentNodes.contains(node))
		{
			// Nodes in fragmentNodes also get a fragment block that carries their value across
			// stages.
			block = new FragmentVaryingNode(node).getBlock(this, ShaderScope.Fragment);
			addBlock(block, ShaderScope.Fragment);
		}
		
		// Marked before recursing into inputs, so an input shared by several consumers is visited
		// once per list.
		collected.add(node);
				
		for (int i = 0; i < node.getNumInputs(); i++)
		{
			GraphNode input = node.getInput(i).getConnection();
			if (input != null)
			{
				collectNode(input, collected);
			}
		}
	}
	
	/**
	 * Adds the block and, recursively, every block its vertex and fragment code depend on. Each
	 * dependency gets the stage of the code that depends on it, not the parent's. Returns false
	 * when the block is already present, which also ends the recursion.
	 */
	private final boolean addBlock(Block newBlock, ShaderScope scope)
	{
		if (!blocks.contains(newBlock))
		{
			blocks.add(newBlock);
			blockScopes.put(newBlock, scope);
			
			if (newBlock.vertex != null) addBlocksOf(newBlock.vertex, ShaderScope.Vertex);
			if (newBlock.fragment != null) addBlocksOf(newBlock.fragment, ShaderScope.Fragment);
			
			return true;
		}
		else return false;
	}
	
	
	private final void addBlocksOf(CodeBlock code, ShaderScope scope)
	{
		Iterator<Block> iterator = code.blocks.iterator();
		while (iterator.hasNext())
		{
			Block next = iterator.next();
			addBlock(next, scope);
		}
	}
	
	// Compute active block
	private void resolveAlternatives()
	{
		// Single pass in collection order. Alternatives activated earlier in the pass already
		// stand in for their parents when later ones are validated.
		Iterator<Block> it = blocks.iterator();
		while(it.hasNext())
		{
			Block block = it.next();
			Block alternative = block.alternative;
			if(alternative == null) continue;
			// Skip alternatives already activated
			if(isBlockActif(alternative)) continue;
			boolean ok = true;
			// Check validity for vertex block
			if(alternative.vertex != null) ok &= isAlternativeValid(alternative, true);
			// Check validity for fragment block
			if(alternative.fragment != null) ok &= isAlternativeValid(alternative, false);
			if(ok) activeBlocks.add(alternative);
		}
	}
	
	/**
	 * An alternative is valid for one stage when every block its code depends on is collected and
	 * each variable it reads is declared by some collected block, with active alternatives
	 * standing in for their parents. The tested alternative's parent still counts with its own
	 * declarations. For the bump map alternatives this means the tbn block must have been
	 * collected.
	 */
	private boolean isAlternativeValid(Block alternative, boolean vertex)
	{
		CodeBlock code;
		code = vertex ? alternative.vertex : alternative.fragment;
		Iterator<Block> iterator;
		// Every block the alternative depends on must be collected
		iterator = code.blocks.iterator();
		while (iterator.hasNext())
		{
			Block b = iterator.next();
			if(!blocks.contains(b)) return false;
		}
		
		code = vertex ? alternative.vertex : alternative.fragment;
		// Check variable dependancies on declaration for said alternative
		final Array<String> alternativeVariables = new Array<String>(code.variables.size());
		alternativeVariables.addAll(code.variables);
		Array<String> alternativeDeclarations = new Array<String>();
		if(!vertex)
		{
			// Test for global declarations for said alternative
			alternative.getGlobalDeclarations(this, alternativeDeclarations);
		}
		Iterator<Block> blockIt = blocks.iterator();
		while(blockIt.hasNext())
		{
			Block b = blockIt.next();
			Block blockAlternative = b.alternative;
			if(isBlockActif(blockAlternative))
			{
				b = blockAlternative;
				// The tested alternative is not yet active, because resolveAlternatives skips
				// active ones, so finding it active here breaks that invariant.
				if(b == alternative) throw new IllegalStateException();
			}
			b.getDeclarations(this, alternativeDeclarations, vertex);
		}
		Iterator<String> variableIt = alternativeVariables.iterator();
		boolean ok = true;
		while(variableIt.hasNext())
		{
			String variable = variableIt.next();
			if(!alternativeDeclarations.contains(variable))
			{
				ok = false;
				break;
			}
		}
		if(!ok) return false;
		return true;
	}
	
	/**
	 * Scans the active vertex code of every block for the raw input names, hands the findings to
	 * MorphSkinShader and collects its block for the vertex stage. It runs after
	 * resolveAlternatives so the scan sees the chosen alternatives.
	 */
	private final void setVertexFlags()
	{
		boolean hasNormals = false;
		boolean hasTangents = false;
		boolean hasUV = false;
		boolean hasUV2 = false;
		Iterator<Block> it = blocks.iterator();
		while(it.hasNext())
		{
			Block b = it.next();
			Block alternative = b.alternative;
			if(isBlockActif(alternative)) b = alternative;
			if(b.vertex != null)
			{
				if(b.vertex.variables.contains(normalVar.name)) hasNormals = true;
				if(b.vertex.variables.contains(tangentVar.name)) hasTangents = true;
				if(b.vertex.variables.contains(uvVar.name)) hasUV = true;
				if(b.vertex.variables.contains(uvSet2Var.name)) hasUV2 = true;
			}
		}
		// Create morph/skin block
		MorphSkinShader morph = new MorphSkinShader(hasNormals, hasTangents, hasUV, hasUV2);
		addBlock(morph.createBlock(this), ShaderScope.Vertex);
		
	}
	
	// Check that every variable used by a block is declared
	private final void checkUniforms()
	{
		// For each collected block's active code in each stage, checks that every variable it
		// reads is declared somewhere.
		for(int i = 0 ; i < blocks.size() ; ++i)
		{
			Block b = blocks.get(i);
			// Get active alternative if one has been chosen
			Block alternative = b.alternative;
			if(isBlockActif(alternative)) b = alternative;
			// VERTEX
			if (b.vertex != null) checkMissingDeclarations(b, true);
			// FRAGMENT
			if (b.fragment != null) checkMissingDeclarations(b, false);
		}
	}
	
	/**
	 * Builds the names declared by every other collected block for the same stage, plus the
	 * block's own global declarations for the fragment stage. Any variable of this block not among
	 * them is an internal error. A block never satisfies its own reads.
	 */
	private final void checkMissingDeclarations(Block block, boolean vertex)
	{
		CodeBlock code;
		code = vertex ? block.vertex : block.fragment;
		// Check variable dependancies on declaration
		final Array<String> variables = new Array<String>(code.variables.size());
		variables.addAll(code.variables);
		final Array<String> declarations = new Array<String>();
		if(!vertex)
		{
			// Test for global declarations
			block.getGlobalDeclarations(this, declarations);
		}
		Iterator<Block> blockIt = blocks.iterator();
		while(blockIt.hasNext())
		{
			Block b = blockIt.next();
			Block blockAlternative = b.alternative;
			if(isBlockActif(blockAlternative)) b = blockAlternative;
			if(b != block) b.getDeclarations(this, declarations, vertex);
		}
		final Array<String> missing = new Array<String>();
		Iterator<String> it = variables.iterator();
		while(it.hasNext())
		{
			String var = it.next();
			if(!declarations.contains(var)) missing.add(var);
		}
		if(missing.isEmpty() == false) throwInternalError();
	}
	
	// Update main blocks and varyings order, mark useless varyings
	private final void optimizeBlocks()
	{
		// Add block output to vertexBlocks
		Array<Block> pendingVertex = new Array<Block>(0);
		// Vertex blocks are ordered first, because fragment ordering reads
		// shaderResources.vertexBlocks for global declarations.
		Iterator<Block> it = blocks.iterator();
		while(it.hasNext())
		{
			Block b = it.next();
			Block alternative = b.alternative;
			if(isBlockActif(alternative)) b = alternative;
			if(b.vertex != null) pendingVertex.add(b);
		}
		orderBlocks(shaderResources.vertexBlocks, pendingVertex, true);
		// Add block output to fragmentBlocks
		Array<Block> pendingFragment = new Array<Block>(0);
		it = blocks.iterator();
		while(it.hasNext())
		{
			Block b = it.next();
			Block alternative = b.alternative;
			if(isBlockActif(alternative)) b = alternative;
			if(b.fragment != null) pendingFragment.add(b);
		}
		// Order fragment blocks
		// Processing this way will remove unused varyings
		pendingFragment = remove(pendingFragment);
		// Ordering runs on what remove leaves, so dropped blocks never reach the fragment shader
		// or contribute uniforms or varyings.
		orderBlocks(shaderResources.fragmentBlocks, pendingFragment, false);
		
		// ORDER UNIFORMS AND ATTRIBUTES

		Iterator<Block> blockIt;
		// Only ordered blocks contribute uniforms, attributes and varyings, so anything used only
		// by dropped blocks is not declared.
		blockIt = shaderResources.vertexBlocks.iterator();
		while(blockIt.hasNext())
		{
			collectUniformsAndAttributes(blockIt.next().vertex, shaderResources.vertexInterface, true);
		}
		blockIt = shaderResources.fragmentBlocks.iterator();
		while(blockIt.hasNext())
		{
			collectUniformsAndAttributes(blockIt.next().fragment, shaderResources.fragmentInterface, false);
		}
		
		// ADD MISSING VARYINGS
		
		Iterator<Varying> varyingIt = shaderResources.vertexInterface.varyings.iterator();
		// Fragment code lists the varyings it reads under variables, not varyings. A vertex
		// varying is therefore copied into the fragment interface only when some ordered fragment
		// block reads it; unread ones stay vertex-only.
		while(varyingIt.hasNext())
		{
			Varying vertexVarying = varyingIt.next();
			if(!shaderResources.fragmentInterface.hasVarying(vertexVarying.name))
			{
				blockIt = shaderResources.fragmentBlocks.iterator();
				while(blockIt.hasNext())
				{
					Block b = blockIt.next();
					if(b.fragment.variables.contains(vertexVarying.name))
					{
						shaderResources.fragmentInterface.addVarying(vertexVarying);
						break;
					}				
				}
			}
		}
		
		// Set ordered items to already existing variables, add reference of variable if already set
		shaderResources.vertexInterface.sortAll();
		shaderResources.fragmentInterface.sortAll();
	}
	
	// Remove fragment blocks without outputs whose declarations no other block uses
	private final Array<Block> remove(Array<Block> fragmentBlocks)
	{
		// After a removal the scan restarts from index 0 (i = -1, then ++i), since the removed
		// block may have been the only reader of another block's declarations. For example, if C
		// reads B and B reads A, none has outputs, and nothing reads C, removing C makes B
		// removable, and then A.
		for(int i = 0; i < fragmentBlocks.size(); ++i)
		{
			Block javaBlock = fragmentBlocks.get(i);
			if(javaBlock.fragment.outputs.isEmpty())
			{
				boolean unused = true;
				for(int j = 0; j < fragmentBlocks.size(); ++j)
				{
					if(i == j) continue;
					Block b = fragmentBlocks.get(j);
					Iterator<String> it = b.fragment.variables.iterator();
					while(it.hasNext())
					{
						String v = it.next();
						if(javaBlock.fragment.declarations.contains(v))
						{
							unused = false;
							break;
						}
					}
					if(!unused) break;
				}
				if(unused)
				{
					fragmentBlocks.remove(i);
					i = -1;
				}
			}
		}
		return fragmentBlocks;
	}
	
	/**
	 * Repeatedly moves a pending block into orderedBlocks once every variable it reads is declared
	 * by already ordered blocks (plus, for fragments, the vertex blocks' global declarations) and
	 * no other pending block still declares one of them. One pass that inserts nothing is
	 * tolerated; a second in a row raises an internal error. Example: pending [A declares x, B
	 * reads x], the backward pass skips B and inserts A, and the next pass inserts B.
	 */
	private final void orderBlocks(Array<Block> orderedBlocks, Array<Block> pendingBlocks, boolean vertex)
	{
		boolean noChange = false;
		while(!pendingBlocks.isEmpty())
		{
			int numInsert = 0;
			
			// Move through blocs
			for (int i = pendingBlocks.size() -1 ; i >= 0 ; --i)
			{
				// Iterating backward lets remove(i) run without shifting entries still to be
				// visited.
				Block b = pendingBlocks.get(i);
				
				// Check variable dependancies on declaration
				CodeBlock code = vertex ? b.vertex : b.fragment;
				final Array<String> variables = new Array<String>(code.variables.size());
				variables.addAll(code.variables);
				final Array<String> declarations = new Array<String>();
				if(!vertex)
				{
					// Test for global declarations
					Iterator<Block> it = shaderResources.vertexBlocks.iterator();
					while(it.hasNext())
					{
						Block vb = it.next();
						Block blockAlternative = vb.alternative;
						if(isBlockActif(blockAlternative)) vb = blockAlternative;
						vb.getGlobalDeclarations(this, declarations);
					}
				}
				Iterator<Block> itOrdered = orderedBlocks.iterator();
				while(itOrdered.hasNext())
				{
					Block ob = itOrdered.next();
					ob.getDeclarations(this, declarations, vertex);
				}
				final Array<String> missingDeclarations = new Array<String>();
				Iterator<String> varIt = variables.iterator();
				while(varIt.hasNext())
				{
					String var = varIt.next();
					boolean missing = true;
					Iterator<String> decIt = declarations.iterator();
					while(decIt.hasNext())
					{
						String dec = decIt.next();
						if(dec.equals(var))
						{
							missing = false;
							break;
						}
					}
					if(missing) missingDeclarations.add(var);
				}
				
				boolean ok = missingDeclarations.isEmpty();
				
				// Assert if variable dependancies are included in pending blocks
				varIt = (vertex ? b.vertex : b.fragment).variables.iterator();
				while(varIt.hasNext())
				{
					if(!ok) break;
					String var = varIt.next();
					Iterator<Block> pendingIterator = pendingBlocks.iterator();
					while(pendingIterator.hasNext())
					{
						Block pd = pendingIterator.next();
						if(pd != b && (vertex ? pd.vertex : pd.fragment).declarations.contains(var))
						{
							ok = false;
							break;
						}
					}
				}
				
				if(!ok)
				{
					continue;
				}
				
				++numInsert;
				CodeBlock codeBlock = vertex ? b.vertex : b.fragment;
				if(codeBlock == null) throwInternalError();
				
				// Add ordered block
				orderedBlocks.add(b);
				pendingBlocks.remove(i);
			}
			
			if(numInsert > 0)
			{
				noChange = false;
			}
			// No change, quit the loop
			else
			{
				if(noChange) throwInternalError();
				noChange = true;
			}
		}
	}
	
	/**
	 * Declares each uniform name a block uses once in the interface. It first looks for a matching
	 * userUniforms entry of a collected block, such as a texture unit, and otherwise takes the
	 * entry from the BuiltIn table with the block's conditional. An unknown name is an internal
	 * error.
	 */
	private void collectUniformsAndAttributes(CodeBlock block, ShaderInterface interf, boolean vertex)
	{	
		// Uniform
		Iterator<Map.Entry<String, String>> it;
		Map.Entry<String, String> e;
		it = block.uniforms.entrySet().iterator();
		while(it.hasNext())
		{
			e = it.next();
			String variable = e.getKey();
			String conditional = e.getValue();
			Uniform uniform = interf.findUniform(variable);
			// If not already set
			if(uniform == null)
			{
				// Search for existing code (material uniform).
				Uniform genUniform = null;
				Iterator<Block> blockIt = blocks.iterator();
				blockSearch:
				while(blockIt.hasNext())
				{
					Block b = blockIt.next();
					Block alternative = b.alternative;
					if(isBlockActif(alternative)) b = alternative;
					Iterator<Uniform> genUniformIt = b.userUniforms.iterator();
					while(genUniformIt.hasNext())
					{
						Uniform u = genUniformIt.next();
						if(u.name.equals(variable))
						{
							genUniform = u;
							break blockSearch;
						}
					}
				}
				if(genUniform == null)
				{
					genUniform = null;
					ShaderUniform.BuiltIn[] values = ShaderUniform.BuiltIn.values();
					for(int i = 0 ; i < values.length ; ++i)
					{
						ShaderUniform.BuiltIn genU = values[i];
						 if(genU.name().equals(variable))
						 {
							 genUniform = new Uniform(genU.type, genU.precision, genU.arrayLength, genU.name(), conditional);
							 break;
						 }
					}
					if(genUniform == null) throwInternalError();
				}
				if(genUniform == null || interf.findUniform(genUniform.name) != null || !interf.uniforms.add(genUniform))
				{
					throwInternalError();
				}
			}
			else if(uniform.defineConditional != null)
			{
				// An existing conditional may only be repeated or cleared: a different non-null
				// one is an internal error, and null makes the uniform unconditional. A uniform
				// first declared without a conditional stays unconditional.
				if(conditional != null && !conditional.equals(uniform.defineConditional))
				{
					throwInternalError();
				}
				uniform.defineConditional = conditional;
			}
		}
		// Attribute
		if(vertex)
		{
			// Attributes exist only in the vertex stage and are resolved the same way, with
			// ShaderIn as the fallback table.
			it = block.attributes.entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry<String, String> next = it.next();
				String variable = next.getKey();
				String conditional = next.getValue();
				Attribute attribute = interf.findAttribute(variable);
				// If not already set
				if(attribute == null)
				{
					// Search for existing code (material attribute)
					Attribute genAttribute = null;
					Iterator<Block> blockIt = blocks.iterator();
					blockSearch:
					while(blockIt.hasNext())
					{
						Block b = blockIt.next();
						Block alternative = b.alternative;
						if(isBlockActif(alternative)) b = alternative;
						Iterator<Attribute> genAttributeIt = b.userAttributes.iterator();
						while(genAttributeIt.hasNext())
						{
							Attribute u = genAttributeIt.next();
							if(u.name.equals(variable))
							{
								genAttribute = u;
								break blockSearch;
							}
						}
					}
					if(genAttribute == null)
					{
						genAttribute = null;
						ShaderIn[] values = ShaderIn.values();
						for(int i = 0 ; i < values.length ; ++i)
						{
							ShaderIn genU = values[i];
							 if(genU.name().equals(variable))
							 {
								 genAttribute = new Attribute(genU.type, genU.precision, -1, genU.name(), conditional);
								 break;
							 }
						}
						if(genAttribute == null) throwInternalError();
					}
					if(genAttribute == null || interf.findAttribute(genAttribute.name) != null || !interf.attributes.add(genAttribute))
					{
						throwInternalError();
					}
				}
				else if(attribute.defineConditional != null)
				{
					// Same conditional rule as for uniforms.
					if(conditional != null && !conditional.equals(attribute.defineConditional))
					{
						throwInternalError();
					}
					attribute.defineConditional = conditional;
				}
			}
		}
		//Varying
		Iterator<String> varyingIt = block.varyings.iterator();
		while(varyingIt.hasNext())
		{
			String var = varyingIt.next();
			// Varyings must have been registered through this compiler, and each is added once per
			// interface.
			if(!interf.hasVarying(var))
			{
				Varying v = varyingsByName.get(var);
				if(v == null)
				{
					throwInternalError();
				}
				if(!interf.addVarying(v))
				{
					throwInternalError();
				}
			}
		}
	}
	
	/**
	 * Return the current GLSL version used for shader compilation.
	 *
	 * @return The currently detected GLSL version.
	 */
	public final int getGlslVersion()
	{
		// Returns the version buildShaderCode settled on: the requested version raised to the
		// highest version any block listed.
		return computedGlslVersion;
	}
	
	/**
	 * To be use internally by nodes to generate shader code.
	 * <p>
	 * Return the right GLSL formatted texture2D function according to the GLSL version
	 * used.
	 *
	 */
	public final String texture2DFunc()
	{
		// GLSL 1.30 replaced texture2D with the overloaded texture function. buildShaderCode sets
		// computedGlslVersion before it asks blocks for their code.
		if(computedGlslVersion >= 130) return "texture";
		return "texture2D";
	}
	
	/**
	 * To be use internally by nodes to generate shader code.
	 * <p>
	 * Return the right GLSL formatted textureCube function according to the GLSL version
	 * used.
	 *
	 */
	public final String textureCubeFunc()
	{
		// Same version rule for cube map lookups.
		if(computedGlslVersion >= 130) return "texture";
		return "textureCube";
	}
	
	private final void buildShaderCode()
	{	
		Array<Block> vertexBlocks = new Array<Block>();
		Array<Block> fragmentBlocks = new Array<Block>();
		
		vertexBlocks.addAll(shaderResources.vertexBlocks);
		fragmentBlocks.addAll(shaderResources.fragmentBlocks);
		
		// ======================================
		// FIND NECESSARY CODE, STRUCTURES, ETC
		// ======================================
		
		// Compile information collected in the shader resources
		int glslVersion = this.glslVersion;
		
		// Extensions, structures and functions of each shader
		HashSet<String> vertExtensions, vertStructs, vertFunctions;
		// Sets drop duplicates, so a structure or function string added by several blocks, such as
		// the same light's struct, is emitted once. HashSet order, not block order, decides the
		// order in the output.
		vertExtensions = new HashSet<String>();
		vertStructs = new HashSet<String>();
		vertFunctions = new HashSet<String>();
		
		HashSet<String> fragExtensions, fragStructs, fragFunctions;
		fragExtensions = new HashSet<String>();
		fragStructs = new HashSet<String>();
		fragFunctions = new HashSet<String>();
				
		Iterator<Block> it;
		
		// Compile vertex shader information
		it = vertexBlocks.iterator();
		while (it.hasNext())
		{
			Block next = it.next();
			
			// Versions
			Iterator<Integer> verIt = next.vertex.versions.iterator();
			while (verIt.hasNext())
			{
				int v = verIt.next();
				glslVersion = MathFunc.max(glslVersion, v);
			}
			
			// Extensions
			Iterator<String> extIt = next.vertex.extensions.iterator();
			while (extIt.hasNext())
			{
				String e = extIt.next();
				vertExtensions.add(e);
			}
			
			// Structure
			Iterator<String> structIt = next.vertex.structures.iterator();
			while (structIt.hasNext())
			{
				String s = structIt.next();
				vertStructs.add(s);
			}
			
			// Functions
			Iterator<String> funcIt = next.vertex.functions.iterator();
			while (funcIt.hasNext())
			{
				String f = funcIt.next();
				vertFunctions.add(f);
			}
		}
		
		// Compile fragment shader information
		it = fragmentBlocks.iterator();
		while (it.hasNext())
		{
			Block next = it.next();
			
			// Versions
			Iterator<Integer> verIt = next.fragment.versions.iterator();
			while (verIt.hasNext())
			{
				int v = verIt.next();
				glslVersion = MathFunc.max(glslVersion, v);
			}
			
			// Extensions
			Iterator<String> extIt = next.fragment.extensions.iterator();
			while (extIt.hasNext())
			{
				String e = extIt.next();
				fragExtensions.add(e);
			}
			
			// Structure
			Iterator<String> structIt = next.fragment.structures.iterator();
			while (structIt.hasNext())
			{
				String s = structIt.next();
				fragStructs.add(s);
			}
			
			// Functions
			Iterator<String> funcIt = next.fragment.functions.iterator();
			while (funcIt.hasNext())
			{
				String f = funcIt.next();
				fragFunctions.add(f);
			}
		}
		
		// Set before getCode is called below, so code generation that calls texture2DFunc or
		// textureCubeFunc sees the final version.
		computedGlslVersion = glslVersion;
		
		// ===============
		// COMPILE SHADERS
		// ===============

		StringBuilder vertexBody = new StringBuilder();
		StringBuilder fragmentBody = new StringBuilder();
		
		// Main method header
		vertexBody.append("void main() {");
		vertexBody.append("\n");
		
		// Vertex body
		it = vertexBlocks.iterator();
		while (it.hasNext())
		{
			Block next = it.next();
			// Blocks are emitted in the order orderBlocks produced, each with the stage it was
			// collected for; empty code adds nothing.
			String code = next.vertex.getCode(this, next, blockScopes.get(next));
			if(code.length() > 0)
			{
				vertexBody.append(code);
				vertexBody.append("\n");
			}
		}
		
		vertexBody.append("}");
		vertexBody.append("\n");
		
		// Main method header
		fragmentBody.append("void main() {");
		fragmentBody.append("\n");
		
		// Declared at the top of main, before any block code, so blocks appended below can write
		// it.
		fragmentBody.append(ShaderPrecision.LOWP + " vec4 IXLEDEX_FRAGCOLOR_VALUE;");
		fragmentBody.append("\n");
		
		// Fragment body
		it = fragmentBlocks.iterator();
		while (it.hasNext())
		{
			Block next = it.next();
			final String code = next.fragment.getCode(this, next, blockScopes.get(next));
			if(code.length() > 0)
			{
				fragmentBody.append(code);
				fragmentBody.append("\n");
			}
		}
		// Main method tail
		fragmentBody.append("}");
		fragmentBody.append("\n");
		
		// WRAP BODY WITH ROOT ELEMENTS
		
		StringBuilder vertex = new StringBuilder();
		StringBuilder fragment = new StringBuilder();
		
		// ===================================
		// Begin vertex and fragment shader
		// ===================================
		// Header with version and extension
		
		vertex.append("/*\n * ===================================\n" +
		" * Shader generated by Bonzai Engine\n" +
		" * http://www.engine.example/\n" +
		" * Copyright @ 2007-2017 Sam Example\n" +
		" * ===================================\n" +
		" */\n\n");
		
		fragment.append("/*\n * ===================================\n" +
		" * Shader generated by Bonzai Engine\n" +
		" * http://www.engine.example/\n" +
		" * Copyright @ 2007-2017 Sam Example\n" +
		" * ===================================\n" +
		" */\n\n");
		
		// No #version line is written for 110 or lower; without one, GLSL assumes version 1.10.
		if (glslVersion > 110)
		{
			vertex.append("#version ");
			vertex.append(glslVersion);
			vertex.append("\n");
			vertex.append("\n");
			
			fragment.append("#version ");
			fragment.append(glslVersion);
			fragment.append("\n");
			fragment.append("\n");
		}
		
		// Add precision header
		vertex.append(precisionHeader);
		// The precision header follows #version, which must be the first directive.
		fragment.append(precisionHeader);

		// Compile defines
		
		shaderResources.names.add(MAX_NUM_LIGHTS+" " + (maxLightIndex+1));
		shaderResources.names.add(MAX_NUM_CLIP_PLANES+" " + (maxClipPlaneIndex+1));

		// Add defines to shaders
		
		appendDefines(vertex, shaderResources);
		appendDefines(fragment, shaderResources);


		// Add extensions
		
		Iterator<String> stringIt;
		// Each extension is enabled only where the GLSL compiler defines a macro of the same name,
		// so an unsupported one is skipped instead of failing compilation.
		stringIt = vertExtensions.iterator();
		while (stringIt.hasNext())
		{
			String name = stringIt.next();
			vertex.append("#ifdef ");
			vertex.append(name);
			vertex.append("\n");
			vertex.append("#extension ");
			vertex.append(name);
			vertex.append(" : enable");
			vertex.append("\n");
			vertex.append("#endif");
			vertex.append("\n");
		}
		stringIt = fragExtensions.iterator();
		while (stringIt.hasNext())
		{
			String name = stringIt.next();
			fragment.append("#ifdef ");
			fragment.append(name);
			fragment.append("\n");
			fragment.append("#extension ");
			fragment.append(name);
			fragment.append(" : enable");
			fragment.append("\n");
			fragment.append("#endif");
			fragment.append("\n");
		}

		// Add structures
		
		stringIt = vertStructs.iterator();
		while (stringIt.hasNext())
		{
			String next = stringIt.next();
			vertex.append(next);
			vertex.append("\n");
		}
		stringIt = fragStructs.iterator();
		while (stringIt.hasNext())
		{
			String next = stringIt.next();
			fragment.append(next);
			fragment.append("\n");
		}
		
		
		// ================================================
		// Append all uniform, attribute, varying and 
		// outpout declaration to both vertex and fragment
		// ================================================
		
		// Declaration
		appendDeclarations(vertex, shaderResources.vertexInterface, ShaderScope.Vertex, glslVersion);
		// Declarations follow the defines and structures, so uniform types can name those
		// structures and conditionals can test those defines.
		appendDeclarations(fragment, shaderResources.fragmentInterface,ShaderScope.Fragment, glslVersion);
		
		// Add outputs
		appendOutputs(vertex, vertexBlocks, ShaderScope.Vertex, glslVersion);
		appendOutputs(fragment, fragmentBlocks, ShaderScope.Fragment, glslVersion);
		//======================================
		// Append all function code
		//======================================
		
		stringIt = vertFunctions.iterator();
		// Functions are appended after declarations so they can use uniforms and varyings, and
		// before main.
		while(stringIt.hasNext())
		{
			String next = stringIt.next();
			vertex.append(next);
			vertex.append("\n");
		}
		stringIt = fragFunctions.iterator();
		while(stringIt.hasNext())
		{
			String next = stringIt.next();
			fragment.append(next);
			fragment.append("\n");
		}
		

		// APPEND BODY
		vertex.append("");
		vertex.append(vertexBody.toString());

		fragment.append("");
		fragment.append(fragmentBody.toString());
		
		// TRANSFER GENERATED CODE
		
		vertexShaderCode = vertex.toString();
		fragmentShaderCode = fragment.toString();	
		
	}
	
	// Append #define lines
	private static void appendDefines(StringBuilder builder, ShaderLayout resources)
	{
		// Writes each name as "#define <name>", for example "#define IXLEDEX_MAX_NUM_LIGHTS 3",
		// followed by one blank line when any was written.
		Iterator<String> it = resources.names.iterator();
		while(it.hasNext())
		{
			String next = it.next();
			builder.append("#define ");
			builder.append(next);
			builder.append("\n");
		}
		if(!resources.names.isEmpty())
		{
			builder.append("\n");
		}
	}
		
	// Append uniform, attribute, and varyings declarations
	
	private static void appendDeclarations(StringBuilder builder, ShaderInterface shaderInterface, ShaderScope scope, int glslVersion)
	{
		Iterator<Attribute> attributeIt;
		// Only the vertex shader gets attribute declarations.
		final boolean vertexShader = scope == ShaderScope.Vertex;
		
		// Attributes
		if(vertexShader)
		{
			attributeIt = shaderInterface.attributes.iterator();
			String currentDefine = null;
			while (attributeIt.hasNext())
			{
				Attribute next = attributeIt.next();
				String defineConditional = next.defineConditional;
				// An #ifdef opens whenever a new non-null conditional appears and stays open until
				// a different conditional, an unconditional entry or the end of the list. Entries
				// that share a conditional come out under one #ifdef only when they are next to
				// each other.
				if(!Objects.equals(defineConditional, currentDefine))
				{
					if(currentDefine != null)
					{
						builder.append("#endif");
						builder.append("\n");
					}
					if(defineConditional != null)
					{
						builder.append("#ifdef ");
						builder.append(defineConditional);
						builder.append("\n");
					}
					currentDefine = defineConditional;
				}
				builder.append(next.code(glslVersion, scope));
				builder.append("\n");
			}
			if(currentDefine != null)
			{
				builder.append("#endif");
				builder.append("\n");
			}
			if(!shaderInterface.attributes.isEmpty()) builder.append("\n");
		}
		
		// Uniforms
		Iterator<Uniform> uniformIt = shaderInterface.uniforms.iterator();
		String currentDefine = null;
		while (uniformIt.hasNext())
		{
			Uniform next = uniformIt.next();
			String defineConditional = next.defineConditional;
			// A uniform without precision is not emitted; only LightMaterial uniforms may lack it,
			// and any other raises IllegalStateException. Emitted uniforms follow the same #ifdef
			// grouping as attributes.
			if (next.precision != null)
			{
				if(!Objects.equals(defineConditional, currentDefine))
				{
					if(currentDefine != null)
					{
						builder.append("#endif");
						builder.append("\n");
					}
					if(defineConditional != null)
					{
						builder.append("#ifdef ");
						builder.append(defineConditional);
						builder.append("\n");
					}
					currentDefine = defineConditional;
				}
				builder.append(next.code(glslVersion, scope));
				builder.append("\n");
			}
			else if(next.type != ShaderType.LightMaterial)
			{
				throw new IllegalStateException();
			}
		}
		if(currentDefine != null)
		{
			builder.append("#endif");
			builder.append("\n");
		}
		
		if(!shaderInterface.uniforms.isEmpty()) builder.append("\n");
		
		// Varying
		Iterator<Varying> varyingIt = shaderInterface.varyings.iterator();
		// Varyings are never conditional; each Varying formats its own declaration for the version
		// and stage.
		while (varyingIt.hasNext())
		{
			Varying next = varyingIt.next();
			builder.append(next.code(glslVersion, scope));
			builder.append("\n");
		}
		if(!shaderInterface.varyings.isEmpty()) builder.append("\n");
	}
	
	// Append outputs
	private static void appendOutputs(StringBuilder builder, Array<Block> blocks, ShaderScope scope, int glslVersion)
	{
		int count = 0;
		Iterator<Block> blockIt = blocks.iterator();
		while(blockIt.hasNext())
		{
			Block b = blockIt.next();
			Iterator<Output> outputIt;
			outputIt = (scope == ShaderScope.Vertex ? b.vertex : b.fragment).outputs.iterator();
			while(outputIt.hasNext())
			{
				Output o = outputIt.next();
				// The gl_ prefix is reserved for GLSL built-ins, which need no declaration.
				if(o.name.startsWith("gl_"))
				{
					continue;
				}
				builder.append(o.code(glslVersion, scope));
				builder.append("\n");
				++count;
			}
		}
		if(count > 0) builder.append("\n");
	}

	/**
	 * A null alternative is never active.
	 */
	protected final boolean isBlockActif(Block alternative)
	{
		if(alternative != null && activeBlocks.contains(alternative)) return true;
		return false;
	}
	
	// TOOLS METHODS
	
	private static final void throwInternalError()
	{
		throw new CompilerException("Internal error");
	}
	
	// ===============
	// GRAPH HANDLING
	// ===============
		
	public final String getInputVariableName(GraphNode node, int inputIndex, boolean optional)
	{
		// An unconnected input yields null when optional; otherwise it raises
		// MissingInputException naming the node and index.
		GraphNode input = node.getInput(inputIndex).getConnection();
		if (input == null)
		{
			if(optional) return null;
			else throw new MissingInputException(node, inputIndex);
		}
		return getOutputVariableName(input);
	}
	
	public final String getOutputVariableName(GraphNode node)
	{
		return nameFor(node);
	}
	
	/**
	 * Names are "l" plus the map size at first request and stay with the object: the first object
	 * gets l0, the next l1. Entries are never removed, so a name is never reused.
	 */
	private final String nameFor(Object o)
	{
		if(o == null) throwInternalError();
		
		String varName = outputNames.get(o);
		if(varName == null)
		{
			varName = "l"+outputNames.size();
			outputNames.put(o, varName);
		}

		return varName;
	}
	
	public final Variable getInputVariable(GraphNode node, int inputIndex, boolean optional)
	{
		GraphNode input = node.getInput(inputIndex).getConnection();
		if (input == null)
		{
			if(optional) return null;
			else throw new MissingInputException(node, inputIndex);
		}
		return getOutputVariable(input);
	}
	
	public final Variable getOutputVariable(GraphNode node)
	{
		return findVariable(node);
	}
	public final Variable getVariable(Block object)
	{
		return findVariable(object);
	}
	
	/**
	 * Lookup only: a missing variable is an internal error, so a block or node must create its
	 * variable before others read it.
	 */
	private final Variable findVariable(Object o)
	{
		Variable var = variablesByObject.get(o);
		if(var == null) throwInternalError();
		return var;
	}
	
	public final Variable getOrCreateVariable(Block o, ShaderType type, ShaderPrecision p)
	{
		Variable v = getOrCreateVariableFor(o, type, p);
		return v;
	}
	
	public final Variable getOrCreateOutputVariable(GraphNode o, ShaderType type, ShaderPrecision p)
	{
		Variable v = getOrCreateVariableFor(o, type, p);
		return v;
	}
	
	/**
	 * The first call fixes type and precision; later calls for the same object return that
	 * Variable unchanged even when given different ones. The name comes from nameFor, so it
	 * matches getOutputVariableName.
	 */
	private final Variable getOrCreateVariableFor(Object o, ShaderType type, ShaderPrecision p)
	{
		Variable var = variablesByObject.get(o);
		if(var == null)
		{
			var = new Variable(nameFor(o), type, p);
			variablesByObject.put(o, var);
		}

		return var;
	}
	
	// ==========================
	// LIGHT AND CLIP PLANE UTILS
	// ==========================
	
	public final void registerLight(int index)
	{
		// Keeps the highest index: registering 1 and then 0 leaves 1.
		maxLightIndex = MathFunc.max(maxLightIndex, index);
	}
	
	public final void registerClippingPlane(int index)
	{
		maxClipPlaneIndex = MathFunc.max(maxClipPlaneIndex, index);
	}
	
	
	// ========
	// VARYINGS
	// ========
	
	
	public final Varying getVarying(ShaderIn in, ShaderType type, ShaderPrecision precision, int length)
	{
		// Derives the name from the ShaderIn constant, so "uv" becomes "vUv", and reuses an
		// existing equal varying of that name.
		String name = in.name();
		name = "v" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		return getOrCreateVarying(name, type, precision, length);
	}
	
	public final Varying createVarying(ShaderType type, ShaderPrecision precision, int length)
	{
		return getOrCreateVarying(createVaryingName(), type, precision, length);
	}
	
	public final String createVaryingName()
	{
		// Counting starts at the number of registered varyings and skips names already handed out,
		// so with v0 to v2 taken the next name is v3.
		String name;
		int v = varyingsByName.size();
		do
		{
			name = "v" + v;
			++v;
		}
		while(usedVaryingNames.contains(name));
		usedVaryingNames.add(name);
		return name;
	}

	/**
	 * Unlike getOrCreateVarying, replaces a differing varying of the same name, also in both
	 * shader interfaces.
	 */
	public final Varying setVarying(String name, ShaderType type, ShaderPrecision precision, int length)
	{
		return putVarying(name, type, precision, length, true);
	}
	
	protected final Varying getOrCreateVarying(String name, ShaderType type, ShaderPrecision precision, int length)
	{
		return putVarying(name, type, precision, length, false);
	}
	
	/**
	 * An equal existing varying is returned as is; a different one is an internal error unless
	 * force is set.
	 */
	private final Varying putVarying(String name, ShaderType type, ShaderPrecision precision, int length, boolean force)
	{
		Varying oldV = varyingsByName.get(name);
		Varying newV = new Varying(type, precision, length, name, null);
		if(oldV == null)
		{			
			varyingsByName.put(name, newV);
		}
		else if(!oldV.equals(newV))
		{
			if(!force) throwInternalError();
			varyingsByName.put(name, newV);
			if(shaderResources.vertexInterface.hasVarying(name))
			{
				shaderResources.vertexInterface.replaceVarying(name, newV);
			}
			if(shaderResources.fragmentInterface.hasVarying(name))
			{
				shaderResources.fragmentInterface.replaceVarying(name, newV);
			}
		}
		else
		{
			newV = oldV;
		}
		return newV;
	}
	
	
	// ========
	// TEXTURES
	// ========
	
	public final String getTexture2DUnit(Block block, com.ixledex.material.Map.MapType channel)
	{
		// Records the uniform in the block's userUniforms, where collectUniformsAndAttributes
		// finds it, and returns its name. Channels without a 2D sampler here return null and
		// record nothing.
		Uniform uniform = null;
		switch(channel)
		{
			case Diffuse:
				uniform = diffuseUniform;
			break;
			case Diffuse2:
				uniform = diffuse2Uniform;
			break;
			case Normal:
				uniform = normalUniform;
			break;
			case Height:
				uniform = heightUniform;
			break;
			case Opacity:
				uniform = opacityUniform;
			break;
			case Reflect:
				uniform = reflectUniform;
			break;
			case Refract:
				uniform = refractUniform;
			break;
			case Specular:
				uniform = specularUniform;
			break;
			case Emission:
				uniform = emissionUniform;
			break;
			case Lightmap:
				uniform = lightmapUniform;
			break;
			default:
			break;
		}
		if(uniform == null) return null;
		block.userUniforms.add(uniform);
		return uniform.name;
	}
	
	public final String getTexture3DUnit(Block block, com.ixledex.material.Map.MapType channel)
	{
		// Only Diffuse, Reflect and Refract have cube samplers; any other channel returns null.
		Uniform uniform = null;
		switch(channel)
		{
			case Diffuse:
				uniform = diffuseCubeUniform;
			break;
			case Reflect:
				uniform = reflectCubeUniform;
			break;
			case Refract:
				uniform = refractCubeUniform;
			break;
			default:
			break;
		}
		if(uniform == null) return null;
		block.userUniforms.add(uniform);
		return uniform.name;
	}
	
	/**
	 * To be used internally by nodes to generate shader code.
	 * <p>
	 * Implicitly convert any GLSL vector/float type to the desire one if possible, throw an exception otherwise.
	 *
	 */
	public final String impliciteConversion(ShaderType type, Variable var2)
	{
		String value = null;
		// Widens to the target type: a float f to vec4 gives vec4(vec3(f), 1.0), and a vec2 v to
		// vec3 gives vec3(v, 0.0). Narrowing, or any target other than vec3 or vec4, throws
		// CompilerException.
		if (type == ShaderType.vec4)
		{
			switch (var2.type)
			{
				case Float:
					value = "vec4(vec3(" + var2 + "), 1.0)";
					break;
				case vec2:
					value = "vec4(" + var2 + ", 0.0, 1.0)";
					break;
				case vec3:
					value = "vec4(" + var2 + ", 1.0)";
					break;
				case vec4:
					value = var2.name;
					break;
				default:
					break;
			}
		}
		else if (type == ShaderType.vec3)
		{
			switch (var2.type)
			{
				case Float:
					value = "vec3(" + var2 + ")";
					break;
				case vec2:
					value = "vec3(" + var2 + ", 0.0)";
					break;
				case vec3:
					value = var2.name;
					break;
				default:
					break;
			}
		}
		
		if(value == null)
		{
			throw new CompilerException("Implicit conversion from " + var2.type + " " + type + " not supported.");
		}
		
		return value;
	}
	
	public final boolean isGenType(Variable input)
	{
		// True only for the scalar and vector float types.
		switch(input.type)
		{
			case Float:
			case vec2:
			case vec3:
			case vec4:
				return true;
			default:
				return false;
		}
	}
	
	public final static void assignCodeWithScope(GraphNode node, Block block, CodeBlock code, ShaderScope scope)
	{
		// Only Vertex and Fragment are concrete stages; any other scope raises
		// WrongShaderScopeException for the node.
		switch (scope)
		{
			case Vertex:
				block.vertex = code;
				break;
			case Fragment:
				block.fragment = code;
				break;
			default:
				throw new WrongShaderScopeException(node);
		}
	}
	
	// NORMAL * TBN
	
	private final Variable getTbnVariable()
	{
		// Set in the constructor before any block that reads it.
		if(tbnVariable == null) throw new RuntimeException();
		return tbnVariable;
	}
	
	// LIGHT BLOCK UTILS
	
	private final Block buildLightDirMvVert(int index)
	{
		// Computes the eye-space light vector as vec3(pos) - P * pos.w. With w = 0 the result is
		// the light position itself, used as a direction. With w = 1 it is the vector from the
		// vertex to the light: a light at (0,0,0,1) and P = (0,0,-5) give (0,0,5).
		Block b = new Block();
		ShaderPrecision p = V_P;
		Variable output = getOrCreateVariable(b, ShaderType.vec3, p);
		CodeBlock vertexBlock;
		vertexBlock = new CodeBlock("\t"+output.declaration()+" = vec3(lightMaterial"+index+"_position) - "
			+ ""+vMvVertVar+" * lightMaterial"+index+"_position.w;\n");
		vertexBlock.dependsOn(this, vEyeMvVert);
		// Structure and uniform are added per light index; identical struct strings collapse in
		// buildShaderCode.
		vertexBlock.structures.add(BuiltInStruct.lightMaterialStruct(index).structCode);
		vertexBlock.uniforms.put(ShaderUniform.BuiltIn.lightMaterial(index).name(), null);
		vertexBlock.declarations.add(output.name);
		b.vertex = vertexBlock;
				
		return b;
	}
	
	private final Block buildLightDirMv(int index)
	{
		// Carries the vertex light vector to the fragment stage through a new varying.
		Block b = new Block();
		Variable input = getVariable(lightsDirMvVert[index]);
		Varying varying = createVarying(input.type, input.precision, -1);
		Variable output = getOrCreateVariable(b, input.type, input.precision);
		CodeBlock vertexBlock, fragmentBlock;
		vertexBlock = new CodeBlock("\t"+varying.name+" = "+input+";\n");
		vertexBlock.dependsOn(this, lightsDirMvVert[index]);
		vertexBlock.varyings.add(varying.name);
		fragmentBlock = new CodeBlock("\t"+output.declaration()+" = "+varying.name+";\n");
		fragmentBlock.variables.add(varying.name);
		fragmentBlock.declarations.add(output.name);
		b.vertex = vertexBlock;
		b.fragment = fragmentBlock;

		return b;
	}
	
	
	/**
	 * Fragment-only copy of lightsDirMv's value. Its alternative does not use lightsDirMv: it
	 * writes its own varying from the vertex light vector rotated by TBN, so with bump mapping the
	 * fragment stage gets the tangent-space light vector.
	 */
	private final Block buildLightDirEye(int index)
	{
		// Fragment position
		Block b = new Block();
		Variable input = getVariable(lightsDirMv[index]);
		Variable output = getOrCreateVariable(b, input.type, input.precision);
		CodeBlock fragmentBlock;
		fragmentBlock = new CodeBlock("\t"+output.declaration()+" = "+input+";\n");
		fragmentBlock.dependsOn(this, lightsDirMv[index]);
		fragmentBlock.declarations.add(output.name);
		// Bump map alternative
		Block b2 = new Block();
		input = getVariable(lightsDirMvVert[index]);
		Varying varying = createVarying(input.type, input.precision, -1);
		CodeBlock vertexBlock;
		vertexBlock = new CodeBlock("\t"+varying.name+" = "+input+";\n"
				+ "\t"+varying.name+" *= "+getTbnVariable()+";\n");
		vertexBlock.dependsOn(this, lightsDirMvVert[index]);
		vertexBlock.variables.add(getTbnVariable().name);
		vertexBlock.varyings.add(varying.name);
		CodeBlock fragmentBlock2;
		fragmentBlock2 = new CodeBlock("\t"+output.declaration()+" = "+varying.name+";\n");
		fragmentBlock2.variables.add(varying.name);
		fragmentBlock2.declarations.add(output.name);
		b2.vertex = vertexBlock;
		b2.fragment = fragmentBlock2;
		b.fragment = fragmentBlock;
		b.alternative = b2;

		return b;
	}
	
	
	
	private final Block buildHalfVectorMvVert(int index)
	{
		Block b = new Block();
		Variable in = getVariable(lightsDirMvVert[index]);
		Variable output = getOrCreateVariable(b, ShaderType.vec3, V_P);
		CodeBlock vertexBlock;
		// Unnormalized half vector: the light direction plus the view direction, since
		// -normalize(P) points from the vertex toward the eye.
		vertexBlock = new CodeBlock("\t"+output.declaration()+" = normalize("+in+") - normalize("+vMvVertVar+");\n");
		vertexBlock.dependsOn(this, lightsDirMvVert[index]);
		vertexBlock.dependsOn(this, vEyeMvVert);
		vertexBlock.declarations.add(output.name);
		b.vertex = vertexBlock;

		return b;
	}
	
	private final Block buildHalfVectorEyeFrag(int index)
	{
		Block b = new Block();
		Variable input = getVariable(halfVectorsMvVert[index]);
		Varying varying = createVarying(input.type, input.precision, -1);
		Variable output = getOrCreateVariable(b, varying.type, varying.precision);
		CodeBlock vertexBlock;
		vertexBlock = new CodeBlock("\t"+varying.name+" = "+input+";\n");
		vertexBlock.dependsOn(this, halfVectorsMvVert[index]);
		vertexBlock.varyings.add(varying.name);
		CodeBlock fragmentBlock;
		fragmentBlock = new CodeBlock("\t"+output.declaration()+" = "+varying.name+";\n");
		fragmentBlock.variables.add(varying.name);
		fragmentBlock.declarations.add(output.name);
		b.vertex = vertexBlock;
		b.fragment = fragmentBlock;
		// Bump map alternative		
		Block alternative = b.withCode(b.vertex.getCode(this, b, null)+"\t"+varying.name+" *= "+getTbnVariable()+";\n", b.fragment.getCode(this, b, null));
		alternative.vertex.variables.add(getTbnVariable().name);
		b.alternative = alternative;

		return b;
	}
}
