/*
 * Tests the procedural toolkit with values that can be worked out by hand. It covers noise
 * determinism and output ranges, analytic derivatives against central differences, and compiled
 * against parsed expressions. It also covers interpolator identities, domain modifiers, small
 * random and probability helpers, a flood fill over a fixed-resolution buffer, and an image
 * sampled as a function.
 */
package com.ixledex.procedural;

import static org.junit.Assert.*;

import app.render.ConstantOperation;
import app.render.FloodFillFunction;

import com.ixledex.expression.ExpressionParser;
import com.ixledex.expression.Operation;
import com.ixledex.expression.compiler.ExpressionCompiler;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.procedural.function.Blend;
import com.ixledex.procedural.function.Gradient;
import com.ixledex.procedural.function.PartialFunction;
import com.ixledex.procedural.modifier.RotateDomain;
import com.ixledex.procedural.modifier.ScaleDomain;
import com.ixledex.procedural.modifier.TranslateDomain;
import com.ixledex.procedural.modifier.Warp;
import com.ixledex.procedural.noise.*;
import com.ixledex.procedural.util.Hasher;
import com.ixledex.procedural.util.Interpolator;
import com.ixledex.procedural.util.Probability;
import com.ixledex.procedural.util.Randomizer;

import com.ixledex.io.Stream;
import com.ixledex.procedural.image.Image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Supplier;
import javax.imageio.ImageIO;

import org.junit.Test;

public class ProceduralTest {

	/** Samples 2D and 3D on a grid; same construction gives the same values, all within [lo, hi]. */
	private static void checkNoise(final Supplier<IFunction> make, final float lo, final float hi) {
		// Two separately built instances must agree exactly, with tolerance 0.
		final IFunction a = make.get(), b = make.get();
		for (float x = -3.7f; x < 4f; x += 0.61f) {
			for (float y = -2.3f; y < 3f; y += 0.53f) {
				// z is derived from x and y, so the 3D samples do not lie in one plane.
				final float v2 = a.get2D(x, y, 0), v3 = a.get(x, y, x * 0.7f - y, 0);
				assertEquals(v2, b.get2D(x, y, 0), 0f);
				assertEquals(v3, b.get(x, y, x * 0.7f - y, 0), 0f);
				assertTrue(a.getClass().getSimpleName() + " " + v2 + " " + v3, v2 >= lo && v2 <= hi && v3 >= lo && v3 <= hi);
			}
		}
	}

	@Test
	public void noisesAreDeterministicAndStayInRange() {
		final OctaverParam p = new OctaverParam(4, 3f);
		checkNoise(() -> new ImprovedPerlin(Interpolator.HERMITE), -1.415f, 1.415f);
		checkNoise(() -> new Fbm(p), -0.25f, 1.25f);
		checkNoise(() -> new BillowyTurbulence(p), 0f, 1.5f);
		checkNoise(() -> new RidgedTurbulence(p), -0.5f, 1f);
		checkNoise(() -> new IQTurbulence(p), -1f, 2f);
		checkNoise(() -> new JordanTurbulence(p), 0f, 6f);
		checkNoise(() -> new SwissTurbulence(p), -0.5f, 1f);
		checkNoise(() -> new SwissTurbulenceVariant(p), -0.5f, 1f);
		checkNoise(() -> new Voronoi(7, 1.3f), 0f, 1f);
		// The distance-type Voronoi with Euclidean distance is allowed up to 1.75, not 1.
		checkNoise(() -> new Voronoi(7, 1.3f, Worley.DistanceFunction.EUCLIDIAN, Voronoi.VoronoiType.DISTANCE), 0f, 1.75f);
		checkNoise(() -> new VoronoiSmooth(7, 1.3f), 0f, 1.5f);
		checkNoise(() -> new VoronoiUniform(7, 1.3f, 8), 0f, 1f);
		checkNoise(() -> new Worley(7), 0f, 1f);
		checkNoise(() -> new DiamondSquare(5, 0.5f, 16, true), 0f, 1f);
		checkNoise(() -> new MidpointDisplacement(5, 0.5f, 16, false), 0f, 1f);
		// another seed moves the cell points
		final Voronoi.VoronoiType d = Voronoi.VoronoiType.DISTANCE;
		final Worley.DistanceFunction e = Worley.DistanceFunction.EUCLIDIAN;
		// Seeds 7 and 8 must give different values at the same point.
		assertNotEquals(new Voronoi(7, 1.3f, e, d).get2D(0.3f, 0.4f, 0), new Voronoi(8, 1.3f, e, d).get2D(0.3f, 0.4f, 0), 0f);
		assertEquals(17, new DiamondSquare(5, 0.5f, 16, true).getWidth());
	}

