/*
 * Prepares a renderer's current shader for drawing. bind() binds the surface's textures, one unit
 * per map type, sets the two-sided lighting flag, and binds the program. It then fills the
 * built-in uniforms through applyUniforms, sends them, and turns on only the renderer's attribute
 * flags that the shader actually reads. bindVertexBuffers, bindMorphTargets and bindSkinning
 * attach per-vertex data either from a GPU buffer object (byte offsets into the bound array
 * buffer) or, when the buffer id is zero or less and vertex arrays are supported, from CPU-side
 * buffers. The static uniform helpers share one set of static scratch matrices, vectors and
 * colors, so each value there lasts only until the next helper writes it.
 */
package app.render;

import com.ixledex.light.ILight;
import com.ixledex.light.Lights;
import com.ixledex.material.ISurface;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.math.Color3;
import com.ixledex.math.Color4;
import com.ixledex.math.Int;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Percent;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.LightModel;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.HwVao;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.shader.LightMaterial;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.texture.TextureID;
import com.ixledex.util.Array;
import com.ixledex.util.TimerSystem;

import java.nio.FloatBuffer;

/**
 * Binds shaders and applies their uniforms and vertex attributes
 * for a {@link Renderer}.
 */
public final class ShaderBinder
{
	/**
	 * Renderer whose shader, surface, environment, GL state and attribute flags are read and
	 * written by every instance method here.
	 */
	private final Renderer renderer;
	/**
	 * Reused holder for the two-sided lighting value, so bind() does not create one per call; it
	 * holds 1 when the GL state cache has two-sided lighting on, else 0.
	 */
	private final Int twoSidedFlag = new Int();

	public ShaderBinder(Renderer renderer)
	{
		this.renderer = renderer;
	}

	/**
	 * Bind the active shader, set material and light uniforms,
	 * enable texture units, and configure vertex attribute flags.
	 */
	public final void bind()
	{
		Shader shader = this.renderer.shader;
		// With no active shader nothing is bound and boundShader keeps its previous value, so a
		// later unbind() still targets that earlier shader.
		if (shader == null)
			return;
		// Recorded before binding, so unbind() and the tangent and skinning uniform code in the
		// vertex-binding methods address this shader.
		this.renderer.boundShader = shader;
		IGL gl = this.renderer.glState.gl;

		// Bind material textures for the current surface
		Map textureMap;
		GLStateCache state = this.renderer.glState;
		ISurface surface = this.renderer.surface;
		// With no surface every texture unit is released and textureMap stays null, so the UV
		// tiling and offset below are left unchanged.
		if (surface == null) {
			textureMap = null;
			state.unbindAllTextures();
		}
		else {
			MapList mapList = surface.getMapList();
			textureMap = mapList.get(Map.MapType.Diffuse);
			// Each map type uses the texture unit equal to its ordinal, e.g. the third declared
			// type always uses unit 2. A type without a map or without a resolved texture id has
			// its unit unbound, so a previous surface's texture does not stay bound for this draw.
			for (Map.MapType type : Map.MapType.valuesCached()) {
				final int unit = type.ordinal();
				Map map = mapList.get(type);
				TextureID texID = map != null ? this.renderer.getTextureID(map) : null;
				if (texID != null)
					state.bindTexture(texID, unit);
				else
					state.unbindTexture(unit);
			}
		}

		// Optional uniform: a shader that does not declare it gets nothing set.
		ShaderUniform uniform = shader.getUniform(
				ShaderUniform.BuiltIn.lightingTwoSided);
		if (uniform != null) {
			twoSidedFlag.set(state.twoSidedLighting ? 1 : 0);
			uniform.setValue(twoSidedFlag);
		}

		// Retrieve the timer system for time-dependent shader uniforms
		ISceneTarget scene = this.renderer.glState.glApi
				.getSceneTarget();
		// The timer is null when there is no scene target; applyUniforms then skips the time
		// uniform.
		TimerSystem timer = (scene == null) ? null
				: scene.getRenderLoop().getTimer();

		// The order bind, apply, send is kept: applyUniforms stores values on the shader's uniform
		// objects and sendUniforms runs after it.
		shader.bind(gl);
		applyUniforms(gl, this.renderer, timer, shader, this.renderer.environment.getLights(),
				this.renderer.environment.getLightModel(),
				this.renderer.environment.getClipPlanes());
		shader.sendUniforms(gl);

		// UVs are enabled only when the mesh has them and the shader has a uv input (location 0 or
		// more); tiling and offset come from the diffuse map alone.
		if (this.renderer.hasUv && shader.getAttributeLocation(ShaderIn.uv) >= 0) {
			this.renderer.uvEnabled = true;
			if (textureMap != null) {
				this.renderer.uTile = textureMap.uTile;
				this.renderer.vTile = textureMap.vTile;
				this.renderer.uOffset = textureMap.uOffset;
				this.renderer.vOffset = textureMap.vOffset;
			}
		}

		// The uv, uvSet2 and color flags are only ever set to true here, while normalEnabled below
		// is assigned both ways.
		if (this.renderer.hasUvSet2 && shader.getAttributeLocation(ShaderIn.uvSet2) >= 0)
			this.renderer.uvSet2Enabled = true;
		if (this.renderer.hasColors && shader.getAttributeLocation(ShaderIn.color) >= 0)
			this.renderer.colorEnabled = true;
		// Normals depend only on the shader, not on whether the mesh supplies them, and the flag
		// is cleared when the shader has no normal input.
		this.renderer.normalEnabled = shader.getAttributeLocation(ShaderIn.normal) >= 0;
	}

