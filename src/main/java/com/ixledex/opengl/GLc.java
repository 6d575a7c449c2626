package com.ixledex.opengl;

import com.ixledex.light.ILight;
import com.ixledex.light.Lights;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.memory.BufferPool;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.helper.MatrixStack;

import java.nio.FloatBuffer;
import java.util.Arrays;

import app.render.LightingState;

/**
 * Caches the state of an OpenGL context (matrices, color, material and
 * fixed-pipeline lights) and flushes changes to GL.
 */
public final class GLc {
	/** True, if this is an Android version of the engine. */
	public static boolean android = false;

	/*
	 * Object type index constants.
	 * Type 0 is stored locally in this context; the positive types are stored
	 * in the shared object array.
	 */
	public final static int
			TYPE_CONTEXT_VAO                       = 0,
			TYPE_TEX_ANISO_MAX                     = 1,
			TYPE_TEX_SAMPLES_MAX                   = 2,
			TYPE_BATCH_HW                          = 3,
			TYPE_SHADER_UNIFORMCOLOR               = 4,
			TYPE_SHADER_VERTEXCOLOR                = 9,
			TYPE_SHADER_DIFFUSE                    = 10,
			TYPE_SHADER_DIFFUSE_VERTEXCOLOR        = 11,
			TYPE_SHADER_DIFFUSE_VERTEXCOLOR_ALPHATEST = 12,
			TYPE_SHADER_DIFFUSE_ALPHATEST          = 13,
			TYPE_SHADER_DIFFUSE_CUBE               = 14,
			TYPE_SHADER_FONT                       = 15;
	
	/** The type IDs of the lit uniform color shader variants. */
	public final static int[] TYPE_SHADER_UNIFORMCOLOR_LIGHTING = {5, 6, 7, 8};
	
	private final boolean isShared;

	/* Reusable float buffers. */
	private final FloatBuffer
			vec4Buffer,  // 4 = 1 x Vec4
			mat3Buffer,  // 9 = 1 x Mat3
			mat4Buffer;  // 16 = 1 x Mat4

	/** The projection matrix stack. */
	private final MatrixStack projectionStack;

	/** The modelview matrix stack. */
	private final MatrixStack modelviewStack;

	/* Color. */
	private final byte[] color;

	private final float[]
			/* The previous states of the global ambient light. */
			lastAmbientGlobal,
			/* The material colors. The diffuse alpha is the material alpha. */
			materialAmbient, materialDiffuse, materialSpecular, materialEmission;

	private float materialShininess;
	
	/**
	 * Set by the setters only when a value changes, and cleared at the end of flush.
	 */
	private boolean
			colorDirty,
			ambientDirty,
			diffuseDirty,
			specularDirty,
			emissionDirty,
			shininessDirty;

	/** The cached projection matrix. We keep a cached matrix to avoid reauploading the matrix to GL unless it changes. */
	private final Mat4x4 cachedProjection;

	/** The cached modelview matrix. We keep a cached matrix to avoid reauploading the matrix to GL unless it changes. */
	private final Mat4x4 cachedModelview;

	/** The states for the fixed-pipeline lights. */
	private final LightingState[] lightStates;

	/** An array of objects stored in this context. These are found only in the current context. */
	private final Object[] localObjects;

	/** An array of objects stored in a shared context. These are found in all contexts of the same family. */
	private final Object[] sharedObjects;

