/*
 * Turns material settings into shader programs by building a node graph and compiling it into
 * vertex and fragment code. The model and material entry points walk every material and every
 * registered surface type, ask each surface type to create a shader from the material's default
 * surface, and install the result on that surface. The ShaderParam entry point builds the graph
 * while recording each optional feature it uses, then packs those features into a hex key under
 * which the asset manager's materials cache shaders. Code is compiled only on a cache miss, but
 * the graph is always built because the key comes from building it. Skydome and signed-distance
 * font shaders are compiled from small fixed graphs and are not cached.
 */
package com.ixledex.shader;

import com.ixledex.IxleDex;
import com.ixledex.io.log.Log;
import com.ixledex.material.ISurface;
import com.ixledex.material.ISurfaceType;
import com.ixledex.material.Map.MapType;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.nodes.AlphaTest;
import com.ixledex.material.graph.nodes.BuiltInUniform;
import com.ixledex.material.graph.nodes.ClippingPlane;
import com.ixledex.material.graph.nodes.ConstantFloat;
import com.ixledex.material.graph.nodes.ConstantVec3;
import com.ixledex.material.graph.nodes.Cubemap;
import com.ixledex.material.graph.nodes.CustomUniform;
import com.ixledex.material.graph.nodes.Derivative;
import com.ixledex.material.graph.nodes.FaceSide;
import com.ixledex.material.graph.nodes.FieldConcatenate;
import com.ixledex.material.graph.nodes.FieldGetter;
import com.ixledex.material.graph.nodes.FieldOp;
import com.ixledex.material.graph.nodes.MathFunction;
import com.ixledex.material.graph.nodes.ObjectSpaceNormal;
import com.ixledex.material.graph.nodes.Parallax;
import com.ixledex.material.graph.nodes.PerPixelLighting;
import com.ixledex.material.graph.nodes.PerVertexLighting;
import com.ixledex.material.graph.nodes.PixelNormal;
import com.ixledex.material.graph.nodes.PixelPosition;
import com.ixledex.material.graph.nodes.PixelUv;
import com.ixledex.material.graph.nodes.SignedDistance;
import com.ixledex.material.graph.nodes.Spheremap;
import com.ixledex.material.graph.nodes.TangentSpace;
import com.ixledex.material.graph.nodes.TbnMatrix;
import com.ixledex.material.graph.nodes.Texture2d;
import com.ixledex.material.graph.nodes.TextureCube;
import com.ixledex.material.graph.nodes.ToonLighting;
import com.ixledex.material.graph.nodes.VertexPixelColor;
import com.ixledex.material.graph.nodes.VertexPosition;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureUncompress;
import com.ixledex.util.Array;

/**
 * Generates material shaders from material graphs.
 */
public final class ShaderGenerator {

	/**
	 * The normal macro maps src.xy from the 0..1 range to -1..1 and rebuilds a unit vector from
	 * those two values. For example, src (0.5, 0.5) gives nXy (0,0), nF 0 and dst (0,0,1), and src
	 * (0.8536, 0.5) gives nXy (0.7071,0), nF 0.5 and dst (1,0,0). These pairs match the mrt normal
	 * encoding in buildGraph.
	 */
	public static final String N_DECOMPRESS_DEFINE=
			"#define N_DECOMPRESS(dst,src) \\\n"+
			"{vec2 nXy = vec2(src) * 2.0 - 1.0; \\\n"+
			"float nF = dot(nXy, nXy); \\\n"+
			"dst = vec3(sqrt(nF * -4.0 + 4.0) * nXy, nF * -2.0 + 1.0);}\n"+
			"#define VZ_DECOMPRESS(src) "+" src.z\n";
	
	/**
	 * Every branch of buildGraph and the fast flag of generateSDFont read this configuration; the
	 * static skydome generator does not.
	 */
	public final ShaderGeneratorConfig config;

	public ShaderGenerator(ShaderGeneratorConfig config){
		this.config = config;
	}
	
	/**
	 * Generate shaders for all materials of the model and its children.
	 */
	public final void generate(Model m){
		generate(m, true);
	}

