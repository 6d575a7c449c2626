/*
 * Builds and runs a separable image filter on the GPU. The constructor generates GLSL fragment
 * source for a horizontal pass and, when the filter size exceeds one, a vertical pass, then
 * compiles both with a full-screen quad vertex shader and keeps them for reuse. buildShaderSource
 * writes the shader frame, buildSampleCode emits the kernel taps, and the static helpers format
 * fetches, offsets, custom per-sample code and log-space sums. blur draws the quad through one
 * shared Framebuffer: with one pass straight into the output, with two passes from the source into
 * the temporary target and from there into the output. destroy releases whatever the constructor
 * managed to create.
 */
package com.ixledex.renderer.deferred;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.GLEnums;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.Shapes;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.texture.TextureLoader;

import java.io.IOException;

/**
 * General repeatable filter, usually used for convolve images
 */
public final class Filter implements IDestroyable {

	public static final String VERTEX_GL3_PREPENDER = "#version 130\n#define attribute in\n#define varying out\n#line 0\n";
	/**
	 * Fragment counterpart: varying becomes in, texture2D becomes texture, and gl_FragColor is
	 * redirected to a declared vec4 output.
	 */
	public static final String FRAGMENT_GL3_PREPENDER = "#version 130\n#define varying in\n#define texture2D texture\n#define gl_FragColor fragColor\nout vec4 fragColor;\n#line 0\n";

	/**
	 * Box averages filterSize equally weighted taps; gaussian weights taps from the
	 * MathFunc.pascal array and is forced to an odd size by the constructor.
	 */
	public enum Kernel {
		box, gaussian
	}

	private final Kernel kernel;
	private final int filterSize;
	/**
	 * Multisample count after clamping to 1..the maximum TextureLoader reports; any value above 1
	 * makes the first pass read a sampler2DMS and average all samples.
	 */
	private final int samples;

	/**
	 * A 2 by 2 quad starting at (-1,-1), spanning -1..1 on both axes, drawn once per pass.
	 */
	private final Batch quadBatch;
	private Framebuffer framebuffer;
	private Shader blurShader;
	/**
	 * Vertical pass; stays null unless filterSize exceeds 1 and both shaders loaded, which is what
	 * isRequireTmpRT reports.
	 */
	private Shader passShader;

	private ShaderUniform<Vec2> textureSizeUniform;
	private ShaderUniform<Vec2> passTextureSizeUniform;
	/**
	 * One Vec2 reused for both uniforms on every blur call, set to the source width and height.
	 */
	private final Vec2 textureSizeValue = new Vec2();

	/**
	 * @param igl
	 *            context to use
	 * @param kernel
	 *            Kernel type
	 * @param filterSize
	 *            filter size (box: final filter size, gaussian: used for convoluted filters (1 - no filter, 5 - 5x5
	 *            with gaussian kernel)
	 * @param samples
	 *            count of multisamples for multi-sampled textures (default for non-multisampled textures is 1)
	 * @param components
	 *            count of float components in one sample (allowed values 1..4)
	 */
	public Filter(final IGL igl, final Kernel kernel, final int filterSize, final int samples, final int components) {
		this(igl, kernel, filterSize, samples, components, null);
	}

	/**
	 * @param igl
	 *            context to use
	 * @param kernel
	 *            Kernel type
	 * @param filterSize
	 *            filter size (box: final filter size, gaussian: used for convoluted filters (1 - no filter, 5 - 5x5
	 *            with gaussian kernel)
	 * @param samples
	 *            count of multisamples for multi-sampled textures (default for non-multisampled textures is 1)
	 * @param components
	 *            count of float components in one sample (allowed values 1..4)
	 * @param code
	 *            optional GLSL snippet applied to each fetched sample of the first pass; #SAMPLE# is replaced by the
	 *            fetch and #OUT# by the result variable
	 */
	public Filter(final IGL igl, final Kernel kernel, final int filterSize, final int samples, final int components,
			final String code) {
		this(igl, kernel, filterSize, samples, components, false, code);
	}

