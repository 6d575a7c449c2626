package com.ixledex.shader;

import com.ixledex.io.log.Log;
import com.ixledex.material.Map.MapType;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.IGL;

import java.nio.IntBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A GLSL program of a vertex and a fragment stage. Loading compiles and links it, finds its
 * attributes and adds the built-in uniforms it declares to its state; samplers of built-in maps
 * read the texture unit of their map type's ordinal.
 */
public class Shader {
	private static final Pattern VERSION = Pattern.compile("(?m)^[ \\t]*#version[^\\n]*\\n?");
	private static final ShaderUniform.BuiltIn[] BUILT_INS = ShaderUniform.BuiltIn.values();
	private static final ShaderIn[] INPUTS = ShaderIn.values();
	
	private final String name;
	private String vertexCode, fragmentCode;
	private final ShaderState state = new ShaderState();
	private int program;
	private final int[] attributeLocations = new int[INPUTS.length];
	private final int[] builtInLocations = new int[BUILT_INS.length];
	private final ShaderUniform<?>[] builtIns = new ShaderUniform<?>[BUILT_INS.length];
	
	public Shader(final String name, final String vertexCode, final String fragmentCode) {
		this.name = name;
		this.vertexCode = vertexCode;
		this.fragmentCode = fragmentCode;
		java.util.Arrays.fill(this.attributeLocations, -1);
		java.util.Arrays.fill(this.builtInLocations, -1);
	}
	
	public final String getVertexCode() {
		return this.vertexCode;
	}
	
	/** Null frees the source, e.g. once the program is loaded. */
	public final void setVertexCode(final String vertexCode) {
		this.vertexCode = vertexCode;
	}
	
	public final String getFragmentCode() {
		return this.fragmentCode;
	}
	
	public final void setFragmentCode(final String fragmentCode) {
		this.fragmentCode = fragmentCode;
	}
	
	public final ShaderState getState() {
		return this.state;
	}
	
	public final boolean isLoaded() {
		return this.program != 0;
	}
	
	/** Compiles and links; true when loaded. Errors are logged and leave the shader unloaded. */
	public final boolean load(final IGL gl) {
		if(this.program != 0) return true;
		if(this.vertexCode == null || this.fragmentCode == null) return false;
		final int vs = compile(gl, 35633, this.vertexCode, this.name); // GL_VERTEX_SHADER
		final int fs = vs != 0 ? compile(gl, 35632, this.fragmentCode, this.name) : 0; // GL_FRAGMENT_SHADER
		final int p = fs != 0 ? link(gl, this.name, vs, fs) : 0;
		if(vs != 0) gl.glDeleteShader(vs);
		if(fs != 0) gl.glDeleteShader(fs);
		if(p == 0) return false;
		this.program = p;
		for(int i = 0; i < INPUTS.length; i++) this.attributeLocations[i] = gl.glGetAttribLocation(p, INPUTS[i].name());
		for(int i = 0; i < BUILT_INS.length; i++) {
			final ShaderUniform.BuiltIn b = BUILT_INS[i];
			final int[] loc = ShaderState.locations(gl, p, b.name(), b.type);
			this.builtInLocations[i] = loc[0];
			this.builtIns[i] = null;
			if(!ShaderState.hasLocation(loc)) continue;
			ShaderUniform<?> u = this.state.getUniform(b.name());
			if(u == null) {
				u = new ShaderUniform<Object>(b.name(), b.type, b.arrayLength);
				if(b.type.isTextureUnit()) ((com.ixledex.math.Int)u.getValue()).set(textureUnit(b));
				this.state.addUniform(u);
			}
			this.builtIns[i] = u;
		}
		this.state.link(p);
		return true;
	}
	
