/*
 * Renders real frames through the Pipeline on an offscreen LWJGL context and reads pixels back.
 * onGL runs one job on the GL thread, passes any failure back to the test thread and always
 * destroys the application. The shadow test fills a g-buffer framebuffer, runs a ShadowMapCommand
 * into a second framebuffer and projects ground points to pixels for each filter. The post test
 * draws the pass's quad into a framebuffer larger than the window.
 */
package com.ixledex.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.ixledex.IxleDex;
import com.ixledex.light.Light;
import com.ixledex.material.MaterialShader;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Size;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLEnums.Attachment;
import com.ixledex.opengl.GLEnums.DataType;
import com.ixledex.opengl.GLEnums.Format;
import com.ixledex.opengl.GLEnums.InternalFormat;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.Shapes;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.renderer.deferred.RenderTarget;
import com.ixledex.renderer.deferred.RenderTarget.Type;
import com.ixledex.renderer.deferred.ShadowMap;
import com.ixledex.renderer.deferred.ShadowMap.ShadowFilter;
import com.ixledex.renderer.deferred.ShadowMap.ShadowMapCommand;
import com.ixledex.scene.Scene;
import com.ixledex.scene.SceneView;
import com.ixledex.scene.target.lwjgl.Offscreen_lwjgl;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.shader.ShaderParam;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;

import java.awt.GraphicsEnvironment;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;

public class PipelineTest {
	/** Runs job once on the GL thread of an offscreen target (a compatibility context); skipped without a display. */
	private static void onGL(final Consumer<IGLApi> job) throws Throwable {
		// Headless machines mark the test as skipped instead of failed.
		assumeFalse(GraphicsEnvironment.isHeadless());
		final Offscreen_lwjgl target = new Offscreen_lwjgl(new Size(64, 64));
		final CountDownLatch done = new CountDownLatch(1);
		// A one-element array lets the anonymous Scene hand a failure out, since captured locals
		// must be effectively final.
		final Throwable[] failure = {null};
		target.init(new Scene(target) {
			@Override
			public void onContextLost(final IGLApi glApi) {
			}
			
			@Override
			public void render(final IGLApi glApi) {
				// render can run on later frames too; once the latch is down, the job is not run
				// again.
				if (done.getCount() == 0) return;
				try {
					job.accept(glApi);
				} catch (final Throwable t) {
					failure[0] = t;
				}
				done.countDown();
			}
		}, new DisplayCapabilities(), null);
		target.getApplication().run();
		try {
			assertTrue("no frame rendered", done.await(60, TimeUnit.SECONDS));
		} finally {
			// destroy runs even when no frame arrived in time.
			target.getApplication().destroy();
		}
		// Rethrown on the test thread so JUnit reports the job's own failure.
		if (failure[0] != null) throw failure[0];
	}
	
	private static Framebuffer framebuffer(final IGL gl, final int width, final int height, final Attachment... colors) {
		final Framebuffer fb = new Framebuffer();
		// Color2 gets a two-channel 32-bit float target; every other colour attachment is RGBA
		// unsigned bytes.
		for (final Attachment a : colors) fb.attach(gl, a == Attachment.Color2 ? new RenderTarget(Type.Texture, Format.RG, DataType.Float, InternalFormat.RG32f)
				: new RenderTarget(Type.Texture, Format.RGBA, DataType.UByte, null), a);
		assertTrue(fb.init(gl, width, height));
		return fb;
	}
	
	/** fb's Color0 as RGBA bytes, row by row from the bottom. */
	private static ByteBuffer read(final IGL gl, final Framebuffer fb) {
		// Four bytes per pixel, matching the RGBA byte read below.
		final ByteBuffer pixels = ByteBuffer.allocateDirect(4 * fb.getWidth() * fb.getHeight());
		// The framebuffer is bound for the read and unbound afterwards.
		fb.start(gl);
		gl.glReadPixels(0, 0, fb.getWidth(), fb.getHeight(), 0x1908, 0x1401, pixels);
		fb.end(gl);
		return pixels;
	}
	
