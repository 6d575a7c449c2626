package app.render;

import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.Dds;
import com.ixledex.texture.format.TextureDXT5;

/**
 * DDS texture data stored as one or two DXT5 alpha blocks per tile, with optional swizzling.
 * 
 *
 */

public abstract class DdsTexture extends BlockCompressedTexture {

	/**
	 * Channel swizzling of the DDS data.
	 */
	public final Dds.DdsSwizzling swizzling;

	/**
	 * @param width width
	 * @param height height
	 * @param compressionType compression type
	 * @param slices slice count
	 * @param mipMaps mipmap count
	 * @param pixels pixels.
	 * @param swizzling channel swizzling
	 */
	public DdsTexture(int width, int height, int compressionType, int slices, int mipMaps, byte[] pixels, Dds.DdsSwizzling swizzling) {
		// compression type 2 uses two alpha blocks (16 bytes per tile)
		super(width, height, compressionType == 2 ? 3 : 1, slices, mipMaps, compressionType == 2 ? 16 : 8, pixels);
		this.swizzling = swizzling;
	}

	@Override
	public final void swapTileRGB(byte[] source, int offset) {
		reorderTileNibbles(source, offset);
	}

	@Override
	public final void swapTileA(byte[] source, int offset) {
		reorderTileNibbles(source, offset);
	}

	private static void reorderTileNibbles(byte[] tile, int offset) {
		offset += 2;
		int b0 = tile[offset] & 0xf;
		int b1 = (tile[offset] & 0xf0) >> 4;
		int b2 = tile[offset + 1] & 0xf;
		int b3 = (tile[offset + 1] & 0xf0) >> 4;
		int b4 = tile[offset + 2] & 0xf;
		int b5 = (tile[offset + 2] & 0xf0) >> 4;
		int b6 = tile[offset + 3] & 0xf;
		int b7 = (tile[offset + 3] & 0xf0) >> 4;
		int b8 = tile[offset + 4] & 0xf;
		int b9 = (tile[offset + 4] & 0xf0) >> 4;
		int b10 = tile[offset + 5] & 0xf;
		int b11 = (tile[offset + 5] & 0xf0) >> 4;
		tile[offset + 0] = (byte) (b9 | (b10 << 4));
		tile[offset + 1] = (byte) (b11 | (b6 << 4));
		tile[offset + 2] = (byte) (b7 | (b8 << 4));
		tile[offset + 3] = (byte) (b3 | (b4 << 4));
		tile[offset + 4] = (byte) (b5 | (b0 << 4));
		tile[offset + 5] = (byte) (b1 | (b2 << 4));
	}

	@Override
	public final int getColor(byte[] data, int x, int y) {
		final int xl = x % 4;
		final int yl = y % 4;
		int a = 0;
		int r = 0;
		int b = 0;

		if (blockSize == 16) { // two alpha blocks
			a = getTexelAlpha(data, 0, xl, yl);
			int ca = a;
			b = getTexelAlpha(data, 8, xl, yl);
			r = TextureDXT5.genZ(b, ca);
			if (swizzling == Dds.DdsSwizzling.A2XY) {
				int t = a;
				a = b;
				b = t;
			}
		} else { // single alpha block, use alpha as grayscale
			a = getTexelAlpha(data, 0, xl, yl);
			r = b = a;
		}
		int color = 255 << 24 | (r & 255) << 16 | (a & 255) << 8 | (b & 255);

		return color;
	}

	private static int getTexelAlpha(byte[] data, int offset, int xl, int yl) {
		int color = Dds.getTileTexelA_DXT5(data, offset, xl, yl);
		color = (color & (((1 << 8) - 1) << 24)) >>> 24;
		return color;
	}

	@Override
	public final int getInternalFormat(IGL gl, int target) {
		boolean a3DC = gl.isSupported(GLApiExt.textureCompressed3dc);
		boolean aRGTC = gl.isSupported(GLApiExt.textureCompressedRgtc);
		boolean aLATC = gl.isSupported(GLApiExt.textureCompressedLatc);

		int format = 0;
		if (blockSize == 16) { // two-channel formats
			if (aRGTC) {
				format = 36285; // GL_COMPRESSED_RED_GREEN_RGTC2
			} else if (aLATC) {
				format = 35954; // GL_COMPRESSED_LUMINANCE_ALPHA_LATC2_EXT
			} else if (a3DC) {
				format = 34871; // GL_COMPRESSED_LUMINANCE_ALPHA_3DC_ATI
			}
		} else { // one-channel formats
			if (aLATC) {
				format = 35952; // GL_COMPRESSED_LUMINANCE_LATC1_EXT
			} else if (aRGTC) {
				format = 36283; // GL_COMPRESSED_RED_RGTC1
			}
		}
		return format;
	}


	@Override
	public final Dds.DdsSwizzling getDdsSwizzling() {
		return swizzling;
	}
}
