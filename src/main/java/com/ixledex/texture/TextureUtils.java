package com.ixledex.texture;

import com.ixledex.math.Area;
import com.ixledex.math.MathFunc;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.texture.format.TextureFloat;

/**
 * Conversions between textures. Results are TextureByte unless noted; pixels move through the
 * packed colours of ITexture.getColor and setColor, so channels are converted on the way.
 */
public final class TextureUtils {
	private TextureUtils() {
	}

	/**
	 * Uncompressed copy of every texture and level of src, with its channels and alpha.
	 */
	public static ITexture copy(final ITexture src) {
		final TextureByte dst = new TextureByte(src.getNumChannels(), src.getWidth(), src.getHeight(), src.getDepth(),
				src.hasAlpha(), src.getNumTextures(), src.getNumLevels());
		copy(dst, src);
		return dst;
	}

	/**
	 * Copies the textures and levels both have, pixel by pixel over the area both levels cover.
	 */
	public static void copy(final ITexture dst, final ITexture src) {
		forCommonPixels(dst, src, true, (tex, level, x, y, z) -> dst.setColor(tex, level, x, y, z, src.getColor(tex, level, x, y, z)));
	}

	private interface PixelOp {
		void apply(int tex, int level, int x, int y, int z);
	}

	/**
	 * Runs op on each pixel of the textures and levels both have, over the area both levels cover.
	 * With uncompress, a compressed src level that fits into dst is uncompressed into it instead.
	 */
	private static void forCommonPixels(final ITexture dst, final ITexture src, final boolean uncompress, final PixelOp op) {
		final int numTextures = MathFunc.min(dst.getNumTextures(), src.getNumTextures());
		final int numLevels = MathFunc.min(dst.getNumLevels(), src.getNumLevels());
		for ( int tex = 0; tex < numTextures; ++tex ) {
			for ( int level = 0; level < numLevels; ++level ) {
				if ( uncompress && src instanceof final ITextureCompressed compressed && dst.getLevelWidth(level) >= src.getLevelWidth(level)
						&& dst.getLevelHeight(level) >= src.getLevelHeight(level) ) {
					compressed.uncompress(dst, tex, level, tex, level);
					continue;
				}
				final int w = MathFunc.min(dst.getLevelWidth(level), src.getLevelWidth(level));
				final int h = MathFunc.min(dst.getLevelHeight(level), src.getLevelHeight(level));
				final int d = MathFunc.min(dst.getLevelDepth(level), src.getLevelDepth(level));
				for ( int z = 0; z < d; ++z ) {
					for ( int y = 0; y < h; ++y ) {
						for ( int x = 0; x < w; ++x )
							op.apply(tex, level, x, y, z);
					}
				}
			}
		}
	}

	/**
	 * Sets the alpha channel (the last) of dst to the red channel (the first) of src, over the
	 * textures, levels and pixels both have.
	 */
	public static void copyRToA(final ITexture dst, final ITexture src) {
		if ( !dst.hasAlpha() )
			throw new IllegalArgumentException("No alpha channel to copy into");
		final int a = dst.getNumChannels() - 1;
		forCommonPixels(dst, src, false, (tex, level, x, y, z) -> dst.setChannel(tex, level, a, x, y, z, (byte) src.getColor(tex, level, x, y, z)));
	}

	/**
	 * Copy with an alpha channel added (opaque): 1 channel becomes 2, 3 become 4.
	 */
	public static ITexture addAlphaChannel(final ITexture src) {
		final int numChannels = src.hasAlpha() ? src.getNumChannels() : MathFunc.min(src.getNumChannels() + 1, 4);
		final TextureByte dst = new TextureByte(numChannels, src.getWidth(), src.getHeight(), src.getDepth(), true,
				src.getNumTextures(), src.getNumLevels());
		copy(dst, src);
		return dst;
	}

	/**
	 * Sets one channel of every pixel of every texture and level.
	 */
	public static void fill(final ITexture texture, final int channel, final byte value) {
		for ( int tex = 0; tex < texture.getNumTextures(); ++tex ) {
			for ( int level = 0; level < texture.getNumLevels(); ++level ) {
				for ( int z = 0; z < texture.getLevelDepth(level); ++z ) {
					for ( int y = 0; y < texture.getLevelHeight(level); ++y ) {
						for ( int x = 0; x < texture.getLevelWidth(level); ++x )
							texture.setChannel(tex, level, channel, x, y, z, value);
					}
				}
			}
		}
	}