	/**
	 * Constructs a context.
	 * 
	 * @param shared
	 *        A context to share with. May be null.
	 */
	public GLc(final GLc shared) {
		// Decides in onContextLost whether this context may clear the shared object array.
		this.isShared = shared != null;

		this.vec4Buffer = MemoryAllocator.newFloatBuffer(4);
		this.mat3Buffer = MemoryAllocator.newFloatBuffer(9);
		this.mat4Buffer = MemoryAllocator.newFloatBuffer(16);

		/* The matrix stacks. */
		this.projectionStack = new MatrixStack();
		this.modelviewStack = new MatrixStack();

		// The initial transform is an identity matrix.
		Mat4x4 identity = Mat4x4.identity();
		projectionStack.push(identity);
		modelviewStack.push(identity);

		/* Color. */
		this.color = new byte[4];
		
		// The color array must be allocated before this call. setAllDirty at the end of the
		// constructor marks the color dirty regardless.
		setColor(1f, 1f, 1f, 1f);

		// Invalid values, so the first flush uploads the global ambient light.
		this.lastAmbientGlobal = new float[]{-1f, -1f, -1f, 1f};

		// These match the fixed-pipeline GL material defaults: ambient 0.2, diffuse 0.8, no
		// specular, no emission, shininess 0.
		this.materialAmbient = new float[]{0.2f, 0.2f, 0.2f, 1f};
		this.materialDiffuse = new float[]{0.8f, 0.8f, 0.8f, 1f};
		this.materialSpecular = new float[]{0f, 0f, 0f, 1f};
		this.materialEmission = new float[]{0f, 0f, 0f, 1f};
		this.materialShininess = 0f;

		/* Lights. */
		lightStates = new LightingState[8];
		
		// Eight slots match the eight lights GL_LIGHT0..GL_LIGHT7 that the fixed pipeline
		// guarantees.
		for(int i = 0; i < 8; i++) {
			lightStates[i] = new LightingState();
		}

		/* Objects. */
		localObjects = new Object[1];
		// Sharing the same array reference makes an object set through one context visible to
		// every context built from it.
		sharedObjects = shared != null ? shared.sharedObjects : new Object[16];

		this.cachedProjection = new Mat4x4();
		this.cachedModelview = new Mat4x4();
		
		// Set all states dirty! Initialize.
		setAllDirty(true);
	}

	/**
	 * Gets the transform builder of the projection matrix. Beware, that calls made to this will also affect the state of this context.
	 * 
	 * @return
	 *         Projection matrix transform stack.
	 */
	public final MatrixStack getProjection() {
		return projectionStack;
	}

	/**
	 * Gets the transform builder of the modelview matrix. Beware, that calls made to this will also affect the state of this context.
	 * 
	 * @return
	 *         Modelview matrix transform stack.
	 */
	public final MatrixStack getModelview() {
		return modelviewStack;
	}

	/**
	 * Sets the current color.
	 * 
	 * @param red
	 *        The red component.
	 * @param green
	 *        The green component.
	 * @param blue
	 *        The blue component.
	 * @param alpha
	 *        The alpha component.
	 */
	public final void setColor(final float red, final float green, final float blue, final float alpha) {
		setColor(Color4.floatToByte(red), Color4.floatToByte(green), Color4.floatToByte(blue), Color4.floatToByte(alpha));
	}

	/**
	 * Sets the current color.
	 * 
	 * @param argb
	 *        The color as an int value. Each component is byte-sized.
	 */
	public final void setColor(final int argb) {
		setColor(Color4.intToByte(argb, 0), Color4.intToByte(argb, 1), Color4.intToByte(argb, 2), Color4.intToByte(argb, 3));
	}

	/**
	 * Sets the current color.
	 * 
	 * @param color
	 *        The color. Must not be null.
	 */
	public final void setColor(final Color4 color) {
		setColor(color.r, color.g, color.b, color.a);
	}

	/**
	 * Sets the current color.
	 * 
	 * @param red
	 *        the red component.
	 * @param green
	 *        the green component.
	 * @param blue
	 *        the blue component.
	 * @param alpha
	 *        the alpha component.
	 */
	public final void setColor(final byte red, final byte green, final byte blue, final byte alpha) {
		// Unchanged colors leave colorDirty as it is, which avoids a redundant glColor on flush.
		if(this.color[0] == red && this.color[1] == green && this.color[2] == blue && this.color[3] == alpha)
			return;

		colorDirty = true;

		this.color[0] = red;
		this.color[1] = green;
		this.color[2] = blue;
		this.color[3] = alpha;
	}

	/**
	 * Returns the current color.
	 * 
	 * @return
	 *         An array containing the red, green, blue and alpha bytes, in that order.
	 */
	public final byte[] getColor() {
		return color;
	}

	/**
	 * Gets the current color as a {@link Color4} and stores it in the parameter.
	 * 
	 * @param out
	 *        Color to store in.
	 * @return
	 *         The parameter.
	 */
	public final Color4 getColor(final Color4 out) {
		out.set(color);
		return out;
	}

	/**
	 * Sets the material alpha (the alpha of the diffuse color).
	 * 
	 * @param value
	 *        The alpha value.
	 */
	public final void setMaterialAlpha(final float value) {
		// A NaN never compares equal, so setting NaN marks the diffuse color dirty on every call.
		if(materialDiffuse[3] != value) {
			diffuseDirty = true;
			materialDiffuse[3] = value;
		}
	}

