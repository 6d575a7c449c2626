package com.ixledex.shader;

import com.ixledex.IxleDex;
import com.ixledex.math.Int;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Mat4x4Array;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.IGL;

/**
 * A named uniform and the value it sends. The value object is made from the type (Percent for
 * float, Int for int and samplers, Vec2/3/4, Mat4x4 for mat3 and mat4, Mat4x4Array for mat4
 * arrays, LightMaterial); setting copies into it, so the caller's object may be reused at once.
 */
public class ShaderUniform<T> {
	/** The uniforms the engine sets itself; the name is the GLSL name. */
	public enum BuiltIn {
		diffuseMap(ShaderType.sampler2D), diffuse2Map(ShaderType.sampler2D), normalMap(ShaderType.sampler2D),
		heightMap(ShaderType.sampler2D), opacityMap(ShaderType.sampler2D), reflectMap(ShaderType.sampler2D),
		reflectCubemap(ShaderType.samplerCube), refractMap(ShaderType.sampler2D), refractCubemap(ShaderType.samplerCube),
		specularMap(ShaderType.sampler2D), emissionMap(ShaderType.sampler2D), lightmapMap(ShaderType.sampler2D),
		materialAlpha(ShaderType.Float, ShaderPrecision.MEDIUMP), materialAmbiant(ShaderType.vec3, ShaderPrecision.MEDIUMP),
		materialDiffuse(ShaderType.vec3, ShaderPrecision.MEDIUMP), materialEmission(ShaderType.vec3, ShaderPrecision.MEDIUMP),
		materialSpecular(ShaderType.vec3, ShaderPrecision.MEDIUMP), uniformColor(ShaderType.vec3, ShaderPrecision.MEDIUMP),
		globalAmbient(ShaderType.vec3, ShaderPrecision.MEDIUMP),
		lightingTwoSided(ShaderType.Int, ShaderPrecision.MEDIUMP),
		modelMatrix(ShaderType.mat4, ShaderPrecision.HIGHP), modelviewMatrix(ShaderType.mat4, ShaderPrecision.HIGHP),
		modelviewProjMatrix(ShaderType.mat4, ShaderPrecision.HIGHP), projMatrix(ShaderType.mat4, ShaderPrecision.HIGHP),
		normalMatrix(ShaderType.mat3, ShaderPrecision.MEDIUMP), projPlanes(ShaderType.vec3, ShaderPrecision.HIGHP),
		tbnOrientation(ShaderType.Int, ShaderPrecision.MEDIUMP),
		skinMatrices(ShaderType.mat4, ShaderPrecision.HIGHP, IxleDex.MAX_NUM_HW_MATRICES),
		t(ShaderType.Float, ShaderPrecision.HIGHP), time(ShaderType.Float, ShaderPrecision.HIGHP),
		targetWeight0(ShaderType.Float, ShaderPrecision.MEDIUMP), targetWeight1(ShaderType.Float, ShaderPrecision.MEDIUMP),
		targetWeight2(ShaderType.Float, ShaderPrecision.MEDIUMP), targetWeight3(ShaderType.Float, ShaderPrecision.MEDIUMP),
		lightMaterial0(ShaderType.LightMaterial, null), lightMaterial1(ShaderType.LightMaterial, null),
		lightMaterial2(ShaderType.LightMaterial, null), lightMaterial3(ShaderType.LightMaterial, null),
		clipPlane0(ShaderType.vec4, ShaderPrecision.HIGHP), clipPlane1(ShaderType.vec4, ShaderPrecision.HIGHP),
		clipPlane2(ShaderType.vec4, ShaderPrecision.HIGHP), clipPlane3(ShaderType.vec4, ShaderPrecision.HIGHP),
		clipPlane4(ShaderType.vec4, ShaderPrecision.HIGHP), clipPlane5(ShaderType.vec4, ShaderPrecision.HIGHP);
		
		/** Light slots of a generated shader (lightMaterial0..3). */
		public static final int MAX_NUM_LIGHTS = 4;
		public static final int MAX_NUM_CLIP_PLANES = 6;
		
		public final ShaderType type;
		/** Null for LightMaterial, whose uniforms are declared by its structure code. */
		public final ShaderPrecision precision;
		/** -1 for a single value. */
		public final int arrayLength;
		
		private BuiltIn(final ShaderType type) {
			this(type, ShaderPrecision.NOP, -1);
		}
		
		private BuiltIn(final ShaderType type, final ShaderPrecision precision) {
			this(type, precision, -1);
		}
		
