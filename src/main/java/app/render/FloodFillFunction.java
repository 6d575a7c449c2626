package app.render;

import com.ixledex.math.MathFunc;
import com.ixledex.procedural.FixedResolutionFunction;
import com.ixledex.procedural.IExplicitFunction;

import java.util.ArrayDeque;

/**
 * Seeds are pixels whose source value is at least minValue. Fills grow from them into the 8
 * neighbours whose source value reaches threshold.
 */
public final class FloodFillFunction extends FixedResolutionFunction {
	/*==============================
		the source function
	  ==============================*/
	private IExplicitFunction source;
	/*==============================
		the value a neighbour needs to be filled
	  ==============================*/
	private float threshold;
	/*==============================
		the value a pixel needs to start a fill
	  ==============================*/
	private float minValue;
	
	/*==============================
		constructor
	  ==============================*/
	public FloodFillFunction(IExplicitFunction source, float threshold, float minValue) {
		super(source.getWidth(), source.getHeight(), 1, source.getLayers(), false, false);
		this.source = source;
		this.threshold = threshold;
		this.minValue = minValue;
	}
	
	@Override
	protected final void fillBuffer() {
		float value;
		for(int lay = 0; lay < layers; ++lay) {
			float[][] fay = fa[lay][0];
			for(int y = 0; y < height; ++y) {
				for(int x = 0; x < width; ++x) {
					if((value = source.getExplicit2D(x, y, lay)) >= minValue) {
						fay[y][x] = value;
					}
				}
			}
		}
		
		for(int lay = 0; lay < layers; ++lay) {
			float[][] fay = fa[lay][0];
			for(int y = 0; y < height; ++y) {
				for(int x = 0; x < width; ++x) {
					// Zero is the "not filled" marker here, so a seed whose source value is
					// exactly 0 never starts a fill.
					if(fay[y][x] != 0F) {
						floodFill(fay, x, y, x, y, lay);
					}
				}
			}
		}
		// The reported range is 0 to 1 whatever values were copied from the source.
		min = 0F;
		max = 1F;
	}
	
	private void floodFill(float[][] fay, int cx, int cy, int ox, int oy, int lay) {
		// Pixels still to grow from are kept on a stack of their own, so a region of any size
		// fills without deep recursion.
		final ArrayDeque<int[]> pending = new ArrayDeque<>();
		pending.push(new int[] {cx, cy});
		while(!pending.isEmpty()) {
			final int[] c = pending.pop();
			cx = c[0];
			cy = c[1];
			// Expansion continues only from pixels in a row above the origin, or in the origin's
			// row at or left of its column. A neighbour past that point is still written and is
			// grown from when the scan in fillBuffer reaches it.
			if(cy > oy || (cy == oy && cx > ox)) {
				continue;
			}
			int minY = MathFunc.max(cy - 1, 0), maxY = MathFunc.min(cy + 1, height - 1), 
					minX = MathFunc.max(cx - 1, 0), maxX = MathFunc.min(cx + 1, width - 1);
			float value;
			for(int y = minY; y <= maxY; ++y) {
				for(int x = minX; x <= maxX; ++x) {
					// Non-zero pixels are seeds or already filled, which also keeps the fill from
					// revisiting them.
					if(fay[y][x] != 0F) {
						continue;
					}
					if((value = source.getExplicit2D(x, y, lay)) >= threshold) {
						fay[y][x] = value;
						pending.push(new int[] {x, y});
					} else {
						fay[y][x] = 0F;
					}
				}
			}
		}
	}
}