	/**
	 * Unbind the current shader from the GPU.
	 */
	public final void unbind()
	{
		// Only the shader recorded by bind() is unbound; nothing happens if bind() never recorded
		// one.
		if (this.renderer.boundShader != null)
			this.renderer.boundShader.unbind(this.renderer.glState.gl);
	}

	/**
	 * Set the time uniform on the given shader.
	 */
	public static void setTimeUniform(IGL gl, Shader shader, float time)
	{
		// Works on any shader passed in; a location of -1 means the shader has no such uniform,
		// and the call is skipped.
		final int loc = shader.getUniformLocation(
				ShaderUniform.BuiltIn.t);
		if (loc != -1)
			gl.glUniform(loc, time);
	}

	/**
	 * Bind vertex attribute arrays for the given VBO to the
	 * specified shader.
	 *
	 * @return {@code true} if attributes were bound successfully
	 */
	public final boolean bindVertexBuffers(HwVao hwVao,
			Shader shader, VboData vboData,
			VboData secondaryData)
	{
		final IGL gl = this.renderer.glState.gl;
		// A buffer id above zero selects the GPU buffer path, where offsets are byte offsets into
		// that buffer. Otherwise client arrays are used, and the method returns false early when
		// the GL state cache reports no vertex-array support.
		final boolean useVbo = vboData.vboId > 0;
		if (!useVbo) {
			// allow cpu bound vbo
			if (!this.renderer.glState.vaSupported)
				return false;
		}
		// Binding buffer 0 when there is no buffer object makes the pointer calls below read
		// client memory instead of a previously bound buffer.
		hwVao.bindBuffer(gl, 34962 /* GL_ARRAY_BUFFER */,
				useVbo ? vboData.vboId : 0);
		// Vertex
		this.bindFloatAttrib(hwVao, useVbo,
				vboData, shader.getAttributeLocation(ShaderIn.vertex),
				vboData.vertexOffset, 3);
		// Texture coords
		this.bindFloatAttrib(hwVao, useVbo,
				vboData, shader.getAttributeLocation(ShaderIn.uv),
				vboData.uvOffset, 2);
		// Texture coords set 2
		this.bindFloatAttrib(hwVao, useVbo,
				vboData, shader.getAttributeLocation(ShaderIn.uvSet2),
				vboData.uvSet2Offset, 2);
		// Normals
		this.bindFloatAttrib(hwVao, useVbo,
				vboData, shader.getAttributeLocation(ShaderIn.normal),
				vboData.normalOffset, 3);
		// Tangents
		if (this.bindFloatAttrib(hwVao, useVbo,
				vboData, shader.getAttributeLocation(ShaderIn.tangent),
				vboData.tangentOffset, 3)) {
			// Set the TBN orientation on the bound shader
			final Shader shader2 = this.renderer.boundShader;
			// A bound tangent attribute also needs the renderer's TBN orientation. It is written
			// with glUniform to boundShader, the shader recorded by the last bind().
			final int tangentOrient = this.renderer.tbnOrientation;
			final IGL gl2 = gl;
			final int loc = shader2.getUniformLocation(
					ShaderUniform.BuiltIn.tbnOrientation);
			if (loc != -1)
				gl2.glUniform(loc, tangentOrient);
		}
		// Colors
		this.bindByteAttrib(hwVao, useVbo,
				vboData, shader.getAttributeLocation(ShaderIn.color),
				vboData.colorOffset);

		// Secondary vertex set
		if (secondaryData != null) {
			// The secondary set may come from a different buffer, so the array buffer is rebound.
			// A false return here comes after the primary attributes have already been enabled.
			final boolean useVbo2 = secondaryData.vboId > 0;
			if (!useVbo2) {
				// allow cpu bound vbo
				if (!this.renderer.glState.vaSupported)
					return false;
			}
			hwVao.bindBuffer(gl, 34962 /* GL_ARRAY_BUFFER */,
					useVbo2 ? secondaryData.vboId : 0);
			this.bindFloatAttrib(hwVao, useVbo2,
					secondaryData, shader.getAttributeLocation(ShaderIn.vertex2),
					secondaryData.vertexOffset, 3);
			this.bindFloatAttrib(hwVao, useVbo2,
					secondaryData, shader.getAttributeLocation(ShaderIn.uv2),
					secondaryData.uvOffset, 2);
			this.bindFloatAttrib(hwVao, useVbo2,
					secondaryData, shader.getAttributeLocation(ShaderIn.normal2),
					secondaryData.normalOffset, 3);
			this.bindFloatAttrib(hwVao, useVbo2,
					secondaryData, shader.getAttributeLocation(ShaderIn.tangent2),
					secondaryData.tangentOffset, 3);
			this.bindByteAttrib(hwVao, useVbo2,
					secondaryData, shader.getAttributeLocation(ShaderIn.color2),
					secondaryData.colorOffset);
		}
		return true;
	}