		private BuiltIn(final ShaderType type, final ShaderPrecision precision, final int arrayLength) {
			this.type = type;
			this.precision = precision;
			this.arrayLength = arrayLength;
		}
		
		/** The uniform of light slot index, 0 to MAX_NUM_LIGHTS - 1. */
		public static final BuiltIn lightMaterial(final int index) {
			return values()[lightMaterial0.ordinal() + java.util.Objects.checkIndex(index, MAX_NUM_LIGHTS)];
		}
		
		/** The plane of clip slot index, 0 to MAX_NUM_CLIP_PLANES - 1. */
		public static final BuiltIn clipPlane(final int index) {
			return values()[clipPlane0.ordinal() + java.util.Objects.checkIndex(index, MAX_NUM_CLIP_PLANES)];
		}
	}
	
	private final String name;
	private final ShaderType type;
	private final T value;
	/** Counts changes, so each shader state sends a value once per change. */
	int version;
	
	public ShaderUniform(final String name, final ShaderType type) {
		this(name, type, -1);
	}
	
	@SuppressWarnings("unchecked")
	public ShaderUniform(final String name, final ShaderType type, final int arrayLength) {
		this.name = name;
		this.type = type;
		this.value = (T)switch(type) {
		case Float -> new Percent();
		case Int, sampler2D, samplerCube -> new Int();
		case vec2 -> new Vec2();
		case vec3 -> new Vec3();
		case vec4 -> new Vec4();
		case mat3 -> new Mat4x4();
		case mat4 -> arrayLength > 0 ? new Mat4x4Array(arrayLength) : new Mat4x4();
		case LightMaterial -> new LightMaterial();
		};
	}
	
	public final String getName() {
		return this.name;
	}
	
	public final ShaderType getType() {
		return this.type;
	}
	
	/** The held value; after changing it in place, pass it to {@link #updateValue}. */
	public final T getValue() {
		return this.value;
	}
	
	/** Copies value into the held value and marks it for sending. */
	public final void setValue(final T value) {
		updateValue(value);
	}
	
	/** Like setValue, and also accepts the held value itself after an in-place change. */
	public final void updateValue(final T value) {
		if(value != this.value) {
			final Object v = this.value;
			if(v instanceof Int d) d.set(((Int)value).get());
			else if(v instanceof Percent d) d.set((Percent)value);
			else if(v instanceof Vec2 d) d.set(((Vec2)value).x, ((Vec2)value).y);
			else if(v instanceof Vec3 d) d.set((Vec3)value);
			else if(v instanceof Vec4 d) d.set(((Vec4)value).x, ((Vec4)value).y, ((Vec4)value).z, ((Vec4)value).w);
			else if(v instanceof Mat4x4 d) d.set((Mat4x4)value);
			else if(v instanceof Mat4x4Array d) System.arraycopy(((Mat4x4Array)value).raw(), 0, d.raw(), 0, d.raw().length);
			else ((LightMaterial)v).set((LightMaterial)value);
		}
		this.version++;
	}
	
	/** Sends the value to the locations found for it in the bound program (one per light field). */
	final void send(final IGL gl, final int[] locations) {
		final int loc = locations[0];
		final Object v = this.value;
		switch(this.type) {
		case Float -> gl.glUniform(loc, ((Percent)v).get());
		case Int, sampler2D, samplerCube -> gl.glUniform(loc, ((Int)v).get());
		case vec2 -> gl.glUniform(loc, ((Vec2)v).x, ((Vec2)v).y);
		case vec3 -> gl.glUniform(loc, ((Vec3)v).x, ((Vec3)v).y, ((Vec3)v).z);
		case vec4 -> gl.glUniform(loc, ((Vec4)v).x, ((Vec4)v).y, ((Vec4)v).z, ((Vec4)v).w);
		case mat3 -> gl.glUniformMatrix3(loc, 1, false, gl.getGLc().wrapMat3((Mat4x4)v));
		case mat4 -> {
			if(v instanceof Mat4x4Array a) {
				BufferPool.push();
				gl.glUniformMatrix4(loc, a.length, false, BufferPool.wrap(BufferPool.useFloatBuffer(a.raw().length), a.raw()));
				BufferPool.pop();
			} else gl.glUniformMatrix4(loc, 1, false, gl.getGLc().wrapMat4((Mat4x4)v));
		}
		case LightMaterial -> ((LightMaterial)v).send(gl, locations);
		}
	}
}