	/**
	 * Generate shaders for the materials of the model, and of its children if recursive.
	 */
	public final void generate(Model m, boolean recursive){
		// Results are OR-ed across all materials so onMaterialChanged fires at most once for this
		// model, after the loop, and not once per material.
		boolean changed = false;

		for(int i=0; i<m.getNumMaterials(); i++){
			MaterialStandard mat = m.getMaterial(i);
			changed |= generate(m.assets, mat);
		}
		if(changed){
			m.assets.onMaterialChanged(m, null);
		}
		
		// Each child is cast to Model and handled by its own call, so each child gets its own
		// change notification.
		if(recursive) for(int i=0; i<m.getNumChilds(); i++){
			generate((Model)m.getChilds().get(i), recursive);
		}
	}
	
	/**
	 * Generate shaders for multisurface material.
	 * @return true if some shader has been set to a different Shader.
	 */
	public final boolean generate(AssetManager am, MaterialStandard mat){
		boolean changed = false;
		IxleDex mn = IxleDex.get();
		SurfaceStandard surfaceD = mat.getSurfaceDefault();
		
		for(String surfaceTypeId : mn.getSurfaceTypeNames()){
			ISurfaceType surfaceType = mn.getSurfaceType(surfaceTypeId);
			ISurface surface = mat.getOrCreateSurface(surfaceTypeId);
			
			// A null result leaves the surface's current shader in place and does not affect the
			// return value.
			MaterialShader s = surfaceType.createShader(am, this, surfaceD);
			if(s!=null){
				// This is a reference comparison taken before setShader. Getting back the same
				// cached MaterialShader counts as no change.
				changed |= surface.getShader() != s;
				surface.setShader(s);
				// release shader acquired by ISurfaceType.createShader()
				s.release();
			}
		}

		return changed;
	}
	
	/**
	 * Returns a shader for the given parameters, reused from the
	 * asset manager when one with the same features exists.
	 * @param m asset manager holding the materials, may be null
	 */
	public final MaterialShader generate(AssetManager m, ShaderParam param){
		// A non-null manager without a materials registry is rejected before any work is done. A
		// null manager is allowed and skips caching.
		if(m!=null && m.materials==null) throw new IllegalArgumentException("Missing AssetManager.materials");
		Array<ShaderFeature> features = new Array<ShaderFeature>();
		// The graph is built before the cache lookup because the key is derived from the features
		// that building the graph records.
		MaterialGraph graph = buildGraph(param, features);
		
		String featureKey = featureKey(features);
		MaterialShader surfaceShRef = null;
		if(m!=null) surfaceShRef = m.materials.useShader(featureKey);
		if(surfaceShRef==null){
			// On a miss the new shader is registered with the manager's materials, or with no
			// manager it is marked used directly. The shader code is set only after that, from a
			// fresh compile.
			surfaceShRef = new MaterialShader(m, featureKey);
			if(m!=null) m.materials.use(surfaceShRef);
			else surfaceShRef.use();
			
			Shader shader = compileShader(graph, featureKey);
			surfaceShRef.set(
					shader.getVertexCode(),
					shader.getFragmentCode());
		}
		return surfaceShRef;
	}
	