	/**
	 * Bind morph target vertex data and weight uniforms.
	 *
	 * @return {@code true} if all active targets were bound
	 */
	public final boolean bindMorphTargets(HwVao hwVao,
		    Shader shader, VboData[] targetBufs,
		    float[] targetWeights)
	{
		IGL gl = this.renderer.glState.gl;
	    int loc;
	    // targetWeights and targetBufs are read at indices 0 to 3, so both need at least four
	    // entries; a shader lacking a weight uniform simply skips it.
	    if ((loc = shader.getUniformLocation(ShaderUniform.BuiltIn.targetWeight0)) != -1) 
		    gl.glUniform(loc, targetWeights[0]);
		if ((loc = shader.getUniformLocation(ShaderUniform.BuiltIn.targetWeight1)) != -1) 
		    gl.glUniform(loc, targetWeights[1]);
		if ((loc = shader.getUniformLocation(ShaderUniform.BuiltIn.targetWeight2)) != -1) 
		    gl.glUniform(loc, targetWeights[2]);
		if ((loc = shader.getUniformLocation(ShaderUniform.BuiltIn.targetWeight3)) != -1) 
		    gl.glUniform(loc, targetWeights[3]);
		// target0
		if (targetBufs[0] != null) {
			// A null slot leaves that target's attributes untouched. Each present target rebinds
			// the array buffer, and on the client-array path without vertex-array support it
			// returns false, leaving later targets unbound.
			VboData targetBuf = targetBufs[0];
			final boolean isVbo = targetBuf.vboId > 0;
			if (!isVbo) {
				// allow cpu bound vbo
				if (!this.renderer.glState.vaSupported)
					return false;
			}
			hwVao.bindBuffer(gl, 34962 /* GL_ARRAY_BUFFER */,
					isVbo ? targetBuf.vboId : 0);
			bindFloatAttrib(hwVao, isVbo,
					targetBuf, shader.getAttributeLocation(ShaderIn.targetPos0), targetBuf.vertexOffset, 3);
			bindFloatAttrib(hwVao, isVbo,
					targetBuf, shader.getAttributeLocation(ShaderIn.targetNrm0), targetBuf.normalOffset, 3);
			bindFloatAttrib(hwVao, isVbo,
					targetBuf, shader.getAttributeLocation(ShaderIn.targetTan0), targetBuf.tangentOffset, 3);
		}
		// target1
		if (targetBufs[1] != null) {
			VboData targetBuf = targetBufs[1];
			final boolean isVbo = targetBuf.vboId > 0;
			if (!isVbo) {
				// allow cpu bound vbo
				if (!this.renderer.glState.vaSupported)
					return false;
			}
			hwVao.bindBuffer(gl, 34962 /* GL_ARRAY_BUFFER */,
					isVbo ? targetBuf.vboId : 0);
			bindFloatAttrib(hwVao, isVbo,
					targetBuf, shader.getAttributeLocation(ShaderIn.targetPos1), targetBuf.vertexOffset, 3);
			bindFloatAttrib(hwVao, isVbo,
					targetBuf, shader.getAttributeLocation(ShaderIn.targetNrm1), targetBuf.normalOffset, 3);
			bindFloatAttrib(hwVao, isVbo,
					targetBuf, shader.getAttributeLocation(ShaderIn.targetTan1), targetBuf.tangentOffset, 3);
		}
		// target2
		if (targetBufs[2] != null) {
			VboData targetBuf = targetBufs[2];
			final boolean isVbo = targetBuf.vboId > 0;
			if (!isVbo) {
				// allow cpu bound vbo
				if (!this.renderer.glState.vaSupported)
					return false;
			}
			hwVao.bindBuffer(gl, 34962 /* GL_ARRAY_BUFFER */,
					isVbo ? targetBuf.vboId : 0);
			bindFloatAttrib(hwVao, isVbo,
					targetBuf, shader.getAttributeLocation(ShaderIn.targetPos2), targetBuf.vertexOffset, 3);
			bindFloatAttrib(hwVao, isVbo,
					targetBuf, shader.getAttributeLocation(ShaderIn.targetNrm2), targetBuf.normalOffset, 3);
			bindFloatAttrib(hwVao, isVbo,
					targetBuf, shader.getAttributeLocation(ShaderIn.targetTan2), targetBuf.tangentOffset, 3);
		}
		// target3
		if (targetBufs[3] != null) {
			VboData targetBuf = targetBufs[3];
			final boolean isVbo = targetBuf.vboId > 0;
			if (!isVbo) {
				// allow cpu bound vbo
				if (!this.renderer.glState.vaSupported)
					return false;
			}
			hwVao.bindBuffer(gl, 34962 /* GL_ARRAY_BUFFER */,
					isVbo ? targetBuf.vboId : 0);
			bindFloatAttrib(hwVao, isVbo,
					targetBuf, shader.getAttributeLocation(ShaderIn.targetPos3), targetBuf.vertexOffset, 3);
			bindFloatAttrib(hwVao, isVbo,
					targetBuf, shader.getAttributeLocation(ShaderIn.targetNrm3), targetBuf.normalOffset, 3);
			bindFloatAttrib(hwVao, isVbo,
					targetBuf, shader.getAttributeLocation(ShaderIn.targetTan3), targetBuf.tangentOffset, 3);
		}
		// True when every present target was bound, including when all four slots are null.
		return true;
	}

