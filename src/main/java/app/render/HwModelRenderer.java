/*
 * Draws a Model tree with OpenGL through IGL. render casts its argument to Model, drawModel walks
 * models and drawModel hands each mesh to drawMesh, which picks one of four draw routes per
 * geometry: frame blending on the GPU, morph targets, GPU skinning, or CPU-filled vertex buffers.
 * The buffer helpers create GPU objects lazily on the HwData attached to models, geometries, face
 * data and vertex data, and keep them current by comparing version counters. Shared Renderer state
 * (nesting level, current model, bound shader, attribute flags, normalize flag) is set up before
 * each draw, and the matrix stack, nesting level and normalize flag are restored on the way out.
 * drawBatch offers the same shader resolution for prebuilt batches, and the shadowPass and
 * depthPass flags, fixed at construction, replace the material draw with bounding volumes or
 * normal/tangent debug lines.
 */
package app.render;

import app.render.SkinBatchSplitter.SkinPart;

import com.ixledex.IxleDex;
import com.ixledex.animation.KeyRange;
import com.ixledex.io.log.Log;
import com.ixledex.light.Lights;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.Map;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.MorphTargets;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.SkinVertices;
import com.ixledex.model.VertexData;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.HwData;
import com.ixledex.renderer.HwVao;
import com.ixledex.renderer.IRenderer;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderCaps;
import com.ixledex.shader.ShaderIn;
import com.ixledex.texture.TextureID;
import com.ixledex.util.Array;
import com.ixledex.visibility.IBoundable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * Renders models, meshes and geometries
 * through vertex/index buffers and vaos
 */
public final class HwModelRenderer implements IRenderer
{
	// OpenGL enum values used by this renderer
	private static final class GL
	{
		/**
		 * The values are the OpenGL token numbers; they are passed straight to IGL calls and
		 * compared with GL state such as polygonMode.
		 */
		static final int GL_TRIANGLES = 4;
		static final int GL_UNSIGNED_BYTE = 5121;
		static final int GL_UNSIGNED_SHORT = 5123;
		static final int GL_UNSIGNED_INT = 5125;
		static final int GL_FLOAT = 5126;
		static final int GL_FILL = 6913;
		static final int GL_VERTEX_ARRAY = 32884;
		static final int GL_NORMAL_ARRAY = 32885;
		static final int GL_COLOR_ARRAY = 32886;
		static final int GL_TEXTURE_COORD_ARRAY = 32888;
		static final int GL_ARRAY_BUFFER = 34962;
		static final int GL_ELEMENT_ARRAY_BUFFER = 34963;
		static final int GL_WRITE_ONLY = 35001;
		static final int GL_STATIC_DRAW = 35044;
		static final int GL_DYNAMIC_DRAW = 35048;
	}
	
	/**
	 * Renderer whose fields (nestingLevel, currentModel, shader, boundShader, the uv/normal/color
	 * flags, normalizeNormals) are read and written throughout drawing, so calls into it follow
	 * the order used in drawMesh.
	 */
	public Renderer renderer;
	/**
	 * When true, drawModel switches to noMaterial mode with bounding volumes off and takes color
	 * IDs from picker; showPickColor then decides whether one ID covers a whole top-level model
	 * (true) or each geometry gets its own ID (false).
	 */
	public boolean picking;
	public Picker picker;
	public boolean showPickColor;
	
	// Morph targets
	private final VertexData[] morphVertexData = new VertexData[4];
	/**
	 * Per-draw scratch for up to four morph targets: updateMorphTargets fills the vertex data,
	 * buffer and weight arrays, and the callers null morphBuffers again after drawing.
	 */
	private final VboData[] morphBuffers = new VboData[4];
	private final float[] morphWeights = new float[4];

	// Keyframes
	private final float[] interpolateBuffer = new float[16384];
	/**
	 * Scratch vectors and a three-slot face index array reused by interpolateVertices,
	 * fillBindPose, buildInterpolatedBatch and putTangentQuad, so no vectors are allocated per
	 * vertex; putTangentQuad reads tmpInterp, tmpTangent and tmpNormal as implicit inputs.
	 */
	private final int[] faceIndices = new int[3];
	private final Vec3 tmpPos = new Vec3();
	private final Vec3 tmpPos2 = new Vec3();
	private final Vec2 tmpTex = new Vec2();
	private final Vec2 tmpTex2 = new Vec2();
	private final Vec3 tmpNormal = new Vec3();
	private final Vec3 tmpNormal2 = new Vec3();
	private final Vec3 tmpTangent = new Vec3();
	private final Vec3 tmpTangent2 = new Vec3();

	// Render passes
	private final boolean shadowPass;
	/**
	 * In a shadow pass drawModel applies alpha scale first and drawMesh draws only each mesh's
	 * bounding volume; in a depth pass drawMesh draws normal/tangent debug lines and drawModel
	 * resets the color after each model. In either pass drawModel turns face culling off and
	 * clears shaderActive.
	 */
	private final boolean depthPass;

	// Normals, tangents
	private final Vec3 tmpInterp = new Vec3();
	/**
	 * tmpInterp holds a corner position and tmpCross the endpoint of the normal-cross-tangent line
	 * while buildInterpolatedBatch and putTangentQuad build debug geometry.
	 */
	private final Vec3 tmpInterp2 = new Vec3();
	private final Vec3 tmpCross = new Vec3();
	
	
	// ----------------------------------------------------
	// Model
	// ----------------------------------------------------
	
	public HwModelRenderer(Renderer renderer, boolean shadowPass, boolean depthPass)
	{
		// Picking starts off with per-model pick colors; the pass flags are final, so each
		// instance serves one kind of pass for its whole life.
		this.renderer = renderer;
		this.shadowPass = shadowPass;
		this.depthPass = depthPass;
		this.picking = false;
		this.showPickColor = true;
		this.picker = null;
	}
	
	/**
	 * Recursive: draws this model's meshes for its current LOD, then its children inside the same
	 * pushed matrix, so child transforms compose with the parent's; an invisible or culled model
	 * skips its whole subtree.
	 */
	private void drawModel(Model model)
	{
		if(!model.isVisibleAndNotCulled()) return;
		
		if(picking)
		{
			renderer.pass = Renderer.Pass.All;
			renderer.boundingDisabled = true;
			renderer.setMaterialMode("noMaterial");
			renderer.glState.resetFixedPipeline();
			
			// Only the outermost model (nestingLevel 0) sets a color when showPickColor is on, so
			// a picked child reports the ID of the top-level model it belongs to.
			if(picker != null && showPickColor && renderer.nestingLevel == 0)
			{
				int colorId = picker.getColorId(model);
				renderer.glState.setColorIndex(colorId);
			}
		}
		
		// drawMesh reads nestingLevel and currentModel (skinning uses currentModel.skeleton and
		// its rendererData); the level is decremented before returning, but currentModel is not
		// reset, so after a child returns it still points at the child.
		renderer.nestingLevel++;
		renderer.currentModel = model;
		IGL igl = renderer.glState.gl;
		GLStateCache state = renderer.glState;
		MatrixStack matstack = igl.getGLc().getModelview();
		
		if(shadowPass)
		{
			state.applyAlphaScale();
		}
		
		// Skinned models get an HwData here so drawMesh can read rendererData.lastAnimUpdate on
		// the current model without a null check.
		if(model.skeleton != null && model.rendererData == null)
		{
			model.rendererData = new HwData();
		}
		
		Transform t = model.getTransform();
		boolean hasTransform = (t != null);
		boolean prevNormalize = renderer.normalizeNormals;
		
		if(hasTransform)
		{
			// A scaling transform makes transformed normals non-unit, so renormalizing is turned
			// on for this subtree; the previous flag was saved above and is put back after the
			// matrix pop.
			renderer.normalizeNormals |= t.hasScale();
			matstack.push();
			matstack.multiply3x4(model.getMatrix());
		}
		
		// Meshes come from the model's current LOD level; an empty list skips culling setup
		// entirely, but children are still visited.
		Array<Mesh> meshes = model.getMeshes(model.getLodLevel());
		
		if(!meshes.isEmpty())
		{
			GLStateCache glState = renderer.glState;
			boolean materialPass = !shadowPass && !depthPass;
			
			if(materialPass)
			{
				glState.applyAlphaScale();
			}
			
			RenderState.Cull findex = model.getCullFace();
			
			// Cull.BOTH would cull every face, so the meshes are skipped; any other value draws
			// them. The material pass uses the model's cull mode and enables shaders when the
			// options ask for them or the fixed pipeline is off; shadow and depth passes draw both
			// sides without shaders.
			if(findex != RenderState.Cull.BOTH)
			{
				if(materialPass)
				{
					glState.setCullMode(findex);
					renderer.shaderActive = renderer.renderOptions.isUseShader()
										 || !renderer.glState.fixedPipeline;
				}
				else
				{
					glState.setCullMode(RenderState.Cull.NONE);
					renderer.shaderActive = false;
				}
				
				for(int i = 0; i < meshes.size(); i++)
				{
					drawMesh(meshes.get(i));
				}
			}
		}
		
		Array<Model> childs = model.getChilds();
		
		for(int i = 0; i < childs.size(); i++)
		{
			drawModel(childs.get(i));
		}
		
		// Bounding volumes are drawn after the children, and only in the material pass outside
		// picking.
		if(!picking && !shadowPass && !depthPass)
		{
			if(model.isDrawBoundingVolume() && !renderer.boundingDisabled)
			{
				renderer.boundingVolumes.drawBoundingVolume(model);
			}
		}
		
		if(hasTransform)
		{
			matstack.pop();
			renderer.normalizeNormals = prevNormalize;
		}
		renderer.nestingLevel--;
		
		// Model done, everything has been rendered
		if(depthPass)
		{
			// Reset color for next model
			state.resetColor();
		}
	}
	