	@Test
	public void perlinDerivativesMatchFiniteDifferences() {
		// ImprovedPerlin scales its value by 2/sqrt(n) but, as documented, not its derivatives.
		final float h = 1e-3f, n2 = (float) (2 / Math.sqrt(2)), n3 = (float) (2 / Math.sqrt(3));
		for (final Interpolator in : Interpolator.values()) {
			final ImprovedPerlin perlin = new ImprovedPerlin(in);
			for (float x = 0.13f; x < 5f; x += 0.77f) {
				final float y = 2.41f - x * 0.3f, z = x * 0.59f + 0.17f;
				final float[] d = new float[3];
				// getDerivative2D returns the value as well as filling d.
				assertEquals(perlin.get2D(x, y, 0), perlin.getDerivative2D(x, y, 0, d), 1e-6f);
				// Central difference (f(x + h) - f(x - h)) / 2h, compared with the scaled analytic
				// slope.
				assertEquals((perlin.get2D(x + h, y, 0) - perlin.get2D(x - h, y, 0)) / (2 * h), d[0] * n2, 5e-3f);
				assertEquals((perlin.get2D(x, y + h, 0) - perlin.get2D(x, y - h, 0)) / (2 * h), d[1] * n2, 5e-3f);
				perlin.getDerivative(x, y, z, 0, d);
				assertEquals((perlin.get(x + h, y, z, 0) - perlin.get(x - h, y, z, 0)) / (2 * h), d[0] * n3, 5e-3f);
				assertEquals((perlin.get(x, y + h, z, 0) - perlin.get(x, y - h, z, 0)) / (2 * h), d[1] * n3, 5e-3f);
				assertEquals((perlin.get(x, y, z + h, 0) - perlin.get(x, y, z - h, 0)) / (2 * h), d[2] * n3, 5e-3f);
			}
		}
		// functions without their own derivative get central differences: a gradient's is its direction
		final float[] d = new float[3];
		// Worked through: the dot product of (0.5, 1, 1.5) with (0, 3, 4) is 3 + 6 = 9, and
		// dividing by the length 5 gives 1.8. The slope is the unit direction (0, 0.6, 0.8).
		assertEquals(1.8f, new Gradient(Vec3.ZERO, new Vec3(0, 3, 4)).getDerivative(0.5f, 1f, 1.5f, 0, d), 1e-5f);
		assertArrayEquals(new float[] {0f, 0.6f, 0.8f}, d, 1e-3f);
		// A constant's differences are zero, so d[0] + d[1] is exactly 0.
		assertEquals(2f, ConstantParam.of(2f).getDerivative2D(1f, 1f, 0, d), 0f);
		assertEquals(0f, d[0] + d[1], 0f);
	}

	@Test
	public void expressionsEvaluateTheSameCompiledAndParsed() throws Exception {
		final ExpressionCompiler compiler = new ExpressionCompiler();
		final String[] expressions = {"@0 * 0.5 + 0.5", "1 - abs(@0)", "-(@0 - @1) / 4 * 2", "abs(-3) + @1 * 2 - 1", "((7))"};
		// For example, "@0 * 0.5 + 0.5" gives 0.5 * 0.5 + 0.5 = 0.75 for @0 = 0.5 and -1.5 + 0.5 =
		// -1 for @0 = -3.
		final float[][] expected = {{0.75f, -1f}, {0.5f, -2f}, {0.5f, 1f}, {5f, 0f}, {7f, 7f}};
		final float[][] inputs = {{0.5f, 1.5f}, {-3f, -1f}};
		for (int e = 0; e < expressions.length; e++) {
			final PartialFunction compiled = compiler.evaluable(expressions[e]);
			final Operation parsed = ExpressionParser.parse(expressions[e]);
			// The compiled function comes from a class loader other than PartialFunction's, so its
			// class is defined at run time.
			assertNotSame(PartialFunction.class.getClassLoader(), compiled.getClass().getClassLoader());
			for (int i = 0; i < inputs.length; i++) {
				assertEquals(expressions[e], expected[e][i], compiled.eval(inputs[i]), 0f);
				assertEquals(expected[e][i], parsed.eval(inputs[i]), 0f);
				assertEquals(expected[e][i], parsed.simplify().eval(inputs[i]), 0f);
			}
		}
		// constant parts are folded by simplify; the parsed fallback gives the same values
		assertEquals(8f, ((ConstantOperation) ExpressionParser.parse("2 * (3 + 1)").simplify()).value, 0f);
		// -0.5 * 0.5 + 0.5 = 0.25.
		assertEquals(0.25f, PartialFunction.of("@0*0.5+0.5").eval(new float[] {-0.5f}), 0f);
	}

