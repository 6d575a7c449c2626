package app.render;

import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ParserUtils;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Transform;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Data holders and array parsers used while reading Collada documents.
 */
final class ColladaSchema {

	static enum InputSemantic {
		POSITION, VERTEX, TEXCOORD, NORMAL, COLOR, JOINT, WEIGHT, INV_BIND_MATRIX, INPUT, OUTPUT, INTERPOLATION, MORPH_TARGET, MORPH_WEIGHT, UNKNOWN;

		/**
		 * Unknown semantics, including null, map to UNKNOWN instead of failing, so unsupported
		 * inputs are carried along rather than aborting the parse.
		 */
		static InputSemantic parse(final String semantic) {
			try {
				return valueOf(semantic);
			} catch (final Throwable e) {
				return UNKNOWN;
			}
		}
	}

	static enum ColladaTag {
		COLLADA, asset, contributor, authoring_tool, library_images, image, library_animations, animation, sampler, channel, library_materials, material, instance_effect, library_effects, effect, profile_COMMON, newparam, surface, sampler2D, technique, phong, blinn, lambert, emission, ambient, diffuse, specular, shininess, transparent, transparency, extra, bump, library_geometries, geometry, mesh, technique_common, accessor, param, vertices, polylist, input, vcount, p, v, triangles, polygons, library_controllers, controller, morph, targets, skin, IDREF_array, Name_array, bind_shape_matrix, joints, vertex_weights, library_nodes, library_visual_scenes, visual_scene, node, translate, rotate, scale, matrix, instance_node, instance_geometry, bind_material, instance_material, bind_vertex_input, instance_controller, texture, source, init_from, Float, color, float_array;

		/**
		 * "float" cannot be a constant name, so it maps to Float. Any other unknown element yields
		 * null, and callers must not pass null.
		 */
		static ColladaTag parse(final String element) {
			try {
				return valueOf(element);
			} catch (final Throwable e) {
				if (element.equals("float")) {
					return ColladaTag.Float;
				}
				return null;
			}
		}
	}

	static enum ColladaAttribute {
		id, name, type, url, material, count, stride, sid, semantic, source, offset, set, input_semantic, input_set, texture, texcoord, symbol, target, version, opaque
	}

	/** The part of an animation target after its last dot, e.g. X in "node/translate.X". */
	static enum ChannelField {

		ALL, X, Y, Z, ANGLE, UNKNOW;

		/**
		 * A missing field means the value applies to all axes. Unrecognised names become
		 * UNKNOW.
		 */
		static ChannelField parse(final String axis) {
			if (axis == null) {
				return ALL;
			}
			try {
				return ChannelField.valueOf(axis);
			} catch (final Throwable e) {
				return UNKNOW;
			}
		}
	}

	static final class ImageEntry {

		String id;
		String path;
	}

	static final class MaterialEntry {

		String id;
		String name;
		/** The effect, from instance_effect. */
		String url;
		MaterialStandard material;
	}

	static final class EffectParam {

		String sid;
		/** A sampler's source: the sid of the surface param. */
		String ref;
		/** A surface's init_from: an image id. */
		String image;
	}

	static final class EffectEntry {

		String id;
		final MaterialStandard standard = new MaterialStandard();
		final Array<EffectParam> params = new Array<>();
		String diffuseTexture;
		String diffuseTexCoord;
		String specularTexture;
		String bumpTexture;
		/** 1 A_ONE, 2 RGB_ZERO, 3 A_ZERO, 4 RGB_ONE; null when not given. */
		Integer opaqueMode;
		Float transparency = null;
		Color4 transparentColor = null;

		/**
		 * Neither value set gives 1. For example, transparency 0.5 and alpha 0.8 give 0.4.
		 */
		final float getShininessFactor() {
			float shiniess = 1f;
			if (transparency != null) {
				shiniess *= transparency;
			}
			if (transparentColor != null) {
				shiniess *= transparentColor.a;
			}
			return shiniess;
		}

		/**
		 * The colour counts as the mean of r, g and b. For example, transparency 2 with (0.3, 0.6,
		 * 0.9) gives 1.2.
		 */
		final float getSpecularFactor() {
			float specular = 1f;
			if (transparency != null) {
				specular *= transparency;
			}
			if (transparentColor != null) {
				specular *= (transparentColor.r + transparentColor.g + transparentColor.b) / 3f;
			}
			return specular;
		}
	}

	static final class GeometryEntry {

		String id;
		String name;
		final Array<SourceEntry> sources = new Array<>();
		VertexSource vertices;
		final Array<PrimitiveBase> primitives = new Array<>();
		/** Material symbol of each geometry group of mesh, by group index. */
		final HashMap<Integer, String> materialMap = new HashMap<>();
		Mesh mesh = null;
		boolean hasSkin;
	}