	private final MaterialGraph buildGraph(ShaderParam param, Array<ShaderFeature> features){
		// mrt always turns lighting off, and noMaterial turns off both lighting and two-sided
		// handling. pixelLighting and noLightingColor are settled by the lighting switch below.
		boolean mrt = param.mrt,
				mrtDer = param.mrtDerivatives,
				lighting = !param.noMaterial && !mrt && param.lighting,
				twoSided = !param.noMaterial && param.twoSided,
				useDiffuseMapAlpha = param.diffuseMapAlpha,
				pixelLighting = false,
				noLightingColor = true;
		MapList maps = param.maps;
		boolean fast = false;
		// The assignment both stores config.fast and tests it. Fast mode adds a feature bit and
		// turns off parallax and most lighting terms.
		if(fast = config.fast){
			features.add(ShaderFeature.fast);
		}
		// lighting algorithms replace the no-lighting color
		if(lighting && config.maxNumLights>0) switch(config.lightingAlgo){
		case PerVertex:
			noLightingColor = false;
			break;
		case PerPixel:
			noLightingColor = false;
			pixelLighting = true;
			break;
		case ToonShading:
			noLightingColor = false;
			break;
		default:
			break;
		}
		
		// helpers
		PixelPosition pixelPos = new PixelPosition();
		// Parallax may replace this node, so every texture sampled later uses the displaced
		// coordinates. Parallax must therefore stay ahead of all map lookups.
		GraphNode pixelUv = new PixelUv();
		GraphNode pixelNormal = new PixelNormal();
		GraphNode pixelNormalized = MathFunction.normalize.create(pixelPos);
		
		/**
		 * alpha start from material.alpha
		 */
		GraphNode alpha,
			outColor = null,
			alphaPremult;
		// alpha keeps the original uniform node, so a later identity check can tell whether any
		// factor was multiplied into alphaPremult.
		alpha = alphaPremult = new CustomUniform(ShaderUniform.BuiltIn.materialAlpha);
		
		/**
		 * outColor start from global ambient light
		 * or pixel color
		 * or any material color.
		 */
		
		FieldGetter specularIntensity = null;
		// normal maps
		if(!param.noMaterial && maps!=null && (pixelLighting || mrt)){
			if(pixelLighting && config.parallaxMapping && maps.hasActiveMap(MapType.Height) && !fast){
				features.add(ShaderFeature.parallax);
				Parallax parallax = new Parallax();
				parallax.connect(0, pixelUv);
				pixelUv = parallax;
			}
			if(config.normalMapping && maps.hasActiveMap(MapType.Normal)){
				features.add(ShaderFeature.normalMap);
				Texture2d normal = new Texture2d(MapType.Normal, pixelUv);
				TextureUncompress nUnc = TextureUncompress.normal;
				TextureID t;
				// The uncompress mode defaults to normal. Two texture formats select the alpha
				// variant and one selects the green variant, each with its own feature bit. A null
				// texture ID keeps the default.
				if((t=maps.get(MapType.Normal).getTextureID()) != null){
					switch(t.getFormat()){
					case 34871:
					case 35954:
						features.add(ShaderFeature.normalMapGenZAl);
						nUnc = TextureUncompress.normalAl;
						break;
					case 36285:
						features.add(ShaderFeature.normalMapGenZGr);
						nUnc = TextureUncompress.normalGr;
						break;
					}
				}
				normal.setTextureUncompress(nUnc);
				GraphNode normalV = new FieldGetter(normal, "xyz");
				if(config.objectSpaceNormapMap){
					features.add(ShaderFeature.objectSpace);
					ObjectSpaceNormal objectSpace = new ObjectSpaceNormal();
					objectSpace.connect(0, normalV);
					pixelNormal = objectSpace;
					// Object-space normals cannot be combined with mrt: this throws after the
					// feature has already been recorded.
					if(mrt) throw new RuntimeException();
					// does not use TBN for now
				}else{
					features.add(ShaderFeature.tangentSpace);
					TangentSpace tangentSpace = new TangentSpace();
					tangentSpace.connect(0, normalV);
					pixelNormal = tangentSpace;
					if(mrt){
						// For mrt the tangent-space normal is transformed by the TBN matrix and
						// renormalized, giving a normal in the space the mrt encoding below
						// expects.
						TbnMatrix tbn = new TbnMatrix();
						pixelNormal = MathFunction.multiply.create(tbn, pixelNormal);
						pixelNormal = MathFunction.normalize.create(pixelNormal);
					}
				}
			}
			
			if(config.specularMapping && maps.hasActiveMap(MapType.Specular)){
				features.add(ShaderFeature.specularMap);
				Texture2d specularMap = new Texture2d(MapType.Specular, pixelUv);
				// Only the red channel is used as specular intensity. It feeds per-pixel lighting
				// input 1 and, under mrt, is appended to the color output.
				specularIntensity = new FieldGetter(specularMap, "r");
			}else{
				specularIntensity = null;
			}
			
		}
		
		// lighting
		if(lighting){
			// begin computation from global ambient light
			BuiltInUniform globalAmbient = new BuiltInUniform();
			globalAmbient.setBuiltIn(ShaderUniform.BuiltIn.globalAmbient);
			outColor = globalAmbient;
			
			// Light indices run from 0 to maxNumLights-1. The *LightingFor lookups accept only 0
			// to 3, so more than four lights with a real algorithm throws at index 4.
			for(int i=0; i<config.maxNumLights; i++){
				
				GraphNode c;
				switch(config.lightingAlgo){
				case None:
					c = null;
					break;
				case PerVertex:{
					features.add(ShaderFeature.vertexLightingFor(i));
					PerVertexLighting v;
					// matTwoSided may be added once per light, which is harmless because the key
					// ORs bits.
					if(twoSided) features.add(ShaderFeature.matTwoSided);
					(v = new PerVertexLighting()).setTwoSided(twoSided);
					v.setLightIndex(i);
					v.setAmbient(!fast);
					v.setDiffuse(true);
					v.setSpecular(!fast);
					v.setAttenuateDistance(!fast);
					v.setAttenuationFunction(config.lightAttenuationFunction);
					v.setAttenuateSpot(!fast);
					c = v;
				}break;
				case PerPixel:{
					features.add(ShaderFeature.pixelLightingFor(i));
					PerPixelLighting ppl;
					if(twoSided) features.add(ShaderFeature.matTwoSided);
					(ppl = new PerPixelLighting()).connect(0, pixelNormal);
					// Input 1 is connected only when a specular map exists; otherwise the node is
					// left without it.
					if(specularIntensity!=null) ppl.connect(1, specularIntensity);
					ppl.setTwoSided(twoSided);
					ppl.setLightIndex(i);
					ppl.setAmbient(!fast);
					ppl.setDiffuse(true);
					ppl.setSpecular(!fast);
					ppl.setAttenuateDistance(!fast);
					ppl.setAttenuationFunction(config.lightAttenuationFunction);
					ppl.setAttenuateSpot(!fast);
					c = ppl;
				}break;
				case ToonShading:{
					features.add(ShaderFeature.toonLightingFor(i));
					ToonLighting v;
					if(twoSided) features.add(ShaderFeature.matTwoSided);
					(v = new ToonLighting()).connect(0, pixelNormal);
					v.setTwoSided(twoSided);
					v.setLightIndex(i);
					v.setAmbient(!fast);
					v.setAttenuateDistance(!fast);
					v.setAttenuationFunction(config.lightAttenuationFunction);
					v.setAttenuateSpot(!fast);
					c = v;
				}break;
				default:
					c = null;
					break;
				}
				
				if(c!=null){
					// Contributions are summed onto the ambient base. For example, two lights give
					// add(add(globalAmbient, L0), L1).
					outColor = MathFunction.add.create(outColor, c);
				}
			}
		}
		
		// material color chosen without lighting; maps replace it instead of modulating it
		GraphNode sourceColor = null;
		
		// begin computation from one of
		// - pixel color
		// - any material color (ambient, diffuse, specular, emission)
		if(noLightingColor){
			// Vertex color takes priority. Its alpha is folded into alphaPremult and its rgb
			// becomes the base color.
			if(param.vertexColor){
				features.add(ShaderFeature.vertexColor);
				VertexPixelColor vertexColor = new VertexPixelColor();
				GraphNode vertexColorAlpha = new FieldGetter(vertexColor, "a");
				alphaPremult = MathFunction.multiply.create(alphaPremult, vertexColorAlpha);
				outColor = new FieldGetter(vertexColor, "rgb");
			}else if(!param.noMaterial && !param.uniformColor){
				switch(config.noLightingColorSource){
				case Black: outColor = new ConstantVec3(new Vec3(0, 0, 0)); break;
				case White: outColor = new ConstantVec3(new Vec3(1, 1, 1)); break;
				case MaterialAmbiant:{
					features.add(ShaderFeature.materialAmbiant);
					CustomUniform ambient = new CustomUniform(ShaderUniform.BuiltIn.materialAmbiant);
					outColor = ambient;
				}break;
				case MaterialDiffuse:{
					features.add(ShaderFeature.materialDiffuse);
					CustomUniform diffuse = new CustomUniform(ShaderUniform.BuiltIn.materialDiffuse);
					outColor = diffuse;
				}break;
				case MaterialSpecular:{
					features.add(ShaderFeature.materialSpecular);
					CustomUniform specular = new CustomUniform(ShaderUniform.BuiltIn.materialSpecular);
					outColor = specular;
				}break;
				case MaterialEmission:{
					features.add(ShaderFeature.materialEmission);
					CustomUniform emission = new CustomUniform(ShaderUniform.BuiltIn.materialEmission);
					outColor = emission;
				}break;
				default:
					break;
				}
				// sourceColor holds the exact base node, so the diffuse, refraction and reflection
				// steps can test identity and replace it instead of combining with it. With vertex
				// or uniform color, sourceColor stays null and those maps always combine.
				sourceColor = outColor;
			}else{
				// Reached when noMaterial or uniformColor is set, so the color comes entirely from
				// the uniform color value.
				features.add(ShaderFeature.uniformColor);
				CustomUniform uniColor = new CustomUniform(ShaderUniform.BuiltIn.uniformColor);
				outColor = uniColor;
			}
		}
		
		// blend with lightmap
		if(!param.noMaterial && maps!=null){
			// combine RGB
			if(!mrt && config.lightmap && maps.hasActiveMap(MapType.Lightmap)){
				features.add(ShaderFeature.lightmap);
				Texture2d lightmap = new Texture2d(MapType.Lightmap, pixelUv);
				GraphNode lightmapColor = new FieldGetter(lightmap, "rgb");
				outColor = MathFunction.add.create(outColor, lightmapColor);
			}
			
			// combine RGB
			if(!mrt && config.emissionMapping && maps.hasActiveMap(MapType.Emission)){
				features.add(ShaderFeature.emissionMap);
				Texture2d emission = new Texture2d(MapType.Emission, pixelUv);
				GraphNode emissionColor = new FieldGetter(emission, "rgb");
				outColor = MathFunction.add.create(outColor, emissionColor);
			}
			
			// diffuse
			if(config.diffuseMapping && maps.hasActiveMap(MapType.Diffuse)){
				features.add(ShaderFeature.diffuseMap);
				
				GraphNode diffuse = new Texture2d(MapType.Diffuse, pixelUv);
				if(config.diffuse2Mapping && maps.hasActiveMap(MapType.Diffuse2)){
					features.add(ShaderFeature.diffuse2Map);
					Texture2d diffuse2MapTex2d = new Texture2d(MapType.Diffuse2, pixelUv);
					diffuse = MathFunction.multiply.create(diffuse, diffuse2MapTex2d);
				}
				
				GraphNode diffuseColor = new FieldGetter(diffuse, "rgb");
				// For example, a MaterialDiffuse source with a diffuse map yields just the texture
				// rgb, but adding a lightmap first yields (materialDiffuse + lightmap) * texture
				// rgb.
				if(outColor == sourceColor){
					outColor = diffuseColor;
				}else{
					outColor = MathFunction.multiply.create(outColor, diffuseColor);
				}
				
				GraphNode diffuseAlpha = new FieldGetter(diffuse, "a");
				// The texture alpha, already multiplied by diffuse2 when present, is folded into
				// the output alpha.
				alphaPremult = MathFunction.multiply.create(alphaPremult, diffuseAlpha);
			}
			
			// alpha one
			if( (!mrt || (param.alphaTest)) && config.opacityMapping && maps.hasActiveMap(MapType.Opacity)){
				features.add(ShaderFeature.opacityMap);
				Texture2d opacityMap = new Texture2d(MapType.Opacity, pixelUv);
				GraphNode opacity = new FieldGetter(opacityMap, "r");
				alphaPremult = MathFunction.multiply.create(alphaPremult, opacity);
			}

			// actually use custom or opacity/diffuse map alpha
			if(param.alphaTest && alphaPremult!=alpha){
				features.add(ShaderFeature.alphaTest);
				AlphaTest alphaTest = new AlphaTest();
				alphaTest.connect(0, outColor);
				alphaTest.connect(1, alphaPremult);
				outColor = alphaTest;
			}
			
			// refraction map -> modulate color
			if(!mrt && config.refraction && maps.hasActiveMap(MapType.Refract)){
				// 34067: cube map texture target
				boolean isCube = maps.get(MapType.Refract).getTextureID().target == 34067;
				// The eta constant is passed as the third argument of refract2, together with the
				// view direction and the surface normal.
				ConstantFloat eta = new ConstantFloat(1.204f);
				GraphNode refract = MathFunction.refract2.create(pixelNormalized, pixelNormal, eta);
				GraphNode refl;
				if(isCube){
					features.add(ShaderFeature.cubeRefraction);
					Cubemap cubemap = new Cubemap();
					cubemap.connect(0, refract);
					cubemap.setMap(MapType.Refract);
					refl = cubemap;
				}else{
					features.add(ShaderFeature.sphereRefraction);
					Spheremap map = new Spheremap();
					map.connect(0, refract);
					map.setMap(MapType.Refract);
					refl = map;
				}
				GraphNode reflc = new FieldGetter(refl, "rgb");
				// Refraction multiplies with an existing color but replaces an untouched base
				// color, the same rule used for the diffuse map.
				if(outColor == sourceColor){
					outColor = reflc;
				}else{
					outColor = MathFunction.multiply.create(outColor, reflc);
				}
			}
			
			// reflection map -> add to color
			if(config.reflection && maps.hasActiveMap(MapType.Reflect)){
				// 34067: cube map texture target
				boolean isCube = maps.get(MapType.Reflect).getTextureID().target == 34067;
				// Reflection is also applied under mrt. Unlike refraction it adds to an existing
				// color, and it still replaces an untouched base color.
				GraphNode reflect = MathFunction.reflect.create(pixelNormalized, pixelNormal);
				GraphNode refl;
				if(isCube){
					features.add(ShaderFeature.cubeReflection);
					Cubemap cubemap = new Cubemap();
					cubemap.connect(0, reflect);
					cubemap.setMap(MapType.Reflect);
					refl = cubemap;
				}else{
					features.add(ShaderFeature.sphereReflection);
					
					Spheremap map = new Spheremap();
					map.connect(0, reflect);
					map.setMap(MapType.Reflect);
					refl = map;
				}
				GraphNode reflc = new FieldGetter(refl, "rgb");
				if(outColor == sourceColor){
					outColor = reflc;
				}else{
					outColor = MathFunction.add.create(outColor, reflc);
				}
			}
			
		}else if(maps!=null && config.alphaTestNoMaterial && param.alphaTest){
			/*
			 * Alpha test without material:
			 * 1[VertexColor]. Test vertexColorAlpha
			 * 2[Opacity]. Test opacity
			 * 3[Diffuse]. Test diffuseMap
			 */
			
			GraphNode alphaTest = null;
			// This branch runs only when noMaterial is set and maps exist. Vertex alpha becomes
			// the first test factor.
			if(param.vertexColor){
				VertexPixelColor vertexColor = new VertexPixelColor();
				GraphNode vertexColorAlpha = new FieldGetter(vertexColor, "a");
				alphaTest = vertexColorAlpha;
			}
			
			// An opacity map takes precedence over diffuse alpha. Only one of the two map tests is
			// built, and each multiplies with vertex alpha when present.
			if(config.opacityMapping && maps.hasActiveMap(MapType.Opacity)){
				if(param.vertexColor){
					// The vertexColor bit is recorded only when a map test actually wraps the
					// color, so the key reflects the nodes that were built.
					features.add(ShaderFeature.vertexColor);
				}
				features.add(ShaderFeature.opacityMapTest);
				Texture2d opacityMap = new Texture2d(MapType.Opacity, pixelUv);
				GraphNode opacity = new FieldGetter(opacityMap, "r");
				if(alphaTest==null){
					alphaTest = opacity;
				}else{
					alphaTest = MathFunction.multiply.create(alphaTest, opacity);
				}
				AlphaTest customAlpha = new AlphaTest();
				customAlpha.connect(0, outColor);
				customAlpha.connect(1, alphaTest);
				outColor = customAlpha;
			}else if(
					config.diffuseMapping &&
					useDiffuseMapAlpha &&
					maps.hasActiveMap(MapType.Diffuse)
					){
				if(param.vertexColor){
					features.add(ShaderFeature.vertexColor);
				}
				features.add(ShaderFeature.diffuseMapTest);
				Texture2d diffuseMap = new Texture2d(MapType.Diffuse, pixelUv);
				GraphNode diffuseAlpha = new FieldGetter(diffuseMap, "a");
				if(alphaTest==null){
					alphaTest = diffuseAlpha;
				}else{
					alphaTest = MathFunction.multiply.create(alphaTest, diffuseAlpha);
				}
				AlphaTest customAlpha = new AlphaTest();
				customAlpha.connect(0, outColor);
				customAlpha.connect(1, alphaTest);
				outColor = customAlpha;
			}
		}
		
		// Clipping outputs come first, then the color output or outputs, so the order of the
		// fragment data follows these add calls.
		Array<GraphNode> outputs = new Array<GraphNode>();
		// used to compute color or depth
		MaterialGraph graph = new MaterialGraph();
		
		// clipping planes
		if(!param.noMaterial && config.maxNumClipPlanes>0){
			// Unsupported clipping is logged and skipped, and no clip feature bits are set, so
			// such shaders share keys with unclipped ones. More than six planes throws in
			// clippingPlaneFor.
			if(ClippingPlane.isSupported()){
				VertexPosition vPos = new VertexPosition();
				for(int i=0; i<config.maxNumClipPlanes; i++){
					features.add(ShaderFeature.clippingPlaneFor(i));
					ClippingPlane clipping = new ClippingPlane();
					clipping.setClipPlaneIndex(i);
					clipping.connect(0, vPos);
					outputs.add(clipping);
				}
			}else{
				Log.println("Clipping is not available, it requires an OpenGL >= 3.0 context");
			}
		}
		
		// The mrt outputs are added in this order: color, with specular appended when present;
		// encoded normal xy plus eye-space depth; and optionally the depth derivatives.
		if(mrt){
			features.add(ShaderFeature.mrt);
			
			if(specularIntensity!=null){
				outColor = new FieldConcatenate(outColor, specularIntensity);
			}
			
			if(twoSided)
			{
				features.add(ShaderFeature.matTwoSided);
				GraphNode facing = new FaceSide();
				// Two-sided surfaces flip the normal by the facing sign before encoding, so back
				// faces store a normal pointing toward the viewer.
				pixelNormal = MathFunction.multiply.create(pixelNormal, facing);
			}
			// The normal is encoded as xy * inversesqrt(8z + 8) + 0.5. For example, (0,0,1) gives
			// 16, then 0.25, then (0.5,0.5); (1,0,0) gives 8, then about 0.3536, then
			// (0.8536,0.5).
			GraphNode screenNormXY = new FieldGetter(pixelNormal, "z"); // z
			ConstantFloat eight = new ConstantFloat(8f);
			screenNormXY = MathFunction.multiply.create(screenNormXY, eight); // z * 8
			screenNormXY = MathFunction.add.create(screenNormXY, eight); // z * 8 + 8
			screenNormXY = MathFunction.inversesqrt.create(screenNormXY); // 1 / sqrt(z * 8 + 8)
			GraphNode normXY = new FieldGetter(pixelNormal, "xy");
			screenNormXY = MathFunction.multiply.create(normXY, screenNormXY);
			screenNormXY = MathFunction.add.create(screenNormXY, new ConstantFloat(0.5f));
			
			VertexPosition vertPos = new VertexPosition();
			vertPos.setEyeSpace(true);
			GraphNode depth = new FieldGetter(vertPos, "z");
			GraphNode xyzw = new FieldConcatenate(screenNormXY, depth);

			outputs.add(outColor);
			outputs.add(xyzw);

			if(mrtDer){
				features.add(ShaderFeature.mrtDerivative);
				// dy selects axis 1 and dx keeps the node's default axis. Both take the same depth
				// node, and they are packed into a single output.
				Derivative dx = new Derivative();
				dx.connect(0, depth);
				Derivative dy = new Derivative();
				dy.connect(0, depth);
				dy.setAxis(1);
				GraphNode dxxdyy = new FieldConcatenate(dx, dy);
				outputs.add(dxxdyy);
			}
		}else{
			// Without mrt there is exactly one color output: rgb plus the accumulated alpha, which
			// is still emitted after an alpha test.
			GraphNode fragColor = new FieldConcatenate(outColor, alphaPremult);
			outputs.add(fragColor);
		}
		
		graph.setFragDatas(outputs.toArray(new GraphNode[outputs.size()]));
		return graph;
	}
	