	/**
	 * @param igl
	 *            context to use
	 * @param kernel
	 *            Kernel type
	 * @param filterSize
	 *            filter size (box: final filter size, gaussian: used for convoluted filters (1 - no filter, 5 - 5x5
	 *            with gaussian kernel)
	 * @param samples
	 *            count of multisamples for multi-sampled textures (default for non-multisampled textures is 1)
	 * @param components
	 *            count of float components in one sample (allowed values 1..4)
	 * @param symmetric
	 *            if true - samples are accumulated in log space (log-sum-exp); ignored for filter size 1
	 * @param code
	 *            optional GLSL snippet applied to each fetched sample of the first pass; #SAMPLE# is replaced by the
	 *            fetch and #OUT# by the result variable
	 */
	public Filter(final IGL igl, final Kernel kernel, int filterSize, final int samples, final int components,
			boolean symmetric, final String code) {

		// Gaussian taps are centered on the pixel, so an even size grows by one, e.g. 4 becomes 5.
		if (kernel == Kernel.gaussian && (filterSize & 1) == 0) {
			// size must be odd
			filterSize++;
		}

		// A single tap has nothing to combine, so log-space accumulation is switched off.
		if (filterSize == 1) {
			symmetric = false;
		}

		this.samples = MathFunc.clamp(samples, 1, TextureLoader.getMaxSamples(igl));
		this.kernel = kernel;
		this.filterSize = filterSize;

		this.quadBatch = Batch.newPersistent();
		Shapes.createQuadZ(this.quadBatch, 2, 2, 0, 0, new Vec3(-1, -1, 0), false, null);

		ShaderType shaderType;

		switch (components) {
		case 1:
			shaderType = ShaderType.Float;
			break;
		case 2:
			shaderType = ShaderType.vec2;
			break;
		case 3:
			shaderType = ShaderType.vec3;
			break;
		case 4:
			shaderType = ShaderType.vec4;
			break;
		default:
			throw new IllegalArgumentException();
		}

		String sourceVert, sourceFrag;
		// The GLSL 1.30 headers are added whenever samples exceed 1 or the reported GLSL version
		// is at least 130; sampler2DMS and texelFetch are not available in older GLSL.
		final boolean glsl3 = !(this.samples <= 1 && IxleDex.get().getGlslVersion() < 130);
		try {
			sourceVert = (glsl3 ? VERTEX_GL3_PREPENDER : "") + "#line 0\n"
					+ Stream.streamToString(new Stream("/com/ixledex/renderer/deferred/screenQuad.vsh"));
			sourceFrag = (glsl3 ? FRAGMENT_GL3_PREPENDER : "")
					+ buildShaderSource(shaderType, code, true, symmetric);
		} catch (final IOException e) {
			// On a missing shader resource the constructor returns early with blurShader null, so
			// isInitialized reports false and blur throws IllegalStateException.
			Log.printStack(e);
			return;
		}

		final Shader first = new Shader(null, sourceVert, sourceFrag);

		// The uniform is attached before load so the compiled program can resolve textureSize.
		this.textureSizeUniform = new ShaderUniform<Vec2>("textureSize", ShaderType.vec2);
		first.getState().addUniform(this.textureSizeUniform);

		if (!first.load(igl)) {
			first.unload(igl);
			return;
		}
		// After a successful load the source strings are no longer needed here and are dropped
		// from the shader.
		first.setVertexCode(null);
		first.setFragmentCode(null);

		final boolean isConvolve = this.filterSize > 1;
		Shader second = null;
		if (isConvolve) {
			// Reuses the vertex source; generated with horizontal false, so it samples a plain
			// sampler2D along y and never receives the custom code.
			second = new Shader(null, sourceVert, (glsl3 ? FRAGMENT_GL3_PREPENDER : "")
					+ buildShaderSource(shaderType, code, false, symmetric));
			this.passTextureSizeUniform = new ShaderUniform<Vec2>("textureSize", ShaderType.vec2);
			second.getState().addUniform(this.passTextureSizeUniform);
			if (!second.load(igl)) {
				first.unload(igl);
				second.unload(igl);
				return;
			}
			first.setVertexCode(null);
			second.setFragmentCode(null);
		}

		// Shaders are stored only after every required load succeeded, so a half-built filter
		// never looks initialized.
		this.blurShader = first;
		if (isConvolve) {
			this.passShader = second;
		}
		this.framebuffer = new Framebuffer();
	}

