package app.render;

import com.ixledex.IxleDex;
import com.ixledex.material.ISurface;
import com.ixledex.material.Map;
import com.ixledex.material.Surface;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.HwVao;
import com.ixledex.renderer.RenderState;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.texture.TextureID;

/**
 * caches the current gl state to avoid redundant gl calls
 */
public final class GLStateCache {
	/*==============================
		the active api that this renderer uses
	  ==============================*/
	public IGLApi glApi;
	/*==============================
		the active IGL context that this renderer is using
	  ==============================*/
	public IGL gl;
	/*==============================
		the vertex array object currently initialized, if any
	  ==============================*/
	protected HwVao vao;
	/*==============================
		Whether gl colors are enabled or not
	  ==============================*/
	public boolean colorEnabled;
	/*==============================
		whether to use alpha to coverage or not
	  ==============================*/
	private boolean alphaToCoverage;
	/*==============================
		the color alpha used for the current surface
	  ==============================*/
	public float alphaScale;
	/*==============================
		the currently set surface
	  ==============================*/
	public ISurface currentSurface;
	/*==============================
		whether only material from a surface was set as current state of the renderer or not
	  ==============================*/
	public boolean materialOnly;
	/*==============================
		whether multi-texturing is supported or not
	  ==============================*/
	private boolean multiTexturing;
	/*==============================
		whether the fixed pipeline is supported or not
	  ==============================*/
	public boolean fixedPipeline;
	/*==============================
		whether VA is supported or not
	  ==============================*/
	protected boolean vaSupported;
	/*==============================
		whether to normalize the normals before being sent to gl
	  ==============================*/
	private boolean normalize;
	/*==============================
		whether to use depth tests or not
	  ==============================*/
	private boolean depthTest;
	/*==============================
		whether to write into the depth buffer or not
	  ==============================*/
	private boolean depthWrite;
	/*==============================
		whether alpha blending is enabled or not
	  ==============================*/
	protected boolean blendEnabled;
	/*==============================
		the current alpha blend mode
	  ==============================*/
	private TextureID.AlphaMode blendMode;
	/*==============================
		whether the blending operator is MAX or ADD
	  ==============================*/
	private boolean maxBlend;
	/*==============================
		whether alpha-testing is enabled or not
	  ==============================*/
	private boolean alphaTest;
	/*==============================
		whether to cull triangles or not
	  ==============================*/
	private boolean cullEnabled;
	/*==============================
		cull what triangles, if they are enabled
	  ==============================*/
	private boolean cullBack;
	/*==============================
		the polygon mode used by gl
	  ==============================*/
	protected int polygonMode;
	/*==============================
		the texture target currently bound per texture unit
	  ==============================*/
	private final int[] textureTargets = new int[Map.MapType.size()];
	/*==============================
		the textureID's currently bound to the gl textureTargets
	  ==============================*/
	private final int[] textureIds = new int[Map.MapType.size()];
	/*==============================
		the currently active texture unit
	  ==============================*/
	private int activeTexture;
	/*==============================
		the clip planes that are enabled
	  ==============================*/
	private final boolean[] enabledCaps = new boolean[ShaderUniform.BuiltIn.MAX_NUM_CLIP_PLANES];
	/*==============================
		whether lighting is enabled or not
	  ==============================*/
	protected boolean lightingEnabled;
	/*==============================
		whether two sided lighting is enabled or not
	  ==============================*/
	protected boolean twoSidedLighting;
	/*==============================
		whether mapping VBO is supported or not
	  ==============================*/
	protected boolean vboMapSupported;
	/*==============================
		the material alpha currently set
	  ==============================*/
	private float currentAlpha;
	/*==============================
		the states saved by pushAttributes
	  ==============================*/
	private int savedPolygonMode = 6914;
	private boolean[] savedFlags;
	