	static final class VertexSource {

		String id;
		final Array<InputRef> inputs = new Array<>();
	}

	static final class InputRef {

		InputSemantic semantic = InputSemantic.UNKNOWN;

		String source;
		int offset;
		int set;
	}

	static final class SourceEntry {

		String id;
		SourceAccessor accessor;
		SourceData data;

		/**
		 * A zero stride or count would make the accessor unusable for indexing, so such sources are
		 * rejected.
		 */
		final boolean isValid() {
			return (data != null) && (accessor != null) && (accessor.stride != 0) && (accessor.count != 0);
		}
	}

	static final class SourceAccessor {

		int stride;
		int count;

		final Array<AccessorParam> params = new Array<>();
	}

	static final class AccessorParam {

	}

	static final class SourceData {

		final ColladaTag tag;
		int count;

		FloatArrayParser floats;
		StringArrayParser names;

		SourceData(final ColladaTag tag) {
			this.tag = tag;
		}
	}

	/** The index stride of inputs: one index per distinct offset, so the largest offset plus one. */
	static int stride(final Array<InputRef> inputs) {
		int max = -1;
		for (final InputRef input : inputs) {
			max = Math.max(max, input.offset);
		}
		return max + 1;
	}

	static int sum(final IntArrayParser counts) {
		int length = 0;
		for (final int count : counts.getInts()) {
			length += count;
		}
		return length;
	}

	abstract static class PrimitiveBase {

		String material;
		int count;
		final Array<InputRef> inputs = new Array<>();
		IntArrayParser vcount;
		ArrayParser indices;

		/** Sizes the index buffer once; a no-op if already built or if the size is not yet known. */
		abstract void createIndices();

		final int getStride() {
			return stride(inputs);
		}

		boolean hasData() {
			return (indices != null) && (indices.length > 0);
		}
	}

	static final class PolylistPrimitive extends PrimitiveBase {

		/**
		 * Sum of per-polygon vertex counts times indices per vertex. For example, vcount [3, 4]
		 * with 3 offsets gives 21.
		 */
		final void createIndices() {
			if (indices == null && vcount != null) {
				indices = new IntArrayParser(sum(vcount) * getStride());
			}
		}

		final boolean hasData() {
			return vcount != null && super.hasData();
		}
	}

	static final class TrianglesPrimitive extends PrimitiveBase {

		/**
		 * Three vertices per triangle. For example, 4 triangles with 2 offsets give 24 ints. A zero
		 * count leaves indices null, so hasData stays false.
		 */
		final void createIndices() {
			final int length;
			if (indices == null && (length = count * 3 * getStride()) > 0) {
				indices = new IntArrayParser(length);
			}
		}
	}

	static final class PolygonsPrimitive extends PrimitiveBase {

		/**
		 * One row per polygon (each p element). Row widths are predicted in begin and corrected in
		 * end.
		 */
		final void createIndices() {
			if (indices == null && count > 0) {
				indices = new IntMatrixParser(count, getStride());
			}
		}
	}

	static final class ControllerEntry {

		String id;
		Skin skin;
		Morph morph;

		final boolean hasSkin() {
			// A skin without parsed vertex weights is treated as absent.
			return skin != null && skin.weights != null;
		}

		final boolean hasMorph() {
			return morph != null;
		}
	}

	static final class Skin {

		String source;
		FloatArrayParser bindShape;
		final Array<InputRef> inputs = new Array<>();
		final Array<SourceEntry> sources = new Array<>();
		JointWeights weights;
	}

	static final class Morph {

		String source;
		final Array<InputRef> inputs = new Array<>();
		final Array<SourceEntry> sources = new Array<>();
	}

	static final class JointWeights {

		int count;
		final Array<InputRef> inputs = new Array<>();
		IntArrayParser vcount;
		ArrayParser v;

		/**
		 * Sizes the buffer once. It is a no-op if already built or if counts are not yet known.
		 * For example, counts [2, 3] with 2 offsets reserve 10 ints.
		 */
		final void createIndices() {
			if (v == null && vcount != null) {
				v = new IntArrayParser(sum(vcount) * stride(inputs));
			}
		}

		/**
		 * Weights are usable only once counts are read and the buffer is non-empty.
		 */
		final boolean hasData() {
			return vcount != null && v != null && v.length > 0;
		}
	}

	static final class JointBinding {

		/** The JOINT source: joint names. */
		final SourceEntry joint;
		/** The INV_BIND_MATRIX source: 16 floats per joint. */
		final SourceEntry invBind;

		JointBinding(final SourceEntry joint, final SourceEntry invBind) {
			this.joint = joint;
			this.invBind = invBind;
		}
	}

	static final class SkeletonBinding {