	/**
	 * Wraps the taps from buildSampleCode in a complete fragment main: uniforms, uvStep of one
	 * texel along the pass direction, and a final write that pads a Float, vec2 or vec3 result to
	 * vec4 with zeros. Multisample resolve happens only in the horizontal pass; the vertical pass
	 * reads the already resolved temporary target.
	 */
	private final String buildShaderSource(final ShaderType shaderType, final String code, final boolean horizontal,
			final boolean symmetric) {
		String source = "";

		String outVar = "blur";
		switch (shaderType) {
		case Float:
			outVar = "vec4(blur, 0.0, 0.0, 0.0)";
			break;
		case vec2:
			outVar = "vec4(blur, 0.0, 0.0)";
			break;
		case vec3:
			outVar = "vec4(blur, 0.0)";
			break;
		default:
			break;
		}

		// Multisampled sources need the ARB_texture_multisample extension and a sampler2DMS; every
		// other case uses sampler2D.
		source += (horizontal && this.samples > 1 ? "#extension GL_ARB_texture_multisample : enable\nuniform sampler2DMS srcImage;\n"
				: "uniform sampler2D srcImage;\n")
				+ "uniform vec2 textureSize;\nvarying vec2 vUv;\nvoid main() {\n"
				+ (horizontal ? "\tvec2 uvStep = vec2(1.0 / textureSize.x, 0.0);\n"
						: "\tvec2 uvStep = vec2(0.0, 1.0 / textureSize.y);\n");

		if (horizontal && this.samples > 1) {
			// Without spatial filtering the samples are unrolled, one fetch per sample index, then
			// scaled by the reciprocal, e.g. 4 samples give blur *= 0.25.
			if (this.filterSize == 1) {
				source += "\t" + shaderType + " blur = " + shaderType + "(0.0);\n";
				for (int i = 0; i < this.samples; ++i) {
					source += buildSampleCode(shaderType, (horizontal ? code : null), Integer.toString(i), symmetric);
				}
				source += "\tblur *= " + new Float(1 / new Float(this.samples)) + ";\n\tgl_FragColor = " + outVar
						+ ";\n}\n";
			} else {
				// With a kernel the taps are emitted once inside a GLSL loop over sampleId; each
				// iteration filters one sample plane into its own blur, and the sum is averaged
				// after the loop.
				source += "\t" + shaderType + " blurSum = " + shaderType + "(0.0);\nfor(int sampleId = 0; sampleId < "
						+ this.samples
						+ "; sampleId++) {\n\t" + shaderType + " blur = " + shaderType + "(0.0);\n"
						+ buildSampleCode(shaderType, (horizontal ? code : null), "sampleId", symmetric)
						+ "\tblurSum += blur;\n} " + shaderType + " blur = blurSum * "
						+ new Float(1 / new Float(this.samples)) + ";\n\tgl_FragColor = " + outVar + ";\n}\n";
			}
		} else {
			// Single-sample sources fetch with texture2D and need no averaging over samples.
			source += "\t" + shaderType + " blur = " + shaderType + "(0.0);\n"
					+ buildSampleCode(shaderType, (horizontal ? code : null), null, symmetric) + "\tgl_FragColor = "
					+ outVar + ";\n}\n";
		}

		return source;
	}

