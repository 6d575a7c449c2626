package app.render;

import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color3;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.SkinVertices;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.IExtraAsset;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.Triangulation;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureList;
import com.ixledex.texture.TextureParam;
import com.ixledex.util.Array;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeSet;
import java.util.zip.InflaterInputStream;

public final class FbxSceneReader {

	public static enum NodeType {

		FBXVersion, 
		Objects, 
		NodeAttribute, 
		Geometry, 
		Models, 
		Model, 
		TypeFlags, 
		P, 
		Property, 
		Vertices, 
		PolygonVertexIndex, 
		Edges, 
		Visibility, 
		LayerElementColor, 
		Colors, 
		ColorIndex, 
		LayerElementNormal, 
		Normals, 
		LayerElementUV, 
		Name, 
		UV, 
		TextureUV, 
		UVIndex, 
		LayerElementTransparentUV, 
		LayerElementMaterial, 
		Materials, 
		LayerElementTexture, 
		BlendMode, 
		TextureAlpha, 
		TextureId, 
		LayerElementTransparentTextures, 
		LayerElementSmoothing, 
		Smoothing, 
		Children,
		Shape,
		SubDeformer,
		Deformer,
		Indexes,
		Weights,
		Transform,
		TransformLink,
		Takes,
		Current,
		Take,
		Channel,
		Default,
		KeyCount,
		Key,
		Material,
		Video, 
		Texture, 
		Type, 
		FileName, 
		Filename, 
		RelativeFilename, 
		Relations, 
		Connections, 
		C,
		Connect,
		AnimationStack,
		AnimationLayer,
		AnimationCurveNode,
		AnimationCurve,
		KeyTime,
		KeyValueFloat,
		SceneInfo,
		Content,
		IGNORE
		;

		public static final NodeType fromString(String s) {
			try {
				return NodeType.valueOf(s);
			} catch(Exception e) {
				return IGNORE;
			}
		}

	}

	public static enum PropertyType {

		Lcl_Translation,
		Lcl_Rotation,
		Lcl_Scaling,
		RotationPivot,
		RotationOffset,
		ScalingPivot,
		ScalingOffset,
		PreRotation,
		PostRotation,
		GeometricTranslation,
		GeometricRotation,
		GeometricScaling,
		EmissiveColor,
		AmbientColor,
		DiffuseColor,
		SpecularColor,
		ShininessExponent,
		Opacity,
		EmissiveFactor,
		AmbientFactor,
		DiffuseFactor,
		SpecularFactor,
		UVSet, 

		IGNORE
		;

		public static final PropertyType fromString(String s) {
			try {
				return PropertyType.valueOf(s.replace("|", "_").replace(" ", "_"));
			} catch(Exception e) {
				return IGNORE;
			}
		}

	}

	static final class DeflatedData {

		DeflatedData(byte[] data, int elementSize, int count) {
			this.data = data;
			this.elementSize = elementSize;
			this.count = count;
		}

		final byte[] inflate() throws IOException {
			long expected = (long)elementSize * count;
			if(count < 0 || elementSize < 0) {
				throw new IOException("Invalid array size: " + count);
			}
			ByteArrayOutputStream inflated = new ByteArrayOutputStream((int)Math.min(expected, (long)data.length));
			InputStream input = new InflaterInputStream(new ByteArrayInputStream(data));
			try {
				byte[] buffer = new byte[8192];
				int readCount;
				while((readCount = input.read(buffer)) != -1) {
					if(readCount > 0) {
						if(inflated.size() + (long)readCount > expected) {
							throw new IOException("Array data exceeds declared size: " + count);
						}
						inflated.write(buffer, 0, readCount);
					}
				}
			} finally {
				input.close();
			}
			return inflated.toByteArray();
		}

		private byte[] data;
		private int elementSize;
		private int count;

	}

	public static class NamedNode {

		NamedNode() {}

		public final String getName() {
			if(id != null) {
				return id;
			}
			return name;
		}

		public final String getDisplayName() {
			if(name != null && name.length() > 0) {
				return name;
			}
			return id;
		}

		String id;
		String name;

	}

	public static class GeometryNode extends NamedNode {

		SkinCluster skinCluster;

		public int[] vertexIndices; 
		public int[] smoothGroups;
		public int[] materialIndices;
		public int[] textureIndices;
		public final HashMap<Integer,int[]> uvIndexSets = new HashMap<Integer,int[]>();
		public int[] colorIndices;
		public float[] positions;
		public final Vec3 pivot = new Vec3();
		public final HashMap<Integer,String> layerNames = new HashMap<Integer,String>();
		public final HashMap<Integer,float[]> uvSets = new HashMap<Integer,float[]>();
		public float[] colors;
		public float[] normals;
		public final Array<MorphTarget> morphTargets = new Array<MorphTarget>();

	}

	public static final class SkinCluster extends NamedNode {

		public int[] vertexIndexes;
		public float[] weights;
		public Mat4x4 transformLink;
		public Mat4x4 transformMatrix;

		final Array<SkinCluster> boneClusters = new Array<SkinCluster>();
		ModelNode boneNode;

	}

	public static final class CurveChannel extends NamedNode {

		final CurveData[] curves = new CurveData[3]; 
		ModelNode owner;

	}

	public static final class CurveData extends NamedNode {

		public long[] keyTimes;
		public float[] keyValues;

	}

	static final class KeyChannels extends NamedNode {

		CurveChannel[] channels = new CurveChannel[3]; 

		final KeyFrame<Transform> buildKeyFrame(TransformData transform) {
			TreeSet<Long> keys = new TreeSet<Long>();
			for(CurveChannel channel : channels) {
				if(channel != null) {
					CurveData[] curves = channel.curves;
					for(int i=0; i<3; i++) {
						CurveData curve = curves[i];
						if(curve != null) {
							long[] keyTimes = curve.keyTimes;
							for(int n=0, size = keyTimes.length; n<size; n++) {
								keys.add(Long.valueOf(keyTimes[n]));
							}			
						}
					}
				}
			}
			if(keys.isEmpty()) {
				return null;
			}
			float[] values = transform.values;
			TransformData transform2 = new TransformData();
			transform2.preRotation = transform.preRotation;
			transform2.postRotation = transform.postRotation;
			KeyFrame<Transform> keyFrame = new KeyFrame<Transform>(keys.size());
			for(Long keyTime : keys) {
				long time = keyTime.longValue();
				for(int i=0; i<3; i++) {
					CurveChannel channel = this.channels[i];
					for(int n=0; n<3; n++) {
						int index = i * 3 + n;
						if(channel != null && channel.curves[n] != null) {
							CurveData curve = channel.curves[n];
							float[] data = transform2.values;
							float value;
							{
								int loc = Arrays.binarySearch(curve.keyTimes, time);
								if(loc >= 0) {
									value = curve.keyValues[loc];
								} else {	
									if(curve.keyTimes.length > 1 && loc <= -2) {
										// past the last key: hold the last value
										if(loc < (-curve.keyTimes.length)) {
											value = curve.keyValues[curve.keyTimes.length - 1];
										} else {
											loc = -loc - 1;
											long time0 = curve.keyTimes[loc - 1];
											long time1 = curve.keyTimes[loc];
											float value0 = curve.keyValues[loc - 1];
											float value1 = curve.keyValues[loc];
											double alpha = (time - time0) / (double)(time1 - time0);
											value = value0 + (value1 - value0) * (float)alpha;
										}
									} else {
										value = curve.keyValues[0];
									}
								}
							}
							data[index] = value;
						} else {
							transform2.values[index] = values[index];
						}
					}					
				}
				// key times are in nanoseconds
				keyFrame.insert(time / 1000000000f, transform2.toTransform());
			}
			return keyFrame;
		}

	}

	public static final class CurveBinding extends NamedNode {

		public int keyCount;
		public float value;
		public CurveData curve;

	}

	public static final class AnimationNode extends NamedNode {

		public final CurveBinding[][] bindings = new CurveBinding[3][3]; 
		public final Array<CurveBinding> axes = new Array<CurveBinding>();

		final KeyFrame<Transform> buildKeyFrame(FbxSceneReader importer) {
			KeyChannels channels = new KeyChannels();
			TransformData values = findTargetNode(importer).localTransform.copy();
			for(int i=0; i<3; i++) {
				for(int n=0; n<3; n++) {
					CurveBinding binding = bindings[i][n];
					if(binding != null) {
						CurveChannel channel = channels.channels[i];
						if(channel == null) {
							channel = new CurveChannel();
							channel.owner = findTargetNode(importer);
							channels.channels[i] = channel;				
						}
						channel.curves[n] = binding.curve;
						values.values[i * 3 + n] = binding.value;
					}
				}
			}
			KeyFrame<Transform> keys = channels.buildKeyFrame(values);
			if(keys == null) {
				keys = new KeyFrame<Transform>(1);
				keys.insert(0f, values.toTransform());
			}
			return keys;
		}

		final ModelNode findTargetNode(FbxSceneReader importer) {
			NamedNode targetNode;
			if((targetNode = importer.findNamedObject(getName())) instanceof ModelNode) {
				return (ModelNode)targetNode;
			}
			return null;
		}

		public final boolean containsBinding(CurveBinding binding) {
			for(int i=0; i<3; i++) {
				for(int n=0; n<3; n++) {
					if(bindings[i][n] == binding) {
						return true;
					}
				}
			}
			return false;
		}

