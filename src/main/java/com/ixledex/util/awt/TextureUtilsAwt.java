package com.ixledex.util.awt;

import com.ixledex.texture.ITexture;
import com.ixledex.texture.format.TextureByte;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Conversions between textures and AWT images. Image rows run from the top and texture rows from
 * the bottom, so both directions flip vertically.
 */
public final class TextureUtilsAwt {
	private TextureUtilsAwt() {
	}

	/**
	 * A level of a texture as an image: luminance without alpha becomes TYPE_BYTE_GRAY, anything
	 * with alpha TYPE_INT_ARGB, the rest TYPE_INT_RGB.
	 */
	public static BufferedImage convertToBufferedImage(final ITexture texture, final int tex, final int level) {
		final int w = texture.getLevelWidth(level);
		final int h = texture.getLevelHeight(level);
		final boolean alpha = texture.hasAlpha();
		final boolean gray = !alpha && texture.getNumChannels() == 1;
		final BufferedImage image = new BufferedImage(w, h,
				gray ? BufferedImage.TYPE_BYTE_GRAY : alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		final WritableRaster raster = image.getRaster();
		final int[] row = new int[w];
		for ( int y = 0; y < h; ++y ) {
			for ( int x = 0; x < w; ++x ) {
				final int c = texture.getColor(tex, level, x, y, 0);
				// the red-low packing turned into AWT's ARGB
				row[x] = gray ? c & 0xff : (c & 0xff00ff00) | (c & 0xff) << 16 | (c >> 16 & 0xff);
			}
			if ( gray )
				raster.setSamples(0, h - 1 - y, w, 1, 0, row);
			else
				image.setRGB(0, h - 1 - y, w, 1, row, 0, w);
		}
		return image;
	}

	/**
	 * The image as a TextureByte with 1 (gray) or 3 colour channels, plus alpha when its colour
	 * model has alpha; null for a null image. Gray samples are taken as stored, scaled to 8 bits,
	 * other images through their sRGB values.
	 */
	public static ITexture fromBufferedImage(final BufferedImage image) {
		if ( image == null )
			return null;
		final ColorModel cm = image.getColorModel();
		final boolean alpha = cm.hasAlpha();
		final int ch = (cm.getNumColorComponents() == 1 ? 1 : 3) + (alpha ? 1 : 0);
		final int w = image.getWidth();
		final int h = image.getHeight();
		final TextureByte texture = new TextureByte(ch, w, h, 1, alpha, 1, 1);
		final byte[] data = texture.getRaw();
		final Raster raster = image.getRaster();
		final boolean samples = cm instanceof ComponentColorModel && cm.getNumColorComponents() == 1 && raster.getNumBands() == ch;
		final int[] row = new int[w * ch];
		for ( int y = 0; y < h; ++y ) {
			final int dst = (h - 1 - y) * w * ch;
			if ( samples ) {
				raster.getPixels(0, y, w, 1, row);
				for ( int i = 0; i < w * ch; ++i )
					data[dst + i] = (byte) (row[i] >> Math.max(cm.getComponentSize(i % ch) - 8, 0));
				continue;
			}
			image.getRGB(0, y, w, 1, row, 0, w);
			for ( int x = 0; x < w; ++x ) {
				final int argb = row[x];
				final int p = dst + x * ch;
				if ( ch >= 3 ) {
					data[p] = (byte) (argb >> 16);
					data[p + 1] = (byte) (argb >> 8);
					data[p + 2] = (byte) argb;
				} else {
					data[p] = (byte) (argb >> 16);
				}
				if ( alpha )
					data[p + ch - 1] = (byte) (argb >>> 24);
			}
		}
		return texture;
	}
}