	/**
	 * Emits the GLSL statements that fill blur for one sample plane; a non-null sampleId selects
	 * texelFetch, null selects texture2D. The result is a weighted sum or, when symmetric, a
	 * log-sum-exp that ends as the log of the weighted sum of exp(sample).
	 */
	private final String buildSampleCode(final ShaderType shaderType, final String code, final String sampleId,
			final boolean symmetric) {
		String source = "";

		if (this.filterSize == 1) {
			final String sample = fetchSample("vUv", sampleId);
			source += injectSample(sample, "\tblur += #SAMPLE#;\n", shaderType, code);
		} else {
			switch (this.kernel) {
			case box:
				// The walk starts half the window to the left, e.g. size 5 writes vUv - 2.0 *
				// uvStep and then takes five taps at -2..+2 texels.
				source += "\tvec2 blurUv = vUv - " + (this.filterSize - 1) * 0.5f + " * uvStep;\n";
				// The first two taps seed blur = log(w*exp(s1) + w*exp(s2)); each further tap adds
				// w*exp(s) inside the log, giving the log of the box mean of exp(sample).
				if (symmetric) {
					source += "\tfloat weight = " + 1f / this.filterSize + ";\n";

					String sample = fetchSample("blurUv", sampleId);
					source += injectSample(sample, "\t" + shaderType + " sample1 = #SAMPLE#;\n",
							shaderType, code) + "\tblurUv += uvStep;\n";
					sample = fetchSample("blurUv", sampleId);
					source += injectSample(sample, "\t" + shaderType + " sample2 = #SAMPLE#;\n",
							shaderType, code) + "\tblurUv += uvStep;\n\tblur = "
							+ logSumExpr("weight", "sample1", "weight", "sample2") + ";\n";

					for (int i = 2; i < this.filterSize; ++i) {
						sample = fetchSample("blurUv", sampleId);
						source += injectSample(sample, "\tblur = "
								+ logSumExpr("1.0", "blur", "weight", "#SAMPLE#") + ";\n",
								shaderType, code) + "\tblurUv += uvStep;\n";
					}
				} else {
					for (int i = 0; i < this.filterSize; ++i) {
						final String sample = fetchSample("blurUv", sampleId);
						source += injectSample(sample, "\tblur += #SAMPLE#;\n", shaderType,
								code)
								+ "\tblurUv += uvStep;\n";
					}
					// Sums first and scales once at the end, e.g. size 5 multiplies by 0.2.
					source += "\tblur *= " + 1f / this.filterSize + ";\n";
				}
				break;
			case gaussian:
				// Taps on one side including the center, e.g. size 9 gives half 5 with offsets
				// 0..4.
				final int half = 1 + (this.filterSize - 1) / 2;

				float[] rowOffset = new float[half];
				float[] rowWeight = new float[half];
				int index = 0;
				int[] pascal = MathFunc.pascal(this.filterSize);
				final int pascalSum = MathFunc.sum(pascal);

				// Reads pascal from index half-1 down to 0, so rowWeight[0], the center tap, takes
				// pascal[half-1] and each further offset takes the entry one step lower; every
				// weight is divided by the sum of the whole array.
				for (int i = half - 1; i >= 0; --i) {
					final float weight = pascal[i] / (float) pascalSum;
					rowOffset[index] = index;
					rowWeight[index] = weight;
					++index;
				}

				// Tap merging only applies to plain weighted sums fetched with texture2D;
				// log-space sums, custom per-sample code and texelFetch all read each texel
				// individually.
				final boolean offsetIndices = !symmetric && code == null && sampleId == null;

				if (offsetIndices) {
					// offseting indices to get 5 sampler to represent 9 column kernel
					final int filterRed = (this.filterSize - 1) / 2;
					final int newSize = 1 + filterRed / 2 + filterRed % 2;

					float[] newOffset = new float[newSize];
					float[] newWeight = new float[newSize];

					newOffset[0] = rowOffset[0];
					newWeight[0] = rowWeight[0];

					for (int src = 1; src < newSize; ++src) {
						final int index1 = (src - 1) * 2 + 1;
						final int index2 = index1 + 1;

						// An odd count of outer taps leaves the last one without a partner, so it
						// is copied unchanged.
						if (index2 >= half) {
							newOffset[src] = rowOffset[index1];
							newWeight[src] = rowWeight[index1];
						} else {
							final float offset1 = rowOffset[index1], offset2 = rowOffset[index2];
							final float weight1 = rowWeight[index1], weight2 = rowWeight[index2];
							final float sumWeight = weight1 + weight2;

							newOffset[src] = (offset1 * weight1 + offset2 * weight2) / sumWeight;
							newWeight[src] = sumWeight;
						}
					}

					rowOffset = newOffset;
					rowWeight = newWeight;
					index = newSize;
				}

				if (symmetric) {
					// mirror the half kernel so both sides are fetched explicitly
					float[] newOffset = new float[2 * index - 1];
					float[] newWeight = new float[newOffset.length];

					int newIndex = 0;
					for (int i = index - 1; i > 0; --i) {
						newOffset[newIndex] = -rowOffset[i];
						newWeight[newIndex] = rowWeight[i];
						++newIndex;
					}

					System.arraycopy(rowOffset, 0, newOffset, index - 1, index);
					System.arraycopy(rowWeight, 0, newWeight, index - 1, index);

					rowOffset = newOffset;
					rowWeight = newWeight;
					index = newOffset.length;

					// Merging never runs on this path, so offsets are whole texels written as
					// integers; the first two taps seed the log-sum-exp and each further tap is
					// folded in with weight 1.0 on the running blur.
					String sample = fetchSample("vUv + " + offsetPrefix(rowOffset[0], !offsetIndices) + "uvStep",
							sampleId);
					source += injectSample(sample, "\t" + shaderType + " sample1 = #SAMPLE#;\n",
							shaderType, code);

					sample = fetchSample("vUv + " + offsetPrefix(rowOffset[1], !offsetIndices) + "uvStep",
							sampleId);
					source += injectSample(sample, "\t" + shaderType + " sample2 = #SAMPLE#;\n",
							shaderType, code) + "\tblur = "
							+ logSumExpr(Float.toString(rowWeight[0]), "sample1", Float.toString(rowWeight[1]),
									"sample2")
							+ ";\n";

					for (int i = 2; i < index; ++i) {
						sample = fetchSample("vUv + " + offsetPrefix(rowOffset[i], !offsetIndices) + "uvStep",
								sampleId);
						source += injectSample(sample, "\tblur = "
								+ logSumExpr("1.0", "blur", Float.toString(rowWeight[i]), "#SAMPLE#") + ";\n",
								shaderType, code);
					}

				} else {

					// Left taps from the outermost inward, then the center, then right taps
					// outward; both sides use the same weights, so the kernel is symmetric around
					// vUv.
					for (int i = index - 1; i > 0; --i) {
						final String sample = fetchSample("vUv - " + offsetPrefix(rowOffset[i], !offsetIndices)
								+ "uvStep", sampleId);
						source += injectSample(sample,
								"\tblur += #SAMPLE# * " + rowWeight[i] + ";\n", shaderType,
								code);
					}

					{
						final String sample = fetchSample("vUv", sampleId);
						source += injectSample(sample, "\tblur += #SAMPLE# * " + rowWeight[0] + ";\n",
								shaderType, code);
					}

					for (int i = 1; i < index; ++i) {
						final String sample = fetchSample("vUv + " + offsetPrefix(rowOffset[i], !offsetIndices)
								+ "uvStep", sampleId);
						source += injectSample(sample, "\tblur += #SAMPLE# * " + rowWeight[i] + ";\n",
								shaderType, code);
					}
				}

				break;
			default:
				break;
			}
		}

		return source;
	}