	/**
	 * Returns the current material alpha component.
	 * 
	 * @return
	 *         The alpha value.
	 */
	public final float getMaterialAlpha() {
		return materialDiffuse[3];
	}

	/**
	 * Sets the material ambient color.
	 * 
	 * @param r
	 *        red.
	 * @param g
	 *        green.
	 * @param b
	 *        blue.
	 */
	public final void setMaterialAmbient(final float r, final float g, final float b) {
		if(materialAmbient[0] == r && materialAmbient[1] == g && materialAmbient[2] == b)
			return;

		ambientDirty = true;

		materialAmbient[0] = r;
		materialAmbient[1] = g;
		materialAmbient[2] = b;
	}

	/**
	 * Gets the current material ambient color.
	 * 
	 * @param out
	 *        Color output.
	 * @return
	 *         {@code out}.
	 */
	public final Vec3 getMaterialAmbient(final Vec3 out) {
		out.set(materialAmbient[0], materialAmbient[1], materialAmbient[2]);
		return out;
	}

	/**
	 * Sets the material diffuse color.
	 * 
	 * @param r
	 *        red.
	 * @param g
	 *        green.
	 * @param b
	 *        blue.
	 */
	public final void setMaterialDiffuse(final float r, final float g, final float b) {
		if(materialDiffuse[0] == r && materialDiffuse[1] == g && materialDiffuse[2] == b)
			return;

		diffuseDirty = true;

		materialDiffuse[0] = r;
		materialDiffuse[1] = g;
		materialDiffuse[2] = b;
	}

	/**
	 * Returns the current material diffuse color.
	 * 
	 * @param out
	 *        Color output.
	 * @return
	 *         {@code out}.
	 */
	public final Vec3 getMaterialDiffuse(final Vec3 out) {
		out.set(materialDiffuse[0], materialDiffuse[1], materialDiffuse[2]);
		return out;
	}

	/**
	 * Sets the current material specular color.
	 * 
	 * @param r
	 *        red.
	 * @param g
	 *        green.
	 * @param b
	 *        blue.
	 */
	public final void setMaterialSpecular(final float r, final float g, final float b) {
		if(materialSpecular[0] == r && materialSpecular[1] == g && materialSpecular[2] == b)
			return;

		specularDirty = true;

		materialSpecular[0] = r;
		materialSpecular[1] = g;
		materialSpecular[2] = b;
	}

	/**
	 * Returns the current material specular color.
	 * 
	 * @param out
	 *        Color output.
	 * @return
	 *         {@code out}.
	 */
	public final Vec3 getMaterialSpecular(final Vec3 out) {
		out.set(materialSpecular[0], materialSpecular[1], materialSpecular[2]);
		return out;
	}

	/**
	 * Sets the current material emission color.
	 * 
	 * @param r
	 *        red.
	 * @param g
	 *        green.
	 * @param b
	 *        blue.
	 */
	public final void setMaterialEmission(final float r, final float g, final float b) {
		if(materialEmission[0] == r && materialEmission[1] == g && materialEmission[2] == b)
			return;

		emissionDirty = true;

		materialEmission[0] = r;
		materialEmission[1] = g;
		materialEmission[2] = b;
	}

	/**
	 * Returns the current emission color.
	 * 
	 * @param out
	 *        Color output.
	 * @return
	 *         {@code out}.
	 */
	public final Vec3 getMaterialEmission(final Vec3 out) {
		out.set(materialEmission[0], materialEmission[1], materialEmission[2]);
		return out;
	}

	/**
	 * Sets the material shininess.
	 * 
	 * @param shininess
	 *        The new shininess value. Clamped to 0-128.
	 */
	public final void setMaterialShininess(final float shininess) {
		// Clamped to GL's shininess range, e.g. 200 -> 128 and -5 -> 0.
		float f = MathFunc.clamp(shininess, 0f, 128f);
		// The |= keeps a change made earlier before the flush from being cleared by a later call
		// that restores the old value.
		shininessDirty |= materialShininess != f;

		materialShininess = f;
	}

	/**
	 * Gets the material shininess, 0-128.
	 * 
	 * @return shininess.
	 */
	public final float getMaterialShininess() {
		return materialShininess;
	}