	/*==============================
		attaches the state cache to the given gl api and sets up the default gl state
	  ==============================*/
	public final void attach(IGLApi glApi0) {
		// A cache attaches once; detach must clear glApi before it can attach again, otherwise
		// this throws.
		if(glApi != null) {
			throw new IllegalStateException();
		}
		glApi = glApi0;
		gl = glApi.getGL();
		vao = getVao(gl);

		// default state of a freshly created gl context
		lightingEnabled = false;
		// These cached values are the baseline the setters compare against. The gl calls below
		// force the context to match them, since setters only call gl when a value changes. Any
		// change made through gl outside this class leaves the cache stale.
		blendEnabled = false;
		blendMode = TextureID.AlphaMode.AlphaBlend;
		maxBlend = false;
		alphaTest = false;
		depthTest = true;
		depthWrite = true;
		twoSidedLighting = false;
		cullEnabled = false;
		cullBack = true;
		{
			for(int i = 0; i < textureTargets.length; ++i) {
				// Every unit is assumed to hold GL_TEXTURE_2D with id 0, except unit 0. Its target
				// is set to 0 so unbindAllTextures below sees a mismatch there and really issues
				// the unbind calls.
				textureTargets[i] = 3553; // GL_TEXTURE_2D
				textureIds[i] = 0;
			}
			textureTargets[0] = 0;
		}
		// -1 matches no unit, so the setActiveTexture(0) below always reaches glActiveTexture when
		// multitexturing is supported.
		activeTexture = -1;
		polygonMode = 6914; // GL_FILL

		normalize = false;
		alphaToCoverage = IxleDex.get().isUseAlphaToCoverage() 
			&& gl.isSupported(GLApiExt.textureAlphaToCoverage);
		multiTexturing = gl.isSupported(GLApiExt.multiTexturing);
		fixedPipeline = gl.isSupported(GLApiExt.fixedPipeline);
		vaSupported = gl.isSupported(GLApiExt.va);
		{
			gl.isSupported(GLApiExt.vbo);
			vboMapSupported = gl.isSupported(GLApiExt.vboMap);
		}
		// initialize the 'FixedPipeline'
		if(fixedPipeline) {
			gl.glDisable(2977); // GL_NORMALIZE
			gl.glDisable(2896); // GL_LIGHTING
			
			gl.glDisable(3008); // GL_ALPHA_TEST
			// The alpha reference is fixed once here; setAlphaTest only switches the test on and
			// off.
			gl.glAlphaFunc(518, 0.5F); // GL_GREATER
		}

		/* setup the used gl state */
		// Depth-Test
		gl.glEnable(2929); // GL_DEPTH_TEST
		// Depth-Mask
		gl.glDepthMask(true);
		// lighting
		{
			// The flag is forced true first because disableTwoSidedLighting only calls gl when it
			// believes the feature is on.
			twoSidedLighting = true;
			disableTwoSidedLighting();
		}
		
		// material
		setMaterialDefault(false, false);
		// alpha blending
		{
			// The cache already holds blendEnabled = false, so disableBlend would skip the call.
			// gl is set directly here to match the cache.
			gl.glDisable(3042); // GL_BLEND
			gl.glBlendFunc(770, 771); // GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA
			if(alphaToCoverage){
				gl.glDisable(32926); // GL_SAMPLE_ALPHA_TO_COVERAGE
			}
		}
		// texture
		{
			setActiveTexture(0);
			unbindAllTextures();
		}
		// GL_POLYGON_MODE
		{
			// Set directly because setPolygonMode skips a value equal to the cached GL_FILL.
			gl.glPolygonMode(1032, polygonMode); // GL_FRONT_AND_BACK
		}
		// cull face
		gl.glDisable(2884); // GL_CULL_FACE
		gl.glCullFace(1029); // GL_BACK
	}
	/**
	 * checks if the state cache is ready to be used
	 * @return true, if a gl context and a usable vao are set
	 */
	public final boolean isReady() {
		// Ready means gl and a vao are set and either the vao is valid or VA is supported. For
		// example, an invalid vao on a VA-capable context still counts as ready.
		return !((gl == null || vao == null) || (!vao.isValid() && !vaSupported));
	}
	/**
	 * detaches the state cache from the gl context, after it was attached with {@link #attach(IGLApi)}
	 */
	public final void detach() {
		// State is reset while gl is still set, because the setters may call gl and gl is cleared
		// afterwards.
		resetState();
		
		vao = null;
		gl = null;
		glApi = null;
	}
	/**
	 * restores the default gl state
	 */
	public final void resetState() {
		setPolygonMode(6914); // GL_FILL
		disableBlend();
		// Any additive mode left by a caller is switched back to alpha blending with the ADD
		// equation.
		setBlendMode(TextureID.AlphaMode.AlphaBlend);
		setAlphaTest(false);
		disableLighting();
		setCullMode(RenderState.Cull.NONE);
		setDepthTest(true);
		setDepthWrite(true);
		unbindAllTextures();
		setActiveTexture(0);
		{
			resetColor(); // c = (1,1,1,1)
			setMaterialDefault(false, false);
		}
		setNormalize(false);
		// disable all clip planes
		for(int i = 0; i < enabledCaps.length; ++i) {
			// Each disable only calls gl for planes the cache has marked as enabled.
			disableCap(i);
		}
	}
	