	/**
	 * Generate the skydome shader from a cube texture.
	 */
	public static final Shader generateSkydome(){
		// Three-component coordinates drive a cube texture lookup bound to the Diffuse map slot.
		// The graph has only a color output and does not depend on the configuration.
		PixelUv puv = new PixelUv();
		puv.setNumComponents(3);
		TextureCube ftex = new TextureCube(MapType.Diffuse, puv);
		MaterialGraph mg = new MaterialGraph();
		mg.setFragColor(ftex);
		return compileShader(mg, "skydome");
	}
	
	/**
	 * Distance is read from the alpha of the Diffuse texture at medium precision and evaluated
	 * with the pixel UVs. The simplified path is used in fast mode, and the result is combined
	 * with vertex color through a field op limited to field "a".
	 */
	public final Shader generateSDFont(){
		PixelUv pixelUv = new PixelUv();
		VertexPixelColor vPixColor = new VertexPixelColor();
		Texture2d sdfTex = new Texture2d(MapType.Diffuse, pixelUv);
		sdfTex.setPrecision(ShaderPrecision.MEDIUMP);
		FieldGetter sdfd = new FieldGetter(sdfTex, "a");
		SignedDistance sdm = new SignedDistance();
		sdm.connect(0, sdfd);
		sdm.connect(1, pixelUv);
		sdm.setSimplified(config.fast);
		FieldOp sdfc = FieldOp.multiply(vPixColor, sdm);
		sdfc.setFields("a");
		MaterialGraph mg = new MaterialGraph();
		mg.setFragColor(sdfc);
		return compileShader(mg, "sdfont");
	}
	
