/*
 * Computes gradient lattice noise in two and three dimensions from a fixed hash table and an
 * injected fade curve. Each sample floors the point onto an integer cell that wraps every 256
 * cells, hashes the cell's corners through the doubled table, dots each corner's gradient with the
 * offset to the point, and blends the corner values with weights from the interpolator. Callers
 * can request no derivative, a derivative built from the weight slopes only, or one that also
 * carries the corner gradient terms; the public derivative methods fill the last kind. The static
 * tables are filled once at class initialization and shared by all instances.
 */
package com.ixledex.procedural.noise;

import com.ixledex.math.MathFunc;
import com.ixledex.procedural.IFunction;
import com.ixledex.procedural.util.Interpolator;

public final class ImprovedPerlin implements IFunction {
	/**
	 * Scale applied to the 2D result, 2/sqrt(2), about 1.414; the 3D constant below works out to
	 * 2/sqrt(3), about 1.155.
	 */
	private static final float NORMALIZE_2D = 2.0f / MathFunc.sqrt(2.0f);
	private static final float NORMALIZE_3D = 2.0f / MathFunc.sqrt(3.0f);

	/**
	 * Supplies the fade weight for each fractional offset and its slopes; it is the only
	 * per-instance state.
	 */
	private final Interpolator interpolator;

	// permutation table repeated twice so that hash lookups never need wrapping
	private static final int[] permutationDoubled = new int[512];
	/**
	 * Source table read by the static block; only its first 256 entries are copied.
	 */
	private static final int[] permutation = { 151, 160, 137, 91, 90, 15,
			131, 13, 201, 95, 96, 53, 194, 233, 7, 225, 140, 36, 103, 30, 69,
			142, 8, 99, 37, 240, 21, 10, 23, 190, 6, 148, 247, 120, 234, 75, 0,
			26, 197, 62, 94, 252, 219, 203, 117, 35, 11, 32, 57, 177, 33, 88,
			237, 149, 56, 87, 174, 20, 125, 136, 171, 168, 68, 175, 74, 165,
			71, 134, 139, 48, 27, 166, 77, 146, 158, 231, 83, 111, 229, 122,
			60, 211, 133, 230, 220, 105, 92, 41, 55, 46, 245, 40, 244, 102,
			143, 54, 65, 25, 63, 161, 1, 216, 80, 73, 209, 76, 132, 187, 208,
			89, 18, 169, 200, 196, 135, 130, 116, 188, 159, 86, 164, 100, 109,
			198, 173, 186, 3, 64, 52, 217, 226, 250, 124, 123, 5, 202, 38,
			147, 118, 126, 255, 82, 85, 212, 207, 206, 59, 227, 47, 16, 58,
			17, 182, 189, 28, 42, 223, 183, 170, 213, 119, 248, 152, 2, 44,
			154, 163, 70, 221, 153, 101, 155, 167, 43, 172, 9, 129, 22, 39,
			253, 19, 98, 108, 110, 79, 113, 224, 232, 178, 185, 112, 104, 218,
			246, 97, 228, 251, 34, 242, 193, 238, 210, 144, 12, 191, 179, 162,
			241, 81, 51, 145, 235, 249, 14, 239, 107, 49, 192, 214, 31, 181,
			199, 106, 157, 184, 84, 204, 176, 115, 121, 50, 45, 127, 4, 150,
			254, 138, 236, 205, 93, 222, 114, 67, 29, 24, 72, 243, 141, 128,
			195, 78, 66, 215, 61, 156, 180 };
	/**
	 * Sixteen vectors indexed by the low four bits of a hash; the first twelve each have two
	 * nonzero components, and the last four repeat entries 0, 9, 1 and 11, so hash & 15 can index
	 * the array directly.
	 */
	private static final float[][] gradients = { { 1, 1, 0 }, { -1, 1, 0 },
			{ 1, -1, 0 }, { -1, -1, 0 }, { 1, 0, 1 }, { -1, 0, 1 }, { 1, 0, -1 },
			{ -1, 0, -1 }, { 0, 1, 1 }, { 0, -1, 1 }, { 0, 1, -1 },
			{ 0, -1, -1 }, { 1, 1, 0 }, { 0, -1, 1 }, { -1, 1, 0 },
			{ 0, -1, -1 } };
	static {
		// Writes each entry at both i and i + 256, so a neighbor index such as 255 + 1 reads a
		// copy of entry 0 instead of running past the end; the noise methods reach at most index
		// 511.
		for (int i = 0; i < 256; i++)
			permutationDoubled[i + 256] = permutationDoubled[i] = permutation[i];
	}