	/**
	 * Flushes the changes to the context.
	 * 
	 * @param gl
	 *        The GL interface.
	 * @param lights
	 *        A collection of lights. Set to null to disable lights.
	 */
	public final void flush(final IGL gl, final Lights<?> lights) {
		MatrixStack projStack;
		Mat4x4 projTransform;

		MatrixStack modelviewStack;
		Mat4x4 modelviewTransform;

		// Matrices and lights are flushed only on the fixed pipeline. Color and material below are
		// flushed either way.
		final boolean fixed = gl.isSupported(GLApiExt.fixedPipeline);

		// Fixed-pipeline only:
		if(fixed) {
			// Flush the model view and projection matrices:
			projStack = getProjection();
			projTransform = projStack.peek();

			if(!cachedProjection.equals(projTransform)) {
				cachedProjection.set(projTransform);

				gl.glcLoadProjection(wrapMat4(projTransform));
			}

			modelviewStack = getModelview();
			modelviewTransform = modelviewStack.peek();

			if(!cachedModelview.equals(modelviewTransform)) {
				cachedModelview.set(modelviewTransform);

				gl.glcLoadModelview(wrapMat4(modelviewTransform));
			}

			// Update the dirty lights.
			int numLights = 0;

			// Load any dirty lights to GL and store them.
			if(lights != null) {
				int currentLight = 0;

				final float[] ambient = lights.getAmbientGlobal();

				// Only RGB is compared, so a change to the alpha alone does not trigger an upload.
				if(lastAmbientGlobal[0] != ambient[0] || lastAmbientGlobal[1] != ambient[1] || lastAmbientGlobal[2] != ambient[2]) {
					System.arraycopy(ambient, 0, lastAmbientGlobal, 0, ambient.length);

					// Load the OpenGL global ambient state (GL_LIGHT_MODEL_AMBIENT):
					gl.glcLightModel(2899, wrapFloats(lastAmbientGlobal));
				}

				// Active lights are packed into slots 0..7 in list order, and inactive lights take
				// no slot. Lights beyond the eighth active one are ignored.
				while(currentLight < lights.getNumLights() && numLights < 8) {
					final LightingState state = lightStates[numLights];

					final ILight light = lights.getLight(currentLight);
					
					// Skip this light if it's disabled.
					if(light.isLightActive() && state.leftLight.setLightProperties(light, true)) {
						// GL_LIGHT0 + index
						final int lightId = 16384 + numLights++;
						
						final GLc c = gl.getGLc();
						
						// Enable if disabled
						if(state.dirtyFlag != Boolean.TRUE) {
							state.dirtyFlag = Boolean.TRUE;
							gl.glEnable(lightId);
						}
						
						// A light is uploaded when its slot was never uploaded or was invalidated
						// by unsyncLights (dirty is false), or when the properties just read into
						// leftLight differ from the copy in rightLight from the last upload.
						if(!state.dirty || !state.leftLight.equals(state.rightLight)) {
							// Transform the light's position and spot direction by the inverse modelview.
							final Mat4x4 gm = c.getModelview().peek();

							// GL transforms GL_POSITION and GL_SPOT_DIRECTION by its current
							// modelview when glLight is called. Applying the inverse of the top of
							// c's modelview first cancels that matrix, as long as GL's modelview
							// equals that top.
							state.tempMatrix.inverse(gm);

							// A direction (w 0) is turned only, as GL does with it; a position is moved too.
							if(state.leftLight.positionOrDirection[3] == 0f) state.tempMatrix.transform(state.tempVector2, state.tempVector.set(state.leftLight.positionOrDirection));
							else state.tempMatrix.multiply(state.tempVector2, state.tempVector.set(state.leftLight.positionOrDirection));
							state.tempVector2.get(state.tempFloats);
							// GL_POSITION takes 4 floats: w tells a position (1) from a direction (0).
							state.tempFloats[3] = state.leftLight.positionOrDirection[3];

							state.tempMatrix.transform(state.tempVector2, state.tempVector.set(state.leftLight.spotDirection));
							state.tempVector2.get(state.tempFloats2);

							// One pooled buffer is rewrapped for each parameter. This works
							// because glLight reads the values at call time, so each wrap may
							// overwrite the one before.
							final FloatBuffer b = BufferPool.useFloatBuffer(4);

							// Upload the light parameters.
							gl.glcLight(lightId, 4608, BufferPool.wrap(b, state.leftLight.ambient)); // GL_AMBIENT
							gl.glcLight(lightId, 4609, BufferPool.wrap(b, state.leftLight.diffuse)); // GL_DIFFUSE
							gl.glcLight(lightId, 4610, BufferPool.wrap(b, state.leftLight.specular)); // GL_SPECULAR
							gl.glcLight(lightId, 4611, BufferPool.wrap(b, state.tempFloats)); // GL_POSITION
							gl.glcLight(lightId, 4615, state.leftLight.attenuation[0]); // GL_CONSTANT_ATTENUATION
							gl.glcLight(lightId, 4616, state.leftLight.attenuation[1]); // GL_LINEAR_ATTENUATION
							gl.glcLight(lightId, 4617, state.leftLight.attenuation[2]); // GL_QUADRATIC_ATTENUATION

							if(state.leftLight.getLightType().isSpot()) {
								// Set the cut-off angle, the direction and the exponent.
								gl.glcLight(lightId, 4614, state.leftLight.spotCutoff); // GL_SPOT_CUTOFF
								gl.glcLight(lightId, 4612, BufferPool.wrap(b, state.tempFloats2)); // GL_SPOT_DIRECTION
								gl.glcLight(lightId, 4613, state.leftLight.spotExponent); // GL_SPOT_EXPONENT
							} else {
								// Non-spot lights use a cut-off of 180 degrees.
								gl.glcLight(lightId, 4614, 180f); // GL_SPOT_CUTOFF
							}

							// Copy the uploaded state so later changes can be detected.
							final LightModel rightLight = state.rightLight;
							final LightModel leftLight = state.leftLight;

							LightModel src = leftLight;
							LightModel dest = rightLight;

							System.arraycopy(src.ambient, 0, dest.ambient, 0, src.ambient.length);
							System.arraycopy(src.diffuse, 0, dest.diffuse, 0, src.diffuse.length);
							System.arraycopy(src.specular, 0, dest.specular, 0, src.specular.length);
							System.arraycopy(src.positionOrDirection, 0, dest.positionOrDirection, 0, src.positionOrDirection.length);

							dest.spotCutoff = src.spotCutoff;
							System.arraycopy(src.spotDirection, 0, dest.spotDirection, 0, src.spotDirection.length);
							dest.spotExponent = src.spotExponent;

							System.arraycopy(src.attenuation, 0, dest.attenuation, 0, src.attenuation.length);

							// Setting dirty here means "uploaded". The next flush skips this light
							// unless its properties change or unsyncLights runs.
							state.dirty = true;
						}
					}

					currentLight++;
				}
			}

			// Disable the rest of the 8 available GL lights.
			for(int i = numLights; i < 8; i++) {
				final LightingState s = lightStates[i];

				if(s.dirtyFlag != Boolean.FALSE) {
					s.dirtyFlag = Boolean.FALSE;

					// GL_LIGHT0 + index
					gl.glDisable(i + 16384);
				}
			}
		}

		// Flush color and materials if dirty (face GL_FRONT_AND_BACK):
		if(colorDirty)
			gl.glcColor(color[0], color[1], color[2], color[3]);

		if(ambientDirty)
			gl.glcMaterial(1032, 4608, wrapFloats(materialAmbient)); // GL_AMBIENT

		if(diffuseDirty)
			gl.glcMaterial(1032, 4609, wrapFloats(materialDiffuse)); // GL_DIFFUSE

		if(specularDirty)
			gl.glcMaterial(1032, 4610, wrapFloats(materialSpecular)); // GL_SPECULAR

		if(emissionDirty)
			gl.glcMaterial(1032, 5632, wrapFloats(materialEmission)); // GL_EMISSION

		if(shininessDirty)
			gl.glcMaterial(1032, 5633, materialShininess); // GL_SHININESS

		// Only color and material flags are cleared here. Light sync is tracked per slot in
		// lightStates.
		setAllDirty(false);
	}

