package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.ixledex.IxleDex;
import com.ixledex.camera.Projection;
import com.ixledex.camera.View;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.component.ILightComponent;
import com.ixledex.io.Stream;
import com.ixledex.light.Light;
import com.ixledex.math.Color3;
import com.ixledex.math.Size;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.Scene;
import com.ixledex.scene.target.lwjgl.Offscreen_lwjgl;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderGeneratorConfig;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Models read through IxleDex and drawn with the engine's renderer on an offscreen GL context, read back. */
public class OffscreenModelTest {
	private static final int SIZE = 16;
	/** The README's context (3.0, forward compatible) and a compatibility one. */
	private static final int README_GL = 30, COMPATIBILITY_GL = 21;
	/** The colours of the texture's left and right halves. */
	private static final int LEFT = 0xC86432, RIGHT = 0x3264C8;

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A quad over the upper right quarter of the view, facing it, with a white material whose diffuse map is a PNG of
	 * a left and a right colour, read as the README reads a model; its shaders made for up to lights lights, none
	 * below 0.
	 */
	private Model texturedQuad(final int lights) throws IOException {
		final File dir = this.folder.getRoot();
		final BufferedImage png = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 16; i++) png.setRGB(i % 4, i / 4, i % 4 < 2 ? LEFT : RIGHT);
		ImageIO.write(png, "png", new File(dir, "quad.png"));
		Files.writeString(new File(dir, "quad.mtl").toPath(), "newmtl M\nKa 0 0 0\nKd 1 1 1\nKs 0 0 0\nmap_Kd quad.png\n");
		Files.writeString(new File(dir, "quad.obj").toPath(), "mtllib quad.mtl\nv 0 0 0\nv 0.9 0 0\nv 0.9 0.9 0\nv 0 0.9 0\n"
				+ "vt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\nvn 0 0 1\nusemtl M\nf 1/1/1 2/2/1 3/3/1 4/4/1\n");
		final ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(new File(dir, "quad.obj").getPath());
		settings.lighting = LightingMode.SmoothGroup;
		final Model model = IxleDex.get().read(new AssetManager(), settings);
		final ShaderGeneratorConfig config = new ShaderGeneratorConfig();
		config.maxNumLights = lights;
		if (lights >= 0) new ShaderGenerator(config).generate(model);
		return model;
	}

	/** Draws model with the engine's renderer on an offscreen target of that GL version; RGB at (x, y), y up. */
	private static int[] draw(final Model model, final int glVersion, final int[][] pixels) throws InterruptedException {
		return draw(model, glVersion, null, pixels);
	}

	/** As above, through view's projection and modelview where view is not null. */
	private static int[] draw(final Model model, final int glVersion, final View view, final int[][] pixels) throws InterruptedException {
		assumeFalse(GraphicsEnvironment.isHeadless());
		final Offscreen_lwjgl target = new Offscreen_lwjgl(new Size(SIZE, SIZE));
		final ByteBuffer read = ByteBuffer.allocateDirect(SIZE * SIZE * 4);
		final CountDownLatch done = new CountDownLatch(1);
		final Throwable[] failure = new Throwable[1];
		final Scene scene = new Scene(target) {
			@Override
			public void onContextLost(final IGLApi glApi) {
				// the models' buffers die with the context
			}

			@Override
			public void render(final IGLApi glApi) {
				super.render(glApi);
				if (done.getCount() == 0) return;
				final IGL gl = glApi.getGL();
				final Renderer renderer = IxleDex.get().getRenderer();
				try {
					if (view != null) {
						gl.getGLc().getProjection().set(view.projection.getMatrix());
						gl.getGLc().getModelview().set(view.modelview.getMatrix());
					}
					gl.glClearColor(0, 0, 0, 1);
					gl.glClear(IGL.GL_COLOR_BUFFER_BIT | IGL.GL_DEPTH_BUFFER_BIT);
					renderer.start(glApi);
					new HwModelRenderer(renderer, false, false).render(model);
					gl.glReadPixels(0, 0, SIZE, SIZE, 0x1908, 0x1401, read); // GL_RGBA, GL_UNSIGNED_BYTE
				} catch (final Throwable t) {
					failure[0] = t;
				} finally {
					renderer.end();
					done.countDown();
				}
			}
		};
		final DisplayCapabilities caps = new DisplayCapabilities();
		caps.setGLApiVersion(glVersion);
		target.init(scene, caps, null);
		target.getApplication().run();
		try {
			assertTrue("no frame rendered", done.await(20, TimeUnit.SECONDS));
		} finally {
			target.getApplication().destroy();
		}
		if (failure[0] != null) throw new AssertionError(failure[0]);
		final int[] rgb = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			final int o = (pixels[i][1] * SIZE + pixels[i][0]) * 4;
			rgb[i] = (read.get(o) & 255) << 16 | (read.get(o + 1) & 255) << 8 | read.get(o + 2) & 255;
		}
		return rgb;
	}

	/** Where the quad shows its left and right colours, and a pixel it leaves clear. */
	private static final int[][] PIXELS = { { 9, 11 }, { 13, 11 }, { 4, 4 } };

	@Test
	public void aTexturedObjDrawsWithItsMapWhereItIs() throws Exception {
		assertArrayEquals(new int[] { LEFT, RIGHT, 0 }, draw(texturedQuad(0), README_GL, PIXELS));
	}

	/** A light that is a component of a game object, where LightCullingScene finds lights. */
	private static final class Lamp extends Light implements ILightComponent {
	}

	@Test
	public void theLightsASceneGathersLightTheModel() throws Exception {
		final LightCullingScene scene = new LightCullingScene();
		scene.view = new View(new Projection(false));
		final GameObject object = new GameObject();
		final Lamp red = new Lamp();
		red.setDiffuse(new Color3(1, 0, 0));
		object.addComponent(red);
		scene.sceneVisitor.visit(object);
		try {
			// shaders for one light: the red light's diffuse term on the texture, plus the global ambient (0.2)
			assertArrayEquals(new int[] { 0xF0140A, 0x3C1428, 0 }, draw(texturedQuad(1), README_GL, PIXELS));
			// the fixed pipeline's lights of a compatibility context: the diffuse term alone (no material ambient)
			assertArrayEquals(new int[] { 0xC80000, 0x320000, 0 }, draw(texturedQuad(-1), COMPATIBILITY_GL, PIXELS));
		} finally {
			scene.reset();
		}
	}

	@Test
	public void aDirectionalLightShinesFromItsDirectionWhereverTheCameraIs() throws Exception {
		final LightCullingScene scene = new LightCullingScene();
		final Lamp lamp = new Lamp();
		final GameObject object = new GameObject();
		object.addComponent(lamp);
		for (final float x : new float[] { 0, 3 }) {
			// the camera at (x, 0, 5) looking down -z, its projection showing the quad where it is drawn without a camera
			scene.view = new View(new Projection(true));
			scene.view.modelview.getMatrix().setTranslationWorld(new Vec3(-x, 0, -5));
			scene.view.projection.getMatrix().setOrthographicProjection(-x - 1, -x + 1, -1, 1, 1, 10);
			// from the side a +z face is unlit, along +z lit by its diffuse term alone; a point light 2 in front of the
			// quad's centre lights it at its angle to each corner, wherever the camera is
			final Vec4[] lights = { new Vec4(1, 0, 0, 0), new Vec4(0, 0, 1, 0), new Vec4(0.45f, 0.45f, 2, 1) };
			final int[][] expected = { { 0, 0, 0 }, { LEFT, RIGHT, 0 }, { 0xBF5F30, 0x305FBF, 0 } };
			for (int i = 0; i < lights.length; i++) {
				lamp.setPositionOrDirection(lights[i]);
				scene.sceneVisitor.visit(object);
				try {
					assertArrayEquals("camera x " + x + ", light " + i, expected[i], draw(texturedQuad(-1), COMPATIBILITY_GL, scene.view, PIXELS));
				} finally {
					scene.reset();
				}
			}
		}
	}

	/** A COLLADA source of float or name values. */
	private static String source(final String id, final String values, final int stride) {
		final String array = values.matches("[-0-9. ]*") ? "float_array" : "Name_array";
		final int count = values.split(" ").length;
		return "<source id=\"" + id + "\"><" + array + " id=\"" + id + "-a\" count=\"" + count + "\">" + values + "</" + array + ">"
			+ "<technique_common><accessor source=\"#" + id + "-a\" count=\"" + count / stride + "\" stride=\"" + stride + "\"><param type=\"float\"/></accessor></technique_common></source>";
	}

	@Test
	public void aSkinnedModelDrawsInItsAnimatedPose() throws Exception {
		// the quad of the upper right quarter, skinned to one joint that moves 1 left in 1 s
		final String dae = "<?xml version=\"1.0\"?><COLLADA xmlns=\"http://www.collada.org/2005/11/COLLADASchema\" version=\"1.4.1\">"
			+ "<library_effects><effect id=\"fx\"><profile_COMMON><technique sid=\"c\"><phong/></technique></profile_COMMON></effect></library_effects>"
			+ "<library_materials><material id=\"m\"><instance_effect url=\"#fx\"/></material></library_materials>"
			+ "<library_geometries><geometry id=\"quad\"><mesh>" + source("pos", "0 0 0 0.9 0 0 0.9 0.9 0 0 0.9 0", 3)
			+ "<vertices id=\"verts\"><input semantic=\"POSITION\" source=\"#pos\"/></vertices><polylist material=\"m\" count=\"1\">"
			+ "<input semantic=\"VERTEX\" source=\"#verts\" offset=\"0\"/><vcount>4</vcount><p>0 1 2 3</p></polylist></mesh></geometry></library_geometries>"
			+ "<library_controllers><controller id=\"skin\"><skin source=\"#quad\"><bind_shape_matrix>1 0 0 0 0 1 0 0 0 0 1 0 0 0 0 1</bind_shape_matrix>"
			+ source("j", "Root", 1) + source("ib", "1 0 0 0 0 1 0 0 0 0 1 0 0 0 0 1", 16) + source("w", "1", 1)
			+ "<joints><input semantic=\"JOINT\" source=\"#j\"/><input semantic=\"INV_BIND_MATRIX\" source=\"#ib\"/></joints>"
			+ "<vertex_weights count=\"4\"><input semantic=\"JOINT\" source=\"#j\" offset=\"0\"/><input semantic=\"WEIGHT\" source=\"#w\" offset=\"1\"/>"
			+ "<vcount>1 1 1 1</vcount><v>0 0 0 0 0 0 0 0</v></vertex_weights></skin></controller></library_controllers>"
			+ "<library_animations><animation id=\"a\">" + source("in", "0 1", 1) + source("out", "0 -1", 1)
			+ "<sampler id=\"s\"><input semantic=\"INPUT\" source=\"#in\"/><input semantic=\"OUTPUT\" source=\"#out\"/></sampler>"
			+ "<channel source=\"#s\" target=\"root/location.X\"/></animation></library_animations><library_visual_scenes><visual_scene id=\"v\">"
			+ "<node id=\"root\" sid=\"Root\" name=\"Root\" type=\"JOINT\"><translate sid=\"location\">0 0 0</translate></node>"
			+ "<node id=\"n\"><instance_controller url=\"#skin\"><bind_material><technique_common><instance_material symbol=\"m\" target=\"#m\"/>"
			+ "</technique_common></bind_material></instance_controller></node></visual_scene></library_visual_scenes></COLLADA>";
		final ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(new ByteArrayInputStream(dae.getBytes(StandardCharsets.UTF_8)), "skin.dae");
		final Model model = IxleDex.get().read(new AssetManager(), settings);
		new ShaderGenerator(new ShaderGeneratorConfig()).generate(model);
		model.getAnimationContext().setAnimation(model.getAnimation(model.getNumAnimations() - 1));
		model.update(500);
		// half way the quad covers x -0.5..0.4: drawn from pixel 4 to 11, white (the uniform colour of unlit shaders)
		assertArrayEquals(new int[] { 0xFFFFFF, 0xFFFFFF, 0 }, draw(model, README_GL, new int[][] { { 5, 11 }, { 10, 11 }, { 13, 11 } }));
	}
}