		public final int getAxisIndex() {
			if(axes.isEmpty()) {
				return -1;
			}
			String key = axes.peek().getName();
			if(key.equals("X")) {
				return 0;
			} else if(key.equals("Y")) {
				return 1;
			} else if(key.equals("Z")) {
				return 2;
			}
			return -1;
		}

	}

	public static final class AnimationStack extends NamedNode {

		public final Array<AnimationNode> nodes = new Array<AnimationNode>();

	}

	public static final class AnimationLayer extends NamedNode {

		Array<AnimationCurveNode> curveNodes = new Array<AnimationCurveNode>();

	}

	public static final class AnimationCurveNode extends NamedNode {

		Array<CurveChannel> channels = new Array<CurveChannel>();

		// Collects the T, R and S channels driving the given node.
		public final KeyChannels getChannelsFor(ModelNode node) {
			KeyChannels keyChannels = new KeyChannels();
			boolean found = false;
			for(CurveChannel channel : channels) {
				if(channel.owner == node) {
					String name = stripNameSuffix(channel.getDisplayName());
					if(name.equals("T")) {
						keyChannels.channels[0] = channel;
						found = true;
					} else if(name.equals("R")) {
						keyChannels.channels[1] = channel;
						found = true;
					} else if(name.equals("S")) {
						keyChannels.channels[2] = channel;
						found = true;
					}
				}
			}
			if(!found) {
				return null;
			}
			return keyChannels;
		}

	}

	public static final class MorphTarget extends NamedNode {

		public int[] indices;
		public double[] positions;
		public final HashMap<Integer,float[]> uvLayers = new HashMap<Integer,float[]>();
		public float[] normals;
		public float[] colorDeltas;

	}

	public static final class TransformData {

		TransformData() {}

		public final float[] values = new float[] { 0, 0, 0, 0, 0, 0, 1, 1, 1 };
		public Vec3 preRotation;
		public Vec3 postRotation;
		public Vec3 rotationPivot;
		public Vec3 rotationOffset;
		public Vec3 scalingPivot;
		public Vec3 scalingOffset;
		public boolean flag;

		public final TransformData copy() {
			TransformData copy = new TransformData();
			System.arraycopy(values, 0, copy.values, 0, values.length);
			copy.preRotation = preRotation == null ? null : preRotation.clone();
			copy.postRotation = postRotation == null ? null : postRotation.clone();
			copy.rotationPivot = rotationPivot == null ? null : rotationPivot.clone();
			copy.rotationOffset = rotationOffset == null ? null : rotationOffset.clone();
			copy.scalingPivot = scalingPivot == null ? null : scalingPivot.clone();
			copy.scalingOffset = scalingOffset == null ? null : scalingOffset.clone();
			copy.flag = flag;
			return copy;
		}

		final Transform toTransform() {
			Quat rotation = new Quat();
			Vec3 position = new Vec3(values[0], values[1], values[2]);
			rotation.setAnglesZYX(MathFunc.toRadians(values[3]), MathFunc.toRadians(values[4]), MathFunc.toRadians(values[5]));
			Vec3 scale = new Vec3(values[6], values[7], values[8]);
			if(preRotation != null) {
				Quat pre = new Quat();
				pre.setAnglesZYX(MathFunc.toRadians(preRotation.x), MathFunc.toRadians(preRotation.y), MathFunc.toRadians(preRotation.z));
				rotation.multiply(pre, rotation);
			}
			if(postRotation != null) {
				Quat post = new Quat();
				post.setAnglesZYX(MathFunc.toRadians(postRotation.x), MathFunc.toRadians(postRotation.y), MathFunc.toRadians(postRotation.z));
				rotation.multiply(rotation, post);
			}
			Transform transform = new Transform();
			if(
				rotationPivot != null ||
				scalingOffset != null ||
				scalingPivot != null
			) {
				Vec3 v = new Vec3();
				Mat4x4 matrix = Mat4x4.identity();
				matrix.translateLocal(position);
				if(rotationOffset != null) {
					matrix.translateLocal(rotationOffset);
				}
				if(rotationPivot != null) {
					matrix.translateLocal(rotationPivot);
				}
				matrix.rotate(rotation);
				if(rotationPivot != null) {
					v.multiply(rotationPivot, -1);
					matrix.translateLocal(v);
				}
				if(scalingOffset != null){
					matrix.translateLocal(scalingOffset);
				}
				if(scalingPivot != null){
					matrix.translateLocal(scalingPivot);
				}
				matrix.scale3x3(scale);
				if(scalingPivot != null){
					v.multiply(scalingPivot, -1);
					matrix.translateLocal(v);
				}
				transform.setMatrix(matrix);
			} else {
				if(rotationOffset != null) {
					Vec3 v = new Vec3();
					v.add(position, rotationOffset);
					transform.setPosition(v);
				} else {
					transform.setPosition(position);
				}
				transform.setRotation(rotation);
				transform.setScale(scale);
			}
			return transform;
		}

		@Override
		public final Object clone() throws CloneNotSupportedException {
			return copy();
		}

	}

	public static final class ModelNode extends GeometryNode {

		final Array<ModelNode> children = new Array<ModelNode>();
		final Array<GeometryNode> geometries = new Array<GeometryNode>();
		final Array<MaterialNode> materials = new Array<MaterialNode>();
		final Array<TextureMap> textureMaps = new Array<TextureMap>();
		public final TransformData localTransform = new TransformData();
		public final TransformData geometricTransform = new TransformData();
		public String type;

		final boolean isSkeleton() {
			if(type != null && type.equals("Skeleton")) {
				return true;
			}
			return false;
		}

	}

	public static final class NodeAttribute extends NamedNode {

		public String type;

	}

	public static class TextureMap extends NamedNode {

		public String filename;
		public String relativeFilename;

		Map.MapType mapType;

		final String getMapName() {
			String name = null;
			if(relativeFilename != null) {
				name = ModelReaderSettings.materialName(relativeFilename, true, false);
				if(name.length() == 0) {
					name = null;
				}
			}
			if(name == null && filename != null) {
				name = ModelReaderSettings.materialName(filename, true, false);
				if(name.length() == 0) {
					name = null;
				}
			}
			if(name != null) {
				if(name.length() <= 1) {
					name = null;
				}
			}
			return name;
		}

	}

	public static final class MaterialNode extends NamedNode {

		public Color3 ambient;
		public float ambientFactor = 1;

		public Color3 diffuse;
		public float diffuseFactor = 1;

		public Color3 specular;
		public float specularFactor = 1;

		public Color3 emissive;
		public float emissiveFactor = 1;

		public float shininess = -1;
		public float opacity = 1;

		final Array<TextureMap> textures = new Array<TextureMap>();

	}

	static final class MaterialKey {

		final MaterialNode material;
		final TextureMap texture;
		int index;

		public MaterialKey(MaterialNode material, TextureMap texture) {
			this.material = material;
			this.texture = texture;
		}

		@Override
		public final boolean equals(Object object) {
			if(this == object) {
				return true;
			}
			if(object == null || getClass() != object.getClass()) {
				return false;
			}
			MaterialKey key = (MaterialKey)object;
			if(key.material != this.material) {
				return false;
			}
			if(key.texture != this.texture) {
				return false;
			}
			return true;
		}

		@Override
		public final int hashCode() {
			long hash = 31L * (31L + (this.material == null ? 0 : this.material.hashCode()))
				+ (this.texture == null ? 0 : this.texture.hashCode());
			return (int)(hash ^ (hash >> 32));
		}

	}

	public static final class EmbeddedTexture extends TextureMap {

		public byte[] content;
		Texture texture;

	}

	public final class Header {

		Header() {}

		public int length;
		public int count;
		public int offset;
		public byte kind;
		public byte encoding;
		public byte flag;

	}

	public static final class Connection {

		final String to;
		final String from;
		final String property;

		public Connection(String from, String to, String property) {
			this.from = from;
			this.to = to;
			this.property = property;
		}

	}

	public FbxSceneReader() {
		this.header = new Header();
	}

	/** Case label of each NodeType ordinal in the reader's node switch: ordinal + 1. */
	public static final int[] nodeTypeSwitchTable() {
		return NODE_CASES;
	}

	/** Case label of each PropertyType ordinal in the reader's property switch (0 for IGNORE). */
	public static final int[] propertyTypeSwitchTable() {
		return PROPERTY_CASES;
	}

	private static final int[] NODE_CASES = java.util.stream.IntStream.rangeClosed(1, NodeType.values().length).toArray();
	private static final int[] PROPERTY_CASES = { 1, 2, 3, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 0 };

	public final boolean isType(NodeType type) {
		if(currentType == type) {
			return true;
		}
		return false;
	}

	public final GeometryNode getCurrentGeometry() {
		if(nodeType == NodeType.Model) {
			return getLastModelNode();
		}
		if(nodeType == NodeType.Geometry) {
			return getLastGeometry();
		}
		return null;
	}

	public final NodeAttribute getLastNodeAttribute() {
		return nodeAttributes.get(nodeAttributes.size() - 1);
	}

	public final ModelNode getLastModelNode() {
		return modelNodes.get(modelNodes.size() - 1);
	}

	public final GeometryNode getLastGeometry() {
		return geometries.get(geometries.size() - 1);
	}

	public final MorphTarget getLastLayerElement() {
		Array<MorphTarget> array = getCurrentGeometry().morphTargets;
		return array.get(array.size() - 1);
	}

	public final SkinCluster getLastSkinCluster() {
		return skinClusters.get(skinClusters.size() - 1);
	}

	public final MaterialNode getLastMaterial() {
		return materials.get(materials.size() - 1);
	}

	public final TextureMap getLastTextureMap() {
		return textureMaps.get(textureMaps.size() - 1);
	}