	/**
	 * Copy with numChannels channels. With dropAlpha the result has no alpha and takes the first
	 * colour channels; otherwise a source alpha stays in the last channel: RGBA to 2 channels gives
	 * red and alpha.
	 */
	public static ITexture reduce(final ITexture src, final int numChannels, final boolean dropAlpha) {
		final TextureByte dst = new TextureByte(numChannels, src.getWidth(), src.getHeight(), src.getDepth(),
				!dropAlpha && src.hasAlpha(), src.getNumTextures(), src.getNumLevels());
		copy(dst, src);
		return dst;
	}

	/**
	 * Copy scaled to width x height x depth with the same channels, each level scaled from the
	 * matching source level; levels that no longer fit the smaller size are dropped. A TextureFloat
	 * stays a TextureFloat (without depth).
	 */
	public static ITexture resize(final ITexture src, final int width, final int height, final int depth) {
		int maxLevels = 1;
		for ( int s = MathFunc.max(width, MathFunc.max(height, depth)); s > 1; s /= 2 )
			++maxLevels;
		final int numLevels = MathFunc.min(src.getNumLevels(), maxLevels);
		if ( src instanceof final TextureFloat f ) {
			final TextureFloat dst = new TextureFloat(f.getFloatPrecisionInBits(), f.getNumChannels(), width, height, f.hasAlpha(),
					f.getNumTextures(), numLevels);
			for ( int tex = 0; tex < f.getNumTextures(); ++tex ) {
				for ( int level = 0; level < numLevels; ++level )
					TextureFloat.resizeUnsafe(dst, tex, level, f, tex, level);
			}
			return dst;
		}
		final TextureByte dst = new TextureByte(src.getNumChannels(), width, height, depth, src.hasAlpha(), src.getNumTextures(),
				numLevels);
		for ( int tex = 0; tex < src.getNumTextures(); ++tex ) {
			for ( int level = 0; level < numLevels; ++level )
				resize(dst, tex, level, src, tex, level);
		}
		return dst;
	}

	/**
	 * Scales a level of src into a level of dst with a box filter: destination column x averages
	 * source columns from floor(x * srcW / dstW) up to, not including, floor((x + 1) * srcW / dstW),
	 * rows alike; when enlarging the span can be empty and the first source pixel is taken. Depth
	 * slices are picked, not averaged. Returns dst.
	 */
	public static TextureByte resize(final TextureByte dst, final int dstTex, final int dstLevel, final ITexture src,
			final int srcTex, final int srcLevel) {
		final int srcW = src.getLevelWidth(srcLevel);
		final int srcH = src.getLevelHeight(srcLevel);
		final int srcD = src.getLevelDepth(srcLevel);
		final int dstW = dst.getLevelWidth(dstLevel);
		final int dstH = dst.getLevelHeight(dstLevel);
		final int dstD = dst.getLevelDepth(dstLevel);
		final int[] sum = new int[4];
		for ( int z = 0; z < dstD; ++z ) {
			final int sz = (int) ((long) z * srcD / dstD);
			for ( int y = 0; y < dstH; ++y ) {
				final int y0 = (int) ((long) y * srcH / dstH);
				final int y1 = MathFunc.max((int) ((long) (y + 1) * srcH / dstH), y0 + 1);
				for ( int x = 0; x < dstW; ++x ) {
					final int x0 = (int) ((long) x * srcW / dstW);
					final int x1 = MathFunc.max((int) ((long) (x + 1) * srcW / dstW), x0 + 1);
					sum[0] = sum[1] = sum[2] = sum[3] = 0;
					for ( int sy = y0; sy < y1; ++sy ) {
						for ( int sx = x0; sx < x1; ++sx ) {
							final int c = src.getColor(srcTex, srcLevel, sx, sy, sz);
							for ( int i = 0; i < 4; ++i )
								sum[i] += c >>> (i << 3) & 0xff;
						}
					}
					final int n = (y1 - y0) * (x1 - x0);
					int color = 0;
					for ( int i = 0; i < 4; ++i )
						color |= (sum[i] + n / 2) / n << (i << 3);
					dst.setColor(dstTex, dstLevel, x, y, z, color);
				}
			}
		}
		return dst;
	}

