package com.ixledex.renderer;

import com.ixledex.IxleDex;
import com.ixledex.light.Lights;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.Map;
import com.ixledex.material.Surface;
import com.ixledex.math.Mat4x4;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.shader.Shader;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.util.TimerSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.render.BoundingVolumeRenderer;
import app.render.GLStateCache;
import app.render.ShaderBinder;
import app.render.SurfaceRenderer;

/**
 * Draws batches and surfaces on one GL context between {@link #start} and {@link #end}, keeping the
 * state of the current pass, material and shader for the binders. glState and stateCache, batcher
 * and stats, renderOptions and environment, renderState and material, volumeRenderer and
 * boundingVolumes name the same objects.
 */
public final class Renderer {
	/** Polygon offset of wire outlines, pulling the lines in front of the filled surface. */
	public static final float POLYGON_OFFSET_SCALE = -1f, POLYGON_OFFSET_UNITS = -1f;
	
	/** Which surfaces a pass draws: all, only the opaque ones or only the blended ones. */
	public enum Pass { All, Opaque, Transparent }
	
	public final GLStateCache glState = new GLStateCache(), stateCache = this.glState;
	public final ShaderBinder shaderBinder = new ShaderBinder(this);
	public final SurfaceRenderer surfaceRenderer = new SurfaceRenderer(this);
	public final BoundingVolumeRenderer volumeRenderer = new BoundingVolumeRenderer(this), boundingVolumes = this.volumeRenderer;
	public final BatchProfile batcher = new BatchProfile(), stats = this.batcher;
	public final RenderOptions renderOptions = new RenderOptions(), environment = this.renderOptions;
	/** Textures bound by sampler name for the next draws. */
	public final SamplerState lightingState = new SamplerState();
	/** The view matrix of the frame: the modelview at {@link #start}. */
	public final Mat4x4 viewMatrix = Mat4x4.identity();
	public RenderState renderState, material;
	public Pass pass = Pass.All;
	public Shader shader, boundShader;
	public ISurface surface;
	public boolean isSurfaceMaterial;
	/** Name of the material surface drawn; "noMaterial" draws without one. */
	public String materialMode = "surface";
	/** Blended surfaces the opaque pass skipped, and bounding volumes drawn since start. */
	public int opaqueCulled, boundingDrawCount;
	public boolean texturesEnabled = true;
	/** What the geometry drawn has, and what its draw uses: texture coordinates for a diffuse map or shader, normals for lighting or shader. */
	public boolean hasUv, hasUvSet2, hasColors, uvEnabled, uvSet2Enabled, colorEnabled, normalEnabled;
	public float uTile = 1, vTile = 1, uOffset, vOffset;
	public int tbnOrientation = 1;
	/** The model being drawn, whose skeleton and skin matrices skinned geometries use; nestingLevel counts the models entered. */
	public Model currentModel;
	public int nestingLevel;
	/** Scaled transforms on the way: normals need normalizing. shaderActive: the current model draws with shaders. */
	public boolean normalizeNormals, shaderActive;
	/** No bounding volumes for the rest of the frame (picking draws ids only). */
	public boolean boundingDisabled;
	/** Skips geometries without a surface shader instead of drawing them with a batch shader. */
	public boolean disableShaderFallback;
	/** Gives each geometry its own VAO instead of the shared one. */
	public boolean cacheVaos;
	private final Batch batch = Batch.newVolatile();
	
	public Renderer(final IxleDex engine) {
	}
	
	/** The shared volatile batch: reserve, alloc, fill, render and free it before the next use. */
	public final Batch getBatch() { return this.batch; }
	
	public final SamplerState getSamplerState() { return this.lightingState; }
	
	/** @return true while this renderer is started on gl's context */
	public final boolean isRenderingContext(final IGL gl) { return gl != null && this.glState.gl == gl; }
	
	public final void start(final IGLApi glApi) {
		this.glState.attach(glApi);
		this.glState.colorEnabled = true;
		this.glState.alphaScale = 1;
		this.viewMatrix.set(glApi.getGL().getGLc().getModelview().peek());
		this.pass = Pass.All;
		this.opaqueCulled = 0;
		this.boundingDrawCount = 0;
		this.boundingDisabled = false;
		this.batcher.reset();
	}
	
	public final void end() {
		this.glState.detach();
		this.boundShader = null;
		this.shader = null;
		this.surface = null;
		this.renderState = this.material = null;
	}
	
	/** Restores the GL defaults of the state cache and clears the render state. */
	public final void setDefaultStates() {
		this.glState.resetState();
		this.renderState = this.material = null;
	}
	