	public final EmbeddedTexture getLastEmbeddedTexture() {
		return embeddedTextures.get(embeddedTextures.size() - 1);
	}

	public final AnimationStack getLastAnimationStack() {
		return animationStacks.get(animationStacks.size() - 1);
	}

	public final AnimationNode getLastAnimationChannel() {
		AnimationStack stack = getLastAnimationStack();
		if(stack.nodes.isEmpty()) {
			return null;
		}
		return stack.nodes.get(stack.nodes.size() - 1);
	}

	public final CurveBinding getLastKeyValue() {
		AnimationNode channel = getLastAnimationChannel();
		if(channel == null) {
			return null;
		}
		return channel.axes.peek();
	}

	public final CurveData getLastCurveData() {
		return curveData.get(curveData.size() - 1);
	}

	// Finds a node in the tree and detaches it from the array holding it.
	private final ModelNode findModelNodeByName(Array<ModelNode> modelNodes, String name) {
		for(ModelNode child : modelNodes) {
			if(name.equals(child.getName())) {
				modelNodes.remove(child);
				return child;
			}
			ModelNode node;
			if((node = findModelNodeByName(child.children, name)) != null) {
				return node;
			}
		}
		return null;
	}

	final NamedNode findNamedObject(String name) {
		if(name == null) {
			return null;
		}
		for(ModelNode part : modelNodes) {
			ModelNode node;
			if((node = findModelNodeIn(part, name)) != null) {
				return node;
			}
		}
		for(GeometryNode part : geometries) {
			if(name.equals(part.getName())) {
				return part;
			}
		}
		for(SkinCluster part : skinClusters) {
			if(name.equals(part.getName())) {
				return part;
			}
		}
		for(AnimationLayer part : animationLayers) {
			if(name.equals(part.getName())) {
				return part;
			}
		}
		for(AnimationCurveNode part : animationCurveNodes) {
			if(name.equals(part.getName())) {
				return part;
			}
		}
		for(CurveChannel part : curveChannels) {
			if(name.equals(part.getName())) {
				return part;
			}
		}
		for(CurveData part : curveData) {
			if(name.equals(part.getName())) {
				return part;
			}
		}
		for(MaterialNode part : materials) {
			if(name.equals(part.getName())) {
				return part;
			}
		}
		for(TextureMap part : textureMaps) {
			if(name.equals(part.getName())) {
				return part;
			}
		}
		for(NodeAttribute part : nodeAttributes) {
			if(name.equals(part.getName())) {
				return part;
			}
		}
		for(AnimationStack part : animationStacks) {
			if(name.equals(part.getName())) {
				return part;
			}
		}
		return null;
	}

	private final SkinCluster findSkinClusterFor(ModelNode modelNode) {
		for(SkinCluster cluster : skinClusters) {
			if(cluster.boneNode == modelNode) {
				return cluster;
			}
		}
		return null;
	}

	private final ModelNode findModelNodeIn(ModelNode modelNode, String name) {
		if(name.equals(modelNode.getName())) {
			return modelNode;
		}
		for(ModelNode child : modelNode.children) {
			ModelNode node;
			if((node = findModelNodeIn(child, name)) != null) {
				return node;
			}
		}
		return null;
	}

	private final ModelNode findParentNode(ModelNode modelNode) {
		for(ModelNode node : modelNodes) {
			ModelNode parentNode;
			if((parentNode = findParentOf(node, modelNode)) != null) {
				return parentNode;
			}
		}
		return null;
	}

	private final ModelNode findParentOf(ModelNode modelNode, ModelNode child) {
		if(modelNode.children.contains(child)) {
			return modelNode;
		}
		for(ModelNode node : modelNode.children) {
			ModelNode parentNode;
			if((parentNode = findParentOf(node, child)) != null) {
				return parentNode;
			}
		}
		return null;
	}

	public final Object readProperty(ByteInputStream input) throws IOException {
		char type = (char)readByte(input);
		switch(type) {
			case 'Y':{
				readByte(input);
				readByte(input);
				return new Object();
			}
			case 'C':{
				return (char)readByte(input);
			}
			case 'I':{
				return readInt(input);
			}
			case 'F':{
				return readFloat(input);
			}
			case 'D':{
				return readDouble(input);
			}
			case 'L':{
				return readLong(input);
			}
			case 'R':{
				return readBytes(input, readInt(input));
			}
			case 'S':{
				return readString(input, readInt(input));
			}
			case 'f':
			case 'i':
			case 'd':
			case 'l':{
				int count = readInt(input);
				int encoding = readInt(input);
				int dataSize = readInt(input);
				if(count < 0 || dataSize < 0) {
					throw new IOException("Invalid array size: " + count + " [" + dataSize + "]");
				}
				// encoding 0 stores raw values, otherwise the array is deflated
				if(encoding == 0) {
					switch(type) {
						case 'f':{
							float[] values = new float[count];
							for(int i=0; i<count; i++) {
								values[i] = readFloat(input);
							}
							return values;
						}
						case 'i':{
							int[] values = new int[count];
							for(int i=0; i<count; i++) {
								values[i] = readInt(input);
							}
							return values;
						}
						case 'd':{
							double[] values = new double[count];
							for(int i=0; i<count; i++) {
								values[i] = readDouble(input);
							}
							return values;
						}
						default:{
							long[] values = new long[count];
							for(int i=0; i<count; i++) {
								values[i] = readLong(input);
							}
							return values;
						}
					}
				} else {
					byte[] data = readBytes(input, dataSize);
					switch(type) {
						case 'f':{
							return input.toFloats(new DeflatedData(data, 4, count).inflate());
						}
						case 'i':{
							return input.toInts(new DeflatedData(data, 4, count).inflate());
						}
						case 'd':{
							return input.toDoubles(new DeflatedData(data, 8, count).inflate());
						}
						default:{
							return input.toLongs(new DeflatedData(data, 8, count).inflate());
						}
					}
				}
			}
			default:{
				String hexType = Integer.toHexString(type);
				throw new IOException(
					"Unknown format: " +
					type + " [" + hexType + "]"
				);
			}
		}
	}

	public final void readNamedNodeProperties(ByteInputStream input, int endoffset, NamedNode node) throws IOException {
		while(endoffset > bytesRead) {
			Object property = readProperty(input);
			if(property instanceof String) {
				if(node.name == null) {
					node.name = (String)property;
				}
			} else if(property instanceof Long) {
				if(node.id == null) {
					long l = ((Long)property).longValue();
					node.id = Long.toString(l);
				}
			}
		}
	}

	public final Long readNextLong(ByteInputStream input) throws IOException {
		while(true) {
			Object value = readProperty(input);
			if(value instanceof Long) {
				return (Long)value;
			}
		}
	}

	public final Color3 readColor3(ByteInputStream input) throws IOException {
		while(true) {
			Object v1 = readProperty(input);
			if(v1 instanceof Double) {
				Object v2 = readProperty(input);
				Object v3 = readProperty(input);
				return new Color3(
					((Double)v1).floatValue(),
					((Double)v2).floatValue(),
					((Double)v3).floatValue()
				);
			}
		}
	}

	public final Vec3 readVec3(ByteInputStream input) throws IOException {
		while(true) {
			Object v1 = readProperty(input);
			if(v1 instanceof Double) {
				Object v2 = readProperty(input);
				Object v3 = readProperty(input);
				return new Vec3(
					((Double)v1).floatValue(),
					((Double)v2).floatValue(),
					((Double)v3).floatValue()
				);
			}
		}
	}

	public final float readNextFloat(ByteInputStream input) throws IOException {
		while(true) {
			Object value = readProperty(input);
			if(value instanceof Double) {
				return ((Double)value).floatValue();
			}
		}
	}

	public final Mat4x4 readMatrix4x4(ByteInputStream input, int count) throws IOException {
		float[] matrix = readFloatArray(input, count);
		if(matrix != null) {
			return new Mat4x4(matrix);
		}
		return null;
	}

	public final int[] readIntArray(ByteInputStream input, int count) throws IOException {
		if(count == 0) {
			return null;
		}
		Object value;
		if((value = readProperty(input)) instanceof Integer) {
			int[] result = new int[count];
			result[0] = ((Integer)value).intValue();
			for(int i=1; i<count; i++) {
				readByte(input);
				result[i] = readInt(input);
			}
			return result;
		}
		if(value instanceof int[]) {
			return (int[])value;
		}
		if(value instanceof long[]) {
			int[] result = new int[((long[])value).length];
			for(int i=0; i<result.length; i++) {
				result[i] = (int)((long[])value)[i];
			}
			return result;
		}
		return null;
	}

	public final float[] readFloatArray(ByteInputStream input, int count) throws IOException {
		if(count == 0) {
			return null;
		}
		Object value;
		if((value = readProperty(input)) instanceof Double) {
			float[] result = new float[count];
			result[0] = ((Double)value).floatValue();
			for(int i=1; i<count; i++) {
				readByte(input);
				result[i] = (float)readDouble(input);
			}
			return result;
		}
		if(value instanceof float[]) {
			return (float[])value;
		}
		if(value instanceof double[]) {
			float[] result = new float[((double[])value).length];
			for(int i=0; i<result.length; i++) {
				result[i] = (float)((double[])value)[i];
			}
			return result;
		}
		return null;
	}