	/**
	 * Bind skinning matrix indices and weights to the shader.
	 *
	 * @return {@code true} if skinning attributes were bound
	 */
	public final boolean bindSkinning(HwVao hwVao, Shader shader,
			SkinBuffer skinBuf, SkinMatrixBuffer skinMtxBuf,
			SkinInfo skinInfo)
	{
		final IGL gl = this.renderer.glState.gl;
		// The GPU or client choice is made from the skin buffer alone; the matrices always go
		// through a uniform.
		final boolean useVbo = skinBuf.vboId > 0;
		if (!useVbo) {
			// allow cpu bound vbo
			if (!this.renderer.glState.vaSupported)
				return false;
		}

		int loc = shader.getAttributeLocation(ShaderIn.skinIDs);
		// Everything depends on the shader reading skin ids: without that input neither matrices
		// nor weights are set, yet the method still returns true.
		if (loc != -1) {
			// Pass skinning matrices to uniform
			final Shader shader2 = this.renderer.boundShader;
			// Takes numMatrices matrices starting at firstMatrix, e.g. first 8 and count 4 gives
			// matrices 8 to 11, uploaded as that many untransposed 4x4 matrices.
			final FloatBuffer fltBuf = skinMtxBuf.getMatrices(skinInfo.firstMatrix,
					skinInfo.numMatrices);
			final int numRows = skinInfo.numMatrices;
			final IGL gl2 = gl;
			int loc2 = shader2.getUniformLocation(
						ShaderUniform.BuiltIn.skinMatrices);
			if (loc2 != -1)
				gl2.glUniformMatrix4(loc2, numRows, false, fltBuf);
			// Bind matrix indices
			this.bindSkinAttrib(hwVao, useVbo,
					skinBuf, loc, skinInfo.idsOffset, skinInfo.componentCount);
			// Bind weight
			this.bindSkinAttrib(hwVao, useVbo,
					skinBuf, shader.getAttributeLocation(ShaderIn.skinWeights),
					skinInfo.weightsOffset, skinInfo.componentCount);
		}
		return true;
	}