	/**
	 * Draws one mesh's geometries and then its child meshes under the mesh transform. For each
	 * geometry it checks the material, resolves a shader, lets the surface renderer bind state,
	 * then chooses a draw route from the vertex data's animation kind and the bound shader's
	 * inputs.
	 */
	private void drawMesh(Mesh mesh)
	{
		if(!mesh.isVisibleAndNotCulled()) return;
		IGL igl = renderer.glState.gl;
		GLStateCache state = renderer.glState;
		MatrixStack matstack = igl.getGLc().getModelview();
		
		Transform transform = mesh.getTransform();
		boolean hasTransform = (transform != null);
		boolean prevNormalize = renderer.normalizeNormals;
		
		if(hasTransform)
		{
			renderer.normalizeNormals |= transform.hasScale();
			matstack.push();
			matstack.multiply3x4(mesh.getMatrix());
		}
		
		// The shadow pass skips geometry drawing and draws only the mesh volume, as wireframe
		// unless the polygon mode is GL_FILL.
		if(!shadowPass)
		{
			Array<GeometryData> geometries = mesh.getGeometries();
			
			for(int geomIndex = 0; geomIndex < geometries.size(); ++geomIndex)
			{
				GeometryData geometry = geometries.get(geomIndex);
				if(!geometry.isVisibleAndNotCulled()) continue;
				
				// Draw normal/tangent lines of non transparent geometry
				if(depthPass)
				{
					SurfaceRenderer surfaceRenderer = renderer.surfaceRenderer;
					IMaterial material = geometry.getMaterial();
					ISurface surface = (material != null) ? material.getSurface(surfaceRenderer.renderer.materialMode) : null;
					// The class comparison accepts SurfaceStandard itself but not its subclasses,
					// so any other surface always gets debug lines; a standard surface gets them
					// only when its transparency is below 1.
					SurfaceStandard stdSurface = ((surface != null) && (surface.getClass() == SurfaceStandard.class))
												? (SurfaceStandard) surface : null;
					boolean shouldRender = (stdSurface != null) ? (stdSurface.getTransparency() < 1f) : true;
					
					if(shouldRender)
					{
						// The batch is obtained from the global renderer inside
						// buildInterpolatedBatch and freed right after drawing; a null result
						// (missing normals) draws nothing.
						Batch batch = buildInterpolatedBatch(geometry);
						
						if(batch != null)
						{
							batch.rewind();
							batch.render(igl, false, false);
							renderer.stats.newBatch(batch.getNumIndices(), batch.getNumVertices());
							batch.free();
						}
					}
				}
				else
				{
					// With showPickColor off, each geometry gets its own pick color instead of the
					// model-wide one set in drawModel.
					if(picking && (picker != null) && !showPickColor)
					{
						renderer.glState.setColorIndex(picker.getColorId(geometry));
					}
					
					boolean capabilitiesChecked = renderer.checkMaterial(geometry.getMaterial());
					if(capabilitiesChecked)
					{
						// renderer.shader is cleared first so a geometry never inherits the
						// previous geometry's shader; it is set only when a loaded shader is
						// found.
						renderer.shader = null;
						boolean canRender = true;
						
						if(renderer.shaderActive)
						{
							int numLights = 0;
							Lights lights = renderer.environment.getLights();
							if(lights != null)
							{
								numLights = lights.getNumActiveLights();
							}
							
							Array<?> clipPlanes = renderer.environment.getClipPlanes();
							int clipPlaneCount = (clipPlanes == null) ? 0 : clipPlanes.size();
							
							ISurface surface = renderer.surface;
							Shader shader = (surface == null) ? null : surface.getSurfaceShader(geometry, numLights, clipPlaneCount);
							
							// With no surface shader the geometry is skipped when fallback is
							// disabled or the material mode is neither "surface" nor "noMaterial".
							// A shader that exists but is not loaded leaves renderer.shader null,
							// and the geometry still renders.
							if((shader == null) && (renderer.disableShaderFallback || (!"surface".equals(renderer.materialMode) && !"noMaterial".equals(renderer.materialMode))))
							{
								canRender = false;
							}
							else if((shader != null) && shader.isLoaded())
							{
								renderer.shader = shader;
							}
						}
						
						if(canRender)
						{
							// boundShader is cleared here; the value present after
							// shaderBinder.bind() below decides which attributes are used and
							// which draw route is taken.
							renderer.boundShader = null;
							
							SurfaceRenderer surfaceRenderer = renderer.surfaceRenderer;
							FaceData facedata = geometry.getFaceData();
							VertexData vertexData = facedata.getVertices();
							
							// The has* flags record what this geometry's vertex data offers and
							// the *Enabled flags restart at false, both before applyMaterial and
							// bind, so needsVertexUpdate and fillVertexBuffer later see this
							// geometry's values and not the previous one's.
							renderer.tbnOrientation = facedata.tangentOrientation;
							renderer.hasUv = vertexData.hasTexCoords();
							renderer.uvEnabled = false;
							renderer.hasUvSet2 = vertexData.hasTexCoords2();
							renderer.uvSet2Enabled = false;
							renderer.hasColors = vertexData.hasColors();
							renderer.colorEnabled = false;
							renderer.normalEnabled = false;
							
							boolean shouldRender = surfaceRenderer.shouldRender();
							if(shouldRender)
							{
								surfaceRenderer.applyMaterial();
								renderer.shaderBinder.bind();
								// GL normalize is on only when lighting is enabled and a scaled
								// transform above turned normalizeNormals on.
								renderer.glState.setNormalize(renderer.glState.lightingEnabled && renderer.normalizeNormals);
		
								// --------------------------------------------------------------
								
								GeometryData geometryData = geometry;
								
								FaceData faceData = geometryData.getFaceData();
								
								// Face data with zero indices draws nothing, but the shader is
								// still unbound below.
								if(faceData.getNumIndices() != 0)
								{
									VertexData data = faceData.getVertices();
									Shader shaderProgram = this.renderer.boundShader;
									boolean hasMorphing = data.hasMorphing();
									// First match wins: frame blending on the GPU when the shader
									// has a vertex2 input; morph targets when the shader supports
									// targets and skin matrices are not needed; GPU skinning when
									// the model has a skeleton and the shader has the Skin
									// capability; otherwise CPU-filled buffers, provided there is
									// a shader or the fixed pipeline is on.
									boolean useMorphVbos = hasMorphing && (shaderProgram != null) && (shaderProgram.getAttributeLocation(ShaderIn.vertex2) >= 0);
									boolean hasMorphTargets = data.hasMorphTargets();
									boolean useTargets = hasMorphTargets && (shaderProgram != null) && shaderProgram.isActive(ShaderCaps.Target);
									boolean useSkinning = data.hasSkinning() && (this.renderer.currentModel.skeleton != null);
									boolean needs_skin_matrices = useSkinning && (shaderProgram != null) && shaderProgram.isActive(ShaderCaps.Skin);
									// Per-geometry HwData holds the VAO, the CPU-filled VBO and
									// the skin matrices, while face data and each VertexData keep
									// their own HwData for index buffers and shared frame VBOs.
									HwData geomData = (geometryData.rendererData != null)
													   ? (HwData) geometryData.rendererData
													   : (HwData) (geometryData.rendererData = new HwData());
									
									if(useMorphVbos)
									{
										// Interpolate frames
										KeyRange range = geometryData.getVertexDataRange();
										// The previous and next keyframes each use their own
										// cached VBO from getVertexBuffer, and t is passed to the
										// shader as a time uniform; when both frames resolve to
										// the same VBO, only one vertex stream is bound.
										VertexData previous = (VertexData) range.getPrevious();
										VertexData next = (VertexData) range.getNext();
										float t = range.getT();
										
										IndexBuffer indices = this.getIndexBuffer(faceData);
										VboData previousVbo = this.getVertexBuffer(previous);
										VboData nextVbo = this.getVertexBuffer(next);
										
										ShaderBinder.setTimeUniform(igl, this.renderer.boundShader, t);
										
										this.drawIndexed(geomData,
														indices,
														previousVbo,
														(previousVbo != nextVbo) ? nextVbo : null,
														null, null
													   );
									}
									else if(useTargets && !needs_skin_matrices)
									{
										IndexBuffer indices = this.getIndexBuffer(faceData);
										VboData vboData = this.getVertexBuffer(data);
										
										// updateMorphTargets refreshes the four slot arrays for
										// this geometry; a null slot means no target in that
										// position.
										this.updateMorphTargets(geometryData, data.morphTargets);
										this.drawIndexed(geomData, indices, vboData, null, this.morphBuffers, this.morphWeights);
										Arrays.fill(this.morphBuffers, null); // Release geometry references for GC
									}
									else if(needs_skin_matrices)
									{
										VboData vboData = this.getVertexBuffer(data);
										
										// Create/update skin batches
										HwData hwData = getHwData(faceData);
										// Skin data lives on the face data's HwData, so every
										// geometry sharing that face data shares one skin buffer;
										// it is built here only while skinBuffer is still null and
										// is not rebuilt afterwards.
										boolean dirtyBatch = hwData.skinBuffer == null;
										
										if(dirtyBatch) // Create skin batch
										{
											// Matrix IDs are remapped in place further down, so
											// the remapping writes into the object returned by
											// clone() rather than into the face data's own
											// skinVertices.
											SkinVertices vertices = faceData.getVertices().skin.skinVertices.clone();
											// A TreeSet keeps the used global matrix IDs sorted
											// and unique, and influences with zero weight are left
											// out; vertices weighting matrices 12 and 7 give the
											// set {7, 12}.
											TreeSet<Integer> matrixIndicesSet = new TreeSet<Integer>();
											
											for(int i = 0; i < vertices.length; i++)
											{
												for(int j = 0; j < 4; j++)
												{
													float weight = vertices.getWeight(i, j);
													if(weight != 0f)
													{
														matrixIndicesSet.add(vertices.getMatrixID(i, j));
													}
												}
											}

											// Now build matrix offsets & indices into batch-array
											int[] matrixIndices = MathFunc.indiceSetToArray(matrixIndicesSet);
											
											Log.printf(" Num matrices: %d\n", matrixIndicesSet.size());
											// Maps each used global ID to its position in the
											// sorted array (7→0, 12→1 in that example), which is
											// its index into the part's local matrix palette.
											HashMap<Integer, Integer> localMatrixIDs = new HashMap<Integer, Integer>();
											
											for(int i = 0; i < matrixIndices.length; i++)
											{
												localMatrixIDs.put(matrixIndices[i], i);
											}

											// Remap to local matrix IDs, zero weights use ID 0
											for(int i = 0; i < vertices.length; i++)
											{
												for(int j = 0; j < 4; j++)
												{
													// Zero-weight slots get local ID 0; every
													// nonzero-weight ID was added to the set above, so
													// the lookup finds it.
													int localId = 0;
													float weight = vertices.getWeight(i, j);
													
													if(weight != 0f)
													{
														Integer localIdResult = localMatrixIDs.get(vertices.getMatrixID(i, j));
														if(localIdResult != null)
														{
															localId = localIdResult;
														}
													}
													
													vertices.setMatrixID(i, j, localId);
												}
											}

											// Create skin part batch
											SkinPart skinBatch = new SkinPart(faceData.faces, vertices, matrixIndices);
											Array<SkinPart> skinBatches = null;
											// A part using more matrices than
											// IxleDex.MAX_NUM_HW_MATRICES is split into several
											// parts by SkinBatchSplitter; otherwise the single
											// part is wrapped in a one-element array, so the code
											// below handles both cases alike.
											if(skinBatch.boneIndices.length > IxleDex.MAX_NUM_HW_MATRICES)
											{
												skinBatches = SkinBatchSplitter.split(skinBatch);
												Log.printf("Splitted in %d packets\n", skinBatches.size());
											}
											else
											{
												skinBatches = new Array<SkinPart>();
												skinBatches.add(skinBatch);
											}
											
											// Create skin buffers
											SkinInfo[] infos = createSkinRanges(skinBatches);
											// Order matters: the ranges give each part its index,
											// matrix and byte offsets, createSkinBuffer creates
											// the GL objects, fillSkinBuffer fills and uploads the
											// indices, and fillSkinWeights uploads matrix IDs and
											// weights, dropping the staging copy when a VBO
											// exists.
											SkinBuffer skinBuffer = this.createSkinBuffer(infos);
											
											// Buffers static parts once
											this.fillSkinBuffer(skinBuffer, skinBatches);
											
											this.fillSkinWeights(skinBuffer, skinBatches);
											
											hwData.skinBuffer = skinBuffer;
										}
										
										SkinBuffer skinBuffer = hwData.skinBuffer;
										// Matrix storage is per geometry (geomData), separate from
										// the per-face-data skin buffer; it is reallocated to
										// skinBuffer.matrixCount when the skin buffer was just
										// built or no storage exists yet.
										boolean dirtyMatrices = dirtyBatch || (geomData.skinMatrices == null);

										if(dirtyMatrices)
										{
											if(geomData.skinMatrices != null)
											{
												geomData.skinMatrices.release();
											}
											
											geomData.skinMatrices = new SkinMatrixBuffer();
											geomData.skinMatrices.allocate(skinBuffer.matrixCount);
										}
										
										SkinMatrixBuffer matBuffer = geomData.skinMatrices;
										
										// Matrices are refilled only when the model's
										// lastAnimUpdate counter has changed since this buffer was
										// last written, so several draws in the same animation
										// step reuse them.
										if(matBuffer.lastUpdate != this.renderer.currentModel.rendererData.lastAnimUpdate) // Refresh skin matrices
										{
											matBuffer.lastUpdate = this.renderer.currentModel.rendererData.lastAnimUpdate;
											fillSkinMatrices(skinBuffer, matBuffer, this.renderer.currentModel.skinMatrices);
										}
										
										if(useTargets) // Skin + targets
										{
											this.updateMorphTargets(geometryData, data.morphTargets);
											this.drawSkinned(geomData, vboData, skinBuffer, matBuffer, this.morphBuffers, this.morphWeights);
											Arrays.fill(this.morphBuffers, null); // Release geometry references for GC
										}
										else // Just skinning
										{
											this.drawSkinned(geomData, vboData, skinBuffer, matBuffer, null, null);
										}
									}
									else if((shaderProgram != null) || this.renderer.glState.fixedPipeline)
									{
										IndexBuffer indices = this.getIndexBuffer(faceData);
										
										// Static usage is chosen only when nothing animates the
										// vertices; custom animation, skinning or morphing gives a
										// dynamic buffer that is rewritten on each update.
										boolean useAnimationBuffer = !data.customAnimated && !useSkinning && !hasMorphing && !hasMorphTargets;
										initVertexBuffer(this.renderer, geomData, useAnimationBuffer);
										VboData vboData = geomData.vboData;
										
										// A rebuild is needed when the VBO layout lacks an
										// attribute now enabled or the vertex counter moved.
										// Morphing also compares the geometry animation counter,
										// and skinning compares the model's counter and always
										// rebuilds while the buffer still holds the bind pose
										// (skinned true).
										boolean updateVertex = this.needsVertexUpdate(data, vboData) || (vboData.vertexVersion != geomData.lastVtxUpdate);
										
										if(hasMorphing || hasMorphTargets)
										{
											updateVertex |= (vboData.animVersion != geomData.lastAnimUpdate);
										}
										
										if(useSkinning)
										{
											updateVertex |= (vboData.animVersion != this.renderer.currentModel.rendererData.lastAnimUpdate) || vboData.skinned;
										}
										
										if(updateVertex) // Update vbo data
										{
											// The counters are stored before filling, so later
											// draws skip this work until a counter changes again.
											vboData.vertexVersion = geomData.lastVtxUpdate;
											
											if(hasMorphing || hasMorphTargets)
											{
												vboData.animVersion = geomData.lastAnimUpdate;
											}
											
											if(useSkinning)
											{
												vboData.animVersion = this.renderer.currentModel.rendererData.lastAnimUpdate;
											}
											
											// Update required geometry VertexData animation frames
											geometryData.onVerticesAccess(true, false);
											
											// Fill & upload vertex buffer
											KeyRange range = geometryData.getVertexDataRange();
											// After the vertex access call the key range reflects
											// the current frame; fillVertexBuffer computes the
											// layout, and uploadInterpolated blends previous and
											// next at t and writes the result without the bind
											// pose.
											VertexData previous = (VertexData) range.getPrevious();
											this.fillVertexBuffer(vboData, previous);
											this.uploadInterpolated(vboData, (VertexData) range.getPrevious(), (VertexData) range.getNext(), range.getT(), false);
										}
										
										// Draw current shader buffer
										this.drawIndexed(geomData, indices, vboData, null, null, null);
									}
								}
								
								// --------------------------------------------------------------
								
								renderer.shaderBinder.unbind();
							}
						}
					}
				}
				
				// Only the material pass reaches these draws; during picking drawModel sets
				// boundingDisabled, so nothing is drawn then.
				if(!shadowPass && !depthPass)
				{
					if(geometry.isDrawBoundingVolume() && !renderer.boundingDisabled)
					{
						renderer.boundingVolumes.drawBoundingVolume((IBoundable) geometry);
						renderer.boundingVolumes.drawSkinBounds(geometry);
					}
				}
			}
		}
		else
		{
			int options = renderer.renderOptions.getBoundingVolumeOptions();
			boolean solid = (state.polygonMode == GL.GL_FILL);
			renderer.boundingVolumes.drawVolume(mesh.getVolume(options), !solid);
		}
		
		// Children are drawn inside this mesh's pushed matrix, so their transforms are relative to
		// it.
		Array<Mesh> childs = mesh.getChilds();
		
		for(int i = 0; i < childs.size(); i++)
		{
			drawMesh(childs.get(i));
		}
		
		if(!picking && !shadowPass && !depthPass)
		{
			if(mesh.isDrawBoundingVolume() && !renderer.boundingDisabled)
			{
				renderer.boundingVolumes.drawBoundingVolume((IBoundable) mesh);
				renderer.boundingVolumes.drawMeshBounds(mesh);
			}
		}
		
		if(hasTransform)
		{
			matstack.pop();
			renderer.normalizeNormals = prevNormalize;
		}
	}
	