	@Test
	public void malformedExpressionsAreRejected() {
		// fail(bad) throws an AssertionError naming the input that parsed when it should not have;
		// the empty string must be rejected too.
		for (final String bad : new String[] {"1 +", "@", "@x", "(1", "1 2", "1.2.3", "nosuch(1)", "abs 1", ""}) {
			try {
				ExpressionParser.parse(bad);
				fail(bad);
			} catch (final IllegalArgumentException expected) {
			}
		}
		try {
			PartialFunction.of("@0 *");
			fail();
		} catch (final IllegalArgumentException expected) {
		}
	}

	@Test
	public void interpolatorRules() {
		final double h = 1e-6;
		for (final Interpolator in : Interpolator.values()) {
			// Each interpolator fixes 0, 0.5 and 1, and interpolate returns the endpoints 3 and 7
			// at t = 0 and t = 1.
			assertEquals(0d, in.interpolator(0), 0d);
			assertEquals(1d, in.interpolator(1), 0d);
			assertEquals(0.5d, in.interpolator(0.5), 1e-12);
			assertEquals(3d, in.interpolate(3, 7, 0), 0d);
			assertEquals(7d, in.interpolate(3, 7, 1), 0d);
			for (double t = 0.1; t < 1; t += 0.2) {
				assertEquals((in.interpolator(t + h) - in.interpolator(t - h)) / (2 * h), in.interpolatorDerivative(t), 1e-6);
				// Checks the derivative of t * f(t) against its own central difference.
				assertEquals(((t + h) * in.interpolator(t + h) - (t - h) * in.interpolator(t - h)) / (2 * h), in.interpolatorMultTDerivative(t), 1e-6);
			}
		}
		assertEquals(0d, Interpolator.HERMITE.interpolatorDerivative(0), 0d);
		assertEquals(0d, Interpolator.HERMITE.interpolatorDerivative(1), 0d);
		// 3t² - 2t³ at t = 0.25 gives 0.1875 - 0.03125 = 0.15625.
		assertEquals(0.15625d, Interpolator.HERMITE.interpolator(0.25), 1e-12);
		// a blend follows its control value through the interpolator
		assertEquals(4f, new Blend(ConstantParam.of(3f), ConstantParam.of(7f), ConstantParam.of(0.25f)).get(9f, 9f, 9f, 0), 0f);
	}