	@Test
	public void shadowMapDarkensTheGroundUnderTheBoxOnly() throws Throwable {
		final int glsl = IxleDex.get().getGlslVersion();
		// The GLSL version is state on the shared IxleDex instance, so the previous value is
		// restored in finally for other tests.
		IxleDex.get().setGlslVersion(130); // as the reader sets it
		try {
			shadowMapDarkensTheGroundUnderTheBox();
		} finally {
			IxleDex.get().setGlslVersion(glsl);
		}
	}
	
	private static void shadowMapDarkensTheGroundUnderTheBox() throws Throwable {
		onGL(glApi -> {
			final IGL gl = glApi.getGL();
			gl.glEnable(2929); // GL_DEPTH_TEST, which the renderer's state takes as on
			final SceneView view = new SceneView();
			view.getViewport().set(0, 0, 64, 64);
			// Camera at (0, 8, 8) looking at the origin, so the ground and the box both fall in
			// the 64 x 64 view.
			view.getModelview().getMatrix().lookAt(new Vec3(0, 8, 8), new Vec3(0, 0, 0), Vec3.AXIS_Y);
			// The ground's top face is y = 0 over x, z in [-6, 6]; the box floats from 1.5 to 3.5
			// over x, z in [-1, 1].
			final Box ground = new Box(new Vec3(-6, -0.1f, -6), new Vec3(6, 0, 6)), box = new Box(new Vec3(-1, 1.5f, -1), new Vec3(1, 3.5f, 1));
			final Batch[] boxes = {Shapes.createBox(Batch.newPersistent(), ground, true, null, null), Shapes.createBox(Batch.newPersistent(), box, true, null, null)};
			final Array<IBoundable> objects = new Array<>();
			objects.add(options -> ground);
			objects.add(options -> box);
			final Light light = new Light();
			// w = 0 gives a direction rather than a position, here straight down along -y.
			light.setPositionOrDirection(new Vec4(0, -1, 0, 0));
			// the g-buffer (colour, normal and depth, depth derivatives) as the engine generates it
			final ShaderParam gbuffer = new ShaderParam();
			gbuffer.mrt = gbuffer.mrtDerivatives = gbuffer.noMaterial = gbuffer.uniformColor = true;
			final MaterialShader code = new ShaderGenerator(new ShaderGeneratorConfig()).generate(null, gbuffer);
			final Shader gbufferShader = new Shader("gbuffer", code.getVertex(), code.getFragment());
			assertTrue(gbufferShader.load(gl));
			final Framebuffer deferred = framebuffer(gl, 64, 64, Attachment.Color0, Attachment.Color1, Attachment.Color2);
			// The helper already initialised this framebuffer with three colour targets; init runs
			// again after the depth target is attached.
			deferred.attach(gl, new RenderTarget(Type.Texture, Format.Depth, DataType.Float, null), Attachment.Depth);
			assertTrue(deferred.init(gl, 64, 64));
			final Framebuffer shadow = framebuffer(gl, 64, 64, Attachment.Color0);
			
			final ShadowMap shadowMap = new ShadowMap();
			// no anisotropic sampling along the g-buffer's derivatives: far too slow in llvmpipe
			shadowMap.setShadowMapAniso(1);
			final ShadowMapCommand command = shadowMap.getCommand();
			// Each object is given as a lambda that returns its fixed bounding box.
			command.update(light, objects);
			final Pipeline pipeline = new Pipeline();
			pipeline.setView("scene", view);
			pipeline.setFramebuffer(ShadowMapCommand.SHADOWMAP_FRAMEBUFFER_DEFERRED, deferred);
			pipeline.setFramebuffer(ShadowMapCommand.SHADOWMAP_FRAMEBUFFER_SHADOW, shadow);
			// Draws both boxes into the bound g-buffer with the generated shader; the clear is
			// done here because the deferred framebuffer is bound at this point.
			pipeline.setGeometry("scene", pass -> {
				gl.glClear(16640); // GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT
				for (final Batch b : boxes) pass.getRenderer2().render(b, null, gbufferShader, 1);
			});
			// The same boxes drawn without a material shader, under the name the shadow command
			// looks up.
			pipeline.setGeometry(ShadowMapCommand.SHADOWMAP_GEOMETRY_NOMAT, pass -> {
				for (final Batch b : boxes) pass.getRenderer2().render(b, null, false, false, null, 1);
			});
			// Order matters: bind the view, fill the deferred framebuffer, return to the default
			// framebuffer (null), and only then run the shadow command.
			pipeline.add(Command.view("scene"));
			pipeline.add(Command.framebuffer(ShadowMapCommand.SHADOWMAP_FRAMEBUFFER_DEFERRED));
			pipeline.add(Command.draw("scene"));
			pipeline.add(Command.framebuffer(null));
			pipeline.add(command);
			
			// Projection times modelview, used to find the pixel each test point lands on.
			final Mat4x4 viewProj = new Mat4x4().multiply(view.getProjection().getMatrix(), view.getModelview().getMatrix());
			// the ground under the box, then ground away from it on three sides
			final float[][] points = {{0, 0}, {3.5f, 0}, {-3.5f, 0}, {0, 3.5f}};
			for (final ShadowFilter filter : new ShadowFilter[] {ShadowFilter.ssm, ShadowFilter.pcf, ShadowFilter.vsm}) {
				shadowMap.setFilter(filter);
				// vsm goes through Filter's moment pass and its 3-tap gaussian blur
				shadowMap.setBlurSize(filter == ShadowFilter.vsm ? 3 : 1);
				pipeline.render(glApi);
				final ByteBuffer pixels = read(gl, shadow);
				for (int i = 0; i < points.length; i++) {
					final Vec4 p = viewProj.multiply(new Vec4(), new Vec4(points[i][0], 0, points[i][1], 1));
					// Maps NDC in [-1, 1] to pixels in [0, 64]; for example, NDC 0 gives pixel 32.
					final int x = (int) ((p.x / p.w + 1) * 32), y = (int) ((p.y / p.w + 1) * 32);
					// Reads the first byte of the pixel, with rows 64 wide from the bottom. It
					// must be near 255 under the box and near 0 elsewhere, within 64.
					assertEquals(filter + " at " + points[i][0] + ", " + points[i][1], i == 0 ? 255 : 0, pixels.get(4 * (x + 64 * y)) & 255, 64);
				}
			}
		});
	}
	
