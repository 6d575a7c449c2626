/*
 * Tests TextureLoader's upload decisions against FakeGL, a proxy IGL that logs each call as text
 * and answers queries from its own fields, so tests can compare exact call strings. Cases cover
 * mipmaps versus a reduced min filter, cube maps, compressed and oversized images, widening of
 * luminance images, failed uploads and unloading, and Texture's reference count.
 * etc1UploadsOnDesktopGl needs a display and runs the loader inside the render call of an
 * offscreen LWJGL scene.
 */
package com.ixledex.texture;

import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.texture.format.TextureDXT1;
import com.ixledex.math.Size;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.Scene;
import com.ixledex.scene.target.lwjgl.Offscreen_lwjgl;

import org.junit.Test;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

public class TextureGpuTest {
	/**
	 * Records every GL call as "name arg0 arg1 ..." (buffers as their remaining size) and answers
	 * queries from the fields.
	 */
	private static final class FakeGL {
		final List<String> calls = new ArrayList<>();
		/**
		 * Empty by default, so a plain FakeGL reports no extension as supported.
		 */
		final Set<GLApiExt> supported = EnumSet.noneOf(GLApiExt.class);
		/**
		 * Every glGetInteger query returns this, whatever the name asked for.
		 */
		int maxSize = 1024;
		int errorAfterUpload;

		final IGL gl = (IGL) Proxy.newProxyInstance(IGL.class.getClassLoader(), new Class<?>[] { IGL.class }, (p, m, args) -> {
			final StringBuilder call = new StringBuilder(m.getName());
			for ( final Object a : args == null ? new Object[0] : args )
				call.append(' ').append(a instanceof java.nio.Buffer b ? "buf" + b.remaining() : a);
			this.calls.add(call.toString());
			switch (m.getName()) {
			case "isSupported":
				return this.supported.contains(args[0]);
			case "glGenTexture":
				return 5;
			case "glIsTexture":
				return true;
			case "glGetInteger":
				return this.maxSize;
			case "glGetError":
				// The error is reported only once an upload call has been logged, so error checks
				// made before uploading see 0.
				return this.calls.stream().anyMatch(c -> c.startsWith("glTexImage2D") || c.startsWith("glCompressed")) ? this.errorAfterUpload : 0;
			default:
				return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
			}
		});

		/**
		 * Keeps only the calls that start with the prefix, in the order they were made.
		 */
		List<String> named(final String prefix) {
			return this.calls.stream().filter(c -> c.startsWith(prefix)).toList();
		}
	}

	private static TextureID load(final FakeGL fake, final TextureParam param, final ITexture... texs) {
		return new TextureLoader().loadTexture(fake.gl, texs, param, TextureID.RgbMode.Rgb, TextureID.AlphaMode.No);
	}

	@Test
	public void mipmapsAreGeneratedOrTheMinFilterDropsThem() {
		final FakeGL noHw = new FakeGL();
		final TextureID id = load(noHw, new TextureParam(), new TextureByte(4, 4, 2, 1));
		assertEquals(Arrays.asList("glTexImage2D 3553 0 6408 4 2 0 6408 5121 buf32"), noHw.named("glTexImage2D"));
		assertTrue(noHw.calls.contains("glTexParameter 3553 10241 9729")); // GL_LINEAR_MIPMAP_LINEAR -> GL_LINEAR
		assertTrue(noHw.named("glGenerateMipmap").isEmpty());
		// The id 5 comes from the fake's glGenTexture; width, height and format come from the
		// upload shown above.
		assertEquals(Arrays.asList(5, 3553, 4, 2, 6408), Arrays.asList(id.id, id.target, id.getWidth(), id.getHeight(), id.getFormat()));

		final FakeGL hw = new FakeGL();
		hw.supported.addAll(EnumSet.of(GLApiExt.textureHwMipmap, GLApiExt.fbo));
		load(hw, new TextureParam(), new TextureByte(3, 4, 2, 1));
		// With hardware mipmaps available, the default min filter is kept and a single
		// glGenerateMipmap call builds the levels.
		assertTrue(hw.calls.contains("glTexParameter 3553 10241 9987"));
		assertEquals(Arrays.asList("glGenerateMipmap 3553"), hw.named("glGenerateMipmap"));

		// Without mipmaps, 9986 becomes 9728 and 9985 becomes 9729; with mipmaps, or for a filter
		// that already has no mip part, the value comes back unchanged.
		assertEquals(9728, TextureLoader.getMinFilter(9986, false));
		assertEquals(9729, TextureLoader.getMinFilter(9985, false));
		assertEquals(9985, TextureLoader.getMinFilter(9985, true));
		assertEquals(9728, TextureLoader.getMinFilter(9728, false));
	}