	/**
	 * Resolves a shader as drawMesh does, but with no geometry; when no surface shader exists in
	 * "surface" or "noMaterial" mode, it asks the batch for one based on a diffuse map and alpha
	 * testing. A failed material check, disabled fallback or another material mode returns without
	 * drawing.
	 */
	public final void drawBatch(Batch batch, IMaterial material, int passIndex)
	{
		boolean capabilitiesChecked = renderer.checkMaterial(material);
		if(!capabilitiesChecked) return;
		IGL igl = renderer.glState.gl;
		renderer.shader = null;
		
		if(renderer.shaderActive)
		{
			int numLights = 0;
			Lights lights = renderer.environment.getLights();
			if(lights != null)
			{
				numLights = lights.getNumActiveLights();
			}
			
			Array<?> clipPlanes = renderer.environment.getClipPlanes();
			int clipPlaneCount = (clipPlanes == null) ? 0 : clipPlanes.size();
			
			ISurface surface = renderer.surface;
			Shader shader = (surface == null) ? null : surface.getSurfaceShader(null, numLights, clipPlaneCount);
			
			if(shader == null)
			{
				if(renderer.disableShaderFallback) return;
				if(!("surface".equals(renderer.materialMode)) && !("noMaterial".equals(renderer.materialMode))) return;
				
				// textured needs a diffuse map on the surface; alphaBlended is true only for a
				// SurfaceStandard whose map alpha mode is AlphaTest.
				boolean textured = (surface != null) && (surface.getMapList().get(Map.MapType.Diffuse) != null);
				boolean alphaBlended = (surface instanceof SurfaceStandard) && (((SurfaceStandard) surface).getMapAlphaMode(true) == TextureID.AlphaMode.AlphaTest);
				shader = batch.getShader(igl, textured, alphaBlended, false, lights);
			}
			
			if((shader != null) && shader.isLoaded())
			{
				renderer.shader = shader;
			}
		}
		
		renderer.boundShader = null;
		drawBatchPass(batch, passIndex);
	}
	
	/**
	 * Expects renderer.shader to be resolved already, as drawBatch does. Resets the attribute
	 * flags from the batch (the second UV set is always off), lets the surface renderer apply the
	 * material, binds, draws the requested pass and unbinds.
	 */
	public final void drawBatchPass(Batch batch, int renderPass)
	{
		IGL igl = renderer.glState.gl;
		renderer.hasUv = batch.hasTexCoords();
		renderer.uvEnabled = false;
		renderer.hasUvSet2 = false;
		renderer.uvSet2Enabled = false;
		renderer.hasColors = batch.hasColors();
		renderer.colorEnabled = false;
		renderer.normalEnabled = false;
		
		boolean shouldRender = renderer.surfaceRenderer.shouldRender();
		if(!shouldRender) return;
		renderer.surfaceRenderer.applyMaterial();
		renderer.shaderBinder.bind();
		renderer.glState.setNormalize(renderer.glState.lightingEnabled && renderer.normalizeNormals);
		
		// --------------------------------------------------------------
		
		batch.drawWithShader(igl, renderer.boundShader, renderPass, false, renderer.environment.getLights());
		renderer.shaderBinder.unbind();
	}	
	
	
	// ----------------------------------------------------
	// Buffers
	// ----------------------------------------------------
	
	private final IndexBuffer getIndexBuffer(FaceData faceData)
	{
		// Index buffers are created, filled and uploaded once per FaceData and reused by every
		// geometry sharing it; the fill runs only on creation, so later changes to the faces are
		// not picked up here.
		HwData hwData = getHwData(faceData);
		boolean dataCreated = false;
		
		if(hwData.indexData == null)
		{
			hwData.indexData = new IndexBuffer();
			hwData.indexData.createBuffer(renderer.glState.gl); // Create buffer object
			dataCreated = true;
		}
		
		// getHwData stored hwData on faceData.rendererData, so this reads the same IndexBuffer
		// that was just checked or created.
		IndexBuffer indexBuffer = faceData.rendererData.indexData;
					
		if(dataCreated)
		{
			// allocate receives both the index count and the vertex count before fillIndices,
			// which branches on the buffer's componentType when it writes.
			indexBuffer.count = faceData.faces.getNumIndices();
			Faces faces = faceData.faces;
			indexBuffer.allocate(indexBuffer.count, faceData.getNumVertices());
			fillIndices(faces.raw(), indexBuffer);
			indexBuffer.upload(renderer.glState.gl);
		}
		
		return indexBuffer;
	}
	