	// POLYGON_MODE
	/*==============================
		sets the polygon mode as current gl state
	  ==============================*/
	protected final void setPolygonMode(int mode) {
		if(polygonMode != mode) {
			polygonMode = mode;
			gl.glPolygonMode(1032, mode); // GL_FRONT_AND_BACK
		}
	}
	
	// CLIP PLANES
	/*==============================
		enables the clip plane with the given index
	  ==============================*/
	protected final void enableCap(int cap) {
		if(!enabledCaps[cap]) {
			// The index is added to GL_CLIP_PLANE0, so cap must lie in 0 to MAX_NUM_CLIP_PLANES -
			// 1. An out-of-range index throws on the array before any gl call.
			gl.glEnable(cap + 12288); // GL_CLIP_PLANE0
			enabledCaps[cap] = true;
		}
	}
	/*==============================
		disables the clip plane with the given index
	  ==============================*/
	protected final void disableCap(int cap) {
		if(enabledCaps[cap]) {
			gl.glDisable(cap + 12288); // GL_CLIP_PLANE0
			enabledCaps[cap] = false;
		}
	}
	
	// LIGHTNG
	/*==============================
		enables lighting
	  ==============================*/
	protected final void enableLighting() {
		// The flag is tracked even without the fixed pipeline, where no gl call is made; the same
		// holds for two-sided lighting and normalize.
		if(fixedPipeline && !lightingEnabled) {
			gl.glEnable(2896); // GL_LIGHTING
		}
		lightingEnabled = true;
	}
	/*==============================
		disables lighting
	  ==============================*/
	protected final void disableLighting() {
		if(fixedPipeline && lightingEnabled) {
			gl.glDisable(2896); // GL_LIGHTING
		}
		lightingEnabled = false;
	}
	/*==============================
		enables two-sided lighting
	  ==============================*/
	protected final void enableTwoSidedLighting() {
		if(fixedPipeline && !twoSidedLighting) {
			gl.glcLightModel(2898, 1F); // GL_LIGHT_MODEL_TWO_SIDE
		}
		twoSidedLighting = true;
	}
	/*==============================
		disables two-sided lighting
	  ==============================*/
	protected final void disableTwoSidedLighting() {
		if(fixedPipeline && twoSidedLighting) {
			gl.glcLightModel(2898, 0F); // GL_LIGHT_MODEL_TWO_SIDE
		}
		twoSidedLighting = false;
	}
	
	// BLENDING
	/*==============================
		enables blending
	  ==============================*/
	public final void enableBlend() {
		if(!blendEnabled) {
			blendEnabled = true;
			gl.glEnable(3042); // GL_BLEND
		}
	}
	/*==============================
		disables blending
	  ==============================*/
	public final void disableBlend() {
		if(blendEnabled) {
			blendEnabled = false;
			gl.glDisable(3042); // GL_BLEND
		}
	}
	/*==============================
		sets the current blending mode, anything other than an additive mode is treated as alpha blending
	  ==============================*/
	public final void setBlendMode(TextureID.AlphaMode mode) {
		// Every mode other than Additive and AdditiveMax collapses to AlphaBlend in the cache, so
		// switching between two such modes issues no gl call.
		if(mode != TextureID.AlphaMode.Additive && mode != TextureID.AlphaMode.AdditiveMax) {
			if(blendMode != TextureID.AlphaMode.AlphaBlend) {
				blendMode = TextureID.AlphaMode.AlphaBlend;
				gl.glBlendFunc(770, 771); // GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA
				setBlendEquationMax(false);
			}
		} else if(blendMode != mode) {
			blendMode = mode;
			// Switching between Additive and AdditiveMax reissues the same factors; only the
			// equation changes.
			gl.glBlendFunc(1, 1); // GL_ONE, GL_ONE
			setBlendEquationMax(mode == TextureID.AlphaMode.AdditiveMax);
		}
	}
	/*==============================
		sets whether to use max or add as blending equation
	  ==============================*/
	private void setBlendEquationMax(boolean max) {
		// Without blendEq the call is skipped and maxBlend keeps its value, so AdditiveMax blends
		// like Additive.
		if(gl.isSupported(GLApiExt.blendEq) && maxBlend != max) {
			gl.glBlendEquation(max ? 32776 : 32774); // GL_MAX : GL_FUNC_ADD
			maxBlend = max;
		}
	}
	