	/**
	 * The interpolator is stored as given; a null one is not rejected here and fails with a
	 * NullPointerException on the first sample.
	 */
	public ImprovedPerlin(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	@Override
	public final float get2D(float x, float y, int seed) {
		// Plain 2D sample: neither output array is requested, so only the blended, scaled value is
		// computed.
		return (float) noise2DDerivatives(x, y, IFunction.N, IFunction.N);
	}

	@Override
	public final float get(float x, float y, float z, int seed) {
		// Plain 3D sample with no derivative work.
		return (float) noise3DDerivatives(x, y, z, IFunction.N, IFunction.N);
	}

	@Override
	public final float getDerivative2D(float x, float y, int seed, float[] derivative) {
		// Goes through noise2D, which passes the caller's array in the second output slot, so it
		// receives the derivative that includes corner gradient terms; the array must hold at
		// least two elements.
		return (float) noise2D(x, y, derivative);
	}

	@Override
	public final float getDerivative(float x, float y, float z, int seed, float[] derivative) {
		// Same routing in 3D; the array must hold at least three elements.
		return (float) noise3D(x, y, z, derivative);
	}

	/**
	 * Leaves the first output slot unrequested and passes the array as secondDerivative.
	 */
	final double noise2D(double x, double y, float[] derivative) {
		return noise2DDerivatives(x, y, IFunction.N, derivative);
	}
	final double noise3D(double x, double y, double z, float[] derivative) {
		return noise3DDerivatives(x, y, z, IFunction.N, derivative);
	}
	final double noise2DDerivatives(double x, double y, float[] derivative, float[] secondDerivative) {
		// Floor works on float-cast coordinates, while the fractions subtract from the double
		// input; for x = -0.25 the cell is -1 and fx0 = 0.75.
		int x0 = MathFunc.floor((float) x), y0 = MathFunc.floor((float) y);
		double fx0 = x - x0, fy0 = y - y0;

		// Masking comes after the fractions are taken, so the lattice repeats every 256 cells: -1
		// becomes 255, and its neighbor x0 + 1 = 256 reads the copy of entry 0.
		x0 &= 0xff;
		y0 &= 0xff;

		double sx = interpolator.interpolator(fx0);
		double sy = interpolator.interpolator(fy0);

		// Chained hashing: the column's table value plus y0 gives an index whose entry, and the
		// next entry for the upper row, are hashed once more below to pick each corner's gradient;
		// the largest index here is 255 + 255 + 1 = 511.
		int x0Hash = permutationDoubled[x0] + y0;
		int x1Y1X0Y0 = permutationDoubled[x0Hash];
		int x1Y1X0Y1 = permutationDoubled[x0Hash + 1];
		int x1Hash = permutationDoubled[x0 + 1] + y0;
		int x1Y0X0Y0 = permutationDoubled[x1Hash];
		int x1Y0X0Y1 = permutationDoubled[x1Hash + 1];

		// Offsets measured from the far corners, in [-1, 0) whenever the fraction lies in [0, 1).
		double fx1 = fx0 - 1;
		double fy1 = fy0 - 1;

		// Each corner value is its gradient dotted with the offset from that corner; z is 0, so a
		// vector such as {0, 1, 1} contributes only its y part, and at a lattice point (fx0 = fy0
		// = 0) x0y0 is 0.
		double x0y0 = gradientDot(permutationDoubled[x1Y1X0Y0], fx0, fy0, 0);
		double x1y0 = gradientDot(permutationDoubled[x1Y0X0Y0], fx1, fy0, 0);
		double x0y1 = gradientDot(permutationDoubled[x1Y1X0Y1], fx0, fy1, 0);
		double x1y1 = gradientDot(permutationDoubled[x1Y0X0Y1], fx1, fy1, 0);

		// Fully qualified because the simple name Interpolator already refers to the imported util
		// type.
		double value = com.ixledex.math.Interpolator.interpolateBilinear(x0y0, x1y0, x0y1, x1y1, sx, sy);

		// derivative of the interpolation weights only, with the corner values held fixed
		if (derivative != IFunction.N) {
			double v00 = x0y0;
			double v10 = x1y0;
			double v01 = x0y1;
			double v11 = x1y1;

			// Slope of the bilinear blend in x: the fade slope at fx0 times the x edge difference,
			// corrected by the four-corner cross term scaled by sy; the y component below mirrors
			// it with sx.
			derivative[0] = (float) (interpolator.interpolatorDerivative(fx0) * ((v10 - v00)
					+ (v00 - v10 - v01 + v11) * sy));
			derivative[1] = (float) (interpolator.interpolatorDerivative(fy0) * ((v01 - v00)
					+ (v00 - v10 - v01 + v11) * sx));
		}

		// derivative that also accounts for the gradient terms of each corner
		if (secondDerivative != IFunction.N) {
			// This branch needs both the fade slope and interpolatorMultTDerivative on each axis,
			// in addition to the weights sx and sy computed above.
			double sxDeriv = interpolator.interpolatorDerivative(fx0);
			double syDeriv = interpolator.interpolatorDerivative(fy0);
			double sxDerivT = interpolator.interpolatorMultTDerivative(fx0);
			double syDerivT = interpolator.interpolatorMultTDerivative(fy0);

			// Dotting with a unit axis vector extracts one component of a corner gradient: for
			// hash 5, vector {-1, 0, 1}, the x call gives -1 and the y call 0.
			double gradx00x = gradientDot(permutationDoubled[x1Y1X0Y0], 1, 0, 0);
			double gradx00y = gradientDot(permutationDoubled[x1Y1X0Y0], 0, 1, 0);

			double gradx10x = gradientDot(permutationDoubled[x1Y0X0Y0], 1, 0, 0);
			double gradx10y = gradientDot(permutationDoubled[x1Y0X0Y0], 0, 1, 0);

			double gradx01x = gradientDot(permutationDoubled[x1Y1X0Y1], 1, 0, 0);
			double gradx01y = gradientDot(permutationDoubled[x1Y1X0Y1], 0, 1, 0);

			double gradx11x = gradientDot(permutationDoubled[x1Y0X0Y1], 1, 0, 0);
			double gradx11y = gradientDot(permutationDoubled[x1Y0X0Y1], 0, 1, 0);

			// Mostly edge differences and four-corner sums of gradient components, shared by both
			// output components below.
			double xxValue = gradx00x;
			double xyValue = gradx00y;
			double yxValue = gradx10x - gradx00x;
			double yyValue = gradx10y - gradx00y;
			double negGradx10x = -gradx10x;
			double yDeltaX = gradx01x - gradx00x;
			double yDeltaY = gradx01y - gradx00y;
			double negGradx01y = -gradx01y;
			double xxDeriv2 = gradx00x - gradx10x - gradx01x + gradx11x;
			double yyDeriv2 = gradx00y - gradx10y - gradx01y + gradx11y;
			double xyDeriv2 = gradx10x + gradx01y - gradx11x - gradx11y;

			// Combines the gradient constants with the weights, their slopes and the raw fractions
			// fy0 and fx0; indices 0 and 1 are written.
			secondDerivative[0] = (float) (xxValue + yDeltaX * sy
					+ (yyValue * fy0 + negGradx10x + (yyDeriv2 * fy0 + xyDeriv2) * sy) * sxDeriv
					+ (yxValue + xxDeriv2 * sy) * sxDerivT);
			secondDerivative[1] = (float) (xyValue + yyValue * sx
					+ (yDeltaX * fx0 + negGradx01y + (xxDeriv2 * fx0 + xyDeriv2) * sx) * syDeriv
					+ (yDeltaY + yyDeriv2 * sx) * syDerivT);
		}

		// Only the returned value is scaled by NORMALIZE_2D; the output arrays hold unscaled
		// results.
		return value * NORMALIZE_2D;
	}

	final double noise3DDerivatives(double x, double y, double z, float[] derivative,
			float[] secondDerivative) {
		// Same floor, fraction and 0xff wrapping as the 2D method, applied on each axis.
		int x0 = MathFunc.floor((float) x), y0 = MathFunc.floor((float) y), z0 = MathFunc
				.floor((float) z);
		double fx0 = x - x0, fy0 = y - y0, fz0 = z - z0;

		x0 &= 0xff;
		y0 &= 0xff;
		z0 &= 0xff;

		double sx = interpolator.interpolator(fx0);
		double sy = interpolator.interpolator(fy0);
		double sz = interpolator.interpolator(fz0);

		// Adds a third hash level: each x/y hash gets z0 added, and index + 1 selects the far z
		// layer; the largest index is 255 + 255 + 1 = 511, still inside the doubled table.
		int x0Hash = permutationDoubled[x0] + y0;
		int x1Y0X0Y0 = permutationDoubled[x0Hash] + z0;
		int x1Y0X0Y1 = permutationDoubled[x0Hash + 1] + z0;
		int x1Hash = permutationDoubled[x0 + 1] + y0;
		int x1Y1X0Y0 = permutationDoubled[x1Hash] + z0;
		int x1Y1X0Y1 = permutationDoubled[x1Hash + 1] + z0;

		double fx1 = fx0 - 1;
		double fy1 = fy0 - 1;
		double fz1 = fz0 - 1;

		// The four lower-z corners use the hashes directly with fz0; the four upper-z corners use
		// hash + 1 with fz1.
		double x0y0z0 = gradientDot(permutationDoubled[x1Y0X0Y0], fx0, fy0, fz0);
		double x1y0z0 = gradientDot(permutationDoubled[x1Y1X0Y0], fx1, fy0, fz0);
		double x0y1z0 = gradientDot(permutationDoubled[x1Y0X0Y1], fx0, fy1, fz0);
		double x1y1z0 = gradientDot(permutationDoubled[x1Y1X0Y1], fx1, fy1, fz0);
		double x0y0z1 = gradientDot(permutationDoubled[x1Y0X0Y0 + 1], fx0, fy0, fz1);
		double x1y0z1 = gradientDot(permutationDoubled[x1Y1X0Y0 + 1], fx1, fy0, fz1);
		double x0y1z1 = gradientDot(permutationDoubled[x1Y0X0Y1 + 1], fx0, fy1, fz1);
		double x1y1z1 = gradientDot(permutationDoubled[x1Y1X0Y1 + 1], fx1, fy1, fz1);

		double value = com.ixledex.math.Interpolator.interpolateTrilinear(x0y0z0, x1y0z0, x0y1z0, x1y1z0, x0y0z1,
				x1y0z1, x0y1z1, x1y1z1, sx, sy, sz);

		// derivative of the interpolation weights only, with the corner values held fixed
		if (derivative != IFunction.N) {
			double v000 = x0y0z0;
			double v100 = x1y0z0;
			double v010 = x0y1z0;
			double v110 = x1y1z0;
			double v001 = x0y0z1;
			double v101 = x1y0z1;
			double v011 = x0y1z1;
			double v111 = x1y1z1;

			// Each component is the fade slope on its axis times the trilinear blend's partial
			// derivative, with the weights on the other two axes held; at sy = sz = 0 the x
			// component reduces to the slope times (v100 - v000).
			derivative[0] = (float) (interpolator.interpolatorDerivative(fx0) * (v100
					- v000 + (v000 - v100 - v010 + v110) * sy + (v000 - v100 - v001 + v101) * sz
					+ (-v000 + v100 + v010 - v110 + v001 - v101 - v011 + v111) * sy * sz));
			derivative[1] = (float) (interpolator.interpolatorDerivative(fy0) * (v010
					- v000 + (v000 - v010 - v001 + v011) * sz
					+ (v000 - v100 - v010 + v110) * sx + (-v000 + v100 + v010 - v110
					+ v001 - v101 - v011 + v111) * sx * sz));
			derivative[2] = (float) (interpolator.interpolatorDerivative(fz0) * (v001
					- v000 + (v000 - v100 - v001 + v101) * sx
					+ (v000 - v010 - v001 + v011) * sy + (-v000 + v100 + v010 - v110 + v001
					- v101 - v011 + v111) * sx * sy));
		}

		// derivative that also accounts for the gradient terms of each corner
		if (secondDerivative != IFunction.N) {
			double v000 = x0y0z0;
			double v100 = x1y0z0;
			double v010 = x0y1z0;
			double v110 = x1y1z0;
			double v001 = x0y0z1;
			double v101 = x1y0z1;
			double v011 = x0y1z1;
			double v111 = x1y1z1;

			// Edge differences, face cross sums and the eight-corner sum of the trilinear blend,
			// grouped as in the first branch.
			double deltaX = v100 - v000;
			double deltaY = v010 - v000;
			double deltaZ = v001 - v000;
			double deltaXY = v000 - v100 - v010 + v110;
			double deltaYZ = v000 - v010 - v001 + v011;
			double deltaXZ = v000 - v100 - v001 + v101;
			double deltaXYZ = -v000 + v100 + v010 - v110 + v001 - v101 - v011 + v111;

			// Weight products reused by all three output components.
			double sxy = sx * sy;
			double syz = sy * sz;
			double sxz = sx * sz;
			double sxyz = sxy * sz;

			double sxDeriv = interpolator.interpolatorDerivative(fx0);
			double syDeriv = interpolator.interpolatorDerivative(fy0);
			double szDeriv = interpolator.interpolatorDerivative(fz0);

			// Three axis extractions per corner give all 24 gradient components.
			double gradx000x = gradientDot(permutationDoubled[x1Y0X0Y0], 1, 0, 0);
			double gradx000y = gradientDot(permutationDoubled[x1Y0X0Y0], 0, 1, 0);
			double gradx000z = gradientDot(permutationDoubled[x1Y0X0Y0], 0, 0, 1);

			double gradx100x = gradientDot(permutationDoubled[x1Y1X0Y0], 1, 0, 0);
			double gradx100y = gradientDot(permutationDoubled[x1Y1X0Y0], 0, 1, 0);
			double gradx100z = gradientDot(permutationDoubled[x1Y1X0Y0], 0, 0, 1);

			double gradx010x = gradientDot(permutationDoubled[x1Y0X0Y1], 1, 0, 0);
			double gradx010y = gradientDot(permutationDoubled[x1Y0X0Y1], 0, 1, 0);
			double gradx010z = gradientDot(permutationDoubled[x1Y0X0Y1], 0, 0, 1);

			double gradx110x = gradientDot(permutationDoubled[x1Y1X0Y1], 1, 0, 0);
			double gradx110y = gradientDot(permutationDoubled[x1Y1X0Y1], 0, 1, 0);
			double gradx110z = gradientDot(permutationDoubled[x1Y1X0Y1], 0, 0, 1);

			double gradx001x = gradientDot(permutationDoubled[x1Y0X0Y0 + 1], 1, 0, 0);
			double gradx001y = gradientDot(permutationDoubled[x1Y0X0Y0 + 1], 0, 1, 0);
			double gradx001z = gradientDot(permutationDoubled[x1Y0X0Y0 + 1], 0, 0, 1);

			double gradx101x = gradientDot(permutationDoubled[x1Y1X0Y0 + 1], 1, 0, 0);
			double gradx101y = gradientDot(permutationDoubled[x1Y1X0Y0 + 1], 0, 1, 0);
			double gradx101z = gradientDot(permutationDoubled[x1Y1X0Y0 + 1], 0, 0, 1);

			double gradx011x = gradientDot(permutationDoubled[x1Y0X0Y1 + 1], 1, 0, 0);
			double gradx011y = gradientDot(permutationDoubled[x1Y0X0Y1 + 1], 0, 1, 0);
			double gradx011z = gradientDot(permutationDoubled[x1Y0X0Y1 + 1], 0, 0, 1);

			double gradx111x = gradientDot(permutationDoubled[x1Y1X0Y1 + 1], 1, 0, 0);
			double gradx111y = gradientDot(permutationDoubled[x1Y1X0Y1 + 1], 0, 1, 0);
			double gradx111z = gradientDot(permutationDoubled[x1Y1X0Y1 + 1], 0, 0, 1);

			// Edge differences, face cross sums and eight-corner sums of the gradient components,
			// one set per axis.
			double yxValue = gradx000x;
			double yyValue = gradx000y;
			double yzValue = gradx000z;
			double xxValue = gradx100x - gradx000x;
			double xyValue = gradx100y - gradx000y;
			double xzValue = gradx100z - gradx000z;
			double zxValue = gradx010x - gradx000x;
			double zyValue = gradx010y - gradx000y;
			double zzValue = gradx010z - gradx000z;
			double zStepX = gradx001x - gradx000x;
			double zStepY = gradx001y - gradx000y;
			double zStepZ = gradx001z - gradx000z;
			double xyDeriv = gradx000x - gradx100x - gradx010x + gradx110x;
			double xxDeriv = gradx000y - gradx100y - gradx010y + gradx110y;
			double xxxDeriv = gradx000z - gradx100z - gradx010z + gradx110z;
			double yzCrossX = gradx000x - gradx010x - gradx001x + gradx011x;
			double yzCrossY = gradx000y - gradx010y - gradx001y + gradx011y;
			double yzCrossZ = gradx000z - gradx010z - gradx001z + gradx011z;
			double xzCrossX = gradx000x - gradx100x - gradx001x + gradx101x;
			double xzCrossY = gradx000y - gradx100y - gradx001y + gradx101y;
			double xzCrossZ = gradx000z - gradx100z - gradx001z + gradx101z;
			double xyzDeriv = -gradx000x + gradx100x + gradx010x - gradx110x + gradx001x
					- gradx101x - gradx011x + gradx111x;
			double yxyzDeriv = -gradx000y + gradx100y + gradx010y - gradx110y + gradx001y
					- gradx101y - gradx011y + gradx111y;
			double zxyzDeriv = -gradx000z + gradx100z + gradx010z - gradx110z + gradx001z
					- gradx101z - gradx011z + gradx111z;

			// Each output adds the blended gradient components at the point to fade-slope terms on
			// its own axis only: index 0 uses sxDeriv, index 1 syDeriv and index 2 szDeriv.
			secondDerivative[0] = (float) (yxValue + sxDeriv * deltaX + sx * xxValue
					+ sy * zxValue + sz * zStepX + sxDeriv * sy * deltaXY + sxy * xyDeriv
					+ sxDeriv * sz * deltaXZ + sxz * xzCrossX + syz * yzCrossX
					+ sxDeriv * syz * deltaXYZ + sxyz * xyzDeriv);
			secondDerivative[1] = (float) (yyValue + sx * xyValue + syDeriv * deltaY
					+ sy * zyValue + sz * zStepY + sx * syDeriv * deltaXY + sxy * xxDeriv
					+ sxz * xzCrossY + syDeriv * sz * deltaYZ + syz * yzCrossY
					+ sxz * syDeriv * deltaXYZ + sxyz * yxyzDeriv);
			secondDerivative[2] = (float) (yzValue + sx * xzValue + sy * zzValue
					+ szDeriv * deltaZ + sz * zStepZ + sxy * xxxDeriv + sx * szDeriv * deltaXZ
					+ sxz * xzCrossZ + sy * szDeriv * deltaYZ + syz * yzCrossZ
					+ sxy * szDeriv * deltaXYZ + sxyz * zxyzDeriv);
		}

		// As in 2D, only the value is scaled; the arrays hold unscaled derivatives.
		return value * NORMALIZE_3D;
	}

	/**
	 * Picks a gradient from the low four bits of hash and dots it with (x, y, z); because of the
	 * mask, even a negative or large hash maps into 0..15.
	 */
	private static double gradientDot(int hash, double x, double y, double z) {
		float[] grad;
		return (grad = gradients[hash & 15])[0] * x + grad[1] * y + grad[2] * z;
	}
}