	public final long[] readLongArray(ByteInputStream input, int count) throws IOException {
		if(count == 0) {
			return null;
		}
		Object value;
		if((value = readProperty(input)) instanceof Long) {
			long[] result = new long[count];
			result[0] = ((Long)value).longValue();
			for(int i=1; i<count; i++) {
				readByte(input);
				result[i] = readLong(input);
			}
			return result;
		}
		if(value instanceof long[]) {
			return (long[])value;
		}
		return null;
	}

	public final String readString(ByteInputStream input, int size) throws IOException {
		if(size < 0) {
			throw new IOException("Invalid string size: " + size);
		}
		byte[] values = new byte[size];
		input.readBytes(values, 0, values.length);
		bytesRead += size;
		return new String(values);
	}

	public final int readInt(ByteInputStream input) throws IOException {
		int value = input.readInt();
		bytesRead += 4;
		return value;
	}

	private final long readLong(ByteInputStream input) throws IOException {
		long value = input.readLong();
		bytesRead += 8;
		return value;
	}

	private final float readFloat(ByteInputStream input) throws IOException {
		float value = input.readFloat();
		bytesRead += 4;
		return value;
	}

	public final double readDouble(ByteInputStream input) throws IOException {
		double value = input.readDouble();
		bytesRead += 8;
		return value;
	}

	public final int readByte(ByteInputStream input) throws IOException {
		int value = input.readByte();
		bytesRead += 1;
		return value;
	}

	public final byte[] readBytes(ByteInputStream input, int size) throws IOException {
		if(size < 0) {
			throw new IOException("Invalid data size: " + size);
		}
		byte[] result = new byte[size];
		input.readBytes(result, 0, result.length);
		bytesRead += size;
		return result;
	}

	public final void buildScene(Model model) {
		for(Connection connection : connections) {
			NamedNode fromNode = findNamedObject(connection.from);
			NamedNode toNode = findNamedObject(connection.to);
			if(fromNode == null || toNode == null) {
				continue;
			}
			if(toNode instanceof ModelNode) {
				ModelNode parentNode = (ModelNode)toNode;
				if(fromNode instanceof ModelNode) {
					String key = connection.from;
					ModelNode child = findModelNodeByName(modelNodes, key);
					parentNode.children.add(child);
				} 
				else if(
					fromNode instanceof NodeAttribute
				) {
					NodeAttribute attribute = (NodeAttribute)fromNode;
					if(parentNode.type == null) {
						parentNode.type = attribute.type;
					}
				}
				else if(
					fromNode instanceof GeometryNode
				) {
					GeometryNode geometry = (GeometryNode)fromNode;
					parentNode.geometries.add(geometry);
				}
				else if(
					fromNode instanceof SkinCluster
				) {
					SkinCluster skinCluster = (SkinCluster)fromNode;
					if(parentNode.skinCluster != null) {
						throw new RuntimeException();
					}
					parentNode.skinCluster = skinCluster;
				}
				else if(
					fromNode instanceof MaterialNode
				) {
					MaterialNode material = (MaterialNode)fromNode;
					parentNode.materials.add(material);		
				}
				/*
					Texture mapping
				 */
				else if(
					fromNode instanceof TextureMap
				) {
					TextureMap textureMap = (TextureMap)fromNode;
					parentNode.textureMaps.add(textureMap);				
				}
				else if(
					fromNode instanceof CurveChannel
				) {
					CurveChannel curveChannel = (CurveChannel)fromNode;
					curveChannel.owner = parentNode;
				}
			}
			else if(toNode instanceof GeometryNode) {
				GeometryNode parentNode = (GeometryNode)toNode;
				if(fromNode instanceof SkinCluster) {
					SkinCluster skinCluster = (SkinCluster)fromNode;
					if(parentNode.skinCluster != null) {
						if(parentNode.skinCluster != skinCluster) {
							throw new RuntimeException();
						}
					}
					parentNode.skinCluster = skinCluster;
				}
			}
			else if(toNode instanceof SkinCluster) {
				SkinCluster parentNode = (SkinCluster)toNode;
				if(fromNode instanceof ModelNode) {
					ModelNode boneNode = (ModelNode)fromNode;
					if(parentNode.boneNode != null) {
						if(parentNode.boneNode != boneNode) {
							throw new RuntimeException();
						}
					}
					parentNode.boneNode = boneNode;			
				} else if(fromNode instanceof SkinCluster) {
					SkinCluster boneCluster = (SkinCluster)fromNode;
					parentNode.boneClusters.add(boneCluster);	
				}		
			}
			/*
				Keyframes
			 */
			else if(toNode instanceof CurveChannel) {
				CurveChannel channel = (CurveChannel)toNode;
				if(fromNode instanceof CurveData) {
					CurveData curve = (CurveData)fromNode;
					boolean assigned = false;
					for(int i=0; i<3; i++) {
						if(channel.curves[i] == null) {
							channel.curves[i] = curve;
							assigned = true;
							break;
						}
					}
				}
			}
			else if(toNode instanceof MaterialNode) {
				MaterialNode material = (MaterialNode)toNode;
				if(fromNode instanceof TextureMap) {
					TextureMap textureMap = (TextureMap)fromNode;
					if(connection.property != null) {
						if(connection.property.contains("Diffuse")) {
							textureMap.mapType = Map.MapType.Diffuse;
						} else if(connection.property.contains("Normal")) {
							textureMap.mapType = Map.MapType.Normal;
						} else if(connection.property.contains("Transparency")) {
							textureMap.mapType = Map.MapType.Opacity;
						} else if(connection.property.contains("Spec")) {
							textureMap.mapType = Map.MapType.Specular;
						} else if(connection.property.contains("Emissive")) {
							textureMap.mapType = Map.MapType.Emission;
						} else {
							Log.print("Unknown map:" + connection.property);
						}
					}
					material.textures.add(textureMap);
				}
			}
			else if(toNode instanceof AnimationLayer) {
				AnimationLayer animationLayer = (AnimationLayer)toNode;
				if(fromNode instanceof AnimationCurveNode) {
					AnimationCurveNode animationCurveNode = (AnimationCurveNode)fromNode;
					animationLayer.curveNodes.add(animationCurveNode);
				}
			}
			else if(toNode instanceof AnimationCurveNode) {
				AnimationCurveNode animationCurveNode = (AnimationCurveNode)toNode;
				if(fromNode instanceof CurveChannel) {
					CurveChannel curveChannel = (CurveChannel)fromNode;
					animationCurveNode.channels.add(curveChannel);
				}
			}
		}
		for(SkinCluster skinCluster : skinClusters) {
			if(skinCluster.boneNode != null) {
				skinCluster.boneNode.type = "Skeleton";
			}
		}
		boolean extractTexture = settings.options.isReaderFbxExtractTexture();
		TextureList textures = model.assets.textures;
		HashMap<String,Texture> temporaryTextures = new HashMap<String,Texture>();
		try {
			for(EmbeddedTexture textureMap : embeddedTextures) {
				String name = textureMap.getMapName();
				byte[] image = textureMap.content;
				textureMap.content = null;
				if(image == null) {
					continue;
				}
				if(name == null) {
					continue;
				}
				if(extractTexture) {
					String location = settings.stream.getLocation();
					Stream stream = new Stream(location, name);
					if(!stream.exists()) {
						try {
							OutputStream output = null;
							try {
								output = stream.openOut();
								output.write(image);
							} finally {
								if(output != null) {
									output.close();
								}
							}
						} catch(Throwable throwable) {
							Log.printStack(throwable);
						}
					}
				}
				else if(textures != null) {
					ByteArrayInputStream imageStream = new ByteArrayInputStream(image);
					Stream stream = new Stream(imageStream, name);
					ITexture texture;
					if((texture = TextureIO.get().readTexture(stream)) != null) {
						TextureParam textureParam = model.assets.textures.getDefaultTextureParam();
						textureMap.texture = model.assets.textures.use(name);
						textures.read(textureMap.texture, new ITexture[] { texture }, textureParam);
						temporaryTextures.put(name, textureMap.texture);
					}
				}
			}
			if(useSkeleton) {
				buildSkeleton(model);
			}
			HashSet<MaterialKey> materialSet = new HashSet<MaterialKey>();
			for(ModelNode mesh : modelNodes) {
				buildMeshHierarchy(model, mesh, model.getMeshes(), materialSet, null);
			}
			if(useSkeleton) {
				if(model.skeleton != null) {
					rebakeSkinning(model);
				}
				if(model.getNumAnimations() == 0) {
					float[] endTime = new float[] { 0 };
					findModelEndTime(model, endTime);
					if(endTime[0] > 0f) {
						Animation animation = new Animation();
						animation.start = 0;
						animation.end = endTime[0];
						animation.speed = 45.0f;
						animation.loop = animation.start;
						model.addAnimation(animation);
						model.getAnimationContext().setAnimation(animation);
					}
				}
			}
			int materialSize = materialSet.size();
			Array<MaterialStandard> materials = new Array<MaterialStandard>(materialSize);
			materials.setSize(materialSize);
			for(MaterialKey materialKey : materialSet) {
				MaterialStandard targetMaterial = new MaterialStandard();
				SurfaceStandard surface = targetMaterial.getSurfaceDefault();
				MapList maps = surface.getMapList();
				MaterialNode material = materialKey.material;
				TextureMap texture = materialKey.texture;
				if(material != null) {
					targetMaterial.setName(stripNameSuffix(material.getDisplayName()));
					if(material.ambient != null) {
						surface.ambient.set(material.ambient);
						surface.ambient.multiply(surface.ambient, material.ambientFactor);
					}
					if(material.diffuse != null) {
						surface.diffuse.set(material.diffuse);
						surface.diffuse.multiply(surface.diffuse, material.diffuseFactor);
					}
					if(material.specular != null) {
						surface.specular.set(material.specular);
						surface.specular.multiply(surface.specular, material.specularFactor);
					}
					if(material.emissive != null) {
						surface.emission.set(material.emissive);
						surface.emission.multiply(surface.emission, material.emissiveFactor);
					}
					if(material.shininess > 0) {
						surface.setShininess(material.shininess);
					}
					surface.setTransparency(1.0f - material.opacity);
					for(TextureMap textureMap : material.textures) {
						String name;
						if((name = textureMap.getMapName()) != null) {
							if(textureMap.mapType != null) {
								if(maps.get(textureMap.mapType) != null) {
									continue;
								}
								Map map = new Map(textureMap.mapType);
								map.setTexture(temporaryTextures.get(name));
								if(map.getTextureName() == null) {
									map.setTexture(model.assets, settings.textureName(name));
								}
								if(map.getTextureName() != null) {
									maps.put(map);
								}
							}
						}
					}
					if(maps.get(Map.MapType.Diffuse) == null) {
						Map map = new Map(Map.MapType.Diffuse);
						for(TextureMap textureMap : material.textures) {
							String name;
							if((name = textureMap.getMapName()) != null) {
								if(textureMap.mapType == null) {
									map.setTexture(temporaryTextures.get(name));
									if(map.getTextureName() == null) {
										map.setTexture(model.assets, settings.textureName(name));
									}
									if(map.getTextureName() != null) {
										maps.put(map);
										break;
									}
								}
							}
						}
					}
				}
				if(texture != null) {
					if(targetMaterial.getName() == null) {
						targetMaterial.setName(stripNameSuffix(texture.getDisplayName()));
					}
					String name;
					if((name = texture.getMapName()) != null) {
						if(maps.get(Map.MapType.Diffuse) == null) {
							Map map = new Map(Map.MapType.Diffuse);
							map.setTexture(temporaryTextures.get(name));
							if(map.getTextureName() == null) {
								map.setTexture(model.assets, settings.textureName(name));
							}
							if(map.getTextureName() != null) {
								maps.put(map);
							}
						}
					}
				}
				materials.set(materialKey.index, targetMaterial);
			}
			model.setMaterials(materials);
		} finally {
			for(Texture texture : temporaryTextures.values()) {
				texture.release();
			}
		}
	}