	@Test
	public void aQuadPostPassFillsItsFramebuffer() throws Throwable {
		onGL(glApi -> {
			final IGL gl = glApi.getGL();
			// larger than the 64 x 64 target, so only the framebuffer's own viewport covers it
			final Framebuffer post = framebuffer(gl, 96, 80, Attachment.Color0);
			final Pipeline pipeline = new Pipeline();
			pipeline.setFramebuffer("post", post);
			pipeline.setGeometry("quad", pass -> {
				gl.glClear(16384); // GL_COLOR_BUFFER_BIT
				// 0.2, 0.6 and 0.8 become the bytes 51, 153 and 204 (0.2 * 255 = 51), which are
				// checked below.
				gl.getGLc().setColor(0.2f, 0.6f, 0.8f, 1);
				pass.getRenderer2().render(pass.quadBatch, null, false, false, null, 1);
			});
			pipeline.add(Command.framebuffer("post"));
			pipeline.add(Command.draw("quad"));
			pipeline.add(Command.framebuffer(null));
			pipeline.render(glApi);
			final ByteBuffer pixels = read(gl, post);
			// Every one of the 96 * 80 pixels is checked, so a quad clipped to the 64 x 64 target
			// would fail.
			for (int i = 0; i < 96 * 80; i++) {
				assertEquals(51, pixels.get(4 * i) & 255);
				assertEquals(153, pixels.get(4 * i + 1) & 255);
				assertEquals(204, pixels.get(4 * i + 2) & 255);
			}
		});
	}
}