	/**
	 * Enables a four-component unsigned-byte, non-normalized attribute. On the GPU path index is
	 * passed as the offset unchanged, while the client path asks the skin buffer for count
	 * elements from index. Returns true only when both loc and index are not -1.
	 */
	private final boolean bindSkinAttrib(HwVao hwVao,
			boolean useVbo, SkinBuffer skinBuf,
			int loc, int index, int count)
	{
		boolean bound = false;
		if (loc != -1 && index != -1) {
			bound = true;
			IGL gl = this.renderer.glState.gl;
			if (useVbo) {
				hwVao.enableVertexAttribArray(gl,
						loc, 4, 5121 /* GL_UNSIGNED_BYTE */, false, 0,
						index, 0);
			} else {
				hwVao.enableVertexAttribArray(gl,
						loc, 4, false, 0,
						skinBuf.getBuffer(index, count), 0);
			}
		}
		return bound;
	}

	/**
	 * Colors are four normalized unsigned bytes, so 255 reads as 1.0 in the shader. On the GPU
	 * path the byte offset is index times four, e.g. index 6 gives offset 24.
	 */
	private final boolean bindByteAttrib(HwVao hwVao,
			boolean useVbo, VboData vboData, int loc, int index)
	{
		boolean bound = false;
		if (loc != -1 && index != -1) {
			bound = true;
			IGL gl = this.renderer.glState.gl;
			if (useVbo) {
				hwVao.enableVertexAttribArray(gl,
						loc, 4, 5121 /* GL_UNSIGNED_BYTE */, true, 0,
						index << 2, 0);
			} else {
				hwVao.enableVertexAttribArray(gl,
						loc, 4, true, 0,
						vboData.getByteBuffer(index), 0);
			}
		}
		return bound;
	}

	/**
	 * index counts floats and is shifted left by two to get bytes, so normalOffset 3 becomes byte
	 * offset 12; stride 0 means tightly packed. Returns false when the shader lacks the input or
	 * the buffer lacks the component (index -1).
	 */
	private final boolean bindFloatAttrib(HwVao hwVao,
			boolean useVbo, VboData vboData, int loc,
			int index, int count)
	{
		boolean bound = false;
		if (loc != -1 && index != -1) {
			bound = true;
			IGL gl = this.renderer.glState.gl;
			if (useVbo) {
				hwVao.enableVertexAttribArray(gl,
						loc, count, 5126 /* GL_FLOAT */, false, 0,
						index << 2, 0);
			} else {
				hwVao.enableVertexAttribArray(gl,
						loc, count, false, 0,
						vboData.getFloatBuffer(index, count), 0);
			}
		}
		return bound;
	}

