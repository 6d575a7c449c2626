package com.ixledex.texture;

import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.format.TextureByte;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Uploads images to GL textures. One image with one texture gives a GL_TEXTURE_2D; six faces, as
 * six images or one image holding six textures (posx, negx, posy, negy, posz, negz), give a
 * GL_TEXTURE_CUBE_MAP. Compressed images are uploaded as they are when the context takes their
 * format and decoded otherwise; images larger than the context allows are scaled down.
 */
public class TextureLoader {
	static final int GL_TEXTURE_2D = 3553, GL_TEXTURE_CUBE_MAP = 34067, GL_TEXTURE_CUBE_MAP_POSITIVE_X = 34069;
	static final int GL_NEAREST = 9728, GL_LINEAR = 9729, GL_NEAREST_MIPMAP_NEAREST = 9984, GL_LINEAR_MIPMAP_LINEAR = 9987;
	private static final int GL_TEXTURE_MAG_FILTER = 10240, GL_TEXTURE_MIN_FILTER = 10241, GL_TEXTURE_WRAP_S = 10242,
			GL_TEXTURE_WRAP_T = 10243, GL_TEXTURE_MAX_LEVEL = 33085, GL_GENERATE_MIPMAP = 33169, GL_UNPACK_ALIGNMENT = 3317,
			GL_MAX_TEXTURE_SIZE = 3379, GL_MAX_CUBE_MAP_TEXTURE_SIZE = 34076, GL_MAX_SAMPLES = 36183;

	/**
	 * @return the new id, or null when the images form neither a 2D texture nor a cube map the
	 *         context supports, or GL reports an error
	 */
	public TextureID loadTexture(final IGL gl, final ITexture[] texs, final TextureParam param, final TextureID.RgbMode rgbMode,
			final TextureID.AlphaMode alphaMode) {
		final int target = getTarget(gl, texs);
		final int name = target != 0 ? gl.glGenTexture() : 0;
		if ( name == 0 )
			return null;
		final TextureID id = new TextureID(null, name, target, 0, 0, 0, rgbMode, alphaMode);
		if ( !this.upload(gl, id, texs, param) ) {
			this.unloadTexture(gl, id);
			return null;
		}
		return id;
	}

	/**
	 * Replaces the images of an uploaded id, which keeps its modes. Fails when the id is not
	 * uploaded or the images need another target.
	 */
	public boolean reloadTexture(final IGL gl, final TextureID id, final ITexture[] texs, final TextureParam param) {
		return id.id != 0 && getTarget(gl, texs) == id.target && this.upload(gl, id, texs, param);
	}

	/**
	 * Deletes the GL texture and sets the id to 0.
	 */
	public void unloadTexture(final IGL gl, final TextureID id) {
		if ( id.id != 0 )
			gl.glDeleteTexture(id.id);
		id.id = 0;
	}

	public boolean isTexture(final IGL gl, final TextureID id) {
		return id != null && id.id != 0 && gl.glIsTexture(id.id);
	}

	/**
	 * Most samples a multisample texture can have, 1 where the context has none.
	 */
	public static int getMaxSamples(final IGL gl) {
		return gl.isSupported(GLApiExt.targetMultisample) ? Math.max(1, gl.glGetInteger(GL_MAX_SAMPLES)) : 1;
	}

	/**
	 * GL_TEXTURE_2D for one face, GL_TEXTURE_CUBE_MAP for six (if supported), else 0.
	 */
	static int getTarget(final IGL gl, final ITexture[] texs) {
		int faces = 0;
		for ( final ITexture tex : texs ) {
			if ( tex == null )
				return 0;
			faces += tex.getNumTextures();
		}
		return faces == 1 ? GL_TEXTURE_2D : faces == 6 && gl.isSupported(GLApiExt.textureCubeMap) ? GL_TEXTURE_CUBE_MAP : 0;
	}

	/**
	 * The filter without its mipmap part when no mipmaps exist, since GL leaves a texture with a
	 * mipmap filter and a single level incomplete: GL_*_MIPMAP_NEAREST and GL_*_MIPMAP_LINEAR
	 * give GL_NEAREST or GL_LINEAR after their first part.
	 */
	static int getMinFilter(final int filter, final boolean mipmapped) {
		if ( mipmapped || filter < GL_NEAREST_MIPMAP_NEAREST || filter > GL_LINEAR_MIPMAP_LINEAR )
			return filter;
		return (filter - GL_NEAREST_MIPMAP_NEAREST) % 2 == 0 ? GL_NEAREST : GL_LINEAR;
	}