	// ALPHA-TEST
	/*==============================
		enables or disables the current alpha test depending whether alpha to coverage-enabled is true or not
	  ==============================*/
	public final void setAlphaTest(boolean alphaTest0) {
		if(alphaTest == alphaTest0) {
			return;
		}
		// Alpha to coverage takes precedence over GL_ALPHA_TEST. With neither available, alphaTest
		// stays false and each call changes nothing.
		if(alphaToCoverage) {
			if(alphaTest && !alphaTest0) {
				alphaTest = false;
				gl.glDisable(32926); // GL_SAMPLE_ALPHA_TO_COVERAGE
			} else if(!alphaTest && alphaTest0) {
				alphaTest = true;
				gl.glEnable(32926); // GL_SAMPLE_ALPHA_TO_COVERAGE
			}
		} else if(fixedPipeline) {
			if(alphaTest && !alphaTest0) {
				alphaTest = false;
				gl.glDisable(3008); // GL_ALPHA_TEST
			} else if(!alphaTest && alphaTest0) {
				alphaTest = true;
				gl.glEnable(3008); // GL_ALPHA_TEST
			}
		}
	}
	
	// cull mode
	/*==============================
		sets the cull mode 
	  ==============================*/
	public final void setCullMode(RenderState.Cull mode) {
		// Any enabled mode other than BACK culls front faces.
		if(mode == RenderState.Cull.BOTH) {
			throw new IllegalStateException();
		}
		boolean cullEnabled0 = mode != RenderState.Cull.NONE;
		// change cull state
		if(cullEnabled != cullEnabled0) {
			cullEnabled = cullEnabled0;
			if(cullEnabled0) {
				gl.glEnable(2884); // GL_CULL_FACE
			} else {
				gl.glDisable(2884); // GL_CULL_FACE
			}
		}
		// set cull glFaceCull mode
		if(cullEnabled0) {
			boolean cullBack0 = mode == RenderState.Cull.BACK;
			if(cullBack != cullBack0) {
				cullBack = cullBack0;
				gl.glCullFace(cullBack0 ? 1029 : 1028); // GL_BACK : GL_FRONT
			}
		}
	}
	
	// depth-test
	/*==============================
		sets whether to use depth tests
	  ==============================*/
	public final void setDepthTest(boolean depthTest0) {
		if(depthTest != depthTest0) {
			depthTest = depthTest0;
			if(depthTest0) {
				gl.glEnable(2929); // GL_DEPTH_TEST
			} else{
				gl.glDisable(2929); // GL_DEPTH_TEST
			}
		}
	}
	// depth-write
	/*==============================
		sets whether depths should be written into the depth buffer
	  ==============================*/
	public final void setDepthWrite(boolean depthWrite0) {
		if(depthWrite != depthWrite0) {
			depthWrite = depthWrite0;
			gl.glDepthMask(depthWrite0);
		}
	}
	