	/**
	 * Used when the environment supplies no light model; it is static and mutable, so light
	 * properties written into it carry over between calls.
	 */
	private static LightModel defaultLightModel = new LightModel();
	/**
	 * scratchMatrix is overwritten by each matrix uniform in applyUniforms and again by
	 * applyClipPlanes.
	 */
	private static final Mat4x4 scratchMatrix = new Mat4x4();
	/**
	 * Holds the result of computeModelMatrix, which applyClipPlanes may receive back as its
	 * transform.
	 */
	private static final Mat4x4 modelMatrixScratch = new Mat4x4();
	private static final Vec3 scratchVec3 = new Vec3();
	private static final Vec4 scratchVec4 = new Vec4();
	private static final Color3 scratchColor3 = new Color3();
	private static final Color4 scratchColor4 = new Color4();
	private static final Percent scratchPercent = new Percent();

	public static final void applyUniforms(IGL gl,
			Renderer renderer, TimerSystem timer, Shader shader,
			Lights<?> lights, LightModel lightModel,
			Array<Plane> clipPlanes)
	{
		// Each built-in uniform is filled only if the shader declares it, from the context's
		// projection and modelview stacks and its material state.
		final GLc glc = gl.getGLc();
		final MatrixStack prjMs = glc.getProjection();
		final MatrixStack mdlMs = glc.getModelview();
		Mat4x4 transform;
		ShaderUniform uniform;
		if ((uniform = shader.getUniform(
				ShaderUniform.BuiltIn.projMatrix)) != null) {
			scratchMatrix.set(prjMs.peek());
			uniform.setValue(scratchMatrix);
		}
		if ((uniform = shader.getUniform(
				ShaderUniform.BuiltIn.modelviewProjMatrix)) != null) {
			scratchMatrix.multiplyProjectionModelview(
					prjMs.peek(), mdlMs.peek());
			uniform.setValue(scratchMatrix);
		}
		if ((uniform = shader.getUniform(
				ShaderUniform.BuiltIn.modelviewMatrix)) != null) {
			scratchMatrix.set(mdlMs.peek());
			uniform.setValue(scratchMatrix);
		}
		if ((uniform = shader.getUniform(
				ShaderUniform.BuiltIn.normalMatrix)) != null) {
			// Normal matrix: the modelview with translation zeroed and scaling removed from the
			// upper 3x3.
			scratchMatrix.set(mdlMs.peek());
			scratchMatrix.setTranslationWorld(Vec3.ZERO);
			scratchMatrix.unscale3x3();
			uniform.setValue(scratchMatrix);
		}
		// transform stays null unless the model matrix uniform is used, which lets applyClipPlanes
		// compute it only when a clip plane needs it.
		transform = null;
		if ((uniform = shader.getUniform(
				ShaderUniform.BuiltIn.modelMatrix)) != null) {
			transform = computeModelMatrix(renderer, mdlMs);
			uniform.setValue(transform);
		}
		// scratchColor4 feeds both the alpha fallback and the uniform color: the material color
		// when there is one, else the context's current color.
		if (renderer == null || renderer.material == null)
			glc.getColor(scratchColor4);
		else
			scratchColor4.set(renderer.material.color);
		if ((uniform = shader.getUniform(
				ShaderUniform.BuiltIn.materialAmbiant)) != null) {
			glc.getMaterialAmbient(scratchVec3);
			uniform.setValue(scratchVec3);
		}
		if ((uniform = shader.getUniform(
				ShaderUniform.BuiltIn.materialDiffuse)) != null) {
			glc.getMaterialDiffuse(scratchVec3);
			uniform.setValue(scratchVec3);
		}
		if ((uniform = shader.getUniform(
				ShaderUniform.BuiltIn.materialSpecular)) != null) {
			glc.getMaterialSpecular(scratchVec3);
			uniform.setValue(scratchVec3);
		}
		if ((uniform = shader.getUniform(
				ShaderUniform.BuiltIn.materialEmission)) != null) {
			glc.getMaterialEmission(scratchVec3);
			uniform.setValue(scratchVec3);
		}
		if ((uniform = shader.getUniform(
				ShaderUniform.BuiltIn.materialAlpha)) != null) {
			// With lights present the material alpha from the context is used; drawing without
			// lights takes the alpha of the color chosen above.
			float percent = lights != null ?
					glc.getMaterialAlpha() :
					scratchColor4.a;
			scratchPercent.set(percent);
			uniform.setValue(scratchPercent);
		}
		if ((uniform = shader.getUniform(
				ShaderUniform.BuiltIn.uniformColor)) != null) {
			scratchVec3.set(
					scratchColor4.r,
					scratchColor4.g,
					scratchColor4.b);
			uniform.setValue(scratchVec3);
		}
		if ((uniform = shader.getUniform(
				ShaderUniform.BuiltIn.globalAmbient)) != null) {
			// Global ambient is emission plus the lights' global ambient, e.g. emission (0.1, 0,
			// 0) and ambient (0.2, 0.2, 0.2) give (0.3, 0.2, 0.2); without lights it is emission
			// alone.
			glc.getMaterialEmission(scratchVec3);
			if (lights != null) {
				lights.getAmbientGlobal(scratchColor3);
				scratchVec3.set(
						scratchVec3.x + scratchColor3.r,
						scratchVec3.y + scratchColor3.g,
						scratchVec3.z + scratchColor3.b);
			}
			uniform.setValue(scratchVec3);
		}
		if ((uniform = shader
				.getUniform(ShaderUniform.BuiltIn.time)) != null
				&& timer != null) {
			// Milliseconds to seconds: 2500 ms becomes 2.5.
			float timeS = (float) (timer
					.getTimeSinceStartMillis() / 1000.0);
			scratchPercent.set(timeS);
			uniform.setValue(scratchPercent);
		}
		if ((uniform = shader.getUniform(
				ShaderUniform.BuiltIn.projPlanes)) != null) {
			Mat4x4 projMat = prjMs.peek();
			float pNear = projMat.getPerspectiveNear();
			float pFar = projMat.getPerspectiveFar();
			// Packs near, far and far/(far-near); with near 1 and far 101 this is 101/100 = 1.01.
			float depthScale = pFar / (pFar - pNear);
			scratchVec3.set(pNear, pFar, depthScale);
			uniform.setValue(scratchVec3);
		}
		// apply model uniforms
		if (lightModel == null)
			lightModel = defaultLightModel;
		// Runs for every shader; with no lights numLights is 0 and no light uniform is touched.
		applyLights(glc, lightModel, lights, shader);
		// apply renderer uniforms
		if (renderer != null) {
			// Clip planes and sampler bindings need the renderer, so a null renderer skips both.
			applyClipPlanes(glc, renderer, transform,
					clipPlanes, shader);
			// apply textures
			for (java.util.Map.Entry<String, TextureID> entry : renderer
					.lightingState.samplers().entrySet()) {
				String uniformName = entry.getKey();
				if ((uniform = shader.getState()
						.getUniform(uniformName)) != null
						&& uniform.getType()
								.isTextureUnit()) {
					// Each named sampler from the renderer's lighting state is bound to the unit
					// that the shader's texture-unit uniform already holds. Names not in the
					// shader, or not of texture-unit type, are ignored.
					int texUnit = ((Int) uniform.getValue())
							.get();
					TextureID texID = entry.getValue();
					renderer.glState.bindTexture(
							texID, texUnit);
				}
			}
		}
	}