		/**
		 * Array type of the joint names, which decides whether they name nodes by id or sid.
		 */
		final ColladaTag tag;

		/**
		 * The bind pose.
		 */
		final JointMotion motion;

		/**
		 * The names of all joints.
		 */
		private String[] jointNames;

		/**
		 * The number of joints.
		 */
		final int jointCount;

		/**
		 * One static node transformation per joint.
		 */
		final Transform[] poseTransforms;

		/**
		 * One animated node key frame per joint.
		 */
		final KeyFrame<Transform>[] poseFrames;

		/**
		 * poseTransforms and poseFrames start empty, one slot per joint, and are filled by index.
		 */
		@SuppressWarnings("unchecked")
		SkeletonBinding(final JointMotion motion, final String[] jointNames, final ColladaTag tag) {
			this.tag = tag;
			this.motion = motion;
			this.jointNames = jointNames;
			this.jointCount = jointNames.length;
			poseTransforms = new Transform[jointCount];
			poseFrames = new KeyFrame[jointCount];
		}

		/**
		 * Returns -1 when the joint is not listed.
		 */
		final int indexOfJoint(final String joint) {
			for (int i = 0; i < jointNames.length; i++) {
				if (jointNames[i].equals(joint)) {
					return i;
				}
			}
			return -1;
		}
	}

	static final class AnimationEntry {

		final Array<SourceEntry> sources = new Array<>();
		final Array<AnimationSampler> samplers = new Array<>();
		final Array<AnimationTarget> targets = new Array<>();
	}

	static final class AnimationSampler {

		String id;
		InputRef input;
		InputRef output;
	}

	/** A channel: its sampler (source) drives target, "nodeId/transformSid.field". */
	static final class AnimationTarget {

		String source;
		String target;

		final String nodeId() {
			final int slash = target.indexOf('/');
			return slash >= 0 ? target.substring(0, slash) : target;
		}

		/** The text after the last dot of the last path part, null without one. */
		final String getField() {
			final int dot = target.lastIndexOf('.');
			return dot > target.lastIndexOf('/') ? target.substring(dot + 1) : null;
		}
	}

	static final class TransformOp {

		/** Ordinal of the ColladaTag: translate, rotate, scale or matrix. */
		final int type;
		final float[] values;
		final String sid;

		TransformOp(final int type, final float[] values, final String sid) {
			this.type = type;
			this.values = values;
			this.sid = sid;
		}
	}

	static final class InstanceNodeRef {

		String url;
	}

	static final class InstanceRef {

		String url;
		final Array<BindEntry> bindings = new Array<>();

		/**
		 * Assumes at least one binding has been added.
		 */
		final BindEntry lastBinding() {
			return bindings.get(bindings.size() - 1);
		}
	}

	/** An instance_material: the material target bound to a geometry's material symbol. */
	static final class BindEntry {

		String symbol;
		String target;
		final Array<BindParam> params = new Array<>();
	}

	/** A bind_vertex_input: the texcoord set (index) read for an effect's texcoord semantic. */
	static final class BindParam {

		String semantic;
		int index;
	}

	static final class SceneNode {

		String id;
		String sid;
		String name;
		String type;
		/** sid of the transform element being read, taken by addTransform. */
		String transformSid;

		final Array<TransformOp> transforms = new Array<>();
		final Array<SceneNode> children = new Array<>();
		final Array<InstanceRef> instanceGeometries = new Array<>();
		InstanceRef instanceController;
		InstanceNodeRef instanceNode;

		final void addTransform(final int type, final float[] values) {
			transforms.add(new TransformOp(type, values, transformSid));
		}

		/** The transform whose sid is the given one, null if none or sid is null. */
		final TransformOp findTransformOp(final String sid) {
			for (final TransformOp op : transforms) {
				if (sid != null && sid.equals(op.sid)) {
					return op;
				}
			}
			return null;
		}

		final boolean hasInstanceGeometries() {
			return (!instanceGeometries.isEmpty());
		}

		/**
		 * Assumes at least one instance geometry has been added.
		 */
		final InstanceRef lastInstanceGeometry() {
			return instanceGeometries.get(instanceGeometries.size() - 1);
		}

		final boolean hasInstanceNode() {
			return instanceNode != null;
		}

		final boolean isJoint() {
			return ((type != null) && (type.equals("JOINT")));
		}

		final String displayName() {
			return (name != null) ? name : id;
		}

		/**
		 * IDREF arrays refer to joints by id, and Name arrays by sid.
		 */
		final String sidFor(final ColladaTag type) {
			switch (type) {
			case IDREF_array:
				return id;
			default:
				return sid;
			}
		}