	private void assignBoneIndices(ModelNode node) {
		if(node.isSkeleton()) {
			String name = node.getName();
			if(!boneIndices.containsKey(name)) {
				boneIndices.put(name, Integer.valueOf(boneIndices.size()));
			}
		}
		for(ModelNode child : node.children) {
			assignBoneIndices(child);
		}
	}

	private final void buildMeshHierarchy(Model model, ModelNode node, Array<Mesh> parentMeshes, HashSet<MaterialKey> materialSet, String parentJoint) {
		boolean isLight = node.type != null && node.type.equals("Light");
		if(isLight) {
			return;
		}
		// without connections every node gets all materials and textures
		if(connections.isEmpty()) {
			node.materials.addAll(materials);
			node.textureMaps.addAll(textureMaps);
		}
		Mesh mesh = null;
		String boneJoint = null;
		if(!node.isSkeleton()) {
			mesh = buildMeshFromGeometry(model, node, node, materialSet);
			if(parentJoint != null) {
				mesh.setLinkToJoint(parentJoint);
			}
			for(GeometryNode geometry : node.geometries) {
				Mesh child = buildMeshFromGeometry(model, node, geometry, materialSet);
				if(child.getNumGeometries() > 0) {
					if(!node.pivot.isZeroVector()) {
						Transform transform = new Transform();
						transform.setPosition(new Vec3().subtract(Vec3.ZERO, node.pivot));
						if(child.getTransforms() != null) {
							KeyFrameTransform.multiply(child.getTransforms(), transform, false);
						} else {
							child.setTransform(transform);
						}
					}
					mesh.addChild(child);
				}
			}
			Transform transform = node.localTransform.toTransform();
			KeyFrame<Transform> localKeyFrame = null;
			if(!transform.isIdentity()) {
				localKeyFrame = new KeyFrame<Transform>();
				localKeyFrame.insert(0, transform);
			}
			mesh.setTransforms(KeyFrameTransform.multiply(localKeyFrame, mesh.getTransforms()));
			IExtraAsset extraAsset;
			if((extraAsset = settings.extraAsset) != null) {
				if(node.type != null && node.type.equals("Camera")) {
					String cameraName = stripNameSuffix(node.getDisplayName());
					Transform cameraTransform = new Transform();
					KeyFrame<Transform> keyTransform;
					if(!(keyTransform = mesh.getTransforms()).isEmpty()) {
						cameraTransform.set(keyTransform.getValueAt(0));
					}
					try {
						extraAsset.onReadCamera(cameraName, cameraTransform);
					} catch(Throwable throwable) {
						Log.printStack(throwable);
					}
				}
			}
		}
		else {
			boneJoint = stripNameSuffix(node.getDisplayName());
		}
		for(ModelNode child : node.children) {
			buildMeshHierarchy(model, child, mesh != null ? mesh.getChilds() : parentMeshes, materialSet, boneJoint);
		}
		if(mesh != null && hasGeometryInTree(mesh)) {
			parentMeshes.add(mesh);
		}
	}

	private static final boolean hasGeometryInTree(Mesh mesh) {
		if(mesh.getNumGeometries() > 0) {
			return true;
		}
		for(Mesh child : mesh.getChilds()) {
			if(hasGeometryInTree(child)) {
				return true;
			}
		}
		return false;
	}