	public final void setRenderState(final RenderState state) {
		final GLStateCache s = this.glState;
		if (state.blending != null && state.blending.isBlend()) s.enableBlend();
		else s.disableBlend();
		s.setBlendMode(state.blending);
		s.setAlphaTest(state.blending == com.ixledex.texture.TextureID.AlphaMode.AlphaTest);
		s.setDepthTest(state.depthTest);
		s.setDepthWrite(state.depthWrite);
		s.setCullMode(state.cull);
		this.renderState = this.material = state;
	}
	
	public final void setPass(final Pass pass) {
		if (pass == Pass.Opaque && this.pass != Pass.Opaque) this.opaqueCulled = 0;
		this.pass = pass;
	}
	
	/** Scales the alpha of the following draws, which then blend; below 0 draws with the surfaces' own alpha. */
	public final void setAlpha(final float alpha) {
		this.glState.alphaScale = alpha < 0 ? 1 : alpha;
	}
	
	/** Ends a pass begun by setPass and setAlpha: no alpha scale, blending off and depth writes on. */
	public final void endPass() {
		this.glState.alphaScale = 1;
		this.surfaceRenderer.enableBlend();
		this.pass = Pass.All;
	}
	
	public final void setMaterialMode(final String mode) { this.materialMode = mode; }
	
	/**
	 * Makes material's surface of the material mode current.
	 * @return whether the surface is drawn in the current pass
	 */
	public final boolean checkMaterial(final IMaterial material) {
		this.surface = material == null || "noMaterial".equals(this.materialMode) ? null : material.getSurface(this.materialMode);
		this.isSurfaceMaterial = this.surface instanceof Surface;
		return this.surfaceRenderer.shouldRender();
	}
	
	/**
	 * The id of map's texture. A texture not loaded yet is read through the assets of the model drawn and uploaded on
	 * this renderer's context once read: null until then.
	 */
	public final TextureID getTextureID(final Map map) {
		final Texture texture = map.getTexture();
		if (texture != null && texture.get() == null && this.currentModel != null) {
			final AssetManager assets = this.currentModel.assets;
			assets.readTextureAsync(texture, null);
			if (assets.textures.isPendingLoading(texture)) assets.textures.load(this.glState.gl, texture);
		}
		return map.getTextureID();
	}
	
	/** Draws batch instances times with shader, its uniforms set from this renderer; skipped when material is not drawn in this pass. */
	public final void render(final Batch batch, final IMaterial material, final Shader shader, final int instances) {
		if (material != null && !checkMaterial(material)) return;
		draw(batch, shader, batch.hasTexCoords(), this.environment.getLights(), instances);
	}
	
	/** Draws batch with its generated shader for texture coordinates, alpha test and lights, or the fixed pipeline without shaders. */
	public final void render(final Batch batch, final IMaterial material, final boolean hasTC, final boolean hasA, final Lights<?> lights, final int instances) {
		if (material != null && !checkMaterial(material)) return;
		draw(batch, batch.getShader(this.glState.gl, hasTC, hasA, false, lights), hasTC, lights, instances);
	}
	
	private void draw(final Batch batch, final Shader shader, final boolean hasTC, final Lights<?> lights, final int instances) {
		final IGL gl = this.glState.gl;
		if (shader != null) {
			final ISceneTarget target = this.glState.glApi.getSceneTarget();
			final TimerSystem timer = target == null ? null : target.getRenderLoop().getTimer();
			shader.bind(gl);
			ShaderBinder.applyUniforms(gl, this, timer, shader, lights, this.environment.getLightModel(), this.environment.getClipPlanes());
			shader.sendUniforms(gl);
		}
		batch.drawWithShader(gl, shader, instances, hasTC, lights);
		if (shader != null) shader.unbind(gl);
		this.batcher.newBatch(batch.getNumIndices(), batch.getNumVertices());
	}
	
	/** @return a view of buffer's bytes in native order, from its position to its limit */
	public static final ByteBuffer nativeOrder(final ByteBuffer buffer) {
		return buffer.duplicate().order(ByteOrder.nativeOrder());
	}
	
	/** @return a native-order view of the length bytes of buffer from byte offset on */
	public static final ByteBuffer nativeOrder(final ByteBuffer buffer, final int offset, final int length) {
		return buffer.slice(offset, length).order(ByteOrder.nativeOrder());
	}
	
	/** Forgets the GL objects of data after its context was lost. */
	public static final void onContextLost(final HwData data) {
		if (data != null) data.forgetGLObjects();
	}
}