	/**
	 * Gets the state of the matrices from the current OpenGL context. This
	 * should be used if you want to use this context and alter it's state in
	 * the event that GL modifies the state between regular use.
	 */
	public final void syncFromContext(IGL gl) {
		if(!gl.isSupported(GLApiExt.fixedPipeline))
			return;

		// GL_PROJECTION_MATRIX
		gl.glGetFloat(2983, mat4Buffer);
		// get advances the buffer position by 16, so the rewind is needed before the buffer is
		// filled again.
		mat4Buffer.get(cachedProjection.m);
		mat4Buffer.rewind();

		// GL_MODELVIEW_MATRIX
		gl.glGetFloat(2982, mat4Buffer);
		mat4Buffer.get(cachedModelview.m);
		mat4Buffer.rewind();

		syncFromMatrices(cachedProjection, cachedModelview);
	}

	/**
	 * Assigns user created matrices to this context and serves them in getters.
	 * 
	 * @param proj
	 *        Projection matrix.
	 * @param mv
	 *        Modelview matrix.
	 */
	public final void syncFromMatrices(final Mat4x4 proj, final Mat4x4 mv) {
		cachedProjection.set(proj);
		projectionStack.set(proj);

		cachedModelview.set(mv);
		modelviewStack.set(mv);

		// Lights were uploaded relative to the old modelview, and GL may have changed them, so
		// every light is re-uploaded and re-enabled on the next flush.
		unsyncLights();
	}

