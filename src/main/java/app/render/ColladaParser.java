package app.render;

import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ParserUtils;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2i;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Data holders and array parsers used while reading Collada documents.
 */
final class ColladaParser {

	static enum SourceSemantic {
		POSITION, VERTEX, TEXCOORD, NORMAL, COLOR, JOINT, WEIGHT, INV_BIND_MATRIX, INPUT, OUTPUT, INTERPOLATION, MORPH_TARGET, MORPH_WEIGHT, UNKNOWN;

		/**
		 * Unknown semantics, including null, map to UNKNOWN instead of failing, so unsupported
		 * inputs are carried along rather than aborting the parse.
		 */
		static SourceSemantic parse(final String semantic) {
			try {
				return valueOf(semantic);
			} catch (final Throwable e) {
				return UNKNOWN;
			}
		}
	}

	static enum ElementType {
		COLLADA, asset, contributor, authoring_tool, library_images, image, library_animations, animation, sampler, channel, library_materials, material, instance_effect, library_effects, effect, profile_COMMON, newparam, surface, sampler2D, technique, phong, blinn, lambert, emission, ambient, diffuse, specular, shininess, transparent, transparency, extra, bump, library_geometries, geometry, mesh, technique_common, accessor, param, vertices, polylist, input, vcount, p, v, triangles, polygons, library_controllers, controller, morph, targets, skin, IDREF_array, Name_array, bind_shape_matrix, joints, vertex_weights, library_nodes, library_visual_scenes, visual_scene, node, translate, rotate, scale, matrix, instance_node, instance_geometry, bind_material, instance_material, bind_vertex_input, instance_controller, texture, source, init_from, Float, color, float_array;

		/**
		 * "float" cannot be a constant name, so it maps to Float. Any other unknown element yields
		 * null, and callers must not pass null.
		 */
		static ElementType parse(final String element) {
			try {
				return valueOf(element);
			} catch (final Throwable e) {
				if (element.equals("float")) {
					return ElementType.Float;
				}
				return null;
			}
		}
	}

	static enum AttributeName {
		id, name, type, url, material, count, stride, sid, semantic, source, offset, set, input_semantic, input_set, texture, texcoord, symbol, target, version, opaque
	}

	static enum Axis {

		ALL, X, Y, Z, ANGLE, UNKNOW;

		/**
		 * A missing axis attribute means the value applies to all axes. Unrecognised names become
		 * UNKNOW.
		 */
		static Axis parse(final String axis) {
			if (axis == null) {
				return ALL;
			}
			try {
				return Axis.valueOf(axis);
			} catch (final Throwable e) {
				return UNKNOW;
			}
		}
	}

	static final class Image2 {

		String id;
		String name;
		String path;

		MaterialStandard material;
	}

	static final class Animation2 {

		String id;
		String name;

		final Array<SourceInput> sources = new Array<>();
	}

	static final class SourceInput {

		String semantic;
		int offset;
	}

	static final class Node {
		String id;
		String name;
	}

	static final class Geometry {

		String id;
		String name;
		final Array<Input> inputs = new Array<>();
		Joints joints;
		final Array<VertexSource> vertexSources = new Array<>();
		Mesh mesh = null;
		HashMap<Integer, String> materials = new HashMap<>();
		boolean loaded;
	}

	static final class Material2 {

		String id;
		String name;
		String effect;
		String symbol;
		String target;

		final MaterialStandard material = new MaterialStandard();

		Integer index = null;
		Color4 color = null;
		Float factor = null;

		final Array<Target> targets = new Array<>();

		/**
		 * Neither value set gives 1. For example, factor 0.5 and alpha 0.8 give 0.4.
		 */
		final float getShininessFactor() {
			float shiniess = 1f;
			if (factor != null) {
				shiniess *= factor;
			}
			if (color != null) {
				shiniess *= color.a;
			}
			return shiniess;
		}

		/**
		 * The colour counts as the mean of r, g and b. For example, factor 2 with (0.3, 0.6, 0.9)
		 * gives 1.2.
		 */
		final float getSpecularFactor() {
			float specular = 1f;
			if (factor != null) {
				specular *= factor;
			}
			if (color != null) {
				specular *= (color.r + color.g + color.b) / 3f;
			}
			return specular;
		}
	}

	static final class Target {

		String symbol;
		String target;
		String path;
	}

	static final class Visual {

		String id;
		final Array<Animation2> nodes = new Array<>();

		/**
		 * Assumes at least one node has been added.
		 */
		final Animation2 getLastNode() {
			return nodes.get(nodes.size() - 1);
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
		FloatArrayParser bindShapeMatrix;
		final Array<Input> inputs = new Array<>();
		final Array<Sampler> samplers = new Array<>();
		JointWeights weights;
	}

	static final class Morph {

		String method;
		final Array<Input> inputs = new Array<>();
		final Array<Sampler> samplers = new Array<>();
	}