	/**
	 * Returns the VBO cached on a VertexData, shared by every geometry and morph slot that uses
	 * the same data, and always created with static usage. It is refilled on creation, when its
	 * layout lacks an enabled attribute, or when the vertex counter moved; skinned data is also
	 * refilled while the buffer does not yet hold the bind pose.
	 */
	private final VboData getVertexBuffer(VertexData vertexData)
	{
		HwData hwData = (vertexData.rendererData != null)
						  ? (HwData) vertexData.rendererData
						  : (HwData) (vertexData.rendererData = new HwData());
		boolean vtxdataCreated = initVertexBuffer(renderer, hwData, true);
		
		// Update out of date data
		VboData vboData = vertexData.rendererData.vboData;
		boolean performUpdate = vtxdataCreated
						  || needsVertexUpdate(vertexData, vboData)
						  || (vboData.vertexVersion != hwData.lastVtxUpdate);

		if(vertexData.hasSkinning())
		{
			performUpdate |= !vboData.skinned;
		}
		
		if(performUpdate)
		{
			// Fill & upload vertex buffer
			vboData.vertexVersion = hwData.lastVtxUpdate;
			fillVertexBuffer(vboData, vertexData);
			// A null second frame with t 0 makes interpolateVertices copy this data as it is,
			// taking the bind pose when the data is skinned.
			uploadInterpolated(vboData, vertexData, null, 0f, vertexData.hasSkinning());
		}
		
		return vboData;
	}
	
	private final void updateMorphTargets(GeometryData geometryData, MorphTargets morphTargets)
	{
		// getHwTargets fills morphVertexData and morphWeights; each non-null slot gets a cached
		// VBO through getVertexBuffer, and each null slot stays null in morphBuffers.
		morphTargets.getHwTargets(geometryData, morphVertexData, morphWeights);
		
		for(int i = 0; i < 4; i++)
		{
			// Create or update target buffer object
			VboData targetVboData = (morphVertexData[i] != null)
								   ? getVertexBuffer(morphVertexData[i])
								   : null;
								   
			morphBuffers[i] = targetVboData;
		}
	}
	
	/**
	 * Detects a cached layout missing an attribute the current draw wants: the renderer enables it
	 * and the vertex data has it, but fillVertexBuffer gave it no offset (-1). Tangents count only
	 * when the bound shader has a tangent input. A true result forces a full refill.
	 */
	private final boolean needsVertexUpdate(VertexData vertexData, VboData vboData)
	{
		// Has enough array data?
		if(renderer.uvEnabled && vertexData.hasTexCoords() && vboData.uvOffset == -1) return true;
		if(renderer.normalEnabled && vertexData.hasNormals() && vboData.normalOffset == -1) return true;
		if(renderer.uvSet2Enabled && vertexData.hasTexCoords2() && vboData.uvSet2Offset  == -1) return true;
		if(renderer.colorEnabled && vertexData.hasColors() && vboData.colorOffset == -1) return true;
		
		// Tangents
		if((renderer.boundShader != null) && (renderer.boundShader.getAttributeLocation(ShaderIn.tangent) >= 0))
		{
			if(vertexData.hasTangents() && (vboData.tangentOffset == -1)) return true;
		}
		
		return false;
	}

	/**
	 * Attaches an HwData to the face data on first use; index buffers and skin buffers live on it.
	 */
	private static HwData getHwData(FaceData faceData)
	{
		HwData rendererData = (faceData.rendererData != null)
						 	 ? (HwData) faceData.rendererData
						 	 : (HwData) (faceData.rendererData = new HwData());
		return rendererData;
	}
	
	/**
	 * Creates the VboData once per HwData and returns true only on that first call. The versions
	 * are set one below the current counters so the callers' first comparison always differs:
	 * lastVtxUpdate 5 gives vertexVersion 4 and forces an upload.
	 */
	private final static boolean initVertexBuffer(Renderer renderer, HwData rendererData, boolean animationBuffer)
	{
		if(rendererData.vboData != null) return false;
		VboData vboData = new VboData();
		IGL igl = renderer.glState.gl;
		
		if(vboData.vboId == 0)
		{
			vboData.vboId = igl.glGenBuffer();
			// animationBuffer true selects GL_STATIC_DRAW, which uploadInterpolated uploads once
			// and then drops locally; false selects GL_DYNAMIC_DRAW, which it rewrites in place.
			vboData.usage = animationBuffer ? GL.GL_STATIC_DRAW : GL.GL_DYNAMIC_DRAW;
		}
		
		// Not up to date
		vboData.vertexVersion = (rendererData.lastVtxUpdate - 1);
		vboData.animVersion = (rendererData.lastAnimUpdate - 1);
		rendererData.vboData = vboData;
		return true;
	}
	
	
	// ----------------------------------------------------
	// Skin Buffers
	// ----------------------------------------------------
	
	private SkinBuffer createSkinBuffer(SkinInfo[] infos)
	{
		// The VBO for matrix IDs and weights is generated only when createBuffer on the index
		// buffer returns true; the draw code takes the client-side array path whenever the index
		// buffer id is 0.
		SkinBuffer batch = new SkinBuffer(infos);
		IGL gl = renderer.glState.gl;
		if(batch.indexBuffer.createBuffer(gl) && (batch.vboId == 0))
		{
			batch.vboId = gl.glGenBuffer();
		}
		
		return batch;
	}
	
	// Get indices/vertices offsets for given skin-batches
	private static SkinInfo[] createSkinRanges(Array<SkinPart> batches)
	{
		// Lays parts back to back: indices by index count, matrices by bone count, and per-vertex
		// data as a block of 4 ID bytes per vertex followed by an equal block for weights. Part A
		// with 300 indices, 20 bones and 100 vertices gets offsets 0, 0, ids 0 and weights 400;
		// part B with 150 indices, 10 bones and 50 vertices gets index offset 300, first matrix
		// 20, ids 800 and weights 1000.
		int indexOffset = 0;
		int matrixOffset = 0;
		int dataOffset = 0;
		SkinInfo[] ranges = new SkinInfo[batches.size()];

		for(int i = 0; i < ranges.length; i++)
		{
			SkinPart batch = batches.get(i);

			// Set range data
			int indexCount = batch.faces.getNumIndices();
			int boneCount = batch.boneIndices.length;
			int vertexCount = batch.vertices.length;
			SkinInfo range = new SkinInfo(batch.boneIndices);
			range.indexCount = indexCount;
			range.numMatrices = boneCount;
			range.vertexCount = vertexCount;

			range.indexOffset = indexOffset;
			indexOffset += indexCount;

			range.firstMatrix = matrixOffset;
			matrixOffset += boneCount;

			// Matrix ids and weights follow each other
			range.idsOffset = dataOffset;
			dataOffset += (vertexCount << 2);

			range.weightsOffset = dataOffset;
			dataOffset += (vertexCount << 2);
			ranges[i] = range;
		}

		return ranges;
	}
	
	/**
	 * Computes the layout only and writes no vertex data. Attributes go in separate blocks, not
	 * interleaved, with offsets counted in floats; each is included only when the renderer enables
	 * it and the data has it, and tangents also need normals and a shader tangent input. Colors
	 * take one float slot per vertex for four packed bytes. Example: 100 vertices with UVs and
	 * normals give uvOffset 300, normalOffset 500, stride 8 and byteSize 3200.
	 */
	private void fillVertexBuffer(VboData vboData, VertexData vertexData)
	{
		int vertexCount = vertexData.getNumVertices();
		boolean hasTexCoord1 = renderer.uvEnabled && vertexData.hasTexCoords();
		boolean hasNormal = renderer.normalEnabled && vertexData.hasNormals();
		boolean hasTexCoord2 = renderer.uvSet2Enabled && vertexData.hasTexCoords2();
		boolean hasTangent = hasNormal
						  && (renderer.boundShader != null)
						  && (renderer.boundShader.getAttributeLocation(ShaderIn.tangent) >= 0)
						  && vertexData.hasTangents();
		boolean hasColor = renderer.colorEnabled && vertexData.hasColors();
		
		vboData.vertexCount = vertexCount;
		vboData.clear();
		int offset = 0;
		vboData.vertexOffset = offset;
		offset += (vertexCount * 3);
		
		int stride = 3;
		
		if(hasTexCoord1)
		{
			vboData.uvOffset = offset;
			offset += (vertexCount << 1);
			stride += 2;
		}
		
		if(hasTexCoord2)
		{
			vboData.uvSet2Offset = offset;
			offset += (vertexCount << 1);
			stride += 2;
		}
		
		if(hasNormal)
		{
			vboData.normalOffset = offset;
			offset += (vertexCount * 3);
			stride += 3;
		}
		
		if(hasTangent)
		{
			vboData.tangentOffset = offset;
			offset += (vertexCount * 3);
			stride += 3;
		}
		
		if(hasColor)
		{
			vboData.colorOffset = offset;
			offset += vertexCount;
			stride += 1;
		}
		
		vboData.stride = stride;
		vboData.byteSize = (offset << 2);
	}
	
	/**
	 * Without a buffer object (vboId 0), the data stays in vboData's local buffer for client-side
	 * arrays and is written only if vertex arrays are supported. Dynamic buffers keep their GL
	 * storage and are rewritten, through mapping when supported or else a sub-data copy; static
	 * buffers are filled locally, uploaded once, and the local copy is dropped.
	 */
	private void uploadInterpolated(VboData vboData, VertexData vertexData1, VertexData vertexData2, float t, boolean useBindPose)
	{
		// Build vertex buffer and upload it
		int byteSize = vboData.byteSize;
		IGL igl;
		
		if(vboData.usage == GL.GL_STATIC_DRAW)
		{
			vboData.prepareWrite();
		}
		
		if(vboData.vboId == 0)
		{
			if(renderer.glState.vaSupported)
			{
				interpolateVertices(vboData, vertexData1, vertexData2, t, useBindPose);
			}
			
			return;
		}
		
		igl = renderer.glState.gl;
		igl.glBindBuffer(GL.GL_ARRAY_BUFFER, vboData.vboId);

		// Map & upload vertex buffer
		if(vboData.usage == GL.GL_DYNAMIC_DRAW)
		{
			boolean bufferCreated = false;
			int currentCapacity = 0;
			if(vboData.buffer != null)
			{
				currentCapacity = vboData.buffer.capacity();
				bufferCreated = (currentCapacity >= byteSize);
			}
			
			// GL storage is reallocated when there is no local buffer yet or it is smaller than
			// byteSize; a 3200-byte buffer is reused for a 3200-byte layout but not for a
			// 4000-byte one.
			if(!bufferCreated)
			{
				igl.glBufferData(GL.GL_ARRAY_BUFFER, byteSize, null, vboData.usage);
			}
			
			if(renderer.glState.vboMapSupported)
			{
				ByteBuffer byteBuffer = igl.glMapBuffer(GL.GL_ARRAY_BUFFER, GL.GL_WRITE_ONLY);
				// The mapped memory is set to native byte order for the float writes and becomes
				// the write target until glUnmapBuffer, which runs before the buffer is drawn
				// from.
				byteBuffer.order(ByteOrder.nativeOrder());
				vboData.setBuffer(byteBuffer);
				interpolateVertices(vboData, vertexData1, vertexData2, t, useBindPose);
				igl.glUnmapBuffer(GL.GL_ARRAY_BUFFER);
			}
			else
			{
				vboData.prepareWrite();
				interpolateVertices(vboData, vertexData1, vertexData2, t, useBindPose);
				igl.glBufferSubData(GL.GL_ARRAY_BUFFER, 0, vboData.buffer);
			}
		}
		else // Static data, upload once and drop the local buffer
		{
			interpolateVertices(vboData, vertexData1, vertexData2, t, useBindPose);
			igl.glBufferData(GL.GL_ARRAY_BUFFER, vboData.buffer.remaining(), vboData.buffer, vboData.usage);
			vboData.setBuffer(null);
		}
		
		// The array buffer binding is cleared so later client-side array pointers are not taken as
		// offsets into this buffer.
		igl.glBindBuffer(GL.GL_ARRAY_BUFFER, 0);
	}
	