	/**
	 * Formats an offset as a multiplier of uvStep, e.g. 2.0 gives "2 * " when intOffset is set and
	 * a merged 1.5 gives "1.5 * "; zero gives an empty string.
	 */
	private static String offsetPrefix(final float value, final boolean intOffset) {
		if (value == 0) {
			return "";
		}
		return intOffset ? ((int) value) + " * " : value + " * ";
	}

	/**
	 * texelFetch takes integer texel coordinates, so the normalized position is scaled by
	 * textureSize and truncated by ivec2; texture2D takes the normalized position directly.
	 */
	private static String fetchSample(final String pos, final String sampleId) {
		return sampleId != null ? "texelFetch(srcImage, ivec2((" + pos + ") * textureSize), " + sampleId + ")"
				: "texture2D(srcImage, " + pos + ")";
	}

	/**
	 * Without custom code, Float, vec2 and vec3 wrap the vec4 fetch in a constructor of that type
	 * to cut it to the component count, and vec4 uses the fetch as is. With custom code the
	 * snippet runs in its own block, so blurSample can be declared again for every tap.
	 */
	private final static String injectSample(final String fetchSample, final String sampleTemplate,
			final ShaderType type, final String customCode) {
		if (customCode != null) {
			// Only the first #SAMPLE# and #OUT# in the snippet are replaced; the template then
			// reads blurSample instead of the raw fetch.
			return "\t{\n\t" + type + " blurSample;\n\t"
					+ customCode.replaceFirst("#SAMPLE#", fetchSample).replaceFirst("#OUT#", "blurSample") + "\n"
					+ sampleTemplate.replace("#SAMPLE#", "blurSample") + "\t}\n";
		} else {
			switch (type) {
			case Float:
			case vec2:
			case vec3:
				return sampleTemplate.replace("#SAMPLE#", type + "(" + fetchSample + ")");
			default:
			}
			return sampleTemplate.replace("#SAMPLE#", fetchSample);
		}
	}

	/**
	 * Builds f1 + log(wExp + wExp2 * exp(f2 - f1)), which equals log(wExp*exp(f1) +
	 * wExp2*exp(f2)); factoring out exp(f1) leaves only the difference f2 - f1 inside exp.
	 */
	private final static String logSumExpr(final String wExp, final String f1, final String wExp2, final String f2) {
		return "(" + f1 + " + log(" + wExp + " + (" + wExp2 + " * exp(" + f2 + " - " + f1 + "))))";
	}

	/**
	 * @return true, if filter is initialized
	 */
	public final boolean isInitialized() {
		// Set only at the end of a constructor run in which every needed shader loaded.
		return this.blurShader != null;
	}