	@Test
	public void domainModifiersMoveTheSamplePoint() {
		final IFunction x = new Gradient(Vec3.ZERO, Vec3.AXIS_X);
		// x = 1 moved by 5 samples the gradient at 6.
		assertEquals(6f, new TranslateDomain(x, ConstantParam.of(5f), ConstantParam.of(0f)).get2D(1f, 2f, 0), 0f);
		assertEquals(6f, new ScaleDomain(x, ConstantParam.of(2f), ConstantParam.of(9f)).get(3f, 2f, 1f, 0), 0f);
		// 90 degrees about z, column-major: the point (x, y) is sampled at (-y, x)
		final Mat4x4 rz = new Mat4x4(0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
		// (3, 2) is sampled at (-2, 3), whose x is -2.
		assertEquals(-2f, new RotateDomain(x, rz).get(3f, 2f, 0f, 0), 0f);
		// warping x by itself at offset 1 scaled by 0.5 samples at x + 0.5 * (x + 1)
		assertEquals(3.5f, new Warp(x, Vec3.AXIS_X, Vec3.ZERO, Vec3.ZERO, new Vec3(0.5f, 0.5f, 0.5f)).get(2f, 0f, 0f, 0), 0f);
	}

	@Test
	public void randomHelpersAndFloodFill() {
		assertEquals(0.5f, Randomizer.randomVDC(1), 0f);
		assertEquals(0.75f, Randomizer.randomVDC(3), 0f);
		// The index's binary digits are mirrored about the point: 1 gives 0.1b = 0.5, 3 = 11b
		// gives 0.11b = 0.75, and 6 = 110b gives 0.011b = 0.375.
		assertEquals(0.375f, Randomizer.randomVDC(6), 0f);
		assertEquals(0x9BE17165, Hasher.hashFNV(0, 0));
		assertEquals((float) Math.exp(-4), Probability.poissonCDF(0, 4), 1e-7f);
		// With λ = 4, P(K ≤ 2) = e^-4 * (1 + 4 + 16/2) = 13 e^-4.
		assertEquals((float) (Math.exp(-4) * (1 + 4 + 8)), Probability.poissonCDF(2, 4), 1e-6f);
		int s = 42;
		for (int i = 0; i < 1000; i++) {
			// Each state is fed back as the next seed; every normalised step must lie in [0, 1).
			final float u = Randomizer.normalizeLCG(s = Randomizer.randomLCG(s));
			assertTrue(u >= 0f && u < 1f);
		}
		// seeds (>= 0.5) grow into neighbours reaching 0.2; 0.1 cells and the region beyond stay 0
		final float[][] src = {{0.6f, 0.3f, 0.1f, 0.3f}, {0.1f, 0.3f, 0.1f, 0.4f}};
		final FixedResolutionFunction source = new FixedResolutionFunction(4, 2, 1, 1, false, false) {
			@Override
			protected void fillBuffer() {
				this.fa[0][0] = src;
			}
		};
		// Worked through: the seed 0.6 at (0, 0) reaches 0.3 at (1, 0) and (1, 1). The 0.1 cells
		// block the way to column 3, so its 0.3 and 0.4 stay 0; 0.4 is below the 0.5 seed level.
		final FloodFillFunction fill = new FloodFillFunction(source, 0.2f, 0.5f);
		final float[] row0 = new float[4], row1 = new float[4];
		for (int i = 0; i < 4; i++) {
			row0[i] = fill.getExplicit2D(i, 0, 0);
			row1[i] = fill.getExplicit2D(i, 1, 0);
		}
		assertArrayEquals(new float[] {0.6f, 0.3f, 0f, 0f}, row0, 0f);
		assertArrayEquals(new float[] {0f, 0.3f, 0f, 0f}, row1, 0f);
		// The fractional coordinates (0.1, 0.2) fall in the first cell, which holds 0.6.
		assertEquals(0.6f, fill.get(0.1f, 0.2f, 0f, 0), 0f);
		// one seed in the last corner fills a winding path far longer than a call stack is deep:
		// rows of 0.3 joined by one gap in each wall row, at alternate ends
		final int size = 601;
		final FixedResolutionFunction path = new FixedResolutionFunction(size, size, 1, 1, false, false) {
			@Override
			protected void fillBuffer() {
				this.fa[0][0] = new float[size][size];
				for (int y = 0; y < size; y++) {
					// up counts rows from the last one. Even rows are fully open; in odd rows the
					// gap sits at column 0 when up / 2 is even (up = 1) and at column 600
					// otherwise (up = 3).
					final int up = size - 1 - y;
					if (up % 2 == 0)
						java.util.Arrays.fill(this.fa[0][0][y], 0.3f);
					else
						this.fa[0][0][y][up / 2 % 2 == 0 ? 0 : size - 1] = 0.3f;
				}
				// The seed starts the path at the end of the last row; about 301 open rows of 601
				// cells follow.
				this.fa[0][0][size - 1][size - 1] = 0.6f;
			}
		};
		// Row 0 has up = 600, so (0, 0) lies at the far end of the winding path.
		assertEquals(0.3f, new FloodFillFunction(path, 0.2f, 0.5f).getExplicit2D(0, 0, 0), 0f);
	}

	@Test
	public void imageReadsATextureAsAFunctionOfNormalizedCoordinates() throws Exception {
		final BufferedImage picture = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		picture.setRGB(0, 0, 0xFF0000);
		picture.setRGB(1, 1, 0x0000FF);
		final File file = File.createTempFile("image", ".png");
		// Removes the temporary file when the JVM exits.
		file.deleteOnExit();
		ImageIO.write(picture, "png", file);
		final Image image = new Image(new Stream(file.getPath()));
		assertEquals(2, image.getWidth());
		// Texture rows run from the bottom: the picture's top-left pixel is at y = 1.
		assertEquals(1f, image.get(0f, 1f, 0f, 0), 0f);
		// (0, 0) is the picture's bottom-left pixel, which is black.
		assertEquals(0f, image.get(0f, 0f, 0f, 0), 0f);
		// A layer past the last channel reads the last one (blue), and coordinates clamp at the edge.
		assertEquals(1f, image.get(1f, -1f, 0f, 7), 0f);
	}
}