	/**
	 * Same data or t 0 copies frame 1 (with bind pose if requested), and t 1 copies frame 2
	 * without it. Any other t blends each vertex into interpolateBuffer and copies the scratch to
	 * the VBO blocks chunk by chunk. Only attributes the layout gave an offset are written.
	 */
	private void interpolateVertices(VboData vboData, VertexData vertexData1, VertexData vertexData2, float t, boolean useBindPose)
	{
		if((vertexData1 == vertexData2) || (t == 0f))
		{
			fillBindPose(vboData, vertexData1, useBindPose);
			return;
		}
		else if(t == 1f)
		{
			fillBindPose(vboData, vertexData2, false);
			return;
		}
		
		// Interpolate vertex data chunk by chunk through the float buffer
		Vec2Array texCoords1 = vertexData1.texCoords;
		Vec2Array texCoords2 = vertexData2.texCoords;
		// Texture coordinates are blended only when the two frames hold different arrays; a shared
		// array is copied from frame 1.
		boolean animTex1 = (texCoords1 != texCoords2);
		Vec2Array texCoords3 = vertexData1.texCoords2;
		Vec2Array texCoords4 = vertexData2.texCoords2;
		boolean animTex2 = (texCoords3 != texCoords4);
		Vec3Array normals1 = vertexData1.normals;
		Vec3Array normals2 = vertexData2.normals;
		Vec3Array tangents1 = vertexData1.tangents;
		Vec3Array tangents2 = vertexData2.tangents;
		Vec3Array positions1 = vertexData1.positions;
		Vec3Array positions2 = vertexData2.positions;
		float scaleX = renderer.uTile;
		float scaleY = renderer.vTile;
		float offsetX = renderer.uOffset;
		float offsetY = renderer.vOffset;
		// Tiling and offset apply only to the first UV set, and only when UVs are enabled and the
		// transform is not identity: u' = u * uTile + uOffset, so u 0.25 with tile 2 and offset
		// 0.5 gives 1.0.
		boolean hasScale = (scaleX != 1f) || (renderer.vTile != 1f) || (offsetX != 0f) || (offsetY != 0f);
		boolean hasTexCoords = renderer.uvEnabled && hasScale;
		boolean hasTexCoords1 = vboData.uvOffset != -1;
		boolean hasNormals = vboData.normalOffset != -1;
		boolean hasTexCoords2 = vboData.uvSet2Offset != -1;
		boolean hasTangents = vboData.tangentOffset != -1;
		
		int vboStride = vboData.stride;
		int bufferSize = 16384;
		// The 16384-float scratch holds elemCount vertices per chunk, each attribute in its own
		// block of elemCount times its width. Stride 8 (position, UV, normal) gives elemCount
		// 2048: positions fill floats 0 to 6143, UVs start at 6144, normals at 10240 and end
		// exactly at 16384. The color slot counted in the stride gets no block here, so the blocks
		// always fit.
		int elemCount = (bufferSize / vboStride);
		float[] buffer = interpolateBuffer;
		
		// Start of each attribute block in the float buffer
		int tex = (elemCount * 3);
		int tex2 = (tex + (elemCount * (hasTexCoords1 ? 2 : 0)));
		int nrm = (tex2 + (elemCount * (hasTexCoords2 ? 2 : 0)));
		int tan = (nrm + (elemCount * (hasNormals ? 3 : 0)));
		
		int vboOffset = 0;
		int count = 0;
		int bufferIdx = 0;
		int texIdx = tex;
		int tex2Idx = tex2;
		int nrmIdx = nrm;
		int tanIdx = tan;
		int numVertices = positions1.length;
		
		for(int i = 0; i < numVertices; i++)
		{
			Vec3 pos1 = positions1.get(i, tmpPos);
			Vec3 pos2 = positions2.get(i, tmpPos2);
			pos1.interpolateNoCheck(pos2, t, buffer, bufferIdx);
			bufferIdx += 3;
			
			if(hasTexCoords1)
			{
				if(animTex1)
				{
					Vec2 tex1 = texCoords1.get(i, tmpTex);
					Vec2 tex22 = texCoords2.get(i, tmpTex2);
					
					if(hasTexCoords)
					{
						tex1.interpolateScaleAddNoCheck(tex22, t, scaleX, scaleY, offsetX, offsetY, buffer, texIdx);
					}
					else
					{
						tex1.interpolateNoCheck(tex22, t, buffer, texIdx);
					}
					
					texIdx += 2;
				}
				else
				{
					Vec2 texCoord = texCoords1.get(i, tmpTex);
					
					if(hasTexCoords)
					{
						buffer[texIdx++] = texCoord.x * scaleX + offsetX;
						buffer[texIdx++] = texCoord.y * scaleY + offsetY;
					}
					else
					{
						buffer[texIdx++] = texCoord.x;
						buffer[texIdx++] = texCoord.y;
					}
				}
			}
			
			if(hasTexCoords2)
			{
				if(animTex2)
				{
					texCoords3.get(i, tmpTex).interpolateNoCheck(texCoords4.get(i, tmpTex2), t, buffer, tex2Idx);
					tex2Idx += 2;
				}
				else
				{
					Vec2 texCoord = texCoords3.get(i, tmpTex);
					
					buffer[tex2Idx++] = texCoord.x;
					buffer[tex2Idx++] = texCoord.y;
				}
			}
			
			if(hasNormals)
			{
				Vec3 nrm1 = normals1.get(i, tmpNormal);
				Vec3 nrm2 = normals2.get(i, tmpNormal2);
				nrm1.interpolateNoCheck(nrm2, t, buffer, nrmIdx);
				nrmIdx += 3;
			}
			
			if(hasTangents)
			{
				Vec3 tan1 = tangents1.get(i, tmpTangent);
				Vec3 tan2 = tangents2.get(i, tmpTangent2);
				tan1.interpolateNoCheck(tan2, t, buffer, tanIdx);
				tanIdx += 3;
			}
			
			// Buffer full, write the chunk
			if(++count == elemCount)
			{
				// Each block lands at the chunk's vertex position times the attribute width in
				// floats; the second chunk of 2048 vertices writes positions from float 6144 of
				// the position block.
				vboData.floatsAt(vboData.vertexOffset + (vboOffset * 3)).put(buffer, 0, elemCount * 3);

				if(hasTexCoords1)
				{
					vboData.floatsAt(vboData.uvOffset + (vboOffset << 1)).put(buffer, tex, elemCount << 1);
				}
				
				if(hasTexCoords2)
				{
					vboData.floatsAt(vboData.uvSet2Offset + (vboOffset << 1)).put(buffer, tex2, elemCount << 1);
				}
				
				if(hasNormals)
				{
					vboData.floatsAt(vboData.normalOffset + (vboOffset * 3)).put(buffer, nrm, elemCount * 3);
				}
				
				if(hasTangents)
				{
					vboData.floatsAt(vboData.tangentOffset + (vboOffset * 3)).put(buffer, tan, elemCount * 3);
				}
				
				// The indices go back to the block starts so the next chunk overwrites the scratch
				// from the beginning.
				vboOffset += elemCount;
				count = 0;
				bufferIdx = 0;
				texIdx = tex;
				tex2Idx = tex2;
				nrmIdx = nrm;
				tanIdx = tan;
			}
		}
		
		// Write the remaining partial chunk
		if(count != 0)
		{
			vboData.floatsAt(vboData.vertexOffset + (vboOffset * 3)).put(buffer, 0, count * 3);
			if(hasTexCoords1) vboData.floatsAt(vboData.uvOffset + (vboOffset << 1)).put(buffer, tex, count << 1);
			if(hasTexCoords2) vboData.floatsAt(vboData.uvSet2Offset + (vboOffset << 1)).put(buffer, tex2, count << 1);
			if(hasNormals) vboData.floatsAt(vboData.normalOffset + (vboOffset * 3)).put(buffer, nrm, count * 3);
			if(hasTangents) vboData.floatsAt(vboData.tangentOffset + (vboOffset * 3)).put(buffer, tan, count * 3);
		}
		
		// Packed colors are not blended, the first frame's colors are copied as is
		if(vboData.colorOffset != -1)
		{
			vboData.bytesAt(vboData.colorOffset).put(vertexData1.colors.raw());
		}
	}
	
	/**
	 * Writes each part's bones as consecutive 16-float matrices starting at the part's
	 * firstMatrix. The palette is indexed by the global matrix IDs stored in matrixIds.
	 */
	private static void fillSkinMatrices(SkinBuffer batch, SkinMatrixBuffer matrixBuffer, Mat4x4[] matrixPalette)
	{
		// Each part's FloatBuffer view is filled in matrixIds order, so local ID k in that part's
		// vertex data selects the k-th matrix written; the palette needs an entry for every global
		// ID the parts use.
		SkinInfo[] packetInfos = batch.skinInfos;

		for(int i = 0, n = packetInfos.length; i < n; i++)
		{
			SkinInfo packet = packetInfos[i];

			// Update sub matrix buffer for all bone matrices of the packet
			FloatBuffer matrixBuf = matrixBuffer.getMatrices(packet.firstMatrix, packet.numMatrices);
			int[] matrixIds = packet.matrixIds;

			for(int j = 0; j < matrixIds.length; j++)
			{
				Mat4x4 m = matrixPalette[matrixIds[j]];
				matrixBuf.put(m.m);
			}
		}
	}