	/**
	 * @return gets filter kernel
	 */
	public final Kernel getFilter() {
		return this.kernel;
	}

	/**
	 * @return gets filter size (spatial extend)
	 */
	public final int getFilterSize() {
		return this.filterSize;
	}

	/**
	 * @return true, if filter must use additional temp renderTarget
	 */
	public final boolean isRequireTmpRT() {
		// True exactly when the vertical pass was compiled, so blur renders through tmpRT.
		return this.passShader != null;
	}

	/**
	 * Blurs render target into output render target
	 * 
	 * @param api
	 *            context
	 * @param srcRT
	 *            input renderTarget
	 * @param tmpRT
	 *            temp renderTarget (must be not null if isRequireTmpRT() is true)
	 * @param outRT
	 *            output renderTarget
	 */
	public final void blur(final IGLApi api, final RenderTarget srcRT, final RenderTarget tmpRT, final RenderTarget outRT) {
		final IGL igl = api.getGL();
		final int width = srcRT.getWidth(), height = srcRT.getHeight();

		// Every target must match the source size, because one textureSize uniform and one
		// viewport serve all passes.
		if (width != outRT.getWidth() || height != outRT.getHeight()) {
			throw new IllegalArgumentException();
		}

		// tmpRT is only read when a second pass exists, so it may be null otherwise.
		if (isRequireTmpRT() && (width != tmpRT.getWidth() || height != tmpRT.getHeight())) {
			throw new IllegalArgumentException();
		}

		if (!this.isInitialized()) {
			throw new IllegalStateException();
		}

		Renderer renderer = IxleDex.get().getRenderer();
		renderer.start(api);
		renderer.setRenderState(RenderState.RENDERSTATE_DEPTH_NOTEST_NOWRITE);

		// Both passes read this same Vec2, the base for uvStep and for texelFetch coordinates.
		this.textureSizeUniform.setValue(this.textureSizeValue.set(width, height));

		if (this.passShader == null) {
			// Single pass: the source is filtered straight into outRT.
			this.framebuffer.attach(igl, outRT, GLEnums.Attachment.Color0);
			if (!this.framebuffer.init(igl, width, height)) {
				throw new IllegalStateException();
			}

			this.framebuffer.start(igl);
			igl.glViewport(0, 0, width, height);

			srcRT.getTexture().bind(igl);
			renderer.render(this.quadBatch, null, this.blurShader, 1);
			srcRT.getTexture().unbind(igl);

			this.framebuffer.dettach(igl, GLEnums.Attachment.Color0);
			this.framebuffer.end(igl);
		} else {

			this.passTextureSizeUniform.setValue(this.textureSizeValue);

			// First pass: horizontal filtering, plus any multisample resolve, from srcRT into
			// tmpRT.
			this.framebuffer.attach(igl, tmpRT, GLEnums.Attachment.Color0);
			if (!this.framebuffer.init(igl, width, height)) {
				throw new IllegalStateException();
			}

			this.framebuffer.start(igl);
			igl.glViewport(0, 0, width, height);

			srcRT.getTexture().bind(igl);
			renderer.render(this.quadBatch, null, this.blurShader, 1);
			srcRT.getTexture().unbind(igl);

			this.framebuffer.end(igl);

			// ---2nd step blur

			this.framebuffer.attach(igl, outRT, GLEnums.Attachment.Color0);
			if (!this.framebuffer.init(igl, width, height)) {
				throw new IllegalStateException();
			}

			this.framebuffer.start(igl);

			tmpRT.getTexture().bind(igl);
			renderer.render(this.quadBatch, null, this.passShader, 1);
			tmpRT.getTexture().unbind(igl);

			this.framebuffer.dettach(igl, GLEnums.Attachment.Color0);
			this.framebuffer.end(igl);
		}

		// Puts back the default render state replaced at the start of blur.
		renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
		renderer.end();
	}

	/**
	 * Also handles an early return in the constructor: the batch always exists, and the
	 * framebuffer and shaders are released only if they were created.
	 */
	@Override
	public final void destroy(IGL igl) {
		this.quadBatch.free();
		this.quadBatch.destroy(igl);
		if (this.framebuffer != null) {
			this.framebuffer.destroy(igl);
		}
		if (this.blurShader != null) {
			this.blurShader.unload(igl);
		}
		if (this.passShader != null) {
			this.passShader.unload(igl);
		}
	}

}