	static final class Effect {

		String id;
		String name;
		String commonSource;
		String type;
		Ref ref;

		final Array<Visual> visuals = new Array<>();

		Visual visual;

		String currentSid = null;
		final Array<Vertex> vertices = new Array<>();
		final Array<Effect> children = new Array<>();

		/**
		 * Returns the first vertex whose sid matches, or null if none does. sid must be non-null
		 * whenever vertices is non-empty.
		 */
		final Vertex vertexBySid(final String sid) {
			final Iterator<Vertex> iterator = vertices.iterator();
			Vertex vertex;
			do {
				if (!iterator.hasNext()) {
					return null;
				}
				vertex = iterator.next();
			} while (!sid.equals(vertex.sid));
			return vertex;
		}

		/**
		 * Assumes at least one visual has been added.
		 */
		final Visual lastVisual() {
			return visuals.get(visuals.size() - 1);
		}

		final void addVertex(final int offset, final float[] data) {
			vertices.add(new Vertex(offset, data, currentSid));
		}

		final boolean hasRef() {
			return (ref != null);
		}

		final boolean hasVisuals() {
			return (!visuals.isEmpty());
		}

		final boolean isJoint() {
			return ((type != null) && (type.equals("JOINT")));
		}

		/**
		 * IDREF arrays refer to joints by id, and other arrays by name. resolveName falls back to
		 * the other field when this one is null.
		 */
		final String nameFor(final ElementType type) {
			switch (type) {
			case IDREF_array:
				return id;
			default:
				return name;
			}
		}

		final String fallbackNameFor(final ElementType type) {
			switch (type) {
			case IDREF_array:
				return (id != null) ? id : name;
			default:
				return (name != null) ? name : id;
			}
		}

		final String resolveName(final ElementType type) {
			String result = nameFor(type);
			if (result == null) {
				result = fallbackNameFor(type);
			}
			return result;
		}

		final String getFirstCommonSource() {
			return (commonSource == null) ? id : commonSource;
		}
	}

	static final class Ref {

		String id;
	}

	static final class Vertex {

		final int offset;
		final float[] floats;
		final String sid;

		Vertex(final int offset, final float[] floats, final String sid) {
			this.offset = offset;
			this.floats = floats;
			this.sid = sid;
		}
	}

	static final class Joints {

		String id;

		final Array<Sampler> samplers = new Array<>();
	}

	static final class JointWeights extends VertexSource {

		/**
		 * Sizes the buffer once. It is a no-op if already built or if counts are not yet known.
		 * For example, counts [2, 3] with 2 distinct (offset, set) inputs reserve 10 ints.
		 */
		final void build() {
			if (parser != null) {
				return;
			}
			if (counts != null) {
				int length = 0;
				final int[] ints = counts.getInts();
				for (int i = 0; i < ints.length; i++) {
					length += ints[i];
				}
				parser = new ColladaParser.IntArrayParser(length * countVertices());
				return;
			}
		}

		/**
		 * Weights are usable only once counts are read and the buffer is non-empty.
		 */
		final boolean hasData() {
			return counts != null && super.hasData();
		}
	}

	static final class VertexIndices extends VertexSource {

		final void build() {
			if (parser != null) {
				return;
			}
			if (counts != null) {
				int length = 0;
				final int[] ints = counts.getInts();
				for (int i = 0; i < ints.length; i++) {
					length += ints[i];
				}
				// Sum of per-polygon vertex counts times indices per vertex. For example, vcount
				// [3, 4] with 3 distinct inputs gives 21.
				parser = new ColladaParser.IntArrayParser(length * countVertices());
				return;
			}
		}

		final boolean hasData() {
			return counts != null && super.hasData();
		}
	}

	static final class ListIndices extends VertexSource {

		final void build() {
			if (parser != null) {
				return;
			}
			final int length;
			// Three vertices per triangle. For example, 4 triangles with 2 distinct inputs give 24
			// ints. A zero count leaves parser null, so hasData stays false.
			if ((length = count * 3 * countVertices()) > 0) {
				parser = new ColladaParser.IntArrayParser(length);
			}
		}
	}

	static final class PrimitiveIndices extends VertexSource {

		final void build() {
			if (parser != null) {
				return;
			}
			if (count > 0) {
				// One row per primitive. Row widths are predicted in beginRow and corrected in
				// flush.
				parser = new ColladaParser.IntMatrixParser(count, countVertices());
			}
		}
	}

	abstract static class VertexSource {

		String id;

		int count;

		final Array<Sampler> samplers = new Array<>();
		ArrayParser parser;
		IntArrayParser counts;

		abstract void build();

		boolean hasData() {
			return (parser != null) && (parser.length > 0);
		}

		/**
		 * Inputs sharing the same offset and set read the same index, so they count once toward
		 * the stride of the index array.
		 */
		final int countVertices() {
			final HashSet<Vec2i> set = new HashSet<>();
			for (final Sampler source : samplers) {
				set.add(new Vec2i(source.offset, source.set));
			}
			return set.size();
		}
	}