	private void fillSkinBuffer(SkinBuffer batch, Array<SkinPart> skinBatches)
	{
		// The combined index buffer is allocated once for all parts; a temporary IndexBuffer is
		// then pointed at each part's byte range so fillIndices writes that part at its
		// indexOffset, and a single upload sends them all. With short indices, a part at index
		// offset 300 with 150 indices covers bytes 600 to 900.
		batch.indexBuffer.allocate(batch.indexBuffer.count, batch.totalVertices);

		// Upload static elements
		for(int i = 0; i < batch.skinInfos.length; i++)
		{
			SkinInfo range = batch.skinInfos[i];
			SkinPart skinBatch = skinBatches.get(i);

			// Fill sub index array and write into main static index buffer
			int[] indexData = skinBatch.faces.raw();
			int indexOffset = range.indexOffset;
			int indexCount = range.indexCount;
			
			// Sub buffer viewing the range of the main index buffer
			IndexBuffer subBuffer = new IndexBuffer();
			subBuffer.count = indexCount;
			// The sub buffer shares the main buffer's id and component type; only its data views
			// are narrowed to the part's range, and it is never uploaded by itself.
			subBuffer.bufferId = batch.indexBuffer.bufferId;
			subBuffer.componentType = batch.indexBuffer.componentType;
			
			if(batch.indexBuffer.componentType == GL.GL_UNSIGNED_SHORT)
			{
				int byteOffset = indexOffset << 1;
				ByteBuffer byteView = Renderer.nativeOrder(batch.indexBuffer.byteData);
				byteView.limit(byteOffset + (indexCount << 1));
				byteView.position(byteOffset);
				subBuffer.byteData = byteView;
				subBuffer.byteView = Renderer.nativeOrder(subBuffer.byteData);
				subBuffer.shortBuffer = Renderer.nativeOrder(subBuffer.byteData).asShortBuffer();
				subBuffer.shortBufferAlt = Renderer.nativeOrder(subBuffer.byteData).asShortBuffer();
			}
			else
			{
				int byteOffset = indexOffset << 2;
				ByteBuffer byteView = Renderer.nativeOrder(batch.indexBuffer.byteData);
				byteView.limit(byteOffset + (indexCount << 2));
				byteView.position(byteOffset);
				subBuffer.byteData = byteView;
				subBuffer.byteView = Renderer.nativeOrder(subBuffer.byteData);
				subBuffer.intBuffer = Renderer.nativeOrder(subBuffer.byteData).asIntBuffer();
				subBuffer.intBufferAlt = Renderer.nativeOrder(subBuffer.byteData).asIntBuffer();
			}
			
			fillIndices(indexData, subBuffer);
		}

		// Upload indices
		batch.indexBuffer.upload(renderer.glState.gl);
	}

	private void fillSkinWeights(SkinBuffer batch, Array<SkinPart> skinBatches)
	{
		// Reuse the staging buffer when it is large enough
		boolean allocSkinData = (batch.stagingBuffer == null)
								|| (batch.stagingBuffer.capacity() < ((batch.totalVertices << 2) << 1));
		// Staging needs 8 bytes per vertex, 4 for matrix IDs and 4 for weights, so 1000 vertices
		// need 8000 bytes; a larger existing buffer is reused with its limit cut to this size so
		// the upload sends exactly the skin data.
		int requiredMemory = (batch.totalVertices << 2) << 1;

		if(allocSkinData)
		{
			batch.stagingBuffer = MemoryAllocator.newByteBuffer(requiredMemory);
			batch.idView = Renderer.nativeOrder(batch.stagingBuffer);
			batch.weightView = Renderer.nativeOrder(batch.stagingBuffer);
		}
		else if(batch.stagingBuffer.capacity() > requiredMemory)
		{
			batch.stagingBuffer.limit(requiredMemory);
		}

		for(int i = 0; i < batch.skinInfos.length; i++)
		{
			SkinInfo range = batch.skinInfos[i];
			SkinPart skinBatch = skinBatches.get(i);

			int idStart = range.idsOffset;
			// idView is narrowed to this part's range of 4 bytes per vertex for the matrix IDs,
			// while the weights go through viewAt at the part's weights offset.
			batch.idView.limit(idStart + (range.vertexCount << 2));
			batch.idView.position(idStart);
			ByteBuffer idBuf = batch.idView;
			ByteBuffer weightBuf = batch.viewAt(range.weightsOffset, range.vertexCount);

			// Update matrix id & weights
			SkinVertices vertices = skinBatch.vertices;
			vertices.getMatrixIDs(idBuf);
			vertices.getWeights(weightBuf);
		}

		// Upload all vertex attribs to the buffer object
		if(batch.vboId != 0)
		{
			// With a buffer object, the staging buffer up to its limit is uploaded once as static
			// data and the staging copies are dropped; without one they stay on the SkinBuffer.
			int bufferSize = batch.stagingBuffer.limit();
			IGL igl = renderer.glState.gl;
			igl.glBindBuffer(GL.GL_ARRAY_BUFFER, batch.vboId);
			igl.glBufferData(GL.GL_ARRAY_BUFFER, bufferSize, batch.stagingBuffer, GL.GL_STATIC_DRAW);
			igl.glBindBuffer(GL.GL_ARRAY_BUFFER, 0);
			
			// Drop staging data
			batch.stagingBuffer = null;
			batch.idView = null;
			batch.weightView = null;
		}
	}

	/**
	 * Copies one frame into the VBO blocks without blending. With fillSkinBuffers it takes
	 * bind-pose positions and normals and records skinned true; otherwise it takes current
	 * positions and normals and records false, which getVertexBuffer and drawMesh check when
	 * deciding on a refill.
	 */
	private void fillBindPose(VboData vboData, VertexData vertexData, boolean fillSkinBuffers)
	{
		Vec3Array positions = fillSkinBuffers ? vertexData.getBindPosePos() : vertexData.positions;
		Vec3Array normals = fillSkinBuffers ? vertexData.getBindPoseNrm() : vertexData.normals;
		vboData.skinned = fillSkinBuffers;
		boolean hasTexCoord1 = vboData.uvOffset != -1;
		boolean hasNormal = vboData.normalOffset != -1;
		boolean hasTexCoord2 = vboData.uvSet2Offset != -1;
		boolean hasColor = vboData.colorOffset != -1;
		boolean hasTangent = vboData.tangentOffset != -1;
		boolean hasScale = (renderer.uTile != 1f) || (renderer.vTile != 1f) || (renderer.uOffset != 0f) || (renderer.vOffset != 0f);
		boolean hasTransformedTex = hasTexCoord1 && hasScale;

		if(hasTransformedTex)
		{
			float[] buffer = interpolateBuffer;
			int bufferPos = 0;
			int vboOffset = 0;
			// 8192 UV pairs are 16384 floats, exactly the size of interpolateBuffer, so
			// transformed UVs are written 8192 vertices at a time: 20000 vertices take chunks of
			// 8192, 8192 and 3616.
			int bufSize = 8192;
			int vertices = 0;

			for(int i = 0; i < positions.length; i++)
			{
				// Transform texture coordinate
				Vec2 texCoord = vertexData.texCoords.get(i, tmpTex);
				buffer[bufferPos++] = ((texCoord.x * renderer.uTile) + renderer.uOffset);
				buffer[bufferPos++] = ((texCoord.y * renderer.vTile) + renderer.vOffset);
				vertices++;

				// Write full chunk
				if(vertices == bufSize)
				{
					vboData.floatsAt(vboData.uvOffset + (vboOffset << 1))
						   .put(buffer, 0, vertices << 1);
					vboOffset += vertices;
					vertices = 0;
					bufferPos = 0;
				}
			}

			// Write remaining elements
			if(vertices != 0)
			{
				vboData.floatsAt(vboData.uvOffset + (vboOffset << 1))
					   .put(buffer, 0, vertices << 1);
			}
		}
		else if(hasTexCoord1) // Fill without scale
		{
			// Untransformed UVs, and the other attributes below, are bulk-copied from the raw
			// arrays into their blocks.
			vboData.floatsAt(vboData.uvOffset, 2)
				   .put(vertexData.texCoords.raw());
		}

		vboData.floatsAt(vboData.vertexOffset, 3)
			   .put(positions.raw());
		if(hasNormal) vboData.floatsAt(vboData.normalOffset, 3)
					   	     .put(normals.raw());
		if(hasTexCoord2) vboData.floatsAt(vboData.uvSet2Offset, 2)
					   	     .put(vertexData.texCoords2.raw());
		if(hasColor) vboData.bytesAt(vboData.colorOffset)
					   	     .put(vertexData.colors.raw());
		if(hasTangent) vboData.floatsAt(vboData.tangentOffset, 3)
					   	     .put(vertexData.tangents.raw());
	}
	
	
	// ----------------------------------------------------
	// OpenGL Commands
	// ----------------------------------------------------
	
	private HwVao getVao(IGL igl, HwData rendererData)
	{
		// Uses the VAO from the GL state unless VAO caching is on and the item's HwData yields its
		// own.
		HwVao vao = renderer.glState.vao;
		
		if(renderer.cacheVaos)
		{
			HwVao itemVao = rendererData.getOrAllocVao(igl);
			if(itemVao != null) vao = itemVao;
		}
		
		return vao;
	}
	
