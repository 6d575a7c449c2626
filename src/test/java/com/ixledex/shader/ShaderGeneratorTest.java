/*
 * Tests GLSL generation and the loading of a Shader. generate sets the engine-wide GLSL version
 * and builds vertex and fragment code for a plain, textured-and-lit or font case. The version
 * tests search that text for declarations, and generatedCodeValidates compiles it with
 * glslangValidator. Because the version is global, savedVersion captures it when each test
 * instance is built and restoreVersion puts it back after the test.
 */
package com.ixledex.shader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixledex.IxleDex;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.material.SurfaceTypes;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.CompilerException;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.material.graph.nodes.ConstantVec3;
import com.ixledex.material.graph.nodes.PixelUv;
import com.ixledex.material.graph.nodes.Texture2d;
import com.ixledex.math.Int;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class ShaderGeneratorTest {
	/**
	 * JUnit 4 builds a new instance for each test method, so this holds the version as it stood
	 * before that test.
	 */
	private final int savedVersion = IxleDex.get().getGlslVersion();
	
	@After
	public void restoreVersion() { IxleDex.get().setGlslVersion(this.savedVersion); }
	
	/** Batch shader code: uniform colour (no texture coordinates), textured with lights, or the SDF font. */
	private static String[] generate(final int glsl, final int kind) {
		// This changes engine-wide state that later generation reads; restoreVersion undoes it
		// after every test.
		IxleDex.get().setGlslVersion(glsl);
		final ShaderGeneratorConfig config = new ShaderGeneratorConfig();
		if(kind == 2) {
			final Shader s = new ShaderGenerator(config).generateSDFont();
			return new String[] {s.getVertexCode(), s.getFragmentCode()};
		}
		final SurfaceStandard surface = new MaterialStandard("m").getSurfaceDefault();
		if(kind == 1) {
			// Two light slots lead to the IXLEDEX_MAX_NUM_LIGHTS 2 define that
			// glsl110UsesAttributesVaryingsAndFragColor looks for.
			config.maxNumLights = 2;
			surface.setReceiveLight(true);
			final Map map = new Map(Map.MapType.Diffuse);
			// The map gets a Texture wrapped around a TextureID instead of a file name, so no
			// asset lookup takes place.
			map.setTexture(new Texture(new TextureID(null, 1, 0x0DE1, 1, 1, 1, TextureID.RgbMode.Rgb, TextureID.AlphaMode.No)));
			surface.getMapList().put(map);
		}
		// Both feature flags of ShaderParam.of are true only in the textured case (kind 1); kind 0
		// gets neither, which is why it has no uv attribute.
		final MaterialShader m = new ShaderGenerator(config).generate(null, ShaderParam.of(surface, kind == 1, kind == 1, false));
		return new String[] {m.getVertex(), m.getFragment()};
	}
	
	@Test
	public void glsl110UsesAttributesVaryingsAndFragColor() {
		final String[] plain = generate(110, 0), textured = generate(110, 1);
		assertFalse(plain[0].contains("#version"));
		assertTrue(plain[0].contains("attribute HIGHP vec3 vertex;"));
		assertTrue(plain[1].contains("uniform MEDIUMP vec3 uniformColor;"));
		assertTrue(plain[1].contains("gl_FragColor = "));
		assertFalse(plain[0].contains("attribute MEDIUMP vec2 uv;"));
		assertTrue(textured[0].contains("attribute MEDIUMP vec2 uv;"));
		// (?s) lets .* match across newlines, so the pattern finds a varying named v plus digits
		// anywhere in the source.
		assertTrue(textured[0].matches("(?s).*varying MEDIUMP vec2 v\\d+;.*"));
		assertTrue(textured[1].contains("uniform sampler2D diffuseMap;"));
		assertTrue(textured[1].contains("texture2D(diffuseMap, "));
		// light slots: uniforms of both stages, code only up to the light count of the draw
		assertTrue(textured[0].contains("#define IXLEDEX_MAX_NUM_LIGHTS 2\n"));
		assertTrue(textured[1].contains("uniform HIGHP vec4 lightMaterial1_position;"));
		assertTrue(textured[1].contains("#if IXLEDEX_NUM_LIGHTS > 1\n"));
	}
	
	@Test
	public void glsl130UsesInOutAndDeclaredOutput() {
		final String[] textured = generate(130, 1), font = generate(130, 2);
		assertTrue(textured[0].contains("#version 130\n"));
		assertTrue(textured[0].contains("in HIGHP vec3 vertex;"));
		// The leading \n makes the pattern match out only at the start of a line.
		assertTrue(textured[0].matches("(?s).*\nout MEDIUMP vec2 v\\d+;.*"));
		assertTrue(textured[1].matches("(?s).*\nin MEDIUMP vec2 v\\d+;.*"));
		assertTrue(textured[1].contains("out MEDIUMP vec4 FragColor;"));
		assertTrue(textured[1].contains("texture(diffuseMap, "));
		assertTrue(font[0].contains("in LOWP vec4 color;"));
		// The font fragment stage turns on the derivatives extension only where the preprocessor
		// reports it.
		assertTrue(font[1].contains("#ifdef GL_OES_standard_derivatives\n#extension GL_OES_standard_derivatives : enable\n#endif"));
		assertTrue(font[1].contains("smoothstep(0.5 - w, 0.5 + w, "));
	}
	
	@Test
	public void materialsOfAModelShareTheShaderOfTheirFeaturesThroughTheEnginesAssets() {
		final Model model = new Model(new AssetManager());
		model.addMaterial(new MaterialStandard("a"));
		model.addMaterial(new MaterialStandard("b"));
		// Two materials with the same default features go through one generate call on the model.
		new ShaderGenerator(new ShaderGeneratorConfig()).generate(model);
		final MaterialShader shader = model.getMaterial(0).getSurface(SurfaceTypes.SURFACE).getShader();
		assertSame(shader, model.getMaterial(1).getSurface(SurfaceTypes.SURFACE).getShader());
		// The shared shader is also registered under its name in the model's material assets.
		assertSame(shader, model.assets.materials.useShader(shader.getName()));
	}
	
	@Test
	public void graphErrorsAreReported() {
		// An empty graph has no fragment colour and must fail with CompilerException.
		try { new Compiler(new MaterialGraph(), 110).compile(); fail(); } catch(final CompilerException e) { /* no colour */ }
		final MaterialGraph g = new MaterialGraph();
		g.setFragColor(new ConstantVec3(new Vec3(1, 0, 0)));
		// A texture sampled in the position modifier is the vertex-stage case the compiler must
		// reject with WrongShaderScopeException.
		g.setPositionModifier(new Texture2d(Map.MapType.Diffuse, new PixelUv()));
		try { new Compiler(g, 110).compile(); fail(); } catch(final WrongShaderScopeException e) { /* texture in vertex stage */ }
	}
	
	/** A GL that compiles anything and finds the uniforms and attributes declared in the sources. */
	private static IGL fakeGl(final List<String> sources, final List<String> sent) {
		return (IGL)Proxy.newProxyInstance(IGL.class.getClassLoader(), new Class<?>[] {IGL.class}, (p, m, a) -> {
			switch(m.getName()) {
			// Keeps each source string in order, so lookups later search everything compiled so
			// far.
			case "glShaderSource": sources.add((String)a[1]); return null;
			// Writes 1 into index 0 of the status buffer, so every compile and link query reports
			// success.
			case "glGetShader": case "glGetProgram": ((IntBuffer)a[2]).put(0, 1); return null;
			case "glCreateShader": case "glCreateProgram": return 1;
			case "glGetUniformLocation": case "glGetAttribLocation":
				final String all = String.join("\n", sources);
				// A name counts as declared when a uniform, attribute or in line ends with it. For
				// example, "in vec2 uv;" gives the index of " uv;" in the joined sources, and a
				// name with no such line gives -1.
				return all.matches("(?s).*\\b(uniform|attribute|in)\\b[^;]* " + a[1] + ";.*") ? all.indexOf(" " + a[1] + ";") : -1;
			// Records "location=value" for each uniform sent, letting the test count how many
			// sends happened.
			case "glUniform": sent.add(a[0] + "=" + a[1]); return null;
			default: return m.getReturnType() == boolean.class ? false : null;
			}
		});
	}
	
	@Test
	public void loadFindsBuiltInsAndSendsChangedUniformsOnce() {
		final List<String> sources = new ArrayList<String>(), sent = new ArrayList<String>();
		final IGL gl = fakeGl(sources, sent);
		// The vertex source puts a #define before #version on purpose, to check that load moves
		// the version line to the top.
		final Shader s = new Shader("t", "#define X 1\n#version 130\nin vec2 uv;\nuniform vec4 lightMaterial1_position;\n",
				"uniform sampler2D diffuseMap;\nuniform float alpha;\n");
		final ShaderUniform<Percent> alpha = new ShaderUniform<Percent>("alpha", ShaderType.Float);
		s.getState().addUniform(alpha);
		assertTrue(s.load(gl));
		assertTrue(sources.get(0).startsWith("#version 130\n#define X 1\n"));
		assertTrue(s.getAttributeLocation(ShaderIn.uv) >= 0);
		assertEquals(-1, s.getAttributeLocation(ShaderIn.vertex));
		assertFalse(s.isActive(ShaderCaps.Skin));
		// The diffuseMap sampler is given MapType.Diffuse's ordinal as its value.
		assertEquals(Map.MapType.Diffuse.ordinal(), ((Int)s.getUniform(ShaderUniform.BuiltIn.diffuseMap).getValue()).get());
		assertNull(s.getUniform(ShaderUniform.BuiltIn.normalMap));
		assertTrue(s.getUniformLocation(ShaderUniform.BuiltIn.lightMaterial(1)) >= 0);
		// Only slot 1 is declared in the source, so slot 0 has no location.
		assertEquals(-1, s.getUniformLocation(ShaderUniform.BuiltIn.lightMaterial(0)));
		s.sendUniforms(gl);
		final int first = sent.size();
		// Nothing changed since the first send, so the count must stay the same.
		s.sendUniforms(gl);
		assertEquals(first, sent.size());
		alpha.setValue(new Percent(0.25f));
		// Changing alpha alone makes exactly one more glUniform call, whose value is logged as
		// 0.25.
		s.sendUniforms(gl);
		assertEquals(first + 1, sent.size());
		assertTrue(sent.get(first).endsWith("=0.25"));
	}
	
	/** Compiles and links the generated stages with glslangValidator when it is installed. */
	@Test
	public void generatedCodeValidates() throws Exception {
		// The tool path is fixed; the Assume call skips the test when that file is not executable.
		final File tool = new File("/usr/bin/glslangValidator");
		org.junit.Assume.assumeTrue(tool.canExecute());
		for(final int glsl : new int[] {110, 130, -1}) {
			for(int kind = 0; kind < 3; kind++) {
				final String[] code = generate(glsl, kind);
				// 110 code gets "#version 110" added and -1 code gets "#version 100". 130 code
				// gets nothing, because its vertex source already starts with "#version 130".
				final String head = glsl == 110 ? "#version 110\n" : glsl < 0 ? "#version 100\n" : "";
				final File v = File.createTempFile("gen", ".vert"), f = File.createTempFile("gen", ".frag");
				Files.writeString(v.toPath(), head + code[0]);
				Files.writeString(f.toPath(), head + code[1]);
				// -l links the two stages together; output and errors are merged into one stream
				// for the failure message.
				final Process p = new ProcessBuilder(tool.getPath(), "-l", v.getPath(), f.getPath()).redirectErrorStream(true).start();
				final String log = new String(p.getInputStream().readAllBytes());
				assertEquals(glsl + "/" + kind + ": " + log, 0, p.waitFor());
				v.delete();
				f.delete();
			}
		}
	}
}