	private final Mesh buildMeshFromGeometry(Model model, ModelNode node, GeometryNode geometry, HashSet<MaterialKey> materialMap) {
		Mesh mesh = new Mesh();
		mesh.name = stripNameSuffix(geometry.getDisplayName());
		boolean hasVertex = geometry.positions != null && geometry.vertexIndices != null;
		if(!hasVertex) {
			return mesh;
		}
		if(!geometry.pivot.isZeroVector()) {
			Transform transform = new Transform();
			transform.setPosition(geometry.pivot);
			mesh.setTransform(transform);
		}
		boolean withSkinning = model.skeleton != null && geometry.skinCluster != null;
		boolean texCoordLayer1 = geometry.uvSets.containsKey(0);
		boolean texCoordLayer2 = geometry.uvSets.containsKey(-1);
		boolean vertexColor = geometry.colors != null;
		boolean smoothing = geometry.smoothGroups != null;
		boolean assignMaterial = geometry.materialIndices != null && geometry.materialIndices.length > 1;
		boolean assignTextureInstance = geometry.textureIndices != null && geometry.textureIndices.length > 1;
		LightingMode lighting = settings.lighting;
		if(lighting == LightingMode.Default) {
			if(smoothing) {
				if(settings.lightingSmoothAngle > 0) {
					lighting = LightingMode.SmoothGroupAndAngle;
				} else {
					lighting = LightingMode.SmoothGroup;
				}
			} else {
				if(settings.lightingSmoothAngle > 0) {
					lighting = LightingMode.SmoothAngle;
				} else {
					lighting = LightingMode.PerVertex;
				}
			}
		}
		boolean withNormal = lighting != LightingMode.None;
		VertexData inputVertices = new VertexData();
		inputVertices.positions = new Vec3Array(geometry.positions);
		if(texCoordLayer1) {
			inputVertices.texCoords = new Vec2Array(geometry.uvSets.get(Integer.valueOf(0)));
		}
		if(texCoordLayer2) {
			inputVertices.texCoords2 = new Vec2Array(geometry.uvSets.get(Integer.valueOf(-1)));
		}
		if(vertexColor) {
			byte[] c = new byte[4];
			int colorSize = geometry.colors.length / 4;
			inputVertices.colors = new VecByteArray(4, colorSize);
			for(int i=0; i<colorSize; i++) {
				int n = i << 2; 
				c[0] = Color4.floatToByte(geometry.colors[n + 0]);
				c[1] = Color4.floatToByte(geometry.colors[n + 1]);
				c[2] = Color4.floatToByte(geometry.colors[n + 2]);
				c[3] = Color4.floatToByte(geometry.colors[n + 3]);
				inputVertices.colors.set(i, c);
			}
		}
		if(withNormal) {
			if(geometry.normals != null) {
				inputVertices.normals = new Vec3Array(geometry.normals);
			}
		}
		HashMap<String,VertexData> targets = new HashMap<String,VertexData>();
		for(MorphTarget target : geometry.morphTargets) {
			if(target == null) {
				continue;
			}
			if(target.indices == null) {
				continue;
			}
			if(target.positions == null) {
				continue;
			}
			float[] uvLayer1 = target.uvLayers.get(0);
			float[] uvLayer2 = target.uvLayers.get(-1);
			VertexData value = new VertexData();
			value.positions = inputVertices.positions.clone();
			if(texCoordLayer1) {
				if(uvLayer1 != null) {
					value.texCoords = inputVertices.texCoords.clone();
				}
			}
			if(texCoordLayer2) {
				if(uvLayer2 != null) {
					value.texCoords2 = inputVertices.texCoords2.clone();
				}
			}
			if(withNormal) {
				if(target.normals != null) {
					value.normals = inputVertices.normals.clone();
				}
			}
			Vec3 temporaryPosition = new Vec3();
			Vec2 temporaryTexCoord = new Vec2();
			Vec3 temporaryNormal = new Vec3();
			for(int i=0; i<target.indices.length; i++) {
				int index = target.indices[i];
				if(index < 0 || index >= value.positions.length || i * 3 + 2 >= target.positions.length) {
					continue;
				}
				temporaryPosition.set(
					(float)(target.positions[i * 3 + 0] - geometry.pivot.x),
					(float)(target.positions[i * 3 + 1] - geometry.pivot.y),
					(float)(target.positions[i * 3 + 2] - geometry.pivot.z)
				);
				value.positions.add(index, temporaryPosition);
				if(texCoordLayer1) {
					if(uvLayer1 != null && i * 2 + 1 < uvLayer1.length) {
						temporaryTexCoord.set(
							uvLayer1[i * 2], 
							uvLayer1[i * 2 + 1]
						);
						value.texCoords.add(index, temporaryTexCoord);
					}
				}
				if(texCoordLayer2) {
					if(uvLayer2 != null && i * 2 + 1 < uvLayer2.length) {
						temporaryTexCoord.set(
							uvLayer2[i * 2], 
							uvLayer2[i * 2 + 1]
						);
						value.texCoords2.add(index, temporaryTexCoord);
					}
				}
				if(withNormal) {
					if(target.normals != null && i * 3 + 2 < target.normals.length && index < value.normals.length) {
						temporaryNormal.set(
							target.normals[i * 3 + 0], 
							target.normals[i * 3 + 1], 
							target.normals[i * 3 + 2]
						);
						value.normals.add(index, temporaryNormal);
					}
				}
			}
			targets.put(target.getName(), value);
		}
		if(targets.isEmpty()) {
			targets = null;
		}
		Transform localTransform;
		if(!(localTransform = node.geometricTransform.toTransform()).isIdentity()) {
			Mat4x4 matrix = new Mat4x4();
			localTransform.getMatrix(matrix);
			inputVertices.multiply(matrix);
			if(targets != null) {
				for(VertexData value : targets.values()) {
					value.multiply(matrix);
				}
			}
		}
		if(withSkinning) {
			SkinVertex[] skinningVertices;
			{
				skinningVertices = new SkinVertex[inputVertices.positions.length];
				for(int i=0; i<skinningVertices.length; i++) {
					skinningVertices[i] = new SkinVertex(0);
				}
				for(SkinCluster subCluster : geometry.skinCluster.boneClusters) {
					if(subCluster.boneNode == null) {
						continue;
					}
					String boneName = subCluster.boneNode.getName();
					int boneIndex = boneIndices.get(boneName).intValue();
					int boneCount = 0;
					if(
						subCluster.vertexIndexes != null &&
						subCluster.weights != null &&
						subCluster.vertexIndexes.length == subCluster.weights.length
					) {
						boneCount = subCluster.vertexIndexes.length;
					}
					for(int i=0; i<boneCount; i++) {
						int vertexId = subCluster.vertexIndexes[i];
						if(vertexId < 0 || vertexId >= skinningVertices.length) {
							continue;
						}
						float weight = subCluster.weights[i];
						SkinVertex vertex = skinningVertices[vertexId];
						int size = vertex.ids.length;
						// grow the vertex by one influence
						SkinVertex newVertex = new SkinVertex(size + 1);
						System.arraycopy(vertex.ids, 0, newVertex.ids, 0, size);
						System.arraycopy(vertex.weights, 0, newVertex.weights, 0, size);
						newVertex.ids[size] = boneIndex;
						newVertex.weights[size] = weight;
						skinningVertices[vertexId] = newVertex;
					}
				}
			}
			SkinData skin = new SkinData(skinningVertices.length);
			for(int i=0; i<skinningVertices.length; i++) {
				SkinVertex vertex = skinningVertices[i];
				vertex.weld();
				skin.skinVertices.set(i, vertex);
			}
			inputVertices.skin = skin;
		}
		int materialStorageIndex = -1;
		int textureStorageIndex = -1;
		int materialIndexSingle = -1;
		if(!assignMaterial && geometry.materialIndices != null) {
			if(geometry.materialIndices.length == 1) {
				materialIndexSingle = geometry.materialIndices[0];
			}
		}
		int textureIndexSingle = -1;
		if(!assignTextureInstance && geometry.textureIndices != null) {
			if(geometry.textureIndices.length == 1) {
				textureIndexSingle = geometry.textureIndices[0];
			}
		}
		int[] uvIndices0 = geometry.uvIndexSets.get(0);
		int[] uvIndices1 = geometry.uvIndexSets.get(-1);
		GeometryIndexed.FaceStorage faces = new GeometryIndexed.FaceStorage();
		Array<GeometryIndexed.VertexIndexed> faceVertices = new Array<GeometryIndexed.VertexIndexed>();
		int polygonIndex = 0;
		{
			for(int i=0; i<geometry.vertexIndices.length; i++) {
				int vertexIndex = geometry.vertexIndices[i];
				// a negative index marks the last vertex of a polygon
				boolean polygonEnd = vertexIndex < 0;
				if(polygonEnd) {
					vertexIndex = -vertexIndex - 1;
				}
				int uvA = 0;
				int uvB = 0;
				int uvC = 0;
				int normal = 0;
				int skinIndex = 0;
				if(texCoordLayer1) {
					if(uvIndices0 != null && i < uvIndices0.length) {
						uvA = uvIndices0[i];
					} else {
						uvA = vertexIndex;
					}
				}
				if(texCoordLayer2) {
					if(uvIndices1 != null && i < uvIndices1.length) {
						uvB = uvIndices1[i];
					} else {
						uvB = vertexIndex;
					}
				}
				if(vertexColor) {
					if(geometry.colorIndices != null && i < geometry.colorIndices.length) {
						uvC = geometry.colorIndices[i];
					} else {
						uvC = vertexIndex;
					}
				}
				if(withNormal) {
					normal = vertexIndex;
				}
				if(withSkinning) {
					skinIndex = vertexIndex;
				}
				faceVertices.add(new GeometryIndexed.VertexIndexed(
					vertexIndex,
					uvA, uvB, normal, 
					uvC, skinIndex)
				);
				boolean isLastVertex = (i >= geometry.vertexIndices.length - 1);
				if(polygonEnd || isLastVertex) {
					if(assignMaterial && polygonIndex < geometry.materialIndices.length) {
						materialStorageIndex = geometry.materialIndices[polygonIndex];
					} else {
						materialStorageIndex = materialIndexSingle;
					}
					MaterialNode material;
					{
						if(materialStorageIndex < 0) {
							material = null;
						}
						else if(materialStorageIndex >= node.materials.size()) {
							material = null;
						} else {
							material = node.materials.get(materialStorageIndex);
						}
					}
					if(assignTextureInstance && polygonIndex < geometry.textureIndices.length) {
						textureStorageIndex = geometry.textureIndices[polygonIndex];
					} else {
						textureStorageIndex = textureIndexSingle;
					}
					TextureMap texture;
					{
						if(textureStorageIndex < 0) {
							texture = null;
						}
						else if(textureStorageIndex >= node.textureMaps.size()) {
							texture = null;
						} else {
							texture = node.textureMaps.get(textureStorageIndex);
						}
					}
					materialStorageIndex = -1;
					if(material != null || texture != null) {
						MaterialKey materialKey = new MaterialKey(material, texture);
						if(materialMap.contains(materialKey)) {
							for(MaterialKey key : materialMap) {
								if(key.equals(materialKey)) {
									materialStorageIndex = key.index;
									break;
								}
							}
						} else {
							materialKey.index = materialMap.size();
							materialMap.add(materialKey);
							materialStorageIndex = materialKey.index;
						}
					}
					GeometryIndexed.VertexIndexed[] targetFaceVertices = new GeometryIndexed.VertexIndexed[faceVertices.size()];
					faceVertices.toArray(targetFaceVertices);
					GeometryIndexed.FaceIndexed[] triangles;
					if((triangles = Triangulation.triangulate(targetFaceVertices, inputVertices.positions)).length > 0) {
						Array<GeometryIndexed.FaceIndexed> tarray = faces.getStorage(materialStorageIndex);
						for(GeometryIndexed.FaceIndexed face : triangles) {
							if(smoothing && polygonIndex < geometry.smoothGroups.length) {
								face.setSmoothGroups(geometry.smoothGroups[polygonIndex]);
							} else {
								face.setSmoothGroups(1L);
							}
							tarray.add(face);
						}
					}
					faceVertices.clear();
					polygonIndex++;
				}
			}
		}

		if(node == geometry) {
			geometry.vertexIndices = null;
			geometry.smoothGroups = null;
			geometry.materialIndices = null;
			geometry.textureIndices = null;
			geometry.uvIndexSets.clear();
			geometry.positions = null;
			geometry.normals = null;
			geometry.uvSets.clear();
			geometry.colors = null;
			geometry.colorIndices = null;
		}
		GeometryIndexed geometryIndexed = new GeometryIndexed(lighting, true);
		geometryIndexed.setFaces(faces);
		if(lighting == LightingMode.SmoothAngle || lighting == LightingMode.SmoothGroupAndAngle) {
			geometryIndexed.setSmoothAngle(settings.lightingSmoothAngle);
		}
		geometryIndexed.fillGeometry(mesh, inputVertices, targets == null);
		if(targets != null) {
			geometryIndexed.fillTargets(mesh, targets);
		}
		return mesh;
	}

	private final void findModelEndTime(Model model, float[] endTime) {
		for(Mesh mesh : model.getMeshes()) {
			findMeshEndTime(mesh, endTime);
		}
		for(Model child : model.getChilds()) {
			findModelEndTime(child, endTime);
		}
	}

