/*
 * Thins a gradient-magnitude image to one-pixel ridges: for each interior pixel of every layer it
 * estimates the intensity one step forward and one step back along the gradient direction by
 * blending two neighbours. It keeps the pixel's intensity only when it beats both estimates, else
 * writes zero. The outermost rows and columns are never written.
 */
package app.render;

import com.ixledex.math.MathFunc;
import com.ixledex.procedural.FixedResolutionFunction;
import com.ixledex.procedural.IExplicitFunction;

/**
 * thins out edges by keeping only the local maxima of the intensity along the gradient direction
 */
public final class NonMaxSuppressionFunction extends FixedResolutionFunction {
	/*==============================
		the gradient-magnitude source function
	  ==============================*/
	private IExplicitFunction intensity;
	/*==============================
		the gradient-x function
	  ==============================*/
	private IExplicitFunction gradientX;
	/*==============================
		the gradient-y function
	  ==============================*/
	private IExplicitFunction gradientY;

	/*==============================
		constructor
	  ==============================*/
	public NonMaxSuppressionFunction(IExplicitFunction intensity, IExplicitFunction gradX, IExplicitFunction gradY) {
		super(intensity.getWidth(), intensity.getHeight(), 1, intensity.getLayers(), false, false);
		this.intensity = intensity;
		this.gradientX = gradX;
		this.gradientY = gradY;
	}

	@Override
	protected final void fillBuffer() {
		float[][] fla;
		for(int l = 0; l < layers; ++l) {
			fla = fa[l][0];
			float c, dx, dy, w, h, ndx, ppdx, npdx, ppdy, npdy;
			int pdx, ndy;
			for(int y = 1; y < (height - 1); ++y) {
				for(int x = 1; x < (width - 1); ++x) {
					c = intensity.getExplicit2D(x, y, l);
					dx = gradientX.getExplicit2D(x, y, l);
					dy = gradientY.getExplicit2D(x, y, l);
					
					// The steps are -1, 0 or 1 toward the gradient sign, and w and h are its
					// absolute components, used as blend weights.
					pdx = (int)MathFunc.sign(dx);
					ndy = (int)MathFunc.sign(dy);
					w = MathFunc.abs(dx);
					h = MathFunc.abs(dy);

					// In the mostly horizontal case, the forward estimate is ((w-h)*horizontal +
					// h*diagonal)/w, scaled by w to avoid dividing. With dx=2 and dy=1 this
					// compares 2c with ppdx + ppdy, so c must reach their average.
					if(w > h) {
						ppdx = intensity.getExplicit2D(x + pdx, y       , l);
						npdx = intensity.getExplicit2D(x - pdx, y       , l);
						ppdy = intensity.getExplicit2D(x + pdx, y - ndy , l);
						npdy = intensity.getExplicit2D(x - pdx, y + ndy , l);
						
						// Forward uses >= and backward uses >, so of two equal neighbouring peaks
						// only one survives.
						ndx = ( c * w >= ((w - h) * ppdx + h * ppdy)
								&& c * w > ((w - h) * npdx + h * npdy) )
							? c
							: 0F;
					} else {
						ppdx = intensity.getExplicit2D(x + pdx, y - ndy , l);
						npdx = intensity.getExplicit2D(x - pdx, y + ndy , l);
						ppdy = intensity.getExplicit2D(x     , y - ndy , l);
						npdy = intensity.getExplicit2D(x     , y + ndy , l);

						// With dx=dy=0, w=h=0 lands here; 0 > 0 fails, so a flat pixel becomes 0.
						ndx = ( c * h >= ((h - w) * ppdy + w * ppdx)
								&& c * h > ((h - w) * npdy + w * npdx) )
							? c
							: 0F;
					}
					// The kept value is the gradient magnitude c from the intensity source.
					fla[y][x] = ndx;
					
					// min and max include the zeroed pixels and carry over between layers.
					min = MathFunc.min(min, ndx);
					max = MathFunc.max(max, ndx);
				}
			}
		}
	}
}