	/**
	 * Walks two counters: j over the shader's light slots and i over the environment's lights.
	 * Each declared slot takes the next active light that the model accepts; when none remain the
	 * model is reset for that slot. A slot missing from the shader is skipped without using up a
	 * light. Example: light A inactive, B active, slots 0 and 1 declared: slot 0 gets B and slot 1
	 * gets reset values. At most min(numLights, MAX_NUM_LIGHTS) slots are visited.
	 */
	private static final void applyLights(GLc glc,
			LightModel lightModel, Lights<?> lights, Shader shader)
	{
		ShaderUniform uniform;
		int numLights = lights != null ? lights.getNumLights()
				: 0;
		ILight light;
		for (int i = 0, j = 0;
				j < numLights && j < ShaderUniform.BuiltIn.MAX_NUM_LIGHTS;) {
			if ((uniform = shader.getUniform(
					ShaderUniform.BuiltIn.lightMaterial(j++))) == null)
				continue;
			// find the next active light
			light = null;
			while (i < numLights) {
				light = lights.getLight(i++);
				if (light.isLightActive()) {
					if (lightModel.setLightProperties(light, true))
						break;
				}
				light = null;
			}
			if (light == null)
				lightModel.reset();
			// The uniform's own value object is filled in place from the context and light model,
			// then passed to updateValue.
			LightMaterial material = (LightMaterial) uniform
					.getValue();
			material.set(glc, lightModel);
			uniform.updateValue(material);
		}
	}