	/** Marks lights as unsynchronized and invalidates the cached global ambient light. */
	public final void unsyncLights() {
		// Resetting only index 0 is enough, because any differing component forces the upload.
		lastAmbientGlobal[0] = -1f;

		for(LightingState s : lightStates) {
			s.dirty = false;
			s.dirtyFlag = null;
		}
	}

	/** Marks all states dirty and clears the local objects, and the shared objects if this context does not share them. */
	public final void onContextLost() {
		// Forces the next flush to re-upload the color and every material value into the new
		// context.
		setAllDirty(true);
		// The new context has its own lights, light model and matrices, so they are uploaded again too.
		unsyncLights();
		Arrays.fill(cachedProjection.m, Float.NaN);
		Arrays.fill(cachedModelview.m, Float.NaN);

		Arrays.fill(localObjects, null);

		// A context that borrowed the shared array leaves it alone, so only the owning context
		// clears the family's objects.
		if(!isShared)
			Arrays.fill(sharedObjects, null);
	}

	/**
	 * Sets the dirty flags of the color and all material states.
	 * 
	 * @param b
	 *        {@code true} to mark all of them dirty.
	 */
	private final void setAllDirty(final boolean b) {
		colorDirty = b;
		ambientDirty = b;
		diffuseDirty = b;
		specularDirty = b;
		emissionDirty = b;
		shininessDirty = b;
	}

	/**
	 * A single 4-float buffer is reused, so the result is valid only until the next wrapFloats
	 * call.
	 */
	private final FloatBuffer wrapFloats(final float[] data) {
		BufferPool.wrap(vec4Buffer, data);

		return vec4Buffer;
	}

	public final FloatBuffer wrapMat3(final Mat4x4 mat) {
		// Copies entries 0-2, 4-6 and 8-10 of the 16, the upper-left 3x3 when m is stored in
		// groups of four. The rewind resets the position from 9 to 0 so GL reads from the start.
		mat3Buffer.put(mat.m, 0, 3);
		mat3Buffer.put(mat.m, 4, 3);
		mat3Buffer.put(mat.m, 8, 3);
		mat3Buffer.rewind();

		return mat3Buffer;
	}

	public final FloatBuffer wrapMat4(final Mat4x4 mat) {
		// The rewind is required because put leaves the position at 16. The buffer is shared, so
		// its contents last only until the next wrapMat4 or syncFromContext.
		mat4Buffer.put(mat.m);
		mat4Buffer.rewind();

		return mat4Buffer;
	}

	public final Object getObjectByType(final int id) {
		// id 0 maps to localObjects[0]. Positive ids are shifted down by one, e.g.
		// TYPE_SHADER_FONT 15 -> sharedObjects[14], so ids 1..16 fit the 16 slots. A negative id
		// throws ArrayIndexOutOfBoundsException.
		if(id <= 0)
			return localObjects[id];

		return sharedObjects[id - 1];
	}

	public final void setObjectByType(final int id, final Object object) {
		// The same mapping as getObjectByType: 0 is local, and id n > 0 goes to sharedObjects[n -
		// 1].
		if(id <= 0) {
			// Local object:
			localObjects[id] = object;
		} else {
			// Shared object:
			sharedObjects[id - 1] = object;
		}
	}
}