	// COLOR
	/*==============================
		sets the current color from an int value
	  ==============================*/
	protected final void setColorIndex(int index) {
		// Unlike setColor2, this is not gated by colorEnabled.
		gl.getGLc().setColor(index);
	}
	/*==============================
		resets the current color
	  ==============================*/
	protected final void resetColor() {
		setColor2(1F, 1F, 1F, 1F);
	}
	/*==============================
		applies the alphaScale as new color
	  ==============================*/ 
	protected final void applyAlphaScale() {
		setColor2(1F, 1F, 1F, alphaScale);
	}
	/*==============================
		sets the Color4 as current color, using the alphaScale instead of its alpha if 'useAlphaScale' is true
	  ==============================*/
	protected final void setColor3(Color4 c, boolean useAlphaScale) {
		setColor2(c.r, c.g, c.b, useAlphaScale ? alphaScale : c.a);
	}
	/*==============================
		sets the current RGBA color 
	  ==============================*/
	protected final void setColor2(float r, float g, float b, float a) {
		// While colorEnabled is false, colour writes are dropped and nothing is cached.
		if(colorEnabled) {
			gl.getGLc().setColor(r, g, b, a);
		}
	}
	/*==============================
		modifies the current material AMBIENT, DIFFUSE, ALPHA, ... to their default value as material property
	  ==============================*/
	protected final void setMaterialDefault(boolean useAlphaScale, boolean color) {
		// The material is written on every call, with no change check.
		currentAlpha = useAlphaScale ? alphaScale : 1F;
		
		IGL gl = this.gl;
		GLc glc = gl.getGLc();
		glc.setMaterialAlpha(currentAlpha);
		if(color) {
			glc.setMaterialDiffuse(1F, 1F, 1F);
			glc.setMaterialAmbient(1F, 1F, 1F);
			glc.setMaterialSpecular(1F, 1F, 1F);
			glc.setMaterialEmission(0F, 0F, 0F);
			glc.setMaterialShininess(128F);
		} else {
			glc.setMaterialDiffuse(0.8F, 0.8F, 0.8F);
			glc.setMaterialAmbient(0.2F, 0.2F, 0.2F);
			glc.setMaterialSpecular(0F, 0F, 0F);
			glc.setMaterialEmission(0F, 0F, 0F);
			glc.setMaterialShininess(128F);
		}
		
		// currentSurface is cleared so the next setSurfaceStandard always uploads.
		this.currentSurface = null;
		this.materialOnly = false;
	}
	/*==============================
		applies the surfaceStandard to the fixed-pipelines material 
	  ==============================*/
	protected final void setSurfaceStandard(boolean useAlphaScale, SurfaceStandard ss) {
		// The upload is skipped for the same surface unless alphaScale is used and has changed.
		// Without alphaScale, alpha is 1 - transparency, e.g. 0.25 gives 0.75.
		if((this.currentSurface != ss) || (useAlphaScale && (alphaScale != currentAlpha))) {
			currentAlpha = useAlphaScale ? alphaScale : (1F - ss.getTransparency());
			
			IGL gl = this.gl;
			GLc glc = gl.getGLc();
			glc.setMaterialAlpha(currentAlpha);
			glc.setMaterialDiffuse(ss.diffuse.r, ss.diffuse.g, ss.diffuse.b);
			glc.setMaterialAmbient(ss.ambient.r, ss.ambient.g, ss.ambient.b);
			glc.setMaterialSpecular(ss.specular.r, ss.specular.g, ss.specular.b);
			glc.setMaterialShininess(ss.getShininess());
			glc.setMaterialEmission(ss.emission.r, ss.emission.g, ss.emission.b);
		}
		this.currentSurface = ss;
		this.materialOnly = false;
	}
	/*==============================
		sets the surface as current with a white default material, the alphaScale as color and no lighting
	  ==============================*/
	protected final void setSurface(boolean useAlphaScale, Surface s) {
		// A second setSurface in a row skips the defaults, so an alphaScale change between the two
		// calls is not applied.
		if(!materialOnly) {
			setMaterialDefault(useAlphaScale, true);
			applyAlphaScale();
			disableLighting();
			disableTwoSidedLighting();
		}
		currentSurface = s;
		materialOnly = true;
	}
	/*==============================
		unbinds all available texture-targets from currently bound textureIds
	  ==============================*/
	protected final void unbindAllTextures() {
		if(multiTexturing) {
			// Units are unbound from highest to lowest, so the active unit ends on 0.
			for(int i = Map.MapType.size()  - 1; i >= 0; --i) {
				unbindTexture(i);
			}
		} else {
			unbindTexture(0);
		}
	}
	/*==============================
		unbinds the currently binded texture target from the gl-texture area
	  ==============================*/
	protected final void unbindTexture(int mapTypeId) {
		if(multiTexturing) {
			// A unit counts as unbound only with target GL_TEXTURE_2D and id 0.
			if(textureTargets[mapTypeId] != 3553 || textureIds[mapTypeId] != 0){
				setActiveTexture(mapTypeId);
				if(fixedPipeline) {
					gl.glDisable(3553); // GL_TEXTURE_2D
				}
				clearTextureTarget(mapTypeId);
				bindTextureTarget(mapTypeId, 3553, 0);
			}
		} else {
			// Without multitexturing only unit 0 is tracked, and other ids are ignored.
			if(mapTypeId == 0 && (textureTargets[0] != 3553 || textureIds[0] != 0)){
				if(fixedPipeline) {
					gl.glDisable(3553); // GL_TEXTURE_2D
				}
				clearTextureTarget(0);
				bindTextureTarget(0, 3553, 0);
			}
		}
	}
	/*==============================
		binds the given TextureID at the mapTypeId position
	  ==============================*/
	protected final void bindTexture(TextureID tid, int mapTypeId) {
		if(multiTexturing) {
			int newTextureTarget = tid.target;
			int newTextureId = tid.id;
			if(textureTargets[mapTypeId] != newTextureTarget || textureIds[mapTypeId] != newTextureId) {
				setActiveTexture(mapTypeId);
				if(fixedPipeline) {
					gl.glEnable(newTextureTarget);
				}
				bindTextureTarget(mapTypeId, newTextureTarget, newTextureId);
			}
		} else if(mapTypeId == 0) {
			int newTextureTarget = tid.target;
			int newTextureId = tid.id;
			if(textureTargets[0] != newTextureTarget || textureIds[0] != newTextureId) {
				if(fixedPipeline) {
					gl.glEnable(newTextureTarget);
				}
				bindTextureTarget(0, newTextureTarget, newTextureId);
			}
		}
	}
	/*==============================
		disables and unbinds a non-2D texture target held by the unit
	  ==============================*/
	private void clearTextureTarget(int mapTypeId) {
		int oldTarget = textureTargets[mapTypeId];
		if(oldTarget != 0 && oldTarget != 3553) {
			if(fixedPipeline) {
				gl.glDisable(oldTarget);
			}
			gl.glBindTexture(oldTarget, 0);
		}
	}
	/*==============================
		binds a textureTarget
	  ==============================*/
	private void bindTextureTarget(int mapTypeId, int newTextureTarget, int newTextureId) {
		gl.glBindTexture(newTextureTarget, newTextureId);
		textureTargets[mapTypeId] = newTextureTarget;
		textureIds[mapTypeId] = newTextureId;
	}
	/*==============================
		sets the activeTexture target, the 'mapTypeId' of the texture
	  ==============================*/
	private void setActiveTexture(int mapTypeId) {
		if(multiTexturing) {
			if(activeTexture != mapTypeId) {
				// The unit enum is GL_TEXTURE0 plus the index, e.g. mapTypeId 2 gives 33986,
				// GL_TEXTURE2.
				gl.glActiveTexture(mapTypeId + 33984); // GL_TEXTURE0
				activeTexture = mapTypeId;
			}
		}
	}
	/*==============================
		sets whether gl should normalize the normals
	  ==============================*/
	protected final void setNormalize(boolean normalize0) {
		if(fixedPipeline && this.normalize != normalize0) {
			if(normalize0) {
				gl.glEnable(2977); // GL_NORMALIZE
			} else {
				gl.glDisable(2977); // GL_NORMALIZE
			}
		}
		this.normalize = normalize0;
	}
	/*==============================
		resets the flags in regard to the fixed-pipeline renderer
	  ==============================*/
	protected final void resetFixedPipeline() {
		disableLighting();
		unbindTexture(0);
	}
	