	/**
	 * The compiler is run before its vertex and fragment code are read. The name is only attached
	 * to the resulting Shader.
	 */
	private static final Shader compileShader(MaterialGraph mg, String name){
		com.ixledex.material.graph.compiler.Compiler compiler = new com.ixledex.material.graph.compiler.Compiler(mg);
		compiler.compile();
		Shader sh = new Shader(
				name,
				compiler.getVertexShaderCode(),
				compiler.getFragmentShaderCode());
		return sh;
	}
	
	/**
	 * Each constant's ordinal is its bit in the cache key, so reordering or inserting constants
	 * changes every key. The 47 constants fit in a long; an ordinal of 64 or more would wrap,
	 * because Java masks long shift distances to six bits.
	 */
	enum ShaderFeature{
		uniformColor,
		vertexColor,
		alphaTest,
		diffuseMapTest,
		opacityMapTest,
		tangentSpace,
		objectSpace,
		matTwoSided,
		vertexLighting0,
		pixelLighting0,
		toonLighting0,
		vertexLighting1,
		pixelLighting1,
		toonLighting1,
		vertexLighting2,
		pixelLighting2,
		toonLighting2,
		vertexLighting3,
		pixelLighting3,
		toonLighting3,
		clippingPlane0,
		clippingPlane1,
		clippingPlane2,
		clippingPlane3,
		clippingPlane4,
		clippingPlane5,
		materialAmbiant,
		materialDiffuse,
		materialSpecular,
		materialEmission,
		diffuseMap,
		diffuse2Map,
		normalMap,
		// having new tangent space z component
		// generation will be enabled
		normalMapGenZGr,
		normalMapGenZAl,
		opacityMap,
		specularMap,
		emissionMap,
		lightmap,
		sphereReflection,
		sphereRefraction,
		cubeReflection,
		cubeRefraction,
		parallax,
		mrt,
		mrtDerivative,
		fast;
		