	// Draws single vbo geometry data
	private void drawIndexed(HwData rendererData,
							 IndexBuffer indexBuffer,
							 VboData vboData1,
							 VboData vboData2,
							 VboData[] vboDataMorphs,
							 float[] morphWeights)
	{
		// Draws one indexed triangle list from up to two frame VBOs plus optional morph target
		// VBOs. Without a bound shader it needs the fixed pipeline, else it returns. An index
		// buffer id of 0 selects client-side arrays (only when vertex arrays are supported) with
		// data pointers; otherwise buffer objects are bound and attribute pointers are byte
		// offsets.
		IGL igl = renderer.glState.gl;
		GLStateCache state = renderer.glState;
		Shader shader = renderer.boundShader;
		if((shader == null) && !state.fixedPipeline) return;
		
		if(indexBuffer.bufferId == 0) // Client side arrays
		{
			if(!state.vaSupported) return;
			
			if(shader != null)
			{
				boolean hasSkin = shader.isActive(ShaderCaps.Skin);
				HwData skinData = null;

				if(hasSkin)
				{
					skinData = rendererData;
					// A Skin-capable shader also needs skin input on this route, so
					// setupSkinMatrices supplies a one-matrix identity skin sized to the vertex
					// count.
					setupSkinMatrices(skinData, vboData1.vertexCount);
				}
				
				HwVao vao = getVao(igl, rendererData);
				vao.bind(igl);
				renderer.shaderBinder.bindVertexBuffers(vao, shader, vboData1, vboData2);
				
				if(vboDataMorphs != null)
				{
					renderer.shaderBinder.bindMorphTargets(vao, shader, vboDataMorphs, morphWeights);
				}
				
				if(hasSkin)
				{
					if(skinData.skinBuffer.vboId != 0)
					{
						vao.bindBuffer(igl, GL.GL_ARRAY_BUFFER, skinData.skinBuffer.vboId);
					}
					
					// Only the first skin range is bound, which for data from setupSkinMatrices is
					// its single identity part.
					renderer.shaderBinder.bindSkinning(vao, shader, skinData.skinBuffer, skinData.skinMatrices, skinData.skinBuffer.skinInfos[0]);
				}
				
				vao.bindEnd(igl);
				
				// GL_UNSIGNED_SHORT : 5123
				// GL_UNSIGNED_INT : 5125
				if(indexBuffer.componentType == GL.GL_UNSIGNED_SHORT)
				{
					// The index pointer follows componentType: the short buffer for
					// GL_UNSIGNED_SHORT, the int buffer otherwise.
					igl.glDrawElements(GL.GL_TRIANGLES, indexBuffer.count, indexBuffer.componentType, indexBuffer.shortBuffer);
				}
				else
				{
					igl.glDrawElements(GL.GL_TRIANGLES, indexBuffer.count, indexBuffer.componentType, indexBuffer.intBuffer);
				}
				
				renderer.stats.newBatch(indexBuffer.count, vboData1.vertexCount, state.blendEnabled);
				vao.unbind(igl);
			}
			else // Static render pipeline
			{
				// The fixed pipeline route binds only positions, the first UV set, normals and
				// colors, never the second UV set or tangents.
				igl.getGLc().flush(igl, renderer.environment.getLights());
				HwVao vao = getVao(igl, rendererData);
				vao.bind(igl);
				
				vao.enableClientState(igl,
									  GL.GL_VERTEX_ARRAY,
									  3,
									  GL.GL_FLOAT,
									  0,
									  vboData1.floatsAt(vboData1.vertexOffset, 3));
				
				if(vboData1.uvOffset != -1)
				{
					vao.enableClientState(igl,
										  GL.GL_TEXTURE_COORD_ARRAY,
										  2,
										  GL.GL_FLOAT,
										  0,
										  vboData1.floatsAt(vboData1.uvOffset, 2));
				}
				
				if(vboData1.normalOffset != -1)
				{
					vao.enableClientState(igl,
										  GL.GL_NORMAL_ARRAY,
										  3,
										  GL.GL_FLOAT,
										  0,
										  vboData1.floatsAt(vboData1.normalOffset, 3));
				}
				
				if(vboData1.colorOffset != -1)
				{
					vao.enableClientState(igl,
										  GL.GL_COLOR_ARRAY,
										  4, // RGBA
										  GL.GL_UNSIGNED_BYTE,
										  0,
										  vboData1.bytesAt(vboData1.colorOffset));
				}
				
				vao.bindEnd(igl);
				
				if(indexBuffer.componentType == GL.GL_UNSIGNED_SHORT)
				{
					igl.glDrawElements(GL.GL_TRIANGLES, indexBuffer.count, indexBuffer.componentType, indexBuffer.shortBuffer);
				}
				else
				{
					igl.glDrawElements(GL.GL_TRIANGLES, indexBuffer.count, indexBuffer.componentType, indexBuffer.intBuffer);
				}
				
				renderer.stats.newBatch(indexBuffer.count, vboData1.vertexCount, state.blendEnabled);
				vao.unbind(igl);
			}

			return;
		}
		
		// VBO data
		if(shader != null)
		{	
			boolean hasSkin = shader.isActive(ShaderCaps.Skin);
			boolean changedShader = false;
			HwData skinData = null;
			
			if(hasSkin)
			{
				skinData = rendererData;
				setupSkinMatrices(skinData, vboData1.vertexCount);
			}
			
			HwVao vao = getVao(igl, rendererData);
			vao.bind(igl);
			// The draw happens only when a binder call returns true; otherwise the VAO is unbound
			// with no draw call and no batch counted.
			changedShader |= renderer.shaderBinder.bindVertexBuffers(vao, shader, vboData1, vboData2);
			
			if(vboDataMorphs != null)
			{
				changedShader |= renderer.shaderBinder.bindMorphTargets(vao, shader, vboDataMorphs, morphWeights);
			}
			
			if(changedShader)
			{
				if(hasSkin)
				{
					if(skinData.skinBuffer.vboId != 0)
					{
						vao.bindBuffer(igl, GL.GL_ARRAY_BUFFER, skinData.skinBuffer.vboId);
					}

					renderer.shaderBinder.bindSkinning(vao, shader, skinData.skinBuffer, skinData.skinMatrices, skinData.skinBuffer.skinInfos[0]);
				}
				
				// With a buffer object the element array binding goes into the VAO, and the last
				// argument of glDrawElements is a byte offset of 0.
				vao.bindBuffer(igl, GL.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.bufferId);
				vao.bindEnd(igl);
				igl.glDrawElements(GL.GL_TRIANGLES, indexBuffer.count, indexBuffer.componentType, 0);
				renderer.stats.newBatch(indexBuffer.count, vboData1.vertexCount, state.blendEnabled);
			}
			
			vao.unbind(igl);
		}
		else // Static render pipeline
		{
			igl.getGLc().flush(igl, renderer.environment.getLights());
			HwVao vao = getVao(igl, rendererData);
			vao.bind(igl);
			vao.bindBuffer(igl, GL.GL_ARRAY_BUFFER, vboData1.vboId);
			
			// Attribute offsets are stored in floats and shifted left by 2 into bytes, so uvOffset
			// 300 becomes byte offset 1200.
			vao.enableClientState(igl,
								  GL.GL_VERTEX_ARRAY,
								  3,
								  GL.GL_FLOAT,
								  0,
								  vboData1.vertexOffset << 2);
			
			if(vboData1.uvOffset != -1)
			{
				vao.enableClientState(igl,
									  GL.GL_TEXTURE_COORD_ARRAY,
									  2,
									  GL.GL_FLOAT,
									  0,
									  vboData1.uvOffset << 2);
			}
			
			if(vboData1.normalOffset != -1)
			{
				vao.enableClientState(igl,
									  GL.GL_NORMAL_ARRAY,
									  3,
									  GL.GL_FLOAT,
									  0,
									  vboData1.normalOffset << 2);
			}
			
			if(vboData1.colorOffset != -1)
			{
				vao.enableClientState(igl,
									  GL.GL_COLOR_ARRAY,
									  4, // RGBA
									  GL.GL_UNSIGNED_BYTE,
									  0,
									  vboData1.colorOffset << 2);
			}
			
			vao.bindBuffer(igl, GL.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.bufferId);
			vao.bindEnd(igl);
			igl.glDrawElements(GL.GL_TRIANGLES, indexBuffer.count, indexBuffer.componentType, 0);
			renderer.stats.newBatch(indexBuffer.count, vboData1.vertexCount, state.blendEnabled);
			vao.unbind(igl);
		}		
	}

	/**
	 * Gives a Skin shader valid input for geometry without skin data: a single part in which every
	 * vertex uses local matrix 0 with weight 1, and that matrix is the identity. Existing data is
	 * kept only when it is one part with the same vertex count; otherwise the old matrices and
	 * data are destroyed and rebuilt.
	 */
	private final void setupSkinMatrices(HwData skinData, int vertexCount)
	{
		// Reuse data if it can be reused
		if((skinData.skinMatrices != null)
		  && (skinData.skinBuffer != null)
		  && (skinData.skinBuffer.skinInfos.length == 1)
		  && (skinData.skinBuffer.skinInfos[0].vertexCount == vertexCount)) return;
		
		// Otherwise destroy old data
		skinData.destroySkinMatricesAndData(renderer.glState.gl);

		// Single identity matrix skin data for all vertices
		SkinInfo skinInfo = new SkinInfo(new int[1]);
		skinInfo.vertexCount = vertexCount;
		skinInfo.numMatrices = 1;
		skinInfo.firstMatrix = 0;
		skinInfo.idsOffset = 0;
		// The IDs take 4 bytes per vertex, so the weights start right after them; 500 vertices put
		// the weights at byte 2000.
		skinInfo.weightsOffset = (vertexCount << 2);

		// Set a single matrix id and weight on all vertices
		SkinBuffer skinBuffer = createSkinBuffer(new SkinInfo[]{skinInfo});
		// Fill static part
		Array<SkinPart> batchArray = new Array<SkinPart>(1);
		SkinVertex vertex = new SkinVertex(1);
		vertex.weights[0] = 1f;
		SkinVertices vertices = new SkinVertices(vertexCount);
		vertices.set(0, vertex);
		
		// Vertex 0 is copied into every other vertex, so all vertices share the single influence.
		for(int i = 1; i < vertexCount; i++)
		{
			vertices.set(vertices, 0, i);
		}
		
		SkinPart skinBatch = new SkinPart(null, vertices, null);
		batchArray.add(skinBatch);
		fillSkinWeights(skinBuffer, batchArray);
		// Fill single matrix
		SkinMatrixBuffer skinMatrices = new SkinMatrixBuffer();
		skinMatrices.allocate(skinInfo.numMatrices);
		Mat4x4[] matrixPalette = new Mat4x4[1];
		matrixPalette[0] = Mat4x4.identity();
		fillSkinMatrices(skinBuffer, skinMatrices, matrixPalette);
		skinData.skinMatrices = skinMatrices;
		skinData.skinBuffer = skinBuffer;
	}

	/**
	 * Draws a skinned geometry part by part: the vertex and morph streams are bound once, then
	 * each SkinInfo range gets its own skinning binding and its own glDrawElements over its index
	 * range. Parts whose bindSkinning returns false are skipped, and nothing is drawn when no
	 * binder call reported a change.
	 */
	private void drawSkinned(HwData rendererData, VboData vboData1, SkinBuffer skinBuffer, SkinMatrixBuffer matBuffer, VboData[] vboDataMorphs, float[] morphWeights)
	{
		IGL igl = renderer.glState.gl;
		GLStateCache state = renderer.glState;
		Shader shader = renderer.boundShader;
		boolean changedShader = false;
		HwVao vao = getVao(igl, rendererData);
		vao.bind(igl);
		changedShader |= renderer.shaderBinder.bindVertexBuffers(vao, shader, vboData1, null);
		
		if(vboDataMorphs != null)
		{
			changedShader |= renderer.shaderBinder.bindMorphTargets(vao, shader, vboDataMorphs, morphWeights);
		}
		
		if(changedShader)
		{
			// An index buffer id of 0 means no buffer object exists, so each part's indices are
			// read from client memory through the alternate views.
			if(skinBuffer.indexBuffer.bufferId == 0) // Client side arrays
			{
				if(!state.vaSupported)
				{
					vao.unbind(igl);
					return;
				}
				
				// Bind & draw each part
				for(SkinInfo range : skinBuffer.skinInfos)
				{
					if(!renderer.shaderBinder.bindSkinning(vao, shader, skinBuffer, matBuffer, range)) continue;
					vao.bindEnd(igl);
					
					// GL_UNSIGNED_SHORT : 5123
					// GL_UNSIGNED_INT : 5125
					int indexType = skinBuffer.indexBuffer.componentType;
					
					if(indexType == GL.GL_UNSIGNED_SHORT)
					{
						int indexCount = range.indexCount;
						int indexOffset = range.indexOffset;
						// Must address absolute indices
						skinBuffer.indexBuffer.shortBufferAlt.limit(indexOffset + indexCount);
						skinBuffer.indexBuffer.shortBufferAlt.position(indexOffset);
						igl.glDrawElements(GL.GL_TRIANGLES, indexCount, indexType, skinBuffer.indexBuffer.shortBufferAlt);
					}
					else
					{
						int indexCount = range.indexCount;
						int indexOffset = range.indexOffset;
						// Must address absolute indices
						skinBuffer.indexBuffer.intBufferAlt.limit(indexOffset + indexCount);
						skinBuffer.indexBuffer.intBufferAlt.position(indexOffset);
						igl.glDrawElements(GL.GL_TRIANGLES, indexCount, indexType, skinBuffer.indexBuffer.intBufferAlt);
					}
					
					renderer.stats.newBatch(range.indexCount, vboData1.vertexCount, state.blendEnabled);
				}
			}
			else
			{
				// Bind index buffer
				vao.bindBuffer(igl, GL.GL_ELEMENT_ARRAY_BUFFER, skinBuffer.indexBuffer.bufferId);
				
				// Bind & draw each part
				for(SkinInfo range : skinBuffer.skinInfos)
				{
					// bindEnd unbinds the array buffer, so each part binds the skin data again
					vao.bindBuffer(igl, GL.GL_ARRAY_BUFFER, skinBuffer.vboId);
					if(!renderer.shaderBinder.bindSkinning(vao, shader, skinBuffer, matBuffer, range)) continue;
					vao.bindEnd(igl);
					
					// Draw vbo range
					if(skinBuffer.indexBuffer.componentType == GL.GL_UNSIGNED_SHORT)
					{
						// In the buffer object route the range start is a byte offset: index
						// offset 300 is byte 600 for shorts and 1200 for ints.
						igl.glDrawElements(GL.GL_TRIANGLES, range.indexCount, GL.GL_UNSIGNED_SHORT, (range.indexOffset << 1));
					}
					else
					{
						igl.glDrawElements(GL.GL_TRIANGLES, range.indexCount, GL.GL_UNSIGNED_INT, (range.indexOffset << 2));
					}
					
					renderer.stats.newBatch(range.indexCount, vboData1.vertexCount, state.blendEnabled);
				}
			}
		}
		
		vao.unbind(igl);
	}
	