		/**
		 * The fallback when sidFor gives null: the id for IDREF arrays, else the name, each falling
		 * back to the other field when null.
		 */
		final String nameFor(final ColladaTag type) {
			switch (type) {
			case IDREF_array:
				return (id != null) ? id : name;
			default:
				return (name != null) ? name : id;
			}
		}

		final String jointName(final ColladaTag type) {
			final String result = sidFor(type);
			return (result != null) ? result : nameFor(type);
		}
	}

	static abstract class ArrayParser {

		final Object data;
		protected int index = 0;
		int length;

		abstract void onToken(String token);

		private String pending = null;

		ArrayParser(final int length, final Object data) {
			this.length = length;
			this.data = data;
		}

		void begin() {

		}

		/**
		 * Text may arrive in chunks that split a token. A last token not followed by whitespace is
		 * held in pending and prefixed to the next chunk, so "1.2" then "5 3" parse as 1.25 and 3.
		 */
		final void append(final String buff) {
			String text = buff;
			if (pending != null) {
				text = pending + text;
				pending = null;
			}
			final StringTokenizer tokens = new StringTokenizer(text);
			while (tokens.hasMoreElements()) {
				final String token = tokens.nextToken();
				if (tokens.hasMoreElements() || " \t\n\r\f".contains(text.substring(text.length() - 1, text.length()))) {
					onToken(token);
				} else {
					pending = token;
					break;
				}
			}
		}

		/**
		 * The trailing newline forces any pending token out. Call this after the last chunk or
		 * that token is lost.
		 */
		void end() {
			append("\n");
		}

		/**
		 * Fewer tokens than the declared length is an error. Extra tokens overflow the array in
		 * onToken.
		 */
		protected Object getData() {
			if (length > index) {
				throw new RuntimeException("Uncomplete array");
			} else {
				return data;
			}
		}
	}

	static final class FloatArrayParser extends ArrayParser {

		FloatArrayParser(final int length) {
			super(length, new float[length]);
		}

		final void onToken(final String token) {
			((float[]) data)[index++] = ParserUtils.parseFloat(token);
		}

		final float[] getFloats() {
			return (float[]) getData();
		}
	}

	static final class StringArrayParser extends ArrayParser {

		StringArrayParser(final int length) {
			super(length, new String[length]);
		}

		final void onToken(final String token) {
			((String[]) data)[index++] = token;
		}

		protected final String[] getData() {
			return (String[]) super.getData();
		}
	}

	final static class IntArrayParser extends ArrayParser {

		IntArrayParser(final int length) {
			super(length, new int[length]);
		}

		final void onToken(final String token) {
			((int[]) data)[index++] = ParserUtils.parseInt(token);
		}

		final int[] getInts() {
			return (int[]) getData();
		}

	}

	static final class IntMatrixParser extends ArrayParser {

		private int rowIndex = 0;
		private int rowWidth;

		IntMatrixParser(final int length, final int rowWidth) {
			super(length, new int[length][]);
			this.rowWidth = rowWidth;
		}

		final void begin() {
			super.begin();
			// The first row guesses three vertices. Later rows guess the previous row's actual
			// length, which suits runs of equal-sized polygons.
			int lengthLast = rowIndex == 0 ? 3 * rowWidth : ((int[][]) data)[rowIndex - 1].length;
			((int[][]) data)[rowIndex] = new int[lengthLast];
			length = ((int[][]) data)[rowIndex].length;
			index = 0;
		}

		/**
		 * Complete only when every row from begin has also been ended.
		 */
		protected final Object getData() {
			final int[][] matrix = (int[][]) data;
			if (rowIndex != matrix.length) {
				throw new RuntimeException("Uncomplete array");
			}
			return matrix;
		}

		/**
		 * The pending token must be emitted before the row is trimmed to the tokens actually read.
		 * Each end closes exactly one row.
		 */
		final void end() {
			super.end();

			final int[][] matrix = (int[][]) data;
			if (index != length) {
				// Correct row length after using prediction.
				final int[] current = new int[index];
				System.arraycopy(matrix[rowIndex], 0, current, 0, current.length);
				matrix[rowIndex] = current;
				index = current.length;
				length = current.length;
			}
			rowIndex++;
		}

		final void onToken(final String token) {
			final int[][] matrix = (int[][]) data;
			// Grows by one vertex's worth of indices at a time, keeping the values already
			// read.
			if (index >= length) {
				// Grow the row when it is longer than predicted.
				final int[] current = new int[length + rowWidth];
				System.arraycopy(matrix[rowIndex], 0, current, 0, index);
				matrix[rowIndex] = current;
				length = current.length;
			}
			matrix[rowIndex][index++] = ParserUtils.parseInt(token);
		}

		final int[][] getInt2D() {
			return (int[][]) getData();
		}

	}

	private ColladaSchema() {
	}
}