		/**
		 * Each per-light lookup accepts indices 0 to 3 and throws a RuntimeException otherwise.
		 */
		public static ShaderFeature vertexLightingFor(int i){
			switch(i){
			case 0: return vertexLighting0;
			case 1: return vertexLighting1;
			case 2: return vertexLighting2;
			case 3: return vertexLighting3;
			default: throw new RuntimeException();
			}
		}
		
		public static ShaderFeature pixelLightingFor(int i){
			switch(i){
			case 0: return pixelLighting0;
			case 1: return pixelLighting1;
			case 2: return pixelLighting2;
			case 3: return pixelLighting3;
			default: throw new RuntimeException();
			}
		}
		
		public static ShaderFeature toonLightingFor(int i){
			switch(i){
			case 0: return toonLighting0;
			case 1: return toonLighting1;
			case 2: return toonLighting2;
			case 3: return toonLighting3;
			default: throw new RuntimeException();
			}
		}

		/**
		 * Planes 0 to 5 are accepted; any other index throws a RuntimeException.
		 */
		public static ShaderFeature clippingPlaneFor(int i){
			switch(i){
			case 0: return clippingPlane0;
			case 1: return clippingPlane1;
			case 2: return clippingPlane2;
			case 3: return clippingPlane3;
			case 4: return clippingPlane4;
			case 5: return clippingPlane5;
			default: throw new RuntimeException();
			}
		}
	}
	
	// each ShaderFeature sets bit 1<<ordinal of the key
	private static final String featureKey(Array<ShaderFeature> features){
		long featuresLong = 0;
		for(ShaderFeature f : features){
			featuresLong |= 1l << (f.ordinal()+1-1); // STARTS WITH 0
		}
		// Order and duplicates do not matter because bits are OR-ed. For example, {uniformColor,
		// vertexColor} sets bits 0 and 1, giving 3 and the key "3", and no features gives "0".
		return Long.toHexString(featuresLong);
	}
	
}