	/*==============================
		saves the cached polygon mode, blending, depth test and write, lighting and alpha test for popAttributes (one level)
	  ==============================*/
	protected final void pushAttributes() {
		savedPolygonMode = polygonMode;
		savedFlags = new boolean[] {blendEnabled, depthTest, depthWrite, lightingEnabled, alphaTest};
	}
	/*==============================
		restores the states saved by pushAttributes, calling gl only for those changed since
	  ==============================*/
	protected final void popAttributes() {
		setPolygonMode(savedPolygonMode);
		if(savedFlags[0]) enableBlend(); else disableBlend();
		setDepthTest(savedFlags[1]);
		setDepthWrite(savedFlags[2]);
		if(savedFlags[3]) enableLighting(); else disableLighting();
		setAlphaTest(savedFlags[4]);
	}
	/*==============================
		prepares drawing a highlight over the object: unlit, untextured and unblended in the current color
	  ==============================*/
	protected final void setupOverlay() {
		resetFixedPipeline();
		unbindAllTextures();
		disableBlend();
		resetColor();
	}
	
	/*==============================
		returns the vao cached in the gl context, creating it on first use
	  ==============================*/
	public static final HwVao getVao(IGL gl) {
		GLc glc = gl.getGLc();
		// The vao lives in slot 0 of the context, so every cache on one context shares it and it
		// is created only once.
		HwVao vao = (HwVao)glc.getObjectByType(0);
		if(vao == null) {
			vao = HwVao.alloc(gl);
			if(vao == null) {
				// fall back to an empty vao
				vao = HwVao.empty(gl);
			}
			vao.nonCachabled();
			glc.setObjectByType(0, vao);
		}
		return vao;
	}
}