	private final void findMeshEndTime(Mesh mesh, float[] endTime) {
		KeyFrame<Transform> keyFrame;
		if((keyFrame = mesh.getTransforms()) != null) {
			endTime[0] = MathFunc.max(endTime[0], keyFrame.getEndTime());
		}
		for(Mesh child : mesh.getChilds()) {
			findMeshEndTime(child, endTime);
		}
	}

	private void bakeTransforms(Mesh mesh, Transform parentTransform) {
		KeyFrame<Transform> transformKeys;
		if(
			(transformKeys = mesh.getTransforms()) != null ||
			(parentTransform != null)
		) {
			Transform transform = new Transform();
			if(parentTransform != null) {
				transform.set(parentTransform);
			}
			if(transformKeys != null) {
				transform.multiply(transform, transformKeys.getValueAt(0));
				mesh.setTransforms(null);
			}
			if(!transform.isIdentity()) {
				parentTransform = transform;
				Mat4x4 matrix = new Mat4x4();
				transform.getMatrix(matrix);
				for(GeometryData geometry : mesh.getGeometries()) {
					VertexData vertices = geometry.getVertices();
					vertices.multiply(matrix);
				}
			} else {
				parentTransform = null;
			}
		} 
		for(Mesh child : mesh.getChilds()) {
			bakeTransforms(child, parentTransform);
		}
	}

	private final void buildSkeleton(Model model) {
		for(ModelNode node : modelNodes) {
			assignBoneIndices(node);
		}
		if(boneIndices.isEmpty()) {
			return;
		}
		Joint[] modelJoints = new Joint[boneIndices.size()];
		for(java.util.Map.Entry<String,Integer> boneEntry : boneIndices.entrySet()) {
			String boneName = boneEntry.getKey();
			int boneIndex = boneEntry.getValue().intValue();
			ModelNode boneNode = (ModelNode)findNamedObject(boneName);
			Joint joint = new Joint(stripNameSuffix(boneNode.getDisplayName()));
			boneNodes.put(joint.getName(), boneNode);
			// non-bone nodes between this bone and its parent bone
			Array<ModelNode> chain = new Array<ModelNode>();
			Integer parent = null;
			ModelNode node = findParentNode(boneNode);
			do {
				if(node == null) {
					break;
				}
				Integer parentIndex;
				if((parentIndex = boneIndices.get(node.getName())) != null) {
					parent = parentIndex;
					break;
				}
				chain.add(node);
				node = findParentNode(node);
			} while(true);
			if(parent != null) {
				joint.setParent(parent);
			}
			if(!chain.isEmpty()) {
				boneChains.put(boneIndex, chain);
			}
			Transform transform = boneNode.localTransform.toTransform();
			for(int i=0; i<chain.size(); i++) {
				node = chain.get(i);
				Transform nodeTransform = node.localTransform.toTransform();
				transform.multiply(nodeTransform, transform);
			}
			joint.keys.insert(0f, transform);
			modelJoints[boneIndex] = joint;
		}
		JointMotion bindPose = new JointMotion("bind-pose", modelJoints);
		model.skeleton = new Skeleton(bindPose);
		model.addAnimationBindPose();
		if(animationLayers.isEmpty()) {
			for(AnimationStack stack : animationStacks) {
				bindPose = model.skeleton.getBindPose();
				HashMap<ModelNode,KeyFrame<Transform>> keyFrameTable = new HashMap<ModelNode,KeyFrame<Transform>>();
				for(AnimationNode animationChannel : stack.nodes) {
					ModelNode modelNode;
					if((modelNode = animationChannel.findTargetNode(this)) == null) {
						continue;
					}
					if(keyFrameTable.containsKey(modelNode)) {
						continue;
					}
					KeyFrame<Transform> keyFrame;
					if((keyFrame = animationChannel.buildKeyFrame(this)) == null) {
						continue;
					}
					keyFrameTable.put(modelNode, keyFrame);
				}
				addAnimationFromMotion(model, bindPose, stack.getDisplayName(), keyFrameTable);
			}
		} else {
			for(AnimationLayer layer : animationLayers) {
				buildAnimationLayer(model, layer);
			}
		}
		int animationIndex = model.getNumAnimations() > 1 ? 1 : 0;
		Animation animation = model.getAnimation(animationIndex);
		model.getAnimationContext().setAnimation(animation);
		HashMap<Integer,Integer> jointCount = model.skeleton.sort();
		model.skeleton.makeBindPoseMatrices();
		if(jointCount != null) {
			model.skeleton.applySort(model, jointCount);
		}
	}

	private final boolean buildAnimationLayer(Model model, AnimationLayer layer) {
		JointMotion bindPose = model.skeleton.getBindPose();
		HashMap<ModelNode,KeyFrame<Transform>> keyFrameTable = new HashMap<ModelNode,KeyFrame<Transform>>();
		for(int i=0; i<bindPose.joints.length; i++) {
			Joint joint = bindPose.joints[i];
			ModelNode node = boneNodes.get(joint.getName());
			if(node == null) {
				continue;
			}
			KeyChannels channels;
			for(AnimationCurveNode animationCurveNode : layer.curveNodes) {
				if((channels = animationCurveNode.getChannelsFor(node)) == null) {
					continue;
				}
				KeyFrame<Transform> keyFrame = channels.buildKeyFrame(node.localTransform);
				if(keyFrame != null) {
					keyFrameTable.put(node, keyFrame);
					break;
				}
			}
		}
		return addAnimationFromMotion(model, bindPose, stripNameSuffix(layer.getDisplayName()), keyFrameTable);
	}

	private final boolean addAnimationFromMotion(Model model, JointMotion bindPose, String animationName, HashMap<ModelNode,KeyFrame<Transform>> nodeKeyFrames) {
		JointMotion motion = bindPose.duplicateHierarchy(animationName);
		float endTime = 0;
		for(int i=0; i<motion.joints.length; ++i) {
			Joint joint = motion.joints[i];
			ModelNode node = boneNodes.get(joint.getName());
			KeyFrame<Transform> keyFrame;
			if((keyFrame = nodeKeyFrames.get(node)) == null) {
				keyFrame = bindPose.joints[i].keys.clone();
			} else {
				Array<ModelNode> chain = null;
				if((chain = boneChains.get(i)) != null) {
					for(int n=0; n<chain.size(); n++) {
						node = chain.get(n);
						KeyFrame<Transform> parent = nodeKeyFrames.get(node);
						keyFrame = KeyFrameTransform.multiply(
							parent, keyFrame
						);
					}
				}
			}
			endTime = MathFunc.max(endTime, keyFrame.getEndTime());
			joint.keys = keyFrame;
		}
		Animation animation = new Animation();
		animation.start = 0;
		animation.end = endTime;
		animation.loop = 0;
		animation.loopDuration = 0;
		animation.speed = 45.0f;
		model.addAnimation(animation, motion);
		return true;
	}

	private final void rebakeSkinning(Model model) {
		for(Mesh mesh : model.getMeshes()) {
			bakeTransforms(mesh, null);
		}
		JointMotion bindPose;
		int bindPoseSize = (bindPose = model.skeleton.getBindPose()).joints.length;
		boolean isSameMatrix = true;
		Mat4x4 referenceMatrix = null;
		for(int i=0; i<bindPoseSize; i++) {
			Joint joint = bindPose.joints[i];
			ModelNode node = boneNodes.get(joint.getName());
			SkinCluster skinCluster = findSkinClusterFor(node);
			if(skinCluster == null) {
				continue;
			}
			if(skinCluster.transformMatrix != null) {
				if(referenceMatrix == null) {
					referenceMatrix = skinCluster.transformMatrix.clone();
				} else {
					if(!referenceMatrix.equals(skinCluster.transformMatrix)) {
						isSameMatrix = false;
						break;
					}
				}
			}
		}
		boolean useSkinCluster = !isSameMatrix;
		Mat4x4[] deltaInverseMatrices = new Mat4x4[bindPoseSize];
		for(int i=0; i<bindPoseSize; i++) {
			Joint joint = bindPose.joints[i];
			ModelNode node = boneNodes.get(joint.getName());
			SkinCluster skinCluster = findSkinClusterFor(node);
			if(skinCluster == null) {
				continue;
			}
			Mat4x4 targetMatrix;
			if(useSkinCluster) {
				targetMatrix = skinCluster.transformMatrix; 
			} else {
				targetMatrix = skinCluster.transformLink; 
			}
			if(targetMatrix == null) {
				continue;
			}
			deltaInverseMatrices[i] = targetMatrix.clone();
			if(!useSkinCluster) {
				deltaInverseMatrices[i].inverse(deltaInverseMatrices[i]);
			}
		}
		Mat4x4[] absoluteBindPoseMatrices = Mat4x4.allocate(bindPoseSize);
		bindPose.getAbsoluteMatrices(absoluteBindPoseMatrices, 0);
		bindPose.relativeToAbsolute();
		for(int i=0; i<bindPoseSize; i++) {
			Mat4x4 deltaInverseMatrix;
			if((deltaInverseMatrix = deltaInverseMatrices[i]) == null) {
				continue;
			}
			Transform transform = new Transform();
			transform.setMatrix(deltaInverseMatrix);
			Joint joint = bindPose.joints[i];
			joint.keys.clear();
			joint.keys.insert(0f, transform);
		}
		bindPose.absoluteToRelative();
		model.skeleton.makeBindPoseMatrices();
		{
			Mat4x4[] matrices = new Mat4x4[bindPoseSize];
			int count = 0;
			Mat4x4 inverse = new Mat4x4();
			for(int i=0; i<bindPoseSize; i++) {
				Mat4x4 bindPoseMatrix = absoluteBindPoseMatrices[i];
				Mat4x4 transformMatrix = deltaInverseMatrices[i];
				if(transformMatrix == null) {
					continue;
				}
				inverse.inverse(bindPoseMatrix);
				Mat4x4 deltaMatrix = new Mat4x4();
				deltaMatrix.multiply(transformMatrix, inverse);
				// deltas close to identity are not rebaked
				boolean isNegligible;
				if(deltaMatrix.isIdentity()) {
					isNegligible = true;
				} else {
					Transform transform = new Transform();
					transform.setMatrix(deltaMatrix);
					boolean merge;
					if(merge = IxleDex.get().isMerge(1, transform, new Transform())) {
						deltaMatrix.setIdentity();
					}
					isNegligible = merge;
				}
				if(!isNegligible) {
					matrices[i] = deltaMatrix;
					count++;
				}
			}
			if(count > 0) {
				boolean withSkinning = !settings.options.isReaderFbxFixSkeleton();
				for(Mesh mesh : model.getMeshes()) {
					applySkinning(mesh, bindPose, matrices, deltaInverseMatrices, withSkinning);
					applyLinkedTransforms(mesh, bindPose, deltaInverseMatrices);
				}
			}
		}
		for(Mesh mesh : model.getMeshes()) {
			applyBindPoseInverse(model.skeleton, mesh);
		}
	}