	/**
	 * Inverse of the view matrix times the modelview, giving model-to-world. The result lives in
	 * the shared modelMatrixScratch, so callers must use it before the next call. Identity when
	 * there is no renderer.
	 */
	private static Mat4x4 computeModelMatrix(Renderer renderer,
			MatrixStack mdlMtxStack)
	{
		// Model matrix is the inverse view matrix times the modelview
		if (renderer != null) {
			modelMatrixScratch.set(renderer.viewMatrix);
			modelMatrixScratch.inverse(modelMatrixScratch);
			modelMatrixScratch.multiply3x4(modelMatrixScratch,
					mdlMtxStack.peek());
		} else {
			modelMatrixScratch.setIdentity();
		}
		return modelMatrixScratch;
	}

	/**
	 * Pairs clip planes with shader slots: i indexes planes and j indexes slots, so a slot missing
	 * from the shader advances j without using up a plane. Each used slot gets its plane
	 * transformed and its cap enabled; every slot from j up to MAX_NUM_CLIP_PLANES - 1 is then
	 * disabled.
	 */
	private static final void applyClipPlanes(GLc glc,
			Renderer renderer, Mat4x4 transform,
			Array<Plane> clipPlanes, Shader shader)
	{
		final int numClipPlanes = clipPlanes != null
				? clipPlanes.size()
				: 0;
		int i = 0, j = 0;
		ShaderUniform uniform;
		for (; i < numClipPlanes && j < ShaderUniform.BuiltIn.MAX_NUM_CLIP_PLANES;) {
			if ((uniform = shader.getUniform(
					ShaderUniform.BuiltIn.clipPlane(j++))) != null) {
				if (transform == null) {
					// model matrix is computed lazily
					transform = computeModelMatrix(
							renderer, glc.getModelview());
				}
				Plane clipPlane = clipPlanes.get(i++);
				// transform the plane by the transposed model matrix
				scratchMatrix.set(transform);
				// Transforming by the transpose keeps plane·point unchanged: for a point x,
				// plane·(M x) equals (Mᵀ plane)·x.
				scratchMatrix.transpose(scratchMatrix);
				scratchVec4.set(clipPlane.getA(), clipPlane.getB(),
						clipPlane.getC(), clipPlane.getD());
				scratchMatrix.multiply(scratchVec4, scratchVec4);
				uniform.setValue(scratchVec4);
				// j was already advanced, so j - 1 is the slot just written.
				renderer.glState.enableCap(j - 1);
			}
		}
		// Slots past the last one written are disabled, so planes left over from an earlier draw
		// do not clip this one.
		for (int x = j; x < ShaderUniform.BuiltIn.MAX_NUM_CLIP_PLANES; x++)
			renderer.glState.disableCap(x);
	}
}