	@Test
	public void sixFacesMakeACubeMapWhenSupported() {
		final ITexture[] faces = new ITexture[6];
		for ( int i = 0; i < 6; ++i )
			faces[i] = new TextureByte(3, 2, 2, 1);
		final FakeGL none = new FakeGL();
		// Six faces without cube-map support give null before any texture name is generated.
		assertNull(load(none, new TextureParam(), faces));
		assertTrue(none.named("glGenTexture").isEmpty());

		final FakeGL cube = new FakeGL();
		cube.supported.add(GLApiExt.textureCubeMap);
		assertEquals(34067, load(cube, new TextureParam().setMipmap(false), faces).target);
		final List<String> uploads = cube.named("glTexImage2D");
		assertEquals(6, uploads.size());
		for ( int i = 0; i < 6; ++i )
			assertTrue(uploads.get(i).startsWith("glTexImage2D " + (34069 + i) + " 0 "));
		// Two images are neither one image nor six faces, so the load fails even with cube maps
		// supported.
		assertNull(load(cube, new TextureParam(), new TextureByte(3, 2, 2, 1), new TextureByte(3, 2, 2, 1)));
	}

	@Test
	public void compressedImagesAreDecodedWithoutSupportAndLargeOnesScaled() {
		final TextureDXT1 dxt = new TextureDXT1(8, 4, 1, 1, new byte[16]);
		final FakeGL s3tc = new FakeGL();
		s3tc.supported.add(GLApiExt.textureCompressed);
		load(s3tc, new TextureParam(), dxt);
		// With compression supported, the 16 DXT1 bytes go up as-is with their size.
		assertEquals(Arrays.asList("glCompressedTexImage2D 3553 0 33776 8 4 0 16 buf16"), s3tc.named("glCompressedTexImage2D"));

		final FakeGL plain = new FakeGL();
		plain.maxSize = 4;
		final TextureID id = load(plain, new TextureParam(), dxt);
		assertTrue(plain.named("glCompressedTexImage2D").isEmpty());
		// Without support, the image is decoded and then halved to fit maxSize 4: 4 by 2 RGB is 24
		// bytes.
		assertEquals(Arrays.asList("glTexImage2D 3553 0 6407 4 2 0 6407 5121 buf24"), plain.named("glTexImage2D"));
		assertEquals(Arrays.asList(4, 2), Arrays.asList(id.getWidth(), id.getHeight()));
	}