	/**
	 * The area of the first level of src as a new texture with the same channels. Rows count from
	 * the bottom, as in the texture: area y 0 starts at the bottom row.
	 *
	 * @throws IllegalArgumentException if the area is empty or not inside the texture
	 */
	public static TextureByte clip(final TextureByte src, final Area area) {
		if ( area.width <= 0 || area.height <= 0 || area.x < 0 || area.y < 0 || area.x + area.width > src.getWidth()
				|| area.y + area.height > src.getHeight() )
			throw new IllegalArgumentException("Area " + area.x + "," + area.y + " " + area.width + "x" + area.height
					+ " outside " + src.getWidth() + "x" + src.getHeight());
		final int ch = src.getNumChannels();
		final TextureByte dst = new TextureByte(ch, area.width, area.height, 1, src.hasAlpha(), 1, 1);
		final byte[] from = src.getRaw();
		final byte[] to = dst.getRaw();
		for ( int y = 0; y < area.height; ++y )
			System.arraycopy(from, ((area.y + y) * src.getWidth() + area.x) * ch, to, y * area.width * ch, area.width * ch);
		return dst;
	}

	/**
	 * One texture holding the first levels of six faces of one size, in the order given: +x, -x,
	 * +y, -y, +z, -z. Channels and alpha are those of the first face.
	 */
	public static ITexture cubemap(final ITexture[] faces) {
		if ( faces.length != 6 )
			throw new IllegalArgumentException("A cube map needs 6 faces, not " + faces.length);
		final ITexture first = faces[0];
		for ( final ITexture face : faces ) {
			if ( face == null || face.getWidth() != first.getWidth() || face.getHeight() != first.getHeight() )
				throw new IllegalArgumentException("Cube map faces must exist and share one size");
		}
		final TextureByte dst = new TextureByte(first.getNumChannels(), first.getWidth(), first.getHeight(), 1, first.hasAlpha(), 6, 1);
		for ( int side = 0; side < 6; ++side ) {
			for ( int y = 0; y < first.getHeight(); ++y ) {
				for ( int x = 0; x < first.getWidth(); ++x )
					dst.setColor(side, 0, x, y, 0, faces[side].getColor(0, 0, x, y, 0));
			}
		}
		return dst;
	}

	/**
	 * The DDS format of the data: the block format of a compressed texture, the float format of a
	 * TextureFloat (Unknown for 3 channels, which DDS lacks), else NoCompression.
	 */
	public static Dds.DdsFormat getFormat(final ITexture texture) {
		if ( texture instanceof final ITextureCompressed compressed )
			return compressed.getDdsFormat();
		if ( texture instanceof final TextureFloat f ) {
			final boolean half = f.getFloatPrecisionInBits() == 16;
			switch (f.getNumChannels()) {
			case 1:
				return half ? Dds.DdsFormat.R16F : Dds.DdsFormat.R32F;
			case 2:
				return half ? Dds.DdsFormat.RG16F : Dds.DdsFormat.RG32F;
			case 4:
				return half ? Dds.DdsFormat.RGBA16F : Dds.DdsFormat.RGBA32F;
			default:
				return Dds.DdsFormat.Unknown;
			}
		}
		return Dds.DdsFormat.NoCompression;
	}

	public static Dds.DdsSwizzling getSwizzling(final ITexture texture) {
		return texture instanceof final ITextureCompressed compressed ? compressed.getDdsSwizzling() : Dds.DdsSwizzling.NoSwizzling;
	}

	/**
	 * NoSwizzling fits every format. DXT5 also takes the channel moves that TextureDXT5 undoes
	 * (all but A2XY), and ATI2 takes A2XY, which swaps its two channels.
	 */
	public static boolean isValidSwizzling(final Dds.DdsFormat format, final Dds.DdsSwizzling swizzling) {
		if ( swizzling == Dds.DdsSwizzling.NoSwizzling )
			return true;
		if ( swizzling == null || format == null )
			return false;
		switch (format) {
		case DXT5:
			return swizzling != Dds.DdsSwizzling.A2XY;
		case ATI2:
			return swizzling == Dds.DdsSwizzling.A2XY;
		default:
			return false;
		}
	}
}
