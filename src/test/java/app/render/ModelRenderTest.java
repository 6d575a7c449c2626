/*
 * Renders small hand-built models through HwModelRenderer and ObjectPassRenderer against an IGL
 * that exists only as a dynamic proxy. The proxy logs each call as its method name and arguments
 * and keeps float copies of buffer uploads and skin matrix uniforms. start() gives the shared
 * renderer an IGLApi proxy whose getGL returns that recorder, then empties the log so a test sees
 * only its own calls; end() closes the renderer while it still holds a GL. Tests check the logged
 * draws, uploads, matrices, shader sources and the renderer's counters.
 */
package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixledex.IxleDex;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.MorphData;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.HwData;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.Renderer.Pass;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ModelRenderTest {
	/**
	 * Names looked up by glGetAttribLocation and glGetUniformLocation get their index here as
	 * location, 0 to 3; any other name gets -1 from indexOf.
	 */
	private static final List<String> ACTIVE = Arrays.asList("vertex", "skinIDs", "skinWeights", "skinMatrices");
	/** Calls as "name arg..." (buffers as "buf"), uploaded buffers and skin matrices as float copies. */
	private final List<String> calls = new ArrayList<>();
	/**
	 * uploads gains one entry per glBufferSubData call, and matrices one per glUniformMatrix4 call
	 * aimed at the skinMatrices location, 3; neither list is cleared by start().
	 */
	private final List<float[]> uploads = new ArrayList<>(), matrices = new ArrayList<>();
	private final GLc glc = new GLc(null);
	private int ids;
	private final IGL gl = (IGL) Proxy.newProxyInstance(IGL.class.getClassLoader(), new Class<?>[] {IGL.class}, (p, m, a) -> {
		final StringBuilder c = new StringBuilder(m.getName());
		// A call without arguments arrives with a null array; buffers are logged as "buf" so the
		// logged strings don't depend on buffer contents.
		for (final Object o : a == null ? new Object[0] : a) c.append(' ').append(o instanceof java.nio.Buffer ? "buf" : o);
		this.calls.add(c.toString());
		switch (m.getName()) {
			case "getGLc": return this.glc;
			case "isSupported": return a[0] != GLApiExt.vboMap && a[0] != GLApiExt.vao;
			case "glGenBuffer": case "glCreateShader": case "glCreateProgram": return ++this.ids;
			// Element 0 of the status buffer is set to 1 for every shader or program query, so
			// compile and link status read back as success.
			case "glGetShader": case "glGetProgram": ((IntBuffer) a[2]).put(0, 1); return null;
			case "glGetAttribLocation": case "glGetUniformLocation": return ACTIVE.indexOf(a[1]);
			// The bytes are read as native-order floats from a duplicate, so the caller's buffer
			// keeps its position and byte order.
			case "glBufferSubData": this.uploads.add(floats(((ByteBuffer) a[2]).duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer())); return null;
			case "glUniformMatrix4": if ((Integer) a[0] == ACTIVE.indexOf("skinMatrices")) this.matrices.add(floats((FloatBuffer) a[3])); return null;
			default: return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
		}
	});
	private final Renderer renderer = IxleDex.get().getRenderer();
	private final HwModelRenderer models = new HwModelRenderer(this.renderer, false, false);
	
	@Before
	public void start() {
		// The IGLApi proxy answers getGL with the recorder and every other method with null.
		this.renderer.start((IGLApi) Proxy.newProxyInstance(IGLApi.class.getClassLoader(), new Class<?>[] {IGLApi.class}, (p, m, a) -> m.getName().equals("getGL") ? this.gl : null));
		// Clearing after start drops the calls start itself made, so counts such as draws() cover
		// only what the test renders.
		this.calls.clear();
	}
	
	@After
	public void end() { if (this.renderer.glState.gl != null) this.renderer.end(); }
	
	private static float[] floats(final FloatBuffer f) {
		final float[] v = new float[f.remaining()];
		f.duplicate().get(v);
		return v;
	}
	
	/** One geometry of quads (4 vertices each, along x) at x0, x0 + 1, ...; material transparency as given. */
	private static Model quads(final int n, final float x0, final float transparency) {
		// Quad q takes vertices 4q to 4q + 3 and faces 2q and 2q + 1, two triangles sharing the
		// diagonal from 4q to 4q + 2; for n = 2 that is 8 vertices, 4 faces and 24 position
		// floats.
		final Model model = new Model(new AssetManager());
		final VertexData v = new VertexData();
		final float[] p = new float[n * 12];
		final Faces faces = new Faces(n * 2);
		for (int q = 0; q < n; q++) {
			System.arraycopy(new float[] {x0 + q, 0, 0, x0 + q + 1, 0, 0, x0 + q + 1, 1, 0, x0 + q, 1, 0}, 0, p, q * 12, 12);
			faces.set(q * 2, new int[] {q * 4, q * 4 + 1, q * 4 + 2});
			faces.set(q * 2 + 1, new int[] {q * 4, q * 4 + 2, q * 4 + 3});
		}
		v.positions = new Vec3Array(p);
		final Mesh mesh = new Mesh();
		mesh.addGeometry(new GeometryData(new FaceData(faces, v), 0));
		model.addMesh(0, mesh);
		final MaterialStandard material = new MaterialStandard("m");
		material.getSurfaceDefault().setTransparency(transparency);
		model.addMaterial(material);
		model.update(0);
		return model;
	}
	
	private long draws() { return this.calls.stream().filter(c -> c.startsWith("glDrawElements")).count(); }
	
	@Test
	public void keyFramesAreInterpolatedIntoTheVertexBuffer() {
		final Model model = quads(1, 0, 0);
		final GeometryData g = model.getMeshes().get(0).getGeometries().get(0);
		final VertexData next = quads(1, 2, 0).getMeshes().get(0).getGeometries().get(0).getVertices();
		g.getVertices().customAnimated = true;
		// Frame 1 is a quad at x 2..3, so with factor 0.25 each x moves 0.25 × (2 − 0) = 0.5 from
		// frame 0.
		g.getVertexDataRange().set(0, g.getVertices(), 1, next, 0.25f);
		this.models.render(model);
		// Fixed pipeline without shader: positions only, a quarter of the way from x 0..1 to 2..3
		assertArrayEquals(new float[] {0.5f, 0, 0, 1.5f, 0, 0, 1.5f, 1, 0, 0.5f, 1, 0}, this.uploads.get(0), 1e-6f);
		assertEquals(1, this.draws());
	}
	
	@Test
	public void skinnedGeometryIsSplitIntoPartsWithTheirOwnMatrices() {
		// MAX_NUM_HW_MATRICES is static, so it is restored in the finally block to keep later
		// tests on the original limit.
		final int saved = IxleDex.MAX_NUM_HW_MATRICES;
		IxleDex.MAX_NUM_HW_MATRICES = 1;
		try {
			final Model model = quads(2, 0, 0);
			final VertexData v = model.getMeshes().get(0).getGeometries().get(0).getVertices();
			v.skin = new SkinData(8);
			// The third argument, i / 4, is 0 for the first quad's vertices 0 to 3 and 1 for the
			// second's 4 to 7, tying each quad to one of the two joints with weight 1.
			for (int i = 0; i < 8; i++) v.skin.skinVertices.set(i, 0, i / 4, 1f);
			model.skeleton = new Skeleton(new JointMotion("bind", new Joint[] {new Joint("a"), new Joint("b")}));
			model.skinMatrices = new Mat4x4[] {Mat4x4.identity(), Mat4x4.identity()};
			// Element 12 set to 5 marks the second matrix, so its uploaded copy can be told from
			// the first, which stays identity.
			model.skinMatrices[1].m[12] = 5;
			final MaterialShader shader = new MaterialShader(model.assets, "skin");
			shader.set("vertex", "fragment");
			model.getMaterial(0).getSurface("surface").setShader(shader);
			this.models.render(model);
			// Two parts of one matrix each, sent before their draws: the second part's is the second joint's
			final int n = this.matrices.size();
			assertEquals(0f, this.matrices.get(n - 2)[12], 0f);
			assertEquals(5f, this.matrices.get(n - 1)[12], 0f);
			// 6 short indices each, the second part from byte 12 of the shared index buffer
			assertEquals(Arrays.asList("glDrawElements 4 6 5123 0", "glDrawElements 4 6 5123 12"), this.calls.stream().filter(c -> c.startsWith("glDraw")).toList());
			final HwData skin = model.getMeshes().get(0).getGeometries().get(0).getFaceData().rendererData;
			// Each part's ids block and weights block take 32 bytes here, so part 1's ids start
			// after part 0's 64 bytes and its weights 32 bytes later, at 96.
			assertEquals(64, skin.skinBuffer.skinInfos[1].idsOffset);
			assertEquals(96, skin.skinBuffer.skinInfos[1].weightsOffset);
		} finally {
			IxleDex.MAX_NUM_HW_MATRICES = saved;
		}
	}
	
	/** The vertex source compiled when model draws with a surface shader of code "vertex" (loaded by the draw). */
	private String vertexSource(final Model model) {
		// The first logged glShaderSource ending in "vertex" is returned and orElseThrow fails
		// when none was compiled; since the first match wins, the log must be cleared before each
		// later call.
		final MaterialShader shader = new MaterialShader(model.assets, "s");
		shader.set("vertex", "fragment");
		model.getMaterial(0).getSurface("surface").setShader(shader);
		this.models.render(model);
		return this.calls.stream().filter(c -> c.startsWith("glShaderSource") && c.endsWith("vertex")).findFirst().orElseThrow();
	}
	
	@Test
	public void skinnedAndMorphedGeometriesSwitchOnTheirShaderBranches() {
		// (?s) lets the dots match across the source's newlines, so a define on any line is found.
		assertFalse(vertexSource(quads(1, 0, 0)).matches("(?s).*IXLEDEX_(SKINNING|MORPH).*"));
		final Model skinned = quads(1, 0, 0);
		skinned.getMeshes().get(0).getGeometries().get(0).getVertices().skin = new SkinData(4);
		this.calls.clear();
		assertTrue(vertexSource(skinned).contains("#define IXLEDEX_SKINNING\n"));
		final Model keyed = quads(1, 0, 0);
		final VertexData frames = keyed.getMeshes().get(0).getGeometries().get(0).getVertices();
		frames.morph = new MorphData();
		frames.morph.addFrame(0, quads(1, 0, 0).getMeshes().get(0).getGeometries().get(0).getVertices());
		this.calls.clear();
		final String source = vertexSource(keyed);
		assertTrue(source.contains("#define IXLEDEX_MORPHING\n"));
		assertFalse(source.matches("(?s).*IXLEDEX_(SKINNING|MORPHTARGETS).*"));
	}
	
	@Test
	public void anAllPassDrawsBlendedModelsInItsTransparentSubPassOnly() {
		final ObjectPassRenderer<Model> passes = new ObjectPassRenderer<>(this.renderer, this.models, this.models, this.models);
		passes.render(quads(1, 0, 0), Pass.All);
		assertEquals(1, this.draws());
		assertEquals(0, this.renderer.opaqueCulled);
		this.calls.clear();
		// Transparency 0.5 makes the model blended: Pass.All still draws it once, opaqueCulled
		// goes from 0 to 1, and the renderer's pass reads All again afterwards.
		passes.render(quads(1, 0, 0.5f), Pass.All);
		assertEquals(1, this.draws());
		assertEquals(1, this.renderer.opaqueCulled);
		assertEquals(Pass.All, this.renderer.pass);
		this.calls.clear();
		// A blended model in the opaque pass and an opaque one in the transparent pass each draw
		// nothing.
		passes.render(quads(1, 0, 0.5f), Pass.Opaque);
		passes.render(quads(1, 0, 0), Pass.Transparent);
		assertEquals(0, this.draws());
	}
}