	private final void applySkinning(Mesh mesh, JointMotion bindPose, Mat4x4[] matrices, Mat4x4[] deltaInverseMatrices, boolean withSkinning) {
		for(GeometryData geometry : mesh.getGeometries()) {
			if((!geometry.getVertices().hasSkinning()) || (!withSkinning)) {
				continue;
			}
			VertexData vertices = geometry.getVertices();
			Vec3Array vertexArray = vertices.positions;
			SkinVertices skinningVertices = vertices.skin.skinVertices;
			int vertexSize = vertexArray.length;
			int bindPoseSize = bindPose.joints.length;
			Vec3 temporaryVector = new Vec3();
			Mat4x4 identityMatrix = Mat4x4.identity();
			boolean[] hasMatrix = new boolean[bindPoseSize];
			for(int i=0; i<vertexSize; i++) {
				int matrixCount = skinningVertices.getNumWeights(i);
				for(int n=0; n<matrixCount; n++) {
					int matrixIndex = skinningVertices.getMatrixID(i, n);
					hasMatrix[matrixIndex] = true;
				}
			}
			// keep only used joints that have no used ancestor
			boolean multipleRoots = false;
			int rootCount = 0;
			for(int i=bindPoseSize-1; i>=0; i--) {
				if(!hasMatrix[i]) {
					continue;
				}
				rootCount++;
				Joint joint = bindPose.joints[i];
				while(true) {
					if(joint.getParent() == -1) {
						break;
					}
					joint = bindPose.joints[joint.getParent()];
					int jointIndex = bindPose.indexOf(joint);
					if(hasMatrix[jointIndex]) {
						hasMatrix[i] = false;
						break;
					}
				}
			}
			if(rootCount > 1) {
				multipleRoots = true;
			}
			if(multipleRoots) {
				Mat4x4 rootTransformDelta = null;
				HashSet<Integer> roots = new HashSet<Integer>();
				for(int i=bindPoseSize-1; i>=0; i--) {
					if(hasMatrix[i]) {
						roots.add(Integer.valueOf(i));
					}
				}
				if(roots.size() != 1) {
					Log.printf("Multiple root for %s\n", mesh.name);
				} else {
					int rootIndex = roots.iterator().next();
					if(matrices[rootIndex] != null) {
						rootTransformDelta = new Mat4x4();
						rootTransformDelta.inverse(matrices[rootIndex]);
					}
					for(int i=0; i<vertexSize; i++) {
						SkinVertex vertex = skinningVertices.get(i);
						int size = vertex.weights.length;
						if(size <= 0) {
							continue;
						}
						Mat4x4 skinningMatrix = new Mat4x4();
						int skinningCount = 0;
						for(int n=0; n<size; n++) {
							int id = vertex.ids[n];
							float weight = vertex.weights[n];
							Mat4x4 transformDelta = matrices[id];
							if(transformDelta != null) {
								skinningCount++;
								addScaledMatrix(skinningMatrix, transformDelta, weight);
							} else {
								addScaledMatrix(skinningMatrix, identityMatrix, weight);
							}
						}
						if(skinningCount == 0) {
							continue;
						}
						if(rootTransformDelta != null) {
							skinningMatrix.multiply(skinningMatrix, rootTransformDelta);
						}
						vertexArray.get(i, temporaryVector);
						skinningMatrix.multiply(temporaryVector, temporaryVector);
						vertexArray.set(i, temporaryVector);
					}
				}
			}
		}
		for(Mesh child : mesh.getChilds()) {
			applySkinning(child, bindPose, matrices, deltaInverseMatrices, withSkinning);
		}
	}

	private static final void addScaledMatrix(Mat4x4 matrix, Mat4x4 delta, float scale) {
		matrix.m[0] += delta.m[0] * scale;
		matrix.m[4] += delta.m[4] * scale;
		matrix.m[8] += delta.m[8] * scale;
		matrix.m[12] += delta.m[12] * scale;
		matrix.m[1] += delta.m[1] * scale;
		matrix.m[5] += delta.m[5] * scale;
		matrix.m[9] += delta.m[9] * scale;
		matrix.m[13] += delta.m[13] * scale;
		matrix.m[2] += delta.m[2] * scale;
		matrix.m[6] += delta.m[6] * scale;
		matrix.m[10] += delta.m[10] * scale;
		matrix.m[14] += delta.m[14] * scale;
		matrix.m[3] += delta.m[3] * scale;
		matrix.m[7] += delta.m[7] * scale;
		matrix.m[11] += delta.m[11] * scale;
		matrix.m[15] += delta.m[15] * scale;
	}

	private final void applyLinkedTransforms(Mesh mesh, JointMotion motion, Mat4x4[] matrices) {
		if(mesh.isLinkedToJoint()) {
			String boneName = mesh.getLinkToJoint();
			int boneIndex = motion.indexOf(motion.getJoint(boneName));
			Mat4x4 bindPoseMatrixInv = matrices[boneIndex];
			if(bindPoseMatrixInv != null) {
				Transform transform = new Transform();
				transform.setMatrix(bindPoseMatrixInv);
				mesh.transform(transform);
			}
		}
		for(Mesh child : mesh.getChilds()) {
			applyLinkedTransforms(child, motion, matrices);
		}
	}

	private void applyBindPoseInverse(Skeleton skeleton, Mesh mesh) {
		if(!mesh.isLinkedToJoint()) {
			for(Mesh child : mesh.getChilds()) {
				applyBindPoseInverse(skeleton, child);
			}
			return;
		}
		JointMotion bindPose = skeleton.getBindPose();
		String name = mesh.getLinkToJoint();
		int index = bindPose.indexOf(bindPose.getJoint(name));
		if(index < 0) {
			return;
		}
		Mat4x4 bindPoseMatrix = new Mat4x4();
		skeleton.getBindPoseMatrixInv(index, bindPoseMatrix);
		bindPoseMatrix.inverse(bindPoseMatrix);
		for(GeometryData geometry : mesh.getGeometries()) {
			VertexData vertices = geometry.getVertices();
			vertices.multiply(bindPoseMatrix);
		}
		for(Mesh child : mesh.getChilds()) {
			Transform transform = new Transform();
			transform.setMatrix(bindPoseMatrix);
			child.transform(transform);
		}
	}

	// Cuts the name at the first "\0\1" separator.
	static final String stripNameSuffix(String name) {
		int id;
		if((id = name.indexOf("\u0000\u0001")) >= 0) {
			return name.substring(0, id).trim();
		}
		return name;
	}

	private final HashMap<String,Integer> boneIndices = new HashMap<String,Integer>();
	private final HashMap<String,ModelNode> boneNodes = new HashMap<String,ModelNode>();
	private final HashMap<Integer,Array<ModelNode>> boneChains = new HashMap<Integer,Array<ModelNode>>();

	public int bytesRead;
	public boolean useSkeleton = false;
	public ModelReaderSettings settings = null;
	public boolean pendingFlag = false;
	public NodeType currentType = NodeType.IGNORE;
	public NodeType nodeType = NodeType.IGNORE;
	public NodeType pendingType = NodeType.IGNORE;
	public int depth = 0;

	public final Header header;
	public final Array<NodeAttribute> nodeAttributes = new Array<NodeAttribute>();
	public final Array<ModelNode> modelNodes = new Array<ModelNode>();
	public final Array<GeometryNode> geometries = new Array<GeometryNode>();
	public final Array<MaterialNode> materials = new Array<MaterialNode>();
	public final Array<TextureMap> textureMaps = new Array<TextureMap>();
	public final Array<EmbeddedTexture> embeddedTextures = new Array<EmbeddedTexture>();
	public final Array<Connection> connections = new Array<Connection>();
	public final Array<SkinCluster> skinClusters = new Array<SkinCluster>();
	public final Array<AnimationStack> animationStacks = new Array<AnimationStack>();
	public final Array<AnimationLayer> animationLayers = new Array<AnimationLayer>();
	public final Array<AnimationCurveNode> animationCurveNodes = new Array<AnimationCurveNode>();
	public final Array<CurveChannel> curveChannels = new Array<CurveChannel>();
	public final Array<CurveData> curveData = new Array<CurveData>();

}