	static final class Controller {

		/**
		 * Original type of the controller.
		 */
		final ElementType type;

		/**
		 * The JointMotion.
		 */
		final JointMotion jointMotion;

		/**
		 * The names of all joints.
		 */
		private String[] jointNames;

		/**
		 * The number of joints.
		 */
		final int jointCount;

		/**
		 * One transformation per joint.
		 */
		final Transform[] transforms;

		/**
		 * One key frame array entry per joint.
		 */
		final KeyFrame<Transform>[] keyFrames;

		/**
		 * transforms and keyFrames start empty, one slot per joint, and are filled by index.
		 */
		Controller(final JointMotion jointMotion, final String[] jointNames, final ElementType type) {
			this.type = type;
			this.jointMotion = jointMotion;
			this.jointNames = jointNames;
			this.jointCount = jointNames.length;
			transforms = new Transform[jointCount];
			keyFrames = new KeyFrame[jointCount];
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

	static final class Sampler {

		SourceSemantic semantic = SourceSemantic.UNKNOWN;

		String source;
		int offset;
		int set;
	}

	static final class SourceRef {

		final ElementType type;
		int index = 0;

		FloatArrayParser floats;
		StringArrayParser names;

		SourceRef(final ElementType type) {
			this.type = type;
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

		void beginRow() {

		}

		/**
		 * Text may arrive in chunks that split a token. A last token not followed by whitespace is
		 * held in pending and prefixed to the next chunk, so "1.2" then "5 3" parse as 1.25 and 3.
		 */
		final void parseText(final String buff) {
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
		void flush() {
			parseText("\n");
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

	final static class InputPair {

		final Input first;
		final Input second;

		InputPair(final Input first, final Input second) {
			this.first = first;
			this.second = second;
		}
	}

	static final class StringArrayParser extends ArrayParser {

		StringArrayParser(final int length) {
			super(length, new String[length]);
		}

		final void onToken(final String token) {
			((String[]) data)[index++] = new String(token);
		}

		final String[] getStrings() {
			return (String[]) getData();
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

		final void beginRow() {
			super.beginRow();
			// The first row guesses three vertices. Later rows guess the previous row's actual
			// length, which suits runs of equal-sized polygons.
			int lengthLast = rowIndex == 0 ? 3 * rowWidth : ((int[][]) data)[rowIndex - 1].length;
			((int[][]) data)[rowIndex] = new int[lengthLast];
			length = ((int[][]) data)[rowIndex].length;
			index = 0;
		}

		/**
		 * Complete only when every row from beginRow has also been flushed.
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
		 * Each flush closes exactly one row.
		 */
		final void flush() {
			super.flush();

			final int[][] matrix = (int[][]) data;
			if (index != length) {
				// Correct row length after using prediction.
				final int[] current = new int[index];
				System.arraycopy(matrix[rowIndex], 0, current, 0, current.length);
				matrix[rowIndex] = current;
				index = current.length;
				length = current.length;
			}
			if (index != length) {
				throw new RuntimeException("Uncomplete array");
			}
			rowIndex++;
		}

		final void onToken(final String token) {
			try {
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
			} catch (final RuntimeException e) {
				e.printStackTrace();
				throw e;
			}
		}

		final int[][] getInt2D() {
			final int[][] matrix = (int[][]) getData();
			return matrix;
		}

	}

	static final class Accessor {

		int stride;
		int count;

		final Array<AccessorParam> params = new Array<>();
	}

	static final class AccessorParam {

	}

	static final class MeshData {

		final Array<Input> inputs = new Array<>();
		final Array<InputBinding> channels = new Array<>();
		final Array<ImageRef> images = new Array<>();

		MeshData() {
		}
	}

	static final class ImageRef {

		String path;
		String url;

		/**
		 * For example, "textures/wood.png" gives "textures". A URL with no slash gives null.
		 */
		final String getDirectory() {
			final int index = url.lastIndexOf("/");
			return (index >= 0) ? url.substring(0, index) : null;
		}

		/**
		 * The text after the last dot, for example "png". A URL with no dot gives null.
		 */
		final String getExtension() {
			final int index = url.lastIndexOf(".");
			return (index >= 0) ? url.substring(index + 1) : null;
		}
	}

	static final class Input {

		String source;
		SourceRef sourceRef;
		Accessor accessor;

		/**
		 * A zero stride or count would make the accessor unusable for indexing, so such inputs are
		 * rejected.
		 */
		final boolean isValid() {
			return (sourceRef != null) && (accessor != null) && (accessor.stride != 0) && (accessor.count != 0);
		}
	}

	static final class InputBinding {

		String symbol;
		Sampler input;
		Sampler output;
	}

	ColladaParser() {
	}
}