	/**
	 * Writes face indices into the IndexBuffer and rewinds it so drawing and upload read from the
	 * start. Short indices go through a 1024-entry work array that batches the puts, so 2500
	 * indices go out as 1024, 1024 and 452; int indices are put in one call.
	 */
	private final static void fillIndices(int[] indices, IndexBuffer indexBuffer)
	{
		// Fill index buffer for gl usage
		if(indexBuffer.componentType == GL.GL_UNSIGNED_SHORT) // short
		{
			short[] works = new short[1024]; // Write these amount of indices at once
			int workCount = 0; // Indices in the work array
			int workOffset = 0; // Current index to fill
			ShortBuffer shortBuffer = indexBuffer.shortBuffer;
			
			for(int index : indices)
			{
				works[workOffset++] = (short) index;
				workCount++;
				
				if(workCount == works.length) // buffer full
				{
					shortBuffer.put(works, 0, works.length);
					workOffset = 0;
					workCount = 0;
				}
			}
			
			if(workCount != 0) // some indices left in buffer?
			{
				shortBuffer.put(works, 0, workCount);
			}
			
			shortBuffer.rewind();
		}
		else // int
		{
			IntBuffer intBuffer = indexBuffer.intBuffer;
			intBuffer.put(indices);
			intBuffer.rewind();
		}		
	}
	
	
	// ----------------------------------------------------
	// Debug / Special
	// ----------------------------------------------------
	
	@Override
	public final void render(Object model)
	{
		// Entry point for the renderer interface; the argument must be a Model, or the cast throws
		// ClassCastException.
		drawModel((Model) model);
	}
	

	/**
	 * Builds colored debug lines at each triangle corner: a normal line, or a three-line tangent
	 * frame when tangents exist. A multi-frame key range blends positions, normals and tangents at
	 * t, while a single frame reads the current data after onVerticesAccess. Returns null when
	 * normals are missing.
	 */
	private Batch buildInterpolatedBatch(GeometryData geometry)
	{
		int indexCount = 0;

		// Interpolation required?
		if(!geometry.getVertexDataRange().isSingleValue())
		{
			KeyRange range = geometry.getVertexDataRange();
			VertexData data1 = (VertexData) range.getPrevious();
			VertexData data2 = (VertexData) range.getNext();
			float t = range.getT();
			
			Faces faces;
			int numVertices, numFaces;
			
			Vec3Array normals1 = data1.normals;
			Vec3Array normals2 = data2.normals;
			// Either frame lacking normals yields no batch, and the caller then draws nothing.
			if((normals1 == null) || (normals2 == null)) return null;
			faces = geometry.getFaceData().faces;
			numFaces = faces.getNumFaces();
						
			if((data1.tangents != null) && (data2.tangents != null))
			{
				indexCount = ((numFaces * 6) * 3);
			}
			else
			{
				indexCount = ((2 * numFaces) * 3);
			}
			
			numVertices = indexCount;
			
			Batch batch = IxleDex.get().getRenderer().getBatch();
			batch.reserve(numVertices, indexCount, 1);
			batch.alloc(false, false, true);
			int faceIndex, index, i, vci;
			
			if((data1.tangents != null) && (data2.tangents != null))
			{
				vci = 0;
				float tangentOrientation = geometry.getFaceData().tangentOrientation;
				
				for(faceIndex = 0; faceIndex < numFaces; faceIndex++)
				{
					faces.get(faceIndex, this.faceIndices);
					
					for(i = 0; i < 3; i++)
					{
						index = this.faceIndices[i];
						// Each blend reads frame 1 into the target vector and then blends it in
						// place toward frame 2; putTangentQuad consumes tmpInterp, tmpTangent and
						// tmpNormal, so all three are set before it is called.
						this.tmpInterp.interpolateNoCheck(data1.positions.get(index, this.tmpInterp),
														 data2.positions.get(index, this.tmpInterp2),
														 t);
						this.tmpTangent.interpolateNoCheck(data1.tangents.get(index, this.tmpTangent),
														  data2.tangents.get(index, this.tmpTangent2),
														  t);
						this.tmpNormal.interpolateNoCheck(data1.normals.get(index, this.tmpNormal),
														 data2.normals.get(index, this.tmpNormal2),
														 t);
						// vci advances by the 6 vertices each quad adds, so the quad's explicit
						// indices point at its own vertices.
						this.putTangentQuad(batch, vci, tangentOrientation);
						vci += 6;
					}
				}
			}
			else
			{
				// Build normal lines
				for(faceIndex = 0; faceIndex < numFaces; faceIndex++)
				{
					faces.get(faceIndex, this.faceIndices);
					
					for(i = 0; i < 3; i++)
					{
						index = this.faceIndices[i];
						this.tmpInterp.interpolateNoCheck(data1.positions.get(index, this.tmpInterp),
														 data2.positions.get(index, this.tmpInterp2),
														 t);
						this.tmpNormal.interpolateNoCheck(data1.normals.get(index, this.tmpNormal),
														 data2.normals.get(index, this.tmpNormal2),
														 t);
						putLine(batch, this.tmpInterp, this.tmpNormal);
					}
				}
				
				// Normal lines add no indices as they go; putIndices is called once after all
				// lines instead, while tangent frames add theirs inside putTangentQuad.
				batch.putIndices();
			}
			
			return batch;
		}
		
		// Single frame route
		geometry.onVerticesAccess(true, false);
		// The single-frame route refreshes the vertex data first, then reads the range's previous
		// frame.
		VertexData vertexData = (VertexData) geometry.getVertexDataRange().getPrevious();
		Vec3Array normals = vertexData.normals;
		if(normals == null) return null;
		FaceData faceData = geometry.getFaceData();
		Faces faces = faceData.faces;
		int numFaces = faces.getNumFaces();
		int numVertices;
		
		if(vertexData.tangents != null)
		{
			numVertices = (numFaces * 6 * 3); // 6 vertices per corner for 3 axis lines
		}
		else
		{
			numVertices = (2 * numFaces * 3); // 2 vertices per corner for the normal line
		}
		
		Batch batch = IxleDex.get().getRenderer().getBatch();
		batch.reserve(numVertices, numVertices, 1);
		batch.alloc(false, false, true);
		int faceIndex, vertexIndex;
		
		if(vertexData.tangents != null)
		{
			float tangentOrientation = geometry.getFaceData().tangentOrientation;
			int baseIndex = 0;

			for(faceIndex = 0; faceIndex < numFaces; faceIndex++)
			{
				faces.get(faceIndex, faceIndices);

				for(int i = 0; i < 3; i++)
				{
					vertexIndex = faceIndices[i];
					// The set calls copy values already read into the same vectors, leaving the
					// corner data in the fields putTangentQuad reads.
					tmpInterp.set(vertexData.positions.get(vertexIndex, tmpInterp));
					tmpTangent.set(vertexData.tangents.get(vertexIndex, tmpTangent));
					tmpNormal.set(vertexData.normals.get(vertexIndex, tmpNormal));
					putTangentQuad(batch, baseIndex, tangentOrientation);
					baseIndex += 6;
				}
			}
		}
		else
		{
			for(faceIndex = 0; faceIndex < numFaces; faceIndex++)
			{
				faces.get(faceIndex, faceIndices);

				for(int i = 0; i < 3; i++)
				{
					vertexIndex = faceIndices[i];
					tmpInterp.set(vertexData.positions.get(vertexIndex, tmpInterp));
					tmpNormal.set(vertexData.normals.get(vertexIndex, tmpNormal));
					putLine(batch, tmpInterp, tmpNormal);
				}
			}

			batch.putIndices();
		}

		return batch;
	}

	/**
	 * Turns the tangent, the normal and their cross product scaled by tangentSign into endpoints
	 * by adding the corner position tmpInterp, then adds three lines: tangent red, cross green,
	 * normal blue. It overwrites tmpTangent, tmpNormal and tmpCross; with a sign of -1 the green
	 * line points the other way.
	 */
	private final void putTangentQuad(Batch batch, int baseIndex, float tangentSign)
	{
		// Build lines for tangent space visualization
		tmpCross.set(tmpTangent);
		tmpCross.cross(tmpNormal, tmpCross);
		tmpCross.multiply(tangentSign);
		tmpTangent.add(tmpInterp);
		tmpCross.add(tmpInterp);
		tmpNormal.add(tmpInterp);
		// Tangent line
		batch.putVertex(Batch.pos(tmpInterp), null, null, Batch.c(Color4.red));
		batch.putVertex(Batch.pos(tmpTangent), null, null, Batch.c(Color4.red));
		// Normal cross tangent line
		batch.putVertex(Batch.pos(tmpInterp), null, null, Batch.c(Color4.green));
		batch.putVertex(Batch.pos(tmpCross), null, null, Batch.c(Color4.green));
		// Normal line
		batch.putVertex(Batch.pos(tmpInterp), null, null, Batch.c(Color4.blue));
		batch.putVertex(Batch.pos(tmpNormal), null, null, Batch.c(Color4.blue));
		batch.putIndex(baseIndex); // tangent red
		batch.putIndex(baseIndex + 1);
		batch.putIndex(baseIndex + 2); // cross green
		batch.putIndex(baseIndex + 3);
		batch.putIndex(baseIndex + 4); // normal blue
		batch.putIndex(baseIndex + 5);
	}

	/**
	 * Adds one blue line from vertex to vertex plus direction; direction is changed in place into
	 * the endpoint, so the caller's vector no longer holds the normal afterwards, and the line is
	 * as long as the normal as stored.
	 */
	private final static void putLine(Batch batch, Vec3 vertex, Vec3 direction)
	{
		direction.add(vertex);
		batch.putVertex(Batch.pos(vertex), null, null, Batch.c(Color4.blue));
		batch.putVertex(Batch.pos(direction), null, null, Batch.c(Color4.blue));
	}
}