	/**
	 * The image as GL can take it: decoded when its compressed format is not supported, widened
	 * to RGB(A) when it has 1 or 2 channels and the context has no luminance formats, and scaled
	 * to fit maxSize keeping its aspect when larger.
	 */
	static ITexture prepare(final IGL gl, final int target, final ITexture src, final int maxSize) {
		ITexture tex = src;
		if ( tex instanceof ITextureCompressed && (!gl.isSupported(GLApiExt.textureCompressed) || tex.getInternalFormat(gl, target) == 0
				|| TextureUtils.getFormat(tex) == Dds.DdsFormat.ETC1 && !gl.isSupported(GLApiExt.textureCompressedEtc1)) )
			tex = TextureUtils.copy(tex);
		if ( tex.getNumChannels() <= 2 && TextureUtils.getFormat(tex) == Dds.DdsFormat.NoCompression
				&& !gl.isSupported(GLApiExt.textureLuminanceAlpha) ) {
			final ITexture wide = new TextureByte(tex.hasAlpha() ? 4 : 3, tex.getWidth(), tex.getHeight(), tex.getDepth(), tex.hasAlpha(),
					tex.getNumTextures(), tex.getNumLevels());
			TextureUtils.copy(wide, tex);
			tex = wide;
		}
		final int largest = Math.max(tex.getWidth(), tex.getHeight());
		if ( maxSize > 0 && largest > maxSize ) {
			if ( tex instanceof ITextureCompressed )
				tex = TextureUtils.copy(tex);
			tex = TextureUtils.resize(tex, Math.max(1, (int) ((long) tex.getWidth() * maxSize / largest)),
					Math.max(1, (int) ((long) tex.getHeight() * maxSize / largest)), tex.getDepth());
		}
		return tex;
	}

	private boolean upload(final IGL gl, final TextureID id, final ITexture[] srcs, final TextureParam param) {
		final int target = id.target;
		final int maxSize = gl.glGetInteger(target == GL_TEXTURE_CUBE_MAP ? GL_MAX_CUBE_MAP_TEXTURE_SIZE : GL_MAX_TEXTURE_SIZE);
		final ITexture[] texs = new ITexture[srcs.length];
		for ( int i = 0; i < srcs.length; ++i )
			texs[i] = prepare(gl, target, srcs[i], maxSize);
		final ITexture first = texs[0];
		final boolean compressed = first instanceof ITextureCompressed;
		final int numLevels = param.isMipmap() ? first.getNumLevels() : 1;
		final boolean generate = param.isMipmap() && numLevels == 1
				&& gl.isSupported(compressed ? GLApiExt.textureCompressedHwMipmap : GLApiExt.textureHwMipmap);
		final boolean mipmapped = numLevels > 1 || generate;
		final boolean genByFbo = gl.isSupported(GLApiExt.fbo);

		// Errors left by earlier calls must not fail this upload.
		for ( int i = 0; i < 16 && gl.glGetError() != 0; ++i )
			;
		gl.glBindTexture(target, id.id);
		gl.glPixelStore(GL_UNPACK_ALIGNMENT, 1);
		gl.glTexParameter(target, GL_TEXTURE_MIN_FILTER, getMinFilter(param.getMinFilter(), mipmapped));
		gl.glTexParameter(target, GL_TEXTURE_MAG_FILTER, param.getMagFilter());
		gl.glTexParameter(target, GL_TEXTURE_WRAP_S, param.getWrapS());
		gl.glTexParameter(target, GL_TEXTURE_WRAP_T, param.getWrapT());
		if ( numLevels > 1 && numLevels < 32 - Integer.numberOfLeadingZeros(Math.max(first.getWidth(), first.getHeight())) )
			gl.glTexParameter(target, GL_TEXTURE_MAX_LEVEL, numLevels - 1); // a chain that stops before 1x1
		if ( generate && !genByFbo )
			gl.glTexParameter(target, GL_GENERATE_MIPMAP, 1);

		final ByteBuffer buffer = ByteBuffer.allocateDirect(maxLevelSize(texs)).order(ByteOrder.nativeOrder());
		int face = 0;
		for ( final ITexture tex : texs ) {
			final int internalFormat = tex.getInternalFormat(gl, target);
			for ( int t = 0; t < tex.getNumTextures(); ++t, ++face ) {
				final int faceTarget = target == GL_TEXTURE_CUBE_MAP ? GL_TEXTURE_CUBE_MAP_POSITIVE_X + face : target;
				for ( int level = 0; level < Math.min(numLevels, tex.getNumLevels()); ++level ) {
					final int size = tex.getSizeInBytes(level);
					buffer.clear().limit(size);
					tex.getRaw(t, level, buffer);
					if ( tex instanceof ITextureCompressed )
						gl.glCompressedTexImage2D(faceTarget, level, internalFormat, tex.getLevelWidth(level), tex.getLevelHeight(level), 0,
								size, buffer);
					else
						gl.glTexImage2D(faceTarget, level, internalFormat, tex.getLevelWidth(level), tex.getLevelHeight(level), 0,
								tex.getFormat(), tex.getDataType(), buffer);
				}
			}
		}
		if ( generate && genByFbo )
			gl.glGenerateMipmap(target);
		gl.glPixelStore(GL_UNPACK_ALIGNMENT, 4);
		gl.glBindTexture(target, 0);

		id.set(id.getName(), first.getWidth(), first.getHeight());
		id.setFormat(first.getInternalFormat(gl, target));
		return gl.glGetError() == 0;
	}

	private static int maxLevelSize(final ITexture[] texs) {
		int size = 1;
		for ( final ITexture tex : texs )
			size = Math.max(size, tex.getSizeInBytes(0));
		return size;
	}
}
