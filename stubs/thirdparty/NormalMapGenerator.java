/*
 * Replacement of outside code: the third-party normal map generator that TextureList (names ending
 * in "#DOT3#") and TextureWriter call is not available, so this is own code written from those
 * callers.
 */
package thirdparty;

import com.ixledex.math.Vec3;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.format.TextureByte;

/**
 * Turns a height map into a tangent-space ("dot3") normal map.
 */
public final class NormalMapGenerator {
	private NormalMapGenerator() {
	}

	/**
	 * An RGB normal map of the same size as the first level of heightMap, each component of the unit
	 * normal mapped from -1..1 to 0..255. The height of a texel is its colour byte number channel (0
	 * red, 1 green, 2 blue, 3 alpha) over 255, in texel widths; the slopes are the differences of the
	 * neighbours in x and y over their distance, so the normal is (-dh/dx, -dh/dy, 1) normalized.
	 * At the borders the neighbours wrap around when wrap is set, else the border texel stands in
	 * for the missing one.
	 */
	public static ITexture convertToDot3(final ITexture heightMap, final int channel, final boolean wrap) {
		final int width = heightMap.getWidth();
		final int height = heightMap.getHeight();
		final float[] heights = new float[width * height];
		for(int y = 0; y < height; y++) {
			for(int x = 0; x < width; x++) {
				heights[y * width + x] = ((heightMap.getColor(0, 0, x, y, 0) >>> (channel * 8)) & 0xff) / 255.0f;
			}
		}
		final TextureByte normalMap = new TextureByte(3, width, height, 1);
		final Vec3 normal = new Vec3();
		for(int y = 0; y < height; y++) {
			for(int x = 0; x < width; x++) {
				final float dx = slope(heights, width, x, y, true, wrap);
				final float dy = slope(heights, width, x, y, false, wrap);
				normal.set(-dx, -dy, 1.0f).normalize();
				for(int c = 0; c < 3; c++) {
					normalMap.setChannel(0, 0, c, x, y, 0, (byte) Math.round((normal.get(c) * 0.5f + 0.5f) * 255.0f));
				}
			}
		}
		return normalMap;
	}

	/**
	 * The slope of the height along x or y at the texel.
	 */
	private static float slope(final float[] heights, final int width, final int x, final int y, final boolean alongX, final boolean wrap) {
		final int size = alongX ? width : heights.length / width;
		final int at = alongX ? x : y;
		if(size < 2) {
			return 0.0f;
		}
		final int before = (at > 0) ? at - 1 : wrap ? size - 1 : 0;
		final int after = (at < size - 1) ? at + 1 : wrap ? 0 : size - 1;
		final float h0 = alongX ? heights[y * width + before] : heights[before * width + x];
		final float h1 = alongX ? heights[y * width + after] : heights[after * width + x];
		return (h1 - h0) / (wrap ? 2 : after - before);
	}
}