	@Test
	public void etc1UploadsOnDesktopGl() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		final ITexture etc1 = Dds.compress(new TextureByte(3, 4, 4, 1), Dds.DdsFormat.ETC1, Dds.DdsSwizzling.get(0), false);
		final CompletableFuture<String> result = new CompletableFuture<>();
		final Offscreen_lwjgl target = new Offscreen_lwjgl(new Size(4, 4));
		target.init(new Scene(target) {
			@Override
			public void onContextLost(final IGLApi glApi) {
				// no GL objects kept
			}

			@Override
			public void render(final IGLApi glApi) {
				final IGL gl = glApi.getGL();
				final TextureID id = new TextureLoader().loadTexture(gl, new ITexture[] { etc1 }, new TextureParam(), TextureID.RgbMode.Rgb, TextureID.AlphaMode.No);
				// The answer is built inside render, while the context is current, and handed out
				// through the future.
				result.complete(id == null ? "null" : id.getFormat() + " " + gl.glGetError());
			}
		}, new DisplayCapabilities(), null);
		target.getApplication().run();
		try {
			assertEquals("6407 0", result.get(20, TimeUnit.SECONDS)); // decoded to GL_RGB, no GL error
		} finally {
			// The application is destroyed even when the assertion or the 20-second wait fails.
			target.getApplication().destroy();
		}
	}

	@Test
	public void luminanceImagesAreWidenedWhenTheContextLacksLuminanceFormats() {
		final TextureByte la = new TextureByte(2, 2, 1, 1);
		// Pixel 0 gets 0x80 in channel 0 and 0x40 in channel 1.
		la.setChannel(0, 0, 0, 0, 0, 0, (byte) 0x80);
		la.setChannel(0, 0, 1, 0, 0, 0, (byte) 0x40);
		final FakeGL lum = new FakeGL();
		lum.supported.add(GLApiExt.textureLuminanceAlpha);
		load(lum, new TextureParam(), la);
		assertEquals(Arrays.asList("glTexImage2D 3553 0 6410 2 1 0 6410 5121 buf4"), lum.named("glTexImage2D"));

		final FakeGL core = new FakeGL();
		load(core, new TextureParam(), la);
		// Without the extension, the 2-channel image is uploaded as 4-channel, 2 pixels times 4
		// bytes.
		assertEquals(Arrays.asList("glTexImage2D 3553 0 6408 2 1 0 6408 5121 buf8"), core.named("glTexImage2D"));
		final ITexture wide = TextureLoader.prepare(core.gl, 3553, la, 0);
		// Channel 0 is copied into the three colour channels and channel 1 becomes alpha, giving
		// 0x40 over 0x808080.
		assertEquals(0x40808080, wide.getColor(0, 0, 0, 0, 0));
		assertEquals(6407, TextureLoader.prepare(core.gl, 3553, new TextureByte(1, 2, 1, 1), 0).getFormat());
	}

	@Test
	public void failedUploadDeletesTheTextureAndUnloadResetsTheId() {
		final FakeGL fake = new FakeGL();
		fake.errorAfterUpload = 1285; // GL_OUT_OF_MEMORY
		assertNull(load(fake, new TextureParam(), new TextureByte(4, 2, 2, 1)));
		// After the reported error, the name the fake handed out (5) is deleted, so nothing is
		// left allocated.
		assertEquals(Arrays.asList("glDeleteTexture 5"), fake.named("glDeleteTexture"));

		final FakeGL ok = new FakeGL();
		final TextureLoader loader = new TextureLoader();
		final TextureID id = load(ok, new TextureParam(), new TextureByte(4, 2, 2, 1));
		assertTrue(loader.isTexture(ok.gl, id));
		// An array of six nulls must be refused without disturbing the loaded texture.
		assertFalse(loader.reloadTexture(ok.gl, id, new ITexture[6], new TextureParam()));
		loader.unloadTexture(ok.gl, id);
		// Unloading zeroes the id, which is why isTexture and a later reload both report false.
		assertEquals(0, id.id);
		assertFalse(loader.isTexture(ok.gl, id));
		assertFalse(loader.reloadTexture(ok.gl, id, new ITexture[] { new TextureByte(4, 2, 2, 1) }, new TextureParam()));
	}

	@Test
	public void referenceCountNeverGoesNegative() {
		final Texture tex = new Texture("a");
		tex.use();
		tex.release();
		// The second release finds the count at 0 and leaves it there instead of going to -1.
		tex.release();
		assertEquals(0, tex.getRefCount());
		tex.use();
		assertEquals(1, tex.getRefCount());
		// use only counts a reference; isLoaded turns true once a TextureID is set.
		assertFalse(tex.isLoaded());
		tex.set(new TextureID("a", 3, 3553, 1, 1, 6408, TextureID.RgbMode.Rgb, TextureID.AlphaMode.AlphaBlend));
		assertTrue(tex.isLoaded());
		assertTrue(tex.get().hasAlphaChannel() && tex.get().getAlphaChannelMode().isBlend());
		assertFalse(TextureID.AlphaMode.AlphaTest.isBlend());
	}
}