	/** The unit a built-in sampler reads: the ordinal of its map type. */
	static int textureUnit(final ShaderUniform.BuiltIn b) {
		return switch(b) {
		case diffuseMap -> MapType.Diffuse.ordinal();
		case diffuse2Map -> MapType.Diffuse2.ordinal();
		case normalMap -> MapType.Normal.ordinal();
		case heightMap -> MapType.Height.ordinal();
		case opacityMap -> MapType.Opacity.ordinal();
		case reflectMap, reflectCubemap -> MapType.Reflect.ordinal();
		case refractMap, refractCubemap -> MapType.Refract.ordinal();
		case specularMap -> MapType.Specular.ordinal();
		case emissionMap -> MapType.Emission.ordinal();
		case lightmapMap -> MapType.Lightmap.ordinal();
		default -> throw new IllegalArgumentException(b.name());
		};
	}
	
	public final void unload(final IGL gl) {
		if(this.program != 0) gl.glDeleteProgram(this.program);
		this.program = 0;
		this.state.link(0);
		java.util.Arrays.fill(this.attributeLocations, -1);
		java.util.Arrays.fill(this.builtInLocations, -1);
		java.util.Arrays.fill(this.builtIns, null);
	}
	
	public final void bind(final IGL gl) {
		gl.glUseProgram(this.program);
	}
	
	public final void unbind(final IGL gl) {
		gl.glUseProgram(0);
	}
	
	/** Sends the uniforms of the state changed since the last send; the shader must be bound. */
	public final void sendUniforms(final IGL gl) {
		this.state.send(gl);
	}
	
	/** The built-in uniform if the loaded program uses it, else null. */
	public final ShaderUniform<?> getUniform(final ShaderUniform.BuiltIn builtIn) {
		return this.builtIns[builtIn.ordinal()];
	}
	
	/** -1 when the program does not use it (for a light slot, the location of its position). */
	public final int getUniformLocation(final ShaderUniform.BuiltIn builtIn) {
		return this.builtInLocations[builtIn.ordinal()];
	}
	
	/** -1 when the program does not read it. */
	public final int getAttributeLocation(final ShaderIn in) {
		return this.attributeLocations[in.ordinal()];
	}
	
	public final boolean isActive(final ShaderCaps caps) {
		return switch(caps) {
		case Skin -> getAttributeLocation(ShaderIn.skinIDs) >= 0;
		case Target -> getAttributeLocation(ShaderIn.targetPos0) >= 0;
		case OpacityMap -> getUniformLocation(ShaderUniform.BuiltIn.opacityMap) >= 0;
		};
	}
	
	/**
	 * Moves the first #version line to the top, since defines are prepended to generated code
	 * and GLSL accepts the directive only before everything else.
	 */
	static String versionFirst(final String code) {
		final Matcher m = VERSION.matcher(code);
		if(!m.find() || m.start() == 0) return code;
		final String v = m.group();
		return (v.endsWith("\n") ? v : v + "\n") + code.substring(0, m.start()) + code.substring(m.end());
	}
	
	/** A compiled shader object, or 0 with the info log printed. */
	static int compile(final IGL gl, final int type, final String code, final String name) {
		final int s = gl.glCreateShader(type);
		gl.glShaderSource(s, versionFirst(code));
		gl.glCompileShader(s);
		final IntBuffer status = MemoryAllocator.newIntBuffer(1);
		gl.glGetShader(s, 35713, status); // GL_COMPILE_STATUS
		if(status.get(0) != 0) return s;
		Log.println("Shader " + name + " failed to compile:\n" + gl.glGetShaderInfoLog(s));
		gl.glDeleteShader(s);
		return 0;
	}
	
	/** A linked program of the shader objects, or 0 with the info log printed. */
	static int link(final IGL gl, final String name, final int... shaders) {
		final int p = gl.glCreateProgram();
		for(final int s : shaders) gl.glAttachShader(p, s);
		gl.glLinkProgram(p);
		final IntBuffer status = MemoryAllocator.newIntBuffer(1);
		gl.glGetProgram(p, 35714, status); // GL_LINK_STATUS
		if(status.get(0) != 0) return p;
		Log.println("Shader " + name + " failed to link:\n" + gl.glGetProgramInfoLog(p));
		gl.glDeleteProgram(p);
		return 0;
	}
}
