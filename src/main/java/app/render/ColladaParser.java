/*
 * Reads a COLLADA document through streaming tag callbacks and turns it into materials, meshes, a
 * skeleton and animation keys. parseTag runs when a tag opens, parseTagContains when its text
 * arrives, and parseTagEnd when it closes. These fill flat lists of ColladaSchema entries, and the
 * current* accessors pick the last added entry as the target for nested tags. After the stream
 * ends, parseEnd builds the materials, the skeleton bind pose and one template Mesh per geometry.
 * Callers then run buildSceneNodes, which needs those meshes and materials, and only after that
 * attachSkeleton, which reads the pose data buildSceneNodes stored.
 */
package app.render;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.io.ITagParser;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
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
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.Triangulation;
import com.ixledex.model.util.Utils;
import com.ixledex.util.Array;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.TreeSet;

/** COLLADA document parser building materials, meshes, skeleton and animations */
public final class ColladaParser implements ITagParser {

	/**
	 * Set from the authoring_tool text in parseTagContains. parseEnd uses it to invert an effect's
	 * transparency, while the opacity factor is computed, for effects that have no opaque
	 * attribute, and then restores the original value.
	 */
	@Deprecated
	private boolean isGoogleSketchup = false;

	/**
	 * Supplies the lighting mode, smooth angle, reader options, texture path handling, the
	 * material naming rule and the default skin animation name.
	 */
	private final ModelReaderSettings settings;
	private final AssetManager assetManager;
	/**
	 * Copied from settings. When false, buildMesh skips skin and morph data, buildAnimationFrames
	 * returns null and buildSceneNodes records no skeleton poses.
	 */
	private final boolean animated;
	/**
	 * Picks which of the two texture path forms buildTextureMap produces.
	 */
	private final boolean usePrependedTexturePath;

	// document collections
	private final Array<ColladaSchema.SceneNode> nodeStack = new Array<>();

	/**
	 * These lists are appended in document order by parseTag. The current* accessors read their
	 * last element, so a nested tag always attaches to the most recently opened entry of its kind.
	 */
	private final Array<ColladaSchema.ImageEntry> images = new Array<>();
	private final Array<ColladaSchema.MaterialEntry> materialEntries = new Array<>();
	private final Array<ColladaSchema.EffectEntry> effects = new Array<>();
	private final Array<ColladaSchema.GeometryEntry> geometries = new Array<>();
	private final Array<ColladaSchema.SceneNode> libraryNodes = new Array<>();
	/**
	 * Holds nodes opened while nodeStack was empty, unless their parent tag is library_nodes.
	 * readFaces searches this tree for instance bindings, and applyHierarchyNodes searches it for
	 * joint ancestors.
	 */
	public final Array<ColladaSchema.SceneNode> rootNodes = new Array<>();
	/**
	 * Receives every source entry whatever its owner, so currentSource works for mesh, skin, morph
	 * and animation sources alike. The owner's own list also gets the same entry.
	 */
	private final Array<ColladaSchema.SourceEntry> sources = new Array<>();
	private final Array<ColladaSchema.AnimationEntry> animations = new Array<>();
	private final Array<ColladaSchema.ControllerEntry> controllers = new Array<>();
	/**
	 * Built in parseEnd from the skin controllers, and null when they name no joints. buildMesh
	 * needs it to map joint names to skeleton indices. buildSceneNodes fills its poseTransforms
	 * and poseFrames, and attachSkeleton then reads them.
	 */
	private ColladaSchema.SkeletonBinding skeletonBinding = null;

	/**
	 * Null until parseEnd runs, and findMaterialIndex returns -1 while it is null. Entry i is
	 * built from materialEntries entry i, so both lists share the same indices.
	 */
	public Array<MaterialStandard> materials;

	/**
	 * Copies the animated flag out of settings once, so later changes to settings.animated do not
	 * affect this parser.
	 */
	public ColladaParser (ModelReaderSettings settings, AssetManager assetmanager, boolean usePrependedTexturePath) {
		this.settings = settings;
		this.assetManager = assetmanager;
		this.animated = settings.animated;
		this.usePrependedTexturePath = usePrependedTexturePath;
	}

	@Override
	public final Class<?>[] getAttributeClasses () {
		return new Class<?>[] {ColladaSchema.ColladaAttribute.class};
	}

	/**
	 * Assumes an effect tag has already opened. Every effect sub-tag handled below writes into the
	 * last effect in the list.
	 */
	private final ColladaSchema.EffectEntry currentEffect () {
		return effects.get( effects.size() - 1);
	}

	private final ColladaSchema.GeometryEntry currentGeometry () {
		return geometries.get( geometries.size() - 1);
	}

	private final ColladaSchema.AnimationEntry currentAnimation () {
		return animations.get( animations.size() - 1);
	}

	/**
	 * Returns the last sampler of the last animation, where input tags nested in a sampler store
	 * their INPUT and OUTPUT references.
	 */
	private final ColladaSchema.AnimationSampler currentSampler () {
		ColladaSchema.AnimationEntry a = currentAnimation();
		return a.samplers.get( a.samplers.size() - 1);
	}

	private final ColladaSchema.SourceEntry currentSource () {
		return sources.get( sources.size() - 1);
	}

	private final ColladaSchema.ControllerEntry currentController () {
		return controllers.get( controllers.size() - 1);
	}

	/**
	 * Returns the primitive (polylist, triangles or polygons) most recently added to the current
	 * geometry. Its input, vcount and p tags fill this primitive.
	 */
	private final ColladaSchema.PrimitiveBase currentPrimitive () {
		ColladaSchema.GeometryEntry geometry = currentGeometry();
		return geometry.primitives.get( geometry.primitives.size() - 1);
	}

	private final ColladaSchema.EffectParam currentEffectParam () {
		ColladaSchema.EffectEntry effect = currentEffect();
		return effect.params.get( effect.params.size() - 1);
	}

	/**
	 * Returns the innermost open node. Tags pushed by parseTag and popped by parseTagEnd keep this
	 * in step with the XML nesting.
	 */
	private final ColladaSchema.SceneNode currentNode () {
		return nodeStack.peek();
	}

	/**
	 * Returns null both for a missing attribute and for text that fails to parse. Callers then
	 * keep the entry's default value instead of failing.
	 */
	private static final Integer parseOptionalInt (String value) {
		try {
			return value == null ? null : ParserUtils.parseInt(value);
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Uses only the first three values, as a translate or scale operation supplies.
	 */
	private static final Vec3 toVec3 (float[] values) {
		return new Vec3(values[0], values[1], values[2]);
	}

	/**
	 * Reads an axis-angle rotation with the angle in degrees. For example, [0,0,1,90] gives a
	 * quaternion of π/2 radians about Z. A zero angle returns null, so callers drop that rotation
	 * entirely.
	 */
	private static final Quat toRotation (float[] values) {
		Vec3 axis = new Vec3(values[0], values[1], values[2]);
		float angle = MathFunc.toRadians(values[3]);
		if (angle == 0) return null;
		return new Quat().setAxisAngle(axis, angle);
	}

	/**
	 * Builds a matrix from 16 document values and returns a transposed copy. Values written row by
	 * row, as COLLADA orders them, therefore end up transposed relative to the constructor's
	 * order.
	 */
	private static final Mat4x4 toMatrix (float[] values) {
		return new Mat4x4(values).clone().transpose();
	}

	/**
	 * Collapses a node's list of transform operations into one Transform. Runs of the same
	 * operation are merged, zero-angle rotations and unknown operations are dropped, and the
	 * result is kept as separate position, rotation and scale when the order allows it. Otherwise
	 * the operations are composed into a matrix.
	 */
	private static final Transform buildNodeTransform (ColladaSchema.SceneNode node) {
		Array<Object> usedTransforms = new Array<>(node.transforms.size());
		Array<ColladaSchema.ColladaTag> usedTypes = new Array<>(node.transforms.size());
		Object curTransform = null;
		ColladaSchema.ColladaTag curType = null;
		// first, combine same operations
		for (ColladaSchema.TransformOp transform : node.transforms) {
			// The type field holds a ColladaTag ordinal, stored by parseTagContains through
			// addTransform(tag.ordinal(), ...).
			ColladaSchema.ColladaTag tag = ColladaSchema.ColladaTag.values()[transform.type];
			// Compares against the last kept operation. A skipped zero rotation leaves curType
			// unchanged, so translate(1,0,0), rotate(…,0), translate(0,2,0) merges into one
			// translate (1,2,0).
			if (curType == tag) {
				switch (tag) {
				// Each merge updates the object already stored in usedTransforms in place, so no
				// new list entry is added.
				case matrix ->	((Mat4x4)curTransform).multiply((Mat4x4)curTransform, toMatrix(transform.values));
				case translate ->	((Vec3)curTransform).add(toVec3(transform.values));
				case rotate -> {
					Quat newRotation = toRotation(transform.values);
					if (newRotation != null) {
						((Quat)curTransform).multiply((Quat)curTransform, newRotation);
					}
				}
				case scale ->	((Vec3)curTransform).multiply(toVec3(transform.values));
				default -> {}
				}
			} else {
				switch (tag) {
				case matrix ->	curTransform = toMatrix(transform.values);
				case translate ->	curTransform = toVec3(transform.values);
				case rotate -> {
					Quat rot = toRotation(transform.values);
					// A zero-angle rotation starting a run is skipped without changing curType or
					// adding an entry.
					if (rot != null) curTransform = rot;
					else continue; // No rotation
				}
				case scale ->	curTransform = toVec3(transform.values);
				default -> {
					// other operations are ignored
					continue;
				}
				}
				// A new list entry is added only when the operation type changes.
				curType = tag;
				usedTransforms.add(curTransform);
				usedTypes.add(curType);
			}
		}
		// convert all transformation lists to local transform or matrix if possible
		boolean allow_transform = true;
		// Consumed in the order translate, scale, rotate. Each used type must be found after the
		// one before it, so the list must be a subsequence of that order. For example, [translate,
		// rotate] passes, because scale is removed while searching. [rotate, translate] fails,
		// because translate was already removed. Any matrix operation, or a repeated type that was
		// not adjacent, also fails.
		Array<ColladaSchema.ColladaTag> order = new Array<>(3);
		order.add(ColladaSchema.ColladaTag.translate);
		order.add(ColladaSchema.ColladaTag.scale);
		order.add(ColladaSchema.ColladaTag.rotate);
		for (ColladaSchema.ColladaTag t : usedTypes) {
			boolean found = false;
			while (!order.isEmpty()) {
				ColladaSchema.ColladaTag o = order.remove(0);
				if (o == t) {
					found = true;
					break;
				}
			}
			if (!found) {
				allow_transform = false;
				break;
			}
		}
		Transform trans = null;
		// With no usable operations, usedTypes is empty and a plain Transform is returned.
		if (allow_transform) {
			trans = new Transform();
			for (int i = 0; i < usedTypes.size(); i++) {
				Object t = usedTransforms.get(i);
				ColladaSchema.ColladaTag o = usedTypes.get(i);
				switch (o) {
				case translate -> trans.setPosition((Vec3)t);
				case rotate -> trans.setRotation((Quat)t);
				case scale ->	trans.setScale((Vec3)t);
				default -> {}
				}
			}
		} else {
			// A single leftover entry can only be a matrix here, because a lone translate, rotate
			// or scale passes the order check above.
			if (usedTransforms.size() == 1) {
				Mat4x4 m = (Mat4x4)usedTransforms.get(0);
				trans = new Transform().setMatrix(m);
			} else {
				// Composes the operations onto identity in document order, for mixed or reordered
				// operation lists.
				Mat4x4 m = Mat4x4.identity();
				for (int i = 0; i < usedTypes.size(); i++) {
					Object t = usedTransforms.get(i);
					ColladaSchema.ColladaTag o = usedTypes.get(i);
					switch (o) {
					case translate -> m.translateLocal((Vec3)t);
					case rotate -> m.rotate((Quat)t);
					case scale ->	m.scale((Vec3)t);
					case matrix -> m.multiply(m, (Mat4x4)t);
					default -> {}
					}
				}
				trans = new Transform().setMatrix(m);
			}
		}
		// Drops a scale within 1e-5 of (1,1,1), such as (1.000001,1,1), so the transform is not
		// marked as scaled.
		if (trans.hasScale() && trans.getScale(new Vec3()).distance(Vec3.ONE) < 1e-05)
			trans.setScale(null);
		return trans;
	}


	/**
	 * Runs once when the stream ends. Materials come first. The skeleton binding must exist before
	 * buildMesh, which maps skin joints through it. Controller geometries are built before plain
	 * ones, so a geometry used by a controller keeps its skin or morph data. The later loop skips
	 * it because its mesh is set.
	 */
	@Override
	public final void parseEnd () {
		// create materials
		materials = new Array<>();
		for (int i = 0; i < materialEntries.size(); i++) {
			ColladaSchema.MaterialEntry materialEntry = materialEntries.get(i);
			ColladaSchema.EffectEntry effect = findEffect(materialEntry.url);
			MaterialStandard material;
			if (effect != null) {
				// Clones the effect's template material, so several material entries can share one
				// effect without sharing a MaterialStandard.
				material = effect.standard.clone();
				SurfaceStandard surface = material.getSurfaceDefault();
				MapList mapList = surface.getMapList();
				// invert transparency of SketchUp content without opaque mode
				Float savedTransparency = effect.transparency;
				if (effect.transparency != null && isGoogleSketchup && effect.opaqueMode == null) {
					effect.transparency = 1 - effect.transparency;
				}
				// convert opacity
				int opaqueMode = 1;
				if (effect.opaqueMode != null) {
					opaqueMode = effect.opaqueMode;
				}
				float factor = switch (opaqueMode) {
				case 2 -> 1 - effect.getSpecularFactor();
				case 3 -> 1 - effect.getShininessFactor();
				case 4 ->	effect.getSpecularFactor();
				default ->	effect.getShininessFactor();
				};
				// Restores the value changed above, so a second material using the same effect
				// starts from the document value.
				effect.transparency = savedTransparency;
				surface.setTransparency(1 - factor);

				if (effect.diffuseTexture != null) {
					Map m = buildTextureMap(effect, Map.MapType.Diffuse, effect.diffuseTexture);
					if (m != null) mapList.put(m);
				}
				if (effect.bumpTexture != null) {
					Map m = buildTextureMap(effect, Map.MapType.Height, effect.bumpTexture);
					if (m != null) {
						mapList.put(m);
						// A bump texture yields two maps: the height map and a normal map copy.
						// The copy uses the same texture name with "#DOT3#" appended.
						Map normalMap = m.clone(); // put normal map
						normalMap.type = Map.MapType.Normal;
						normalMap.setTexture(assetManager, m.getTextureName() + "#DOT3#");
						mapList.put(normalMap);
					}
				}
				if (effect.specularTexture != null) {
					Map m = buildTextureMap(effect, Map.MapType.Specular, effect.specularTexture);
					if (m != null) mapList.put(m);
				}
			} else {
				material = new MaterialStandard();
			}
			// Uses the material name and falls back to its id, then passes the result through the
			// settings naming rule.
			if (materialEntry.name != null) {
				material.setName(materialEntry.name);
			} else {
				material.setName(materialEntry.id);
			}
			material.setName(ModelReaderSettings.materialName(material.getName()));
			materials.add(material);
			// Stores the built material on its entry. findMaterialIndex then locates it in
			// materials by identity.
			materialEntry.material = material;
		}

		// make meshes
		Array<ColladaSchema.JointBinding> bindings = new Array<>();
		for (ColladaSchema.ControllerEntry c : controllers) {
			if (c.hasSkin()) {
				ColladaSchema.SourceEntry joint = findInputSource(c.skin.inputs, c.skin.sources, ColladaSchema.InputSemantic.JOINT);
				ColladaSchema.SourceEntry invBind = findInputSource(c.skin.inputs, c.skin.sources, ColladaSchema.InputSemantic.INV_BIND_MATRIX);
				// An inverse bind source needs stride 16, one 4x4 matrix per joint. A skin whose
				// sources fail this contributes no joints.
				if (joint != null && invBind != null && invBind.accessor.stride == 16) {
					bindings.add(new ColladaSchema.JointBinding(joint, invBind));
				}
			}
		}
		skeletonBinding = buildSkeletonBinding(bindings);
		// build sources for controllers
		for (ColladaSchema.ControllerEntry c : controllers) {
			ColladaSchema.GeometryEntry g = null;
			if (c.hasSkin()) {
				// Only direct geometry references are built here. A skin whose source names a
				// morph controller finds no geometry, and that geometry is built later in the
				// plain geometry loop.
				g = findGeometry(c.skin.source);
			} else if (c.hasMorph()) {
				g = findGeometry(c.morph.source);
			}
			if (g != null) {
				buildMesh(g, c);
			}
		}
		// build sources for normal geometries
		for (ColladaSchema.GeometryEntry g : geometries) {
			// A geometry whose mesh is still null was either unused by controllers or produced no
			// geometry groups, so it gets a plain build with no controller.
			if (g.mesh == null) {
				buildMesh(g, (ColladaSchema.ControllerEntry)null);
			}
		}
	}

	/**
	 * Merges the joint names of every skin into one bind-pose skeleton. Each distinct name becomes
	 * one joint, created from the first binding that lists it, because names.remove succeeds only
	 * once. The joint's key at time 0 is the inverse of its inverse bind matrix. Returns null when
	 * no names exist, and throws when the skins' name arrays come from different tag types.
	 */
	private static ColladaSchema.SkeletonBinding buildSkeletonBinding (Array<ColladaSchema.JointBinding> bindings) {
		// fill names map
		HashSet<String> names = new HashSet<>();
		for (ColladaSchema.JointBinding b : bindings) {
			String[] tokens = b.joint.data.names.getData();
			for (int i = 0, len = tokens.length; i < len; i++) {
				names.add(tokens[i]);
			}
		}
		// create bind pose joints
		int count;
		if ((count = names.size()) <= 0) return null;
		Joint[] skeletonJoints = new Joint[count];
		String[] jointNames = new String[count];
		HashSet<ColladaSchema.ColladaTag> tags = new HashSet<>();
		int num = 0;
		float[] matValues = new float[16];
		Mat4x4 bindPose = new Mat4x4();
		for (ColladaSchema.JointBinding b : bindings) {
			String[] tokens = b.joint.data.names.getData();
			float[] matrices = b.invBind.data.floats.getFloats();
			// The joint count is limited by the accessor count, the name count and the number of
			// whole matrices (floats >> 4, that is divided by 16). For example, 3 names with 40
			// floats give 2 joints.
			int boneCount = Math.min(b.joint.accessor.count, Math.min(tokens.length, matrices.length >> 4));
			tags.add(b.joint.data.tag);
			for (int i = 0; i < boneCount; i++) {
				String joint = tokens[i];
				if (names.remove(joint)) {
					// i << 4 is i * 16, the start of joint i's matrix in the flat float array.
					System.arraycopy(matrices, i << 4, matValues, 0, 16);
					Mat4x4 mat = toMatrix(matValues);
					bindPose.inverse(mat);
					Transform transform = new Transform();
					transform.setMatrix(bindPose);
					Joint j = new Joint(tokens[i]);
					j.keys.insert(0, transform);
					skeletonJoints[num] = j;
					jointNames[num] = j.getName();
					num++;
				}
			}
		}
		if (tags.size() > 1) {
			throw new RuntimeException("Unsupported multiple skin controller with different tag");
		}
		// The single tag recorded, IDREF_array or Name_array, decides later whether scene nodes
		// are matched to joints by sid or by name.
		return new ColladaSchema.SkeletonBinding(new JointMotion("bind-pose", skeletonJoints), jointNames, tags.iterator().next());
	}


	/**
	 * Builds one template Mesh for a geometry. It reads its faces, adds optional skin weights and
	 * morph targets, then lets GeometryIndexed fill the mesh. It sets geometry.mesh and returns
	 * true only when at least one geometry group results. Otherwise the geometry stays without a
	 * mesh and the method returns false.
	 */
	private boolean buildMesh (ColladaSchema.GeometryEntry geometry, ColladaSchema.ControllerEntry controller) {
		VertexData data = new VertexData();
		GeometryIndexed.FaceStorage faces = readFaces(geometry, data);
		// read skin vertex data and create skin data
		if (animated && controller != null && controller.hasSkin() && skeletonBinding != null) {
			ColladaSchema.SourceEntry joint = findInputSource(controller.skin.inputs, controller.skin.sources, ColladaSchema.InputSemantic.JOINT);
			ColladaSchema.JointWeights w = controller.skin.weights;
			if (w != null && w.hasData() && joint != null) {
				int weightCount = w.count; // weight_count
				// Requires exactly one vcount entry per weighted vertex. Otherwise no skin data is
				// attached and the mesh is built unskinned.
				if (w.vcount.getInts().length == weightCount) {
					int jointOffset = -1;
					int weightOffset = -1;
					ColladaSchema.SourceEntry weightSource = null;
					// Records the JOINT and WEIGHT offsets inside each v tuple. Inputs whose
					// source is missing or invalid are ignored.
					for (ColladaSchema.InputRef ref : w.inputs) {
						ColladaSchema.SourceEntry source = findSource(controller.skin.sources, ref.source);
						if (source == null || !source.isValid()) continue;
						if (ref.semantic == ColladaSchema.InputSemantic.JOINT) {
							jointOffset = ref.offset;
						} else if (ref.semantic == ColladaSchema.InputSemantic.WEIGHT) {
							weightOffset = ref.offset;
							weightSource = source;
						}
					}
					if (jointOffset >= 0 && weightOffset >= 0 && weightSource != null) {
						// WARN: Skeleton binding must be already created
						String[] allJoints = joint.data.names.getData();
						// Maps a joint index local to this controller onto an index in the merged
						// skeleton.
						int[] jointIds = new int[allJoints.length];
						for (int i = 0; i < allJoints.length; i++) {
							jointIds[i] = skeletonBinding.indexOfJoint(allJoints[i]);
						}
						int[] v = ((ColladaSchema.IntArrayParser)w.v).getInts();
						int[] vcount = w.vcount.getInts();
						// The tuple width in v is the number of inputs. With JOINT at offset 0 and
						// WEIGHT at offset 1, v reads j0 w0 j1 w1 and so on.
						int offset = w.inputs.size();
						float[] weightData = weightSource.data.floats.getFloats();
						SkinData skinData = new SkinData(weightCount);
						int vPos = 0;
						for (int i = 0; i < vcount.length; i++) {
							// Clamps a vertex's influence count to the tuples left in v. For
							// example, vcount 3 with 4 ints left and width 2 gives 2 influences,
							// and a negative count gives 0.
							int max_weights = Math.max(0, Math.min(vcount[i], (v.length - vPos) / offset));
							SkinVertex vert = new SkinVertex(max_weights);
							for (int b = 0; b < max_weights; b++) {
								int jointIndex = vPos + jointOffset;
								int weightIndex = vPos + weightOffset;
								if (jointIndex < v.length && weightIndex < v.length) {
									int boneId = v[jointIndex];
									int weightId = v[weightIndex];
									// An out-of-range joint or weight index leaves that influence
									// slot at its default instead of failing.
									if (boneId >= 0 && boneId < jointIds.length && weightId >= 0 && weightId < weightData.length) {
										vert.ids[b] = jointIds[boneId];
										vert.weights[b] = weightData[weightId];
									}
								}
								// Advances by a full tuple even when a slot was skipped, so the
								// following influences stay aligned.
								vPos += offset;
							}
							vert.weld();
							skinData.skinVertices.set(i, vert);
						}
						data.skin = skinData;
					}
				}
			}
		}
		// morphed vertex data
		HashMap<String, VertexData> morphMap = null;
		// Each morph target geometry is read into its own VertexData, keyed by the target id
		// exactly as written in the names array. Targets without positions are dropped, and an
		// empty map becomes null, so the mesh is built without targets.
		if (animated && controller != null && controller.hasMorph()) {
			ColladaSchema.Morph morph = controller.morph;
			ColladaSchema.SourceEntry targets = findInputSource(morph.inputs, morph.sources, ColladaSchema.InputSemantic.MORPH_TARGET);
			if (targets != null) {
				String[] sources = targets.data.names.getData();
				morphMap = new HashMap<>();
				for (String s : sources) {
					ColladaSchema.GeometryEntry g = findGeometry(s);
					if (g != null) {
						VertexData d = new VertexData();
						readFaces(g, d);
						if (d.positions != null) {
							morphMap.put(s, d);
						}
					}
				}
				if (morphMap.isEmpty()) {
					morphMap = null;
				}
			}
		}
		// create mesh from generated face storage
		ColladaSchema.GeometryEntry g = geometry;
		Mesh mesh = new Mesh();
		mesh.name = g.name == null ? g.id : g.name;
		LightingMode lightingMode = settings.lighting;
		// Default lighting resolves to SmoothAngle when a positive smooth angle is configured, and
		// to PerVertex otherwise.
		if (lightingMode == LightingMode.Default) {
			lightingMode = settings.lightingSmoothAngle > 0 ? LightingMode.SmoothAngle : LightingMode.PerVertex;
		}
		// create mesh
		GeometryIndexed geom = new GeometryIndexed(lightingMode, false);
		geom.setFaces(faces);
		if (lightingMode == LightingMode.SmoothAngle || lightingMode == LightingMode.SmoothGroupAndAngle) {
			geom.setSmoothAngle(settings.lightingSmoothAngle);
		}
		// fix normals for badly sided content
		boolean fixNormalOrientation = data.normals != null && settings.options.isReaderDaeFixBadsidedNormals();
		// build mesh
		geom.fillGeometry(mesh, data, morphMap == null);
		if (morphMap != null) {
			// drop morph normals not matching the base normals
			for (java.util.Map.Entry<String, VertexData> entry : morphMap.entrySet()) {
				VertexData md = entry.getValue();
				// Morph normals whose count differs from the base normals are discarded, and the
				// base normals are kept.
				if (md.normals != null && data.normals != null && data.normals.length != md.normals.length) {
					md.normals = null;
				}
			}
			geom.fillTargets(mesh, morphMap);
		}
		if (fixNormalOrientation) {
			GeometryIndexed.fixNormalOrientation(mesh);
		}
		boolean hasSkin = data.skin != null;
		if (mesh.getNumGeometries() > 0) {
			// remember the material symbol of each geometry group and reset its material key
			Array<GeometryData> geometrys = mesh.getGeometries();
			for (int gI = 0; gI < geometrys.size(); gI++) {
				GeometryData geometry2 = geometrys.get(gI);
				// The material key of each group is the primitive index that readFaces used as the
				// storage key. The primitive's material symbol is remembered under the group
				// index, and the key is reset to -1 so buildGeometryMesh can bind the real
				// material per instance.
				g.materialMap.put(gI, g.primitives.get((Integer)geometry2.getMaterialKey()).material);
				geometry2.setMaterialKey(-1);
			}
			g.mesh = mesh;
			g.hasSkin = hasSkin;
			return true;
		}
		return false;
	}

	/**
	 * Depth-first search for the first instance_geometry whose url, without its leading '#',
	 * equals the geometry id. Its material bindings decide the texture coordinate set.
	 */
	private ColladaSchema.InstanceRef findInstanceGeometry (ColladaSchema.GeometryEntry geometry, Array<ColladaSchema.SceneNode> nodes) {
		for (ColladaSchema.SceneNode node : nodes) {
			if (node.hasInstanceGeometries()) {
				for (ColladaSchema.InstanceRef instance_geometry : node.instanceGeometries) {
					if (Objects.equals(stripLeadingHash(instance_geometry.url), geometry.id)) {
						return instance_geometry;
					}
				}
			}
			ColladaSchema.InstanceRef found = findInstanceGeometry(geometry, node.children);
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * Collects one primitive's index data into face storage keyed by primitive index, and fills
	 * data with the first valid source of each kind. The diffuse texture coordinate set is the
	 * index of the first instance binding param whose semantic matches the effect's diffuse
	 * texcoord. The other of sets 0 and 1 becomes the second UV set. For example, diffuse on set 1
	 * makes set 0 the second set.
	 */
	private GeometryIndexed.FaceStorage readFaces (ColladaSchema.GeometryEntry g, VertexData data) {
		// prepare textures uvs info
		ColladaSchema.InstanceRef instance = findInstanceGeometry(g, rootNodes);
		int texCoordSet = 0;
		String positions_source = null;
		String texCoords_source = null; // texture 0
		String texCoords_2_source = null; // texture 1
		String normals_source = null;
		String colors_source = null;
		if (instance != null) {
			search_cicle:
			for (ColladaSchema.BindEntry bE : instance.bindings) {
				String target = stripLeadingHash(bE.target);
				ColladaSchema.MaterialEntry mE = null;
				for (int j = 0; j < materialEntries.size(); j++) {
					ColladaSchema.MaterialEntry m = materialEntries.get(j);
					if (m.id.equals(target)) {
						mE = m;
						break;
					}
				}
				if (mE == null) continue;
				ColladaSchema.EffectEntry effect = findEffect(mE.url);
				if (effect == null) continue;
				for (ColladaSchema.BindParam bP : bE.params) {
					if (Objects.equals(effect.diffuseTexCoord, bP.semantic)) {
						texCoordSet = bP.index;
						break search_cicle;
					}
				}
			}
		}

		int secondTexCoordSet = texCoordSet == 0 ? 1 : 0;
		boolean loadNormals = settings.options.isReaderDaeNormals();
		GeometryIndexed.FaceStorage store = new GeometryIndexed.FaceStorage();
		// read primitives and triangulate if needed, add all faces into vertex index
		for (int i = 0; i < g.primitives.size(); i++) {
			ColladaSchema.PrimitiveBase primitive = g.primitives.get(i);
			if (!primitive.hasData()) continue;
			int vertexOffset = -1;
			int texCoordOffset = -1;
			int texCoord2Offset = -1;
			int colorOffset = -1;
			int normalOffset = -1;
			Array<ColladaSchema.InputRef> inputs = new Array<>();
			// A VERTEX input is replaced by the inputs of the geometry's vertices element when the
			// ids match. A VERTEX input that points anywhere else is dropped.
			for (ColladaSchema.InputRef ref : primitive.inputs) {
				if (ref.semantic == ColladaSchema.InputSemantic.VERTEX) {
					String vertexSource = stripLeadingHash(ref.source);
					if (g.vertices != null && g.vertices.id.equals(vertexSource)) {
						inputs.addAll(g.vertices.inputs);
					}
					continue;
				}
				inputs.add(ref);
			}
			int index = i;
			for (ColladaSchema.InputRef ref : inputs) {
				String source = ref.source;
				ColladaSchema.SourceEntry src = findSource(g.sources, source);
				if (src == null || !src.isValid()) continue;
				if (ref.offset < 0) continue;
				// The first valid position source fills data.positions. Later inputs only supply
				// an offset when they reference that same source id, so all primitives index one
				// shared position array.
				if (ref.semantic == ColladaSchema.InputSemantic.POSITION) {
					if (data.positions == null) {
						data.positions = toVec3Array(src);
						if (data.positions == null) continue;
						vertexOffset = ref.offset;
						positions_source = ref.source;
					}
					if (Objects.equals(positions_source, ref.source)) {
						vertexOffset = ref.offset;
					}
					continue;
				}
				if (ref.semantic == ColladaSchema.InputSemantic.TEXCOORD) {
					// Inputs of set texCoordSet go to texCoords, inputs of secondTexCoordSet go to
					// texCoords2, and any other set is ignored.
					if (ref.set == texCoordSet) {
						if (data.texCoords == null) {
							data.texCoords = toVec2Array(src);
							if (data.texCoords == null) continue;
							texCoordOffset = ref.offset;
							texCoords_source = ref.source;
						}
						if (Objects.equals(texCoords_source, ref.source)) {
							texCoordOffset = ref.offset;
						}
						continue;
					} else if (ref.set == secondTexCoordSet) {
						if (data.texCoords2 == null) {
							data.texCoords2 = toVec2Array(src);
							if (data.texCoords2 == null) continue;
							texCoords_2_source = ref.source;
							texCoord2Offset = ref.offset;
						}
						if (Objects.equals(texCoords_2_source, ref.source)) {
							texCoord2Offset = ref.offset;
						}
					}
					continue;
				}
				if (ref.semantic == ColladaSchema.InputSemantic.COLOR) {
					if (data.colors == null) {
						// The color count is the larger of the accessor count and floats/stride.
						// Only strides 3 and 4 are accepted, and stride 3 colors get full alpha.
						// Any other stride leaves colors null, so the input is skipped.
						int accessorCount = src.accessor.count;
						float[] floatData = src.data.floats.getFloats();
						int simpleCount = floatData.length / src.accessor.stride;
						int count = MathFunc.max(accessorCount, simpleCount);
						VecByteArray colors = new VecByteArray(4, count);
						final int stride = src.accessor.stride;
						if (stride == 3 || stride == 4) {
							byte[] rgba = new byte[4];
							for (int n = 0; n < simpleCount; n++) {
								rgba[0] = Color4.floatToByte(floatData[stride * n + 0]);
								rgba[1] = Color4.floatToByte(floatData[stride * n + 1]);
								rgba[2] = Color4.floatToByte(floatData[stride * n + 2]);
								if (stride == 4) rgba[3] = Color4.floatToByte(floatData[stride * n + 3]);
								else rgba[3] = Color4.floatToByte(1f);
								colors.set(n, rgba);
							}
						} else {
							colors = null;
						}
						data.colors = colors;
						if (data.colors == null) continue;
						colors_source = ref.source;
					}
					if (Objects.equals(colors_source, ref.source)) {
						colorOffset = ref.offset;
					}
					continue;
				}
				// Normals are read only when the reader option enables them. Otherwise the mesh
				// computes lighting from the configured mode alone.
				if (ref.semantic == ColladaSchema.InputSemantic.NORMAL && loadNormals) {
					if (data.normals == null) {
						data.normals = toVec3Array(src);
						if (data.normals == null) continue;
						normalOffset = ref.offset;
						normals_source = ref.source;
					}
					if (Objects.equals(normals_source, ref.source)) {
						normalOffset = ref.offset;
					}
				}
			}
			// add all faces into index
			if (vertexOffset != -1) {
				// unpack polygons and triangles into a single array of triangles
				int maxOffset = Math.max(Math.max(vertexOffset, texCoordOffset), Math.max(Math.max(texCoord2Offset, normalOffset), colorOffset));
				GeometryIndexed.VertexIndexed vertex = new GeometryIndexed.VertexIndexed();
				Object tris = primitive.indices;
				if (tris instanceof ColladaSchema.IntArrayParser) {
					int[] indices = ((ColladaSchema.IntArrayParser)tris).getInts();
					// faces
					int inputStride = primitive.getStride();
					// The second argument is a capacity hint clamped to the index length, so a
					// bogus count attribute cannot request more than the data can fill.
					Array<GeometryIndexed.FaceIndexed> geoms = store.getStorage(index, MathFunc.clamp(primitive.count, 0, indices.length));
					if (primitive.vcount != null) {
						// reindex mesh
						int[] vcount = primitive.vcount.getInts();
						int offset = 0;
						for (int poly : vcount) {
							// Stops at a negative vertex count, or when the polygon's last tuple
							// would run past the indices. For example, poly 4 with stride 3 at
							// offset 0 and maxOffset 2 needs index 0 + 9 + 2 = 11 to exist. The
							// long arithmetic keeps large counts from overflowing.
							if (poly < 0 || (poly > 0 && (long)offset + (long)(poly - 1) * inputStride + maxOffset >= indices.length)) break;
							GeometryIndexed.VertexIndexed[] faceVertices = new GeometryIndexed.VertexIndexed[poly];
							for (int p = 0; p < poly; p++) {
								int ind = offset + p * inputStride;
								faceVertices[p] = new GeometryIndexed.VertexIndexed(
								indices[ind + vertexOffset],
								texCoordOffset != -1 ? indices[ind + texCoordOffset] : -1,
								texCoord2Offset != -1 ? indices[ind + texCoord2Offset] : -1,
								normalOffset != -1 ? indices[ind + normalOffset] : -1,
								colorOffset != -1 ? indices[ind + colorOffset] : -1,
								indices[ind + vertexOffset]);
							}
							// Each polygon of any size is triangulated against the position data,
							// and every resulting face is placed in smoothing group 1.
							GeometryIndexed.FaceIndexed[] indexed_faces = Triangulation.triangulate(faceVertices, data.positions);
							for (int p = 0, len = indexed_faces.length; p < len; p++) {
								GeometryIndexed.FaceIndexed face = indexed_faces[p];
								face.setSmoothGroups(1L);
								geoms.add(face);
							}
							offset += poly * inputStride;
						}
					} else {
						// reindex mesh
						int offset = 0;
						// Reads count triangles of three tuples each. The check uses the third
						// tuple's last field, offset + 2·stride + maxOffset, and stops before
						// reading past the data.
						for (int p = 0; p < primitive.count; p++) {
							if ((long)offset + 2L * inputStride + maxOffset >= indices.length) break;
							// reindex
							GeometryIndexed.FaceIndexed face = new GeometryIndexed.FaceIndexed(true);
							for (int vertex_id = 0; vertex_id < 3; vertex_id++) {
								int position = indices[offset + vertexOffset];
								face.setVertex(vertex_id, vertex.set(position, texCoordOffset != -1 ? indices[offset + texCoordOffset] : -1, texCoord2Offset != -1
								? indices[offset + texCoord2Offset] : -1, normalOffset != -1 ? indices[offset
								+ normalOffset] : -1, colorOffset != -1 ? indices[offset + colorOffset]
								: -1, position));
								offset += inputStride;
							}
							geoms.add(face);
						}
					}
				} else if (tris instanceof ColladaSchema.IntMatrixParser) {
					// Each row holds one polygon's tuples, with the width given by the primitive's
					// input count. The polygon is split as a fan from its first vertex, (0, p+1,
					// p+2), so 5 vertices give 3 triangles.
					int[][] indices = ((ColladaSchema.IntMatrixParser)tris).getInt2D();
					int stride = primitive.inputs.size();
					// reindex mesh
					Array<GeometryIndexed.FaceIndexed> geoms = store.getStorage(index, indices.length);
					for (int[] ps : indices) {
						int count = stride > 0 ? ps.length / stride : 0;
						for (int p = 0; p < count - 2; p++) {
							// triangulate
							int offset1 = 0;
							int offset2 = (p + 1) * stride;
							int offset3 = (p + 2) * stride;
							// Stops the fan when the third vertex's highest field would fall
							// outside the row.
							if (offset3 + maxOffset >= ps.length) break;
							// reindex
							GeometryIndexed.FaceIndexed face = new GeometryIndexed.FaceIndexed(true);
							face.setVertex(0, vertex.set(ps[offset1 + vertexOffset], texCoordOffset != -1 ? ps[offset1 + texCoordOffset] : -1, texCoord2Offset != -1 ? ps[offset1
							+ texCoord2Offset] : -1, normalOffset != -1 ? ps[offset1 + normalOffset] : -1, colorOffset != -1
							? ps[offset1 + colorOffset] : -1, ps[offset1 + vertexOffset]));
							face.setVertex(1, vertex.set(ps[offset2 + vertexOffset], texCoordOffset != -1 ? ps[offset2 + texCoordOffset] : -1, texCoord2Offset != -1 ? ps[offset2
							+ texCoord2Offset] : -1, normalOffset != -1 ? ps[offset2 + normalOffset] : -1, colorOffset != -1
							? ps[offset2 + colorOffset] : -1, ps[offset2 + vertexOffset]));
							face.setVertex(2, vertex.set(ps[offset3 + vertexOffset], texCoordOffset != -1 ? ps[offset3 + texCoordOffset] : -1, texCoord2Offset != -1 ? ps[offset3
							+ texCoord2Offset] : -1, normalOffset != -1 ? ps[offset3 + normalOffset] : -1, colorOffset != -1
							? ps[offset3 + colorOffset] : -1, ps[offset3 + vertexOffset]));
							geoms.add(face);
						}
					}
				}
			}
		}
		return store;
	}

	/**
	 * Removes unused materials first. It then flips transparency only when no material is fully 0
	 * or partially transparent, that is when every value is exactly 1. In that case each 1 becomes
	 * 0. Any material at 0 or between 0 and 1 leaves all values unchanged.
	 */
	public static final void fixTransparency (Model model) {
		Utils.removeUnusedMaterials(model);
		// fix transparency
		int transparent = 0;
		int notTransparent = 0;
		for (int i = 0; i < model.getNumMaterials(); i++) {
			float value = model.getMaterial(i).getSurfaceDefault().getTransparency();
			if (value == 0) {
				transparent++;
			} else if (value != 1) {
				notTransparent++;
			}
		}
		boolean fix = (transparent + notTransparent) == 0;
		if (fix) {
			Log.println("Fix transparency");
			for (int i = 0; i < model.getNumMaterials(); i++) {
				SurfaceStandard surface = model.getMaterial(i).getSurfaceDefault();
				surface.setTransparency(1 - surface.getTransparency());
			}
		}
	}

	/**
	 * Bakes a matrix into the vertex data of a mesh tree. The first key of a mesh's own transforms
	 * is folded into the matrix and the transforms are cleared. Vertex data listed in
	 * sharedVertices is cloned before it changes and swapped in through geom.with, so other meshes
	 * using the original are not affected. Children receive the combined matrix.
	 */
	public static final void applyTransform (Mesh mesh, Mat4x4 transform, HashSet<VertexData> sharedVertices) {
		Mat4x4 local = new Mat4x4();
		local.set(transform);
		KeyFrame<Transform> trans = mesh.getTransforms();
		if (trans != null && trans.size() > 0) {
			Transform keyData = trans.getValueAt(0);
			mesh.setTransforms(null);
			Transform.multiply(local, local, keyData);
		}
		// transform all vertexes
		Array<GeometryData> geometries = mesh.getGeometries();
		for (int i = 0; i < geometries.size(); i++) {
			GeometryData geom = geometries.get(i);
			VertexData vertices = geom.getVertices();
			// Shared vertex data comes from collectSharedVertices, called on the same tree
			// beforehand.
			boolean modify = sharedVertices.contains(vertices);
			if (modify) vertices = vertices.clone(); // avoid modify shared vertex data
			if (vertices.multiply(local)) {
				geom.onVerticesChanged(true);
			}
			if (modify) { // save modified shared vertex data
				geometries.set(i, geom.with(vertices));
			}
		}
		for (Mesh child : mesh.getChilds()) {
			applyTransform(child, local, sharedVertices);
		}
	}

	/**
	 * Walks the mesh tree and puts into sharedVertices every VertexData reached a second time,
	 * using found to track those already seen.
	 */
	public static final void collectSharedVertices (Mesh mesh, HashSet<VertexData> sharedVertices, HashSet<VertexData> found) {
		Array<GeometryData> geometries = mesh.getGeometries();
		for (GeometryData geom : geometries) {
			VertexData vertices = geom.getVertices();
			if (found.contains(vertices)) {
				sharedVertices.add(vertices);
			} else {
				found.add(vertices);
			}
		}
		for (Mesh child : mesh.getChilds()) {
			collectSharedVertices(child, sharedVertices, found);
		}
	}

	/**
	 * Requires skeletonBinding from parseEnd and the pose data that buildSceneNodes stored. It
	 * installs the skeleton and its bind pose animation. When animated, it also builds a rest
	 * animation from each joint's pose frames, or from its static transform at time 0. Skeleton
	 * sorting runs before the joints become parent-relative and before the bind pose matrices are
	 * made, and the index remap from the sort is returned.
	 */
	public final HashMap<Integer, Integer> attachSkeleton (Model model) {
		JointMotion joints = skeletonBinding.motion;
		// export skeleton
		Skeleton skeleton = new Skeleton(joints);
		model.skeleton = skeleton;
		model.addAnimationBindPose();
		if (animated) {
			int jointCount = skeletonBinding.jointCount;
			JointMotion restMotion = joints.duplicateHierarchy(settings.getDefaultSkinAnimName());
			float end = 0;
			boolean restPose = true;
			for (int i = 0; i < jointCount; i++) {
				Joint destJoint = restMotion.joints[i];
				Transform transformMatrix = skeletonBinding.poseTransforms[i];
				KeyFrame<Transform> poseFrames = skeletonBinding.poseFrames[i];
				if (poseFrames != null && poseFrames.size() > 0) {
					for (KeyData<Transform> data : poseFrames) {
						Transform m = data.value.clone();
						destJoint.keys.insert(data.time, m);
					}
				} else if (transformMatrix != null) {
					Transform m = transformMatrix.clone();
					destJoint.keys.insert(0, m);
				} else {
					// One joint with neither frames nor a static transform disables the whole rest
					// animation.
					restPose = false;
				}
				// The animation end is the latest key time over all joints.
				end = MathFunc.max(end, destJoint.keys.getEndTime());
			}
			// generate rest animation and merge with skeleton hierarchy
			if (restPose) {
				// Reattaches each root joint of the rest motion to the nearest joint ancestor in
				// the scene tree before the animation is added.
				applyHierarchyNodes(restMotion, joints);
				// finalize default animation and add into model
				Animation animation = new Animation();
				animation.end = end;
				model.addAnimation(animation, restMotion);
			}
		}
		HashMap<Integer, Integer> remap = skeleton.sort();
		joints.absoluteToRelative();
		skeleton.makeBindPoseMatrices();
		return remap;
	}

	/**
	 * Returns null instead of an identity transform, so callers can skip storing a key.
	 */
	private static final Transform nonIdentityTransform (ColladaSchema.SceneNode node) {
		Transform nodeTransform = buildNodeTransform(node);
		if (!nodeTransform.isIdentity()) return nodeTransform;
		return null;
	}

	/**
	 * Links each parentless joint to the nearest enclosing scene node that is itself a skeleton
	 * joint, setting the same parent in both skeletons. The transforms of the joint-typed nodes
	 * between the joint and that parent are multiplied into the joint's keys. When no such parent
	 * exists, every joint-typed ancestor is folded in.
	 */
	private final void applyHierarchyNodes (JointMotion animatedSkeleton, JointMotion bindPoseSkeleton) {
		Array<Joint> roots = new Array<>();
		for (int m = 0; m < animatedSkeleton.joints.length; m++) {
			Joint j = animatedSkeleton.joints[m];
			if (j.getParent() < 0) {
				roots.add(j);
			}
		}
		for (int index = 0; index < roots.size(); index++) {
			Joint dest = roots.get(index);
			// find joint
			Array<ColladaSchema.SceneNode> nodes = new Array<>();
			findJointNode(rootNodes, dest.getName(), nodes);
			if (!nodes.isEmpty()) {
				// findJointNode lists the matched node first, followed by its joint-typed
				// ancestors from nearest to outermost.
				nodes.remove(0); // remove self
				// find joint parent
				int parent = -1;
				int parentIndex = -1;
				for (int n = 0; n < nodes.size(); n++) {
					ColladaSchema.SceneNode node = nodes.get(n);
					Joint joint = animatedSkeleton.getJoint(node.jointName(skeletonBinding.tag));
					if (joint != null) {
						parent = animatedSkeleton.indexOf(joint);
						parentIndex = n;
						break;
					}
				}
				if (parent != -1) {
					Joint bindPoseJoint = bindPoseSkeleton.getJoint(dest.getName());
					bindPoseJoint.setParent(parent);
					dest.setParent(parent);
				} else {
					// With no parent found, every collected ancestor is folded into the keys.
					parentIndex = nodes.size();
				}
				for (int n = 0; n < parentIndex; n++) {
					ColladaSchema.SceneNode node = nodes.get(n);
					// rebuild transformation of SceneNode as key frame
					KeyFrame<Transform> frame = buildAnimationFrames(new float[] {0}, node);
					if (frame != null) {
						KeyFrameTransform.multiply(dest.keys, frame, dest.keys);
					} else {
						Transform nodeTransform = nonIdentityTransform(node);
						if (nodeTransform != null) {
							KeyFrameTransform.multiply(dest.keys, nodeTransform, false);
						}
					}
				}
			}
		}
	}

	/**
	 * Depth-first search for the first joint node whose joint name matches. On a match, the node
	 * is added to result, and each joint-typed ancestor is appended as the recursion unwinds. It
	 * returns the matched node, or null when none matches.
	 */
	private ColladaSchema.SceneNode findJointNode (Array<ColladaSchema.SceneNode> nodes, String jointName, Array<ColladaSchema.SceneNode> result) {
		for (ColladaSchema.SceneNode node : nodes) {
			if (node.isJoint()) {
				if (node.jointName(skeletonBinding.tag).equals(jointName)) {
					result.add(node);
					return node; // return first occurrence, all other sequence is parent nodes
				}
			}
			ColladaSchema.SceneNode parent = findJointNode(node.children, jointName, result);
			if (parent != null) {
				if (node.isJoint()) result.add(node);
				return parent;
			}
		}
		return null;
	}

	/**
	 * Turns scene nodes into meshes appended to dest. Each node's geometry or controller instances
	 * become meshes. A single mesh is used as is, and anything else becomes a group mesh. The
	 * node's static or animated transform is then set, and its children and any instance_node
	 * library node are built under it. maxLength[0] tracks the latest animation time and
	 * hasSkin[0] is set when any skinned geometry is used. Non-identity bind shape matrices are
	 * collected per mesh.
	 */
	public final void buildSceneNodes (Array<Mesh> dest, ColladaSchema.SceneNode parent, Array<ColladaSchema.SceneNode> nodes, float[] maxLength, boolean[] hasSkin, HashMap<Mesh, Mat4x4> sharedTransformedVertexes) {
		for (ColladaSchema.SceneNode node : nodes) {
			Array<Mesh> meshes = new Array<>();
			// an unresolved controller or geometry leaves meshes as null and skips the skeleton step
			resolveInstances: {
				// Instance geometries take precedence. A node that has them never reads its
				// instance_controller.
				if (node.hasInstanceGeometries()) {
					for (ColladaSchema.InstanceRef g : node.instanceGeometries) {
						ColladaSchema.GeometryEntry geometry = findGeometry(g.url);
						if (geometry == null) continue;
						Mesh mesh = buildGeometryMesh(node, geometry, g.bindings);
						if (mesh != null) {
							meshes.add(mesh);
						}
					}
				} else if (node.instanceController != null) {
					ColladaSchema.ControllerEntry controller = findController(node.instanceController.url);
					if (controller == null) {
						meshes = null;
						break resolveInstances;
					}
					ColladaSchema.GeometryEntry g = null;
					if (controller.hasSkin()) {
						g = findGeometry(controller.skin.source);
						if (g == null) {
							// A skin whose source is a morph controller is resolved through that
							// controller to the morph's base geometry.
							ColladaSchema.ControllerEntry morphController = findController(controller.skin.source);
							if (morphController != null && morphController.hasMorph()) {
								g = findGeometry(morphController.morph.source);
							}
						}
					} else if (controller.hasMorph()) {
						g = findGeometry(controller.morph.source);
					}
					if (g == null) {
						meshes = null;
						break resolveInstances;
					}
					Mesh mesh = buildGeometryMesh(node, g, node.instanceController.bindings);
					if (mesh != null) {
						meshes.add(mesh);
						// Only a non-identity bind shape is stored, keyed by the mesh, so it can
						// be applied to the vertices later.
						if (controller.hasSkin() && controller.skin.bindShape != null) {
							float[] bindShapeValues = controller.skin.bindShape.getFloats();
							Mat4x4 bindShapeTransform = bindShapeValues == null ? null : toMatrix(bindShapeValues);
							Transform bindShape = new Transform();
							bindShape.setMatrix(bindShapeTransform);
							if (!bindShape.isIdentity()) {
								sharedTransformedVertexes.put(mesh, bindShapeTransform);
							}
						}
						if (g.hasSkin) hasSkin[0] = true;
					}
				}
				// include uncontrolled nodes to skeleton collection
				if (animated && skeletonBinding != null) {
					boolean refNode = false;
					String nodeId = node.sidFor(skeletonBinding.tag);
					if (nodeId == null) {
						refNode = true;
						nodeId = node.nameFor(skeletonBinding.tag);
					}
					int id = skeletonBinding.indexOfJoint(nodeId);
					if (id >= 0) {
						int parent_id = -1;
						if (parent != null) {
							// The parent index is looked up from the enclosing node's name. A
							// top-level node keeps -1.
							String parentId = parent.nameFor(skeletonBinding.tag);
							parent_id = skeletonBinding.indexOfJoint(parentId);
						}
						JointMotion joints = skeletonBinding.motion;
						if (!refNode || joints.joints[id].getParent() == -1) {
							joints.joints[id].setParent(parent_id);
						}
						// store frames
						Transform staticTransform = nonIdentityTransform(node);
						KeyFrame<Transform> frames = buildAnimationFrames(maxLength, node);
						if (!refNode || (skeletonBinding.poseTransforms[id] == null && skeletonBinding.poseFrames[id] == null)) {
							skeletonBinding.poseTransforms[id] = staticTransform;
							skeletonBinding.poseFrames[id] = frames;
						}
					}
				}
			}
			Mesh mesh;
			boolean newMesh = false;
			// Exactly one mesh is used directly and takes the node's transform. An unresolved
			// controller with no children and no instance node is skipped entirely. Any other case
			// gets a group mesh named after the node.
			if (meshes != null && meshes.size() == 1) {
				mesh = meshes.get(0);
			} else {
				if (meshes == null && node.children.isEmpty() && !node.hasInstanceNode()) {
					continue;
				}
				mesh = new Mesh();
				newMesh = true;
				mesh.name = node.displayName();
				if (meshes != null) {
					for (Mesh child : meshes) {
						mesh.addChild(child);
					}
				}
			}
			// create local transformation
			KeyFrame<Transform> trans = null;
			// Animation frames take priority. Without them, a non-identity static transform
			// becomes a single key at time 0, and otherwise the mesh has no transforms.
			Transform staticTransform = nonIdentityTransform(node);
			trans = buildAnimationFrames(maxLength, node);
			if (trans == null && staticTransform != null) {
				trans = new KeyFrame<>();
				trans.insert(0, staticTransform);
			}
			mesh.setTransforms(trans);
			// create children
			buildSceneNodes(mesh.getChilds(), node, node.children, maxLength, hasSkin, sharedTransformedVertexes);
			// create instances nodes
			if (node.hasInstanceNode()) {
				// The instance_node url is resolved against libraryNodes by id, and the library
				// node is built as a child of this mesh with the current node as its parent.
				String nodeId = stripLeadingHash(node.instanceNode.url);
				ColladaSchema.SceneNode library_node = null;
				for (ColladaSchema.SceneNode n : libraryNodes) {
					if (nodeId.equals(n.id)) {
						library_node = n;
						break;
					}
				}
				if (library_node != null) {
					Array<ColladaSchema.SceneNode> one_node = new Array<>(1);
					one_node.add(library_node);
					buildSceneNodes(mesh.getChilds(), node, one_node, maxLength, hasSkin, sharedTransformedVertexes);
				}
			}
			// A group mesh is kept only when children were added to it. A mesh taken from an
			// instance is always kept.
			if (newMesh) { // drop created group meshes without children
				if (mesh.getNumChilds() > 0) dest.add(mesh);
			} else {
				dest.add(mesh);
			}
		}
	}

	/**
	 * Makes a per-instance copy of a geometry's template mesh. Each GeometryData is rebuilt around
	 * the same face data, so material keys can differ between instances. A group's material comes
	 * first from the instance binding whose symbol matches the group's remembered symbol, using
	 * the binding target. For example, symbol "m0" bound to "#red" gives red's index. Groups still
	 * at -1 then try the symbol itself as a material id.
	 */
	private Mesh buildGeometryMesh (ColladaSchema.SceneNode node, ColladaSchema.GeometryEntry geometry, Array<ColladaSchema.BindEntry> bindings) {
		if (geometry.mesh == null) return null;
		Mesh mesh = geometry.mesh.duplicate(false, false, false);
		// duplicate to process elements in right order
		mesh.setChilds(mesh.getChilds().clone());
		Array<GeometryData> geometries = mesh.setGeometries(null);
		for (GeometryData g : geometries) {
			mesh.addGeometry(new GeometryData(g.getFaceData(), g.getMaterialKey()));
		}
		mesh.name = node.displayName();
		// first, set material indexes, using material group (BindEntry from the instance)
		Array<GeometryData> geoms = mesh.getGeometries();
		for (int i = 0; i < geoms.size(); i++) {
			GeometryData gd = geoms.get(i);
			String materialId = geometry.materialMap.get(i); // material group id
			if (materialId != null) {
				for (ColladaSchema.BindEntry binding : bindings) {
					if (materialId.equals(binding.symbol)) {
						gd.setMaterialKey(findMaterialIndex(binding.target));
						break;
					}
				}
			}
		}
		// then (force) set geometry material cell key
		for (int i = 0; i < geoms.size(); i++) {
			GeometryData gd = geoms.get(i);
			String materialId = geometry.materialMap.get(i);
			if (materialId != null && (Integer)gd.getMaterialKey() == -1) {
				gd.setMaterialKey(findMaterialIndex(materialId));
			}
		}
		return mesh;
	}

	/**
	 * Builds keyed transforms for a node from every animation channel that targets its id. The key
	 * times are the union of all matching channels' input times. At each time, each channel writes
	 * its value into the node's transform operation arrays, and buildNodeTransform then turns the
	 * updated operations into the key. The operations keep the last sampled values afterwards.
	 * Returns null when not animated or when no channel matches.
	 */
	private KeyFrame<Transform> buildAnimationFrames (float[] maxLength, ColladaSchema.SceneNode node) {
		if (!animated) return null; // no animation data
		// first, find total frames count
		TreeSet<Float> times = new TreeSet<>();
		for (ColladaSchema.AnimationEntry animation : animations) {
			for (ColladaSchema.AnimationTarget channel : animation.targets) {
				if (!channel.nodeId().equals(node.id)) continue;
				ColladaSchema.AnimationSampler sampler = findSampler(animation, channel);
				if (sampler == null) continue;
				ColladaSchema.SourceEntry frameStamps = findSource(animation.sources, sampler.input.source);
				ColladaSchema.SourceEntry value = findSource(animation.sources, sampler.output.source);
				if (frameStamps == null || value == null) continue;
				float[] data = frameStamps.data.floats.getFloats();
				for (int i = 0, len = data.length; i < len; i++) {
					times.add(data[i]);
				}
			}
		}
		if (times.isEmpty()) return null; // no animation data for node
		// Extends the shared latest-time value with this node's last key time.
		maxLength[0] = MathFunc.max(maxLength[0], times.last());
		// convert array into time sorted keys
		KeyFrame<Transform> frame = new KeyFrame<>(times.size());
		for (Float time : times) {
			// then, calculate all sub-channels for one node (single node can have multiple channels)
			for (ColladaSchema.AnimationEntry animation : animations) {
				for (ColladaSchema.AnimationTarget channel : animation.targets) {
					if (!channel.nodeId().equals(node.id)) continue;
					ColladaSchema.AnimationSampler sampler = findSampler(animation, channel);
					if (sampler == null) continue;
					ColladaSchema.SourceEntry frameStamps = findSource(animation.sources, sampler.input.source);
					ColladaSchema.SourceEntry value = findSource(animation.sources, sampler.output.source);
					if (frameStamps == null || value == null) continue;
					// The transform operation is named by the part between the last '/' and the
					// last '.'. For example, "Bone1/rotateZ.ANGLE" gives "rotateZ". A target
					// without '/' gives null.
					int dotIndex = channel.target.lastIndexOf("/");
					int fieldStart = channel.target.lastIndexOf(".");
					String trsName = null;
					if (dotIndex >= 0) {
						if (fieldStart >= 0) {
							trsName = channel.target.substring(dotIndex + 1, fieldStart);
						} else {
							trsName = channel.target.substring(dotIndex + 1);
						}
					}
					ColladaSchema.TransformOp trs = node.findTransformOp(trsName);
					if (trs == null) continue;
					float[] data = value.data.floats.getFloats();
					int stride = value.accessor.stride;
					// Picks the key at the time, or else the insertion point, which is the next
					// key. There is no interpolation. For stamps [0,1,2] and time 1.5, the search
					// returns -3, which becomes index 2.
					int offset = Arrays.binarySearch(frameStamps.data.floats.getFloats(), time);
					if (offset < 0) {
						offset = -offset - 1; // index, but without exact match
						offset = MathFunc.clamp(offset, 0, data.length - 1);
					}
					// Skips channels whose chosen key has no value data.
					if (offset < 0 || (long)offset * stride >= data.length) continue;
					Object v = trs.values;
					ColladaSchema.ChannelField channelType = ColladaSchema.ChannelField.parse(channel.getField());
					switch (channelType) {
					// ALL copies up to the smaller of the stride, the operation's value count and
					// the remaining data.
					case ALL -> { // fill all data
						int len = Math.min(Math.min(stride, ((float[])v).length), data.length - offset * stride);
						for (int i = 0; i < len; i++) {
							((float[])v)[i] = data[offset * stride + i];
						}
					}
					// Single-field channels write one component. X, Y and Z go to indices 0 to 2,
					// and ANGLE goes to index 3, the angle of a rotate operation.
					case X -> ((float[])v)[0] = data[offset * stride];
					case Y -> ((float[])v)[1] = data[offset * stride];
					case Z -> ((float[])v)[2] = data[offset * stride];
					case ANGLE -> ((float[])v)[3] = data[offset * stride];
					default -> {
						Log.println("Unknown field: " + channelType + " [" + channel.getField() + "]");
					}
					}
				}
			}
			// one time point done for one matrix, create matrix transform operation
			frame.insert(time, buildNodeTransform(node));
		}
		return frame;
	}

	// ### miscellaneous helper methods

	private static String stripLeadingHash (String value) {
		// Turns a URI fragment such as "#mesh1" into "mesh1" and leaves other strings unchanged.
		return value.startsWith("#") ? value.substring(1) : value;
	}

	/**
	 * Linear search by id after stripping '#'. The first match wins when ids repeat.
	 */
	private static ColladaSchema.SourceEntry findSource (Array<ColladaSchema.SourceEntry> sources, String id) {
		String sourceId = stripLeadingHash(id);
		for (int i = 0; i < sources.size(); i++) {
			ColladaSchema.SourceEntry source = sources.get(i);
			if (source.id.equals(sourceId)) {
				return source;
			}
		}
		return null;
	}

	/**
	 * Returns the first input with the requested semantic whose source resolves and is valid, or
	 * null when there is none.
	 */
	private static ColladaSchema.SourceEntry findInputSource (Array<ColladaSchema.InputRef> inputs, Array<ColladaSchema.SourceEntry> sources,
		ColladaSchema.InputSemantic semantic) {
		for (int i = 0; i < inputs.size(); i++) {
			ColladaSchema.InputRef input = inputs.get(i);
			ColladaSchema.SourceEntry e = findSource(sources, input.source);
			if (e.isValid() && input.semantic == semantic) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Resolves a channel's sampler by id. Samplers missing an id, an input or an output are never
	 * returned.
	 */
	private static ColladaSchema.AnimationSampler findSampler (ColladaSchema.AnimationEntry a, ColladaSchema.AnimationTarget c) {
		String id = stripLeadingHash(c.source);
		for (int i = 0; i < a.samplers.size(); i++) {
			ColladaSchema.AnimationSampler s = a.samplers.get(i);
			boolean valid = s.id != null && s.input != null && s.output != null;
			if (valid && s.id.equals(id)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * A stride of 3 copies the floats as they are, and a stride of 2 gives vectors with z = 0. Any
	 * other stride returns null, and callers then skip that input.
	 */
	private static Vec3Array toVec3Array (ColladaSchema.SourceEntry e) {
		float[] data = e.data.floats.getFloats();
		int count = e.accessor.count;
		Vec3 v = new Vec3();
		switch (e.accessor.stride) {
		case 3 -> {
			Vec3Array a = new Vec3Array(count);
			a.setElements(data);
			return a;
		}
		case 2 -> {
			Vec3Array a = new Vec3Array(count);
			for (int i = 0; i < count && i * 2 + 1 < data.length; i++) {
				a.set(i, v.set(data[i * 2], data[i * 2 + 1], 0));
			}
			return a;
		}
		default -> {
			return null;
		}
		}
	}

	/**
	 * The element count is the larger of the accessor count and floats/stride. A stride of 3 keeps
	 * the first two values of each triple, for example UVW to UV. Strides other than 2 or 3 return
	 * null.
	 */
	private static Vec2Array toVec2Array (ColladaSchema.SourceEntry e) {
		float[] data = e.data.floats.getFloats();
		int simpleCount = data.length / e.accessor.stride;
		int count = MathFunc.max(e.accessor.count, simpleCount);
		Vec2 v = new Vec2();
		switch (e.accessor.stride) {
		case 2 -> {
			Vec2Array a = new Vec2Array(count);
			a.setElements(data);
			return a;
		}
		case 3 -> {
			Vec2Array a = new Vec2Array(count);
			for (int i = 0; i < count && i * 3 + 1 < data.length; i++) {
				a.set(i, v.set(data[i * 3], data[i * 3 + 1]));
			}
			return a;
		}
		default -> {
			return null;
		}
		}
	}

	private ColladaSchema.EffectEntry findEffect (String id) {
		String effectId = stripLeadingHash(id);
		for (int i = 0; i < effects.size(); i++) {
			ColladaSchema.EffectEntry e = effects.get(i);
			if (e.id.equals(effectId)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Resolves a texture sampler name to an image path through the effect's params. A sampler
	 * param's ref points to a surface param, whose image id is looked up in images. An unknown
	 * image id is used as the path itself. Failing that, an image whose id equals the sampler name
	 * supplies the path. Returns null when no path is found.
	 */
	private Map buildTextureMap (ColladaSchema.EffectEntry effect, Map.MapType mapType, String samplerName) {
		String path = null;
		ColladaSchema.EffectParam param = findEffectParam(effect, samplerName);
		while (param != null) {
			if (param.image != null) {
				String surfaceImage = param.image;
				ColladaSchema.ImageEntry surfaceImageEntry = null;
				for (ColladaSchema.ImageEntry i : images) {
					if (i.id.equals(surfaceImage)) {
						surfaceImageEntry = i;
						break;
					}
				}
				path = surfaceImageEntry != null ? surfaceImageEntry.path : param.image;
				break;
			}
			if (param.ref != null) {
				param = findEffectParam(effect, param.ref);
			} else {
				break;
			}
		}
		// fall back to an image whose id equals the sampler name
		if (path == null) {
			for (ColladaSchema.ImageEntry i : images) {
				String symbol = i.id;
				if (symbol != null && symbol.equals(samplerName) && i.path != null) {
					path = i.path;
					break;
				}
			}
		}
		if (path != null) {
			// Decodes URL-encoded spaces, and turns encoded backslashes into '/' separators.
			path = path.replace("%20", " ").replace("%5C", "/");
			Map m = new Map(mapType);
			// Prepends the configured texture directory and flattens relative segments, or else
			// lets the settings derive the texture name.
			if (usePrependedTexturePath) {
				m.setTexture(assetManager, new Stream(Stream.appendsSeparator(settings.prependTexturePath) + path).flattenRelativePath('/').getPath());
			} else {
				m.setTexture(assetManager, settings.textureName(path));
			}
			return m;
		}
		return null;
	}

	/**
	 * Matches params by sid. The first match wins.
	 */
	private static ColladaSchema.EffectParam findEffectParam (ColladaSchema.EffectEntry effect, String sid) {
		for (int i = 0; i < effect.params.size(); i++) {
			ColladaSchema.EffectParam param = effect.params.get(i);
			if (param.sid.equals(sid)) {
				return param;
			}
		}
		return null;
	}

	private ColladaSchema.GeometryEntry findGeometry (String geometryId) {
		String id = stripLeadingHash(geometryId);
		for (ColladaSchema.GeometryEntry geometry : geometries) {
			if (id.equals(geometry.id)) {
				return geometry;
			}
		}
		return null;
	}

	private ColladaSchema.ControllerEntry findController (String controllerId) {
		String id = stripLeadingHash(controllerId);
		for (ColladaSchema.ControllerEntry controller : controllers) {
			if (controller.id.equals(id)) {
				return controller;
			}
		}
		return null;
	}

	/**
	 * Maps a material id, with or without '#', to its index in materials by identity with the
	 * entry's built material. Returns -1, the default material, when not found or before parseEnd.
	 */
	private int findMaterialIndex (String materialName) {
		if (materials == null) return -1; // default material index
		String id = stripLeadingHash(materialName);
		for (ColladaSchema.MaterialEntry material : materialEntries) {
			if (id.equals(material.id)) {
				for (int i = 0; i < materials.size(); i++) {
					MaterialStandard m = materials.get(i);
					if (m == material.material) {
						return i;
					}
				}
			}
		}
		return -1; // default material index
	}

	/**
	 * Handles opening tags. getTagAt(n) gives the tag n levels up, which routes nested tags to the
	 * right owner. For example, input under sampler, vertices, a primitive, targets, joints or
	 * vertex_weights each attaches to a different entry.
	 */
	@Override
	public final void parseTag (Enum type, TagAttributes attrs) {
		ColladaSchema.ColladaTag tag = (ColladaSchema.ColladaTag)type;
		switch (tag) {
		case image -> {
			ColladaSchema.ImageEntry e = new ColladaSchema.ImageEntry();
			e.id = attrs.getAttribValue(ColladaSchema.ColladaAttribute.id);
			images.add(e);
		}
		case animation -> {
			ColladaSchema.AnimationEntry e = new ColladaSchema.AnimationEntry();
			animations.add(e);
		}
		case sampler -> {
			switch ((ColladaSchema.ColladaTag)attrs.getTagAt(1)) {
			case animation -> {
				ColladaSchema.AnimationSampler e = new ColladaSchema.AnimationSampler();
				e.id = attrs.getAttribValue(ColladaSchema.ColladaAttribute.id);
				currentAnimation().samplers.add(e);
			}
			default -> {}
			}
		}
		case channel -> {
			ColladaSchema.AnimationTarget e = new ColladaSchema.AnimationTarget();
			e.source = attrs.getAttribValue(ColladaSchema.ColladaAttribute.source);
			e.target = attrs.getAttribValue(ColladaSchema.ColladaAttribute.target);
			currentAnimation().targets.add(e);
		}
		case material -> {
			ColladaSchema.MaterialEntry e = new ColladaSchema.MaterialEntry();
			e.id = attrs.getAttribValue(ColladaSchema.ColladaAttribute.id);
			e.name = attrs.getAttribValue(ColladaSchema.ColladaAttribute.name);
			materialEntries.add(e);
		}
		case instance_effect -> {
			// Links the material most recently opened to its effect url.
			ColladaSchema.MaterialEntry m = materialEntries.get(materialEntries.size() - 1);
			m.url = attrs.getAttribValue(ColladaSchema.ColladaAttribute.url);
		}
		case effect -> {
			ColladaSchema.EffectEntry e = new ColladaSchema.EffectEntry();
			e.id = attrs.getAttribValue(ColladaSchema.ColladaAttribute.id);
			effects.add(e);
		}
		case newparam -> {
			ColladaSchema.EffectParam param = new ColladaSchema.EffectParam();
			param.sid = attrs.getAttribValue(ColladaSchema.ColladaAttribute.sid);
			currentEffect().params.add(param);
		}
		// Turns the opaque attribute into the numeric mode that parseEnd reads. An unknown value
		// leaves opaqueMode unset.
		case transparent -> {
			String opaque = attrs.getAttribValue(ColladaSchema.ColladaAttribute.opaque);
			if (opaque != null) {
				ColladaSchema.EffectEntry effect = currentEffect();
				if (opaque.equals("A_ONE")) {
					effect.opaqueMode = 1;
				} else if (opaque.equals("RGB_ZERO")) {
					effect.opaqueMode = 2;
				} else if (opaque.equals("A_ZERO")) {
					effect.opaqueMode = 3;
				} else if (opaque.equals("RGB_ONE")) {
					effect.opaqueMode = 4;
				}
			}
		}
		case geometry -> {
			ColladaSchema.GeometryEntry e = new ColladaSchema.GeometryEntry();
			e.id = attrs.getAttribValue(ColladaSchema.ColladaAttribute.id);
			e.name = attrs.getAttribValue(ColladaSchema.ColladaAttribute.name);
			geometries.add(e);
		}
		case accessor -> {
			ColladaSchema.SourceEntry source = currentSource();
			source.accessor = new ColladaSchema.SourceAccessor();
			attrs.getAttribValue(ColladaSchema.ColladaAttribute.source);
			// A count below 0 or unparsable leaves the default count. A missing or non-positive
			// stride becomes 1, so later divisions by stride never see 0.
			Integer count = parseOptionalInt(attrs.getAttribValue(ColladaSchema.ColladaAttribute.count));
			if (count != null && count >= 0) source.accessor.count = count;
			count = parseOptionalInt(attrs.getAttribValue(ColladaSchema.ColladaAttribute.stride));
			if (count != null && count > 0) source.accessor.stride = count;
			else source.accessor.stride = 1; // default accessor stride
		}
		case param -> {
			switch ((ColladaSchema.ColladaTag)attrs.getTagAt(1)) {
			case accessor -> {
				Array<ColladaSchema.AccessorParam> params = currentSource().accessor.params;
				attrs.getAttribValue(ColladaSchema.ColladaAttribute.name);
				attrs.getAttribValue(ColladaSchema.ColladaAttribute.type);
				params.add(new ColladaSchema.AccessorParam());
			}
			default -> {}
			}
		}
		case vertices -> {
			ColladaSchema.VertexSource v = new ColladaSchema.VertexSource();
			v.id = attrs.getAttribValue(ColladaSchema.ColladaAttribute.id);
			currentGeometry().vertices = v;
		}
		case polylist -> {
			ColladaSchema.PolylistPrimitive p = new ColladaSchema.PolylistPrimitive();
			p.material = attrs.getAttribValue(ColladaSchema.ColladaAttribute.material);
			Integer count = parseOptionalInt(attrs.getAttribValue(ColladaSchema.ColladaAttribute.count));
			if (count != null) p.count = count;
			currentGeometry().primitives.add(p);
		}
		// Offset and set keep their defaults when missing or unparsable.
		case input -> {
			ColladaSchema.InputRef ref = new ColladaSchema.InputRef();
			ref.semantic = ColladaSchema.InputSemantic.parse(attrs.getAttribValue(ColladaSchema.ColladaAttribute.semantic));
			ref.source = attrs.getAttribValue(ColladaSchema.ColladaAttribute.source);
			Integer offset = parseOptionalInt(attrs.getAttribValue(ColladaSchema.ColladaAttribute.offset));
			if (offset != null) ref.offset = offset;
			Integer set = parseOptionalInt(attrs.getAttribValue(ColladaSchema.ColladaAttribute.set));
			if (set != null) ref.set = set;
			switch ((ColladaSchema.ColladaTag)attrs.getTagAt(1)) {
			case sampler -> {
				if (ref.semantic == ColladaSchema.InputSemantic.INPUT) {
					currentSampler().input = ref;
				} else if (ref.semantic == ColladaSchema.InputSemantic.OUTPUT) {
					currentSampler().output = ref;
				}
			}
			case vertices -> currentGeometry().vertices.inputs.add(ref);
			case polylist, triangles, polygons -> currentPrimitive().inputs.add(ref);
			case targets -> currentController().morph.inputs.add(ref);
			case joints -> currentController().skin.inputs.add(ref);
			case vertex_weights -> currentController().skin.weights.inputs.add(ref);
			default -> {}
			}
		}
		// Creates the count parser on first use, sized by the primitive or weight count. Text then
		// accumulates through parseTagContains until parseTagEnd calls end().
		case vcount -> {
			switch ((ColladaSchema.ColladaTag)attrs.getTagAt(1)) {
			case polylist -> {
				ColladaSchema.PolylistPrimitive p = (ColladaSchema.PolylistPrimitive)currentPrimitive();
				if (p.vcount == null) {
					p.vcount = new ColladaSchema.IntArrayParser(p.count);
				}
				p.vcount.begin();
			}
			case vertex_weights -> {
				ColladaSchema.JointWeights w = currentController().skin.weights;
				if (w.vcount == null) {
					w.vcount = new ColladaSchema.IntArrayParser(w.count);
				}
				w.vcount.begin();
			}
			default -> {}
			}
		}
		// The primitive creates its own index parser. The p text is appended in parseTagContains
		// and closed in parseTagEnd.
		case p -> {
			ColladaSchema.PrimitiveBase primitive = currentPrimitive();
			primitive.createIndices();
			if (primitive.indices != null) {
				primitive.indices.begin();
			}
		}
		case v -> {
			ColladaSchema.JointWeights w = currentController().skin.weights;
			w.createIndices();
			if (w.v != null) {
				w.v.begin();
			}
		}
		case triangles, polygons -> {
			ColladaSchema.PrimitiveBase p;
			if (tag == ColladaSchema.ColladaTag.polygons) {
				p = new ColladaSchema.PolygonsPrimitive();
			} else {
				p = new ColladaSchema.TrianglesPrimitive();
			}
			p.material = attrs.getAttribValue(ColladaSchema.ColladaAttribute.material);
			Integer count = parseOptionalInt(attrs.getAttribValue(ColladaSchema.ColladaAttribute.count));
			if (count != null) p.count = count;
			currentGeometry().primitives.add(p);
		}
		case controller -> {
			ColladaSchema.ControllerEntry e = new ColladaSchema.ControllerEntry();
			e.id = attrs.getAttribValue(ColladaSchema.ColladaAttribute.id);
			controllers.add(e);
		}
		case morph -> {
			ColladaSchema.Morph c = new ColladaSchema.Morph();
			c.source = attrs.getAttribValue(ColladaSchema.ColladaAttribute.source);
			currentController().morph = c;
		}
		case skin -> {
			ColladaSchema.Skin s = new ColladaSchema.Skin();
			s.source = attrs.getAttribValue(ColladaSchema.ColladaAttribute.source);
			currentController().skin = s;
		}
		// Array data is attached to the current source. Parsers are created only when the array
		// sits directly under a source tag, and they are sized by its count attribute.
		case IDREF_array, Name_array, float_array -> {
			ColladaSchema.SourceData sourceData = new ColladaSchema.SourceData(tag);
			attrs.getAttribValue(ColladaSchema.ColladaAttribute.id);
			Integer count = parseOptionalInt(attrs.getAttribValue(ColladaSchema.ColladaAttribute.count));
			if (count != null) sourceData.count = count;
			currentSource().data = sourceData;
			switch ((ColladaSchema.ColladaTag)attrs.getTagAt(1)) {
			case source -> {
				switch (tag) {
				case IDREF_array, Name_array -> {
					if (sourceData.names == null) {
						sourceData.names = new ColladaSchema.StringArrayParser(sourceData.count);
					}
					sourceData.names.begin();
				}
				case float_array -> {
					if (sourceData.floats == null) {
						sourceData.floats = new ColladaSchema.FloatArrayParser(sourceData.count);
					}
					sourceData.floats.begin();
				}
				default -> {}
				}
			}
			default -> {}
			}
		}
		// Prepares a 16-value parser for the skin's bind shape matrix.
		case bind_shape_matrix -> {
			ColladaSchema.ControllerEntry c = currentController();
			if (c.skin.bindShape == null) {
				c.skin.bindShape = new ColladaSchema.FloatArrayParser(16);
			}
			c.skin.bindShape.begin();
		}
		case vertex_weights -> {
			ColladaSchema.JointWeights w = new ColladaSchema.JointWeights();
			w.count = parseOptionalInt(attrs.getAttribValue(ColladaSchema.ColladaAttribute.count));
			currentController().skin.weights = w;
		}
		// Nested nodes become children of the enclosing node. Top-level nodes go to libraryNodes
		// or rootNodes depending on the parent tag. The push here is matched by the pop in
		// parseTagEnd.
		case node -> {
			ColladaSchema.SceneNode n = new ColladaSchema.SceneNode();
			n.id = attrs.getAttribValue(ColladaSchema.ColladaAttribute.id);
			n.sid = attrs.getAttribValue(ColladaSchema.ColladaAttribute.sid);
			n.name = attrs.getAttribValue(ColladaSchema.ColladaAttribute.name);
			n.type = attrs.getAttribValue(ColladaSchema.ColladaAttribute.type);
			if (!nodeStack.isEmpty()) {
				nodeStack.peek().children.add(n);
			} else {
				switch ((ColladaSchema.ColladaTag)attrs.getTagAt(1)) {
				case library_nodes -> libraryNodes.add(n);
				default -> rootNodes.add(n);
				}
			}
			nodeStack.push(n);
		}
		// Records the operation's sid on the node. The operation's values arrive later in
		// parseTagContains.
		case translate, rotate, scale, matrix -> {
			currentNode().transformSid = attrs.getAttribValue(ColladaSchema.ColladaAttribute.sid);
		}
		case instance_node -> {
			ColladaSchema.InstanceNodeRef r = new ColladaSchema.InstanceNodeRef();
			r.url = attrs.getAttribValue(ColladaSchema.ColladaAttribute.url);
			currentNode().instanceNode = r;
		}
		case instance_geometry -> {
			ColladaSchema.InstanceRef r = new ColladaSchema.InstanceRef();
			r.url = attrs.getAttribValue(ColladaSchema.ColladaAttribute.url);
			currentNode().instanceGeometries.add(r);
		}
		// The material binding sits three levels below its instance (bind_material, then
		// technique_common), so getTagAt(3) tells whether a geometry or a controller instance owns
		// it.
		case instance_material -> {
			ColladaSchema.BindEntry b = new ColladaSchema.BindEntry();
			b.symbol = attrs.getAttribValue(ColladaSchema.ColladaAttribute.symbol);
			b.target = attrs.getAttribValue(ColladaSchema.ColladaAttribute.target);
			switch ((ColladaSchema.ColladaTag)attrs.getTagAt(3)) {
			case instance_geometry -> currentNode().lastInstanceGeometry().bindings.add(b);
			case instance_controller -> currentNode().instanceController.bindings.add(b);
			default -> {}
			}
		}
		// Four levels up is the owning instance. The param is added to that instance's last
		// material binding, and its input_set becomes the texture coordinate set index that
		// readFaces looks for.
		case bind_vertex_input -> {
			ColladaSchema.BindEntry b = null;
			switch ((ColladaSchema.ColladaTag)attrs.getTagAt(4)) {
			case instance_geometry -> b = currentNode().lastInstanceGeometry().lastBinding();
			case instance_controller -> b = currentNode().instanceController.lastBinding();
			default -> {}
			}
			if (b != null) {
				ColladaSchema.BindParam p = new ColladaSchema.BindParam();
				p.semantic = attrs.getAttribValue(ColladaSchema.ColladaAttribute.semantic);
				ColladaSchema.InputSemantic.parse(attrs.getAttribValue(ColladaSchema.ColladaAttribute.input_semantic));
				p.index = ParserUtils.parseInt(attrs.getAttribValue(ColladaSchema.ColladaAttribute.input_set));
				b.params.add(p);
			}
		}
		case instance_controller -> {
			ColladaSchema.InstanceRef r = new ColladaSchema.InstanceRef();
			r.url = attrs.getAttribValue(ColladaSchema.ColladaAttribute.url);
			currentNode().instanceController = r;
		}
		// The diffuse texcoord semantic is stored so readFaces can match it against
		// bind_vertex_input params.
		case texture -> {
			String texture = attrs.getAttribValue(ColladaSchema.ColladaAttribute.texture);
			String texcoord = attrs.getAttribValue(ColladaSchema.ColladaAttribute.texcoord);
			if (texture != null) {
				switch ((ColladaSchema.ColladaTag)attrs.getTagAt(1)) {
				case diffuse -> {
					ColladaSchema.EffectEntry effect = currentEffect();
					effect.diffuseTexture = texture;
					effect.diffuseTexCoord = texcoord;
				}
				case specular -> currentEffect().specularTexture = texture;
				case bump -> currentEffect().bumpTexture = texture;
				default -> {}
				}
			}
		}
		// Each source is recorded globally for currentSource and also in its owner's list, chosen
		// by the parent tag.
		case source -> {
			ColladaSchema.SourceEntry e = new ColladaSchema.SourceEntry();
			e.id = attrs.getAttribValue(ColladaSchema.ColladaAttribute.id);
			sources.add(e);
			switch ((ColladaSchema.ColladaTag)attrs.getTagAt(1)) {
			case animation -> currentAnimation().sources.add(e);
			case mesh -> currentGeometry().sources.add(e);
			case morph -> currentController().morph.sources.add(e);
			case skin -> currentController().skin.sources.add(e);
			default -> {}
			}
		}
		default -> {}
		}
	}

	/**
	 * Closes the streaming parsers started in parseTag and pops nested nodes, so the current*
	 * accessors keep following the document structure.
	 */
	@Override
	public final void parseTagEnd (Enum type, TagAttributes attrs) {
		ColladaSchema.ColladaTag tag = (ColladaSchema.ColladaTag)type;
		switch (tag) {
		case vcount -> {
			switch ((ColladaSchema.ColladaTag)attrs.getTagAt(1)) {
			case polylist -> {
				ColladaSchema.PolylistPrimitive p = (ColladaSchema.PolylistPrimitive)currentPrimitive();
				if (p.vcount != null) {
					p.vcount.end();
				}
			}
			case vertex_weights -> {
				ColladaSchema.JointWeights w = currentController().skin.weights;
				if (w.vcount != null) {
					w.vcount.end();
				}
			}
			default -> {}
			}
		}
		case p, v -> {
			switch ((ColladaSchema.ColladaTag)attrs.getTagAt(1)) {
			case polylist, triangles, polygons -> {
				ColladaSchema.PrimitiveBase primitive = currentPrimitive();
				if (primitive.indices != null) {
					primitive.indices.end();
				}
			}
			case vertex_weights -> {
				ColladaSchema.JointWeights w = currentController().skin.weights;
				if (w.v != null) {
					w.v.end();
				}
			}
			default -> {}
			}
		}
		case IDREF_array, Name_array, float_array -> {
			ColladaSchema.SourceData sourceData = currentSource().data;
			switch ((ColladaSchema.ColladaTag)attrs.getTagAt(1)) {
			case source -> {
				switch (tag) {
				case IDREF_array, Name_array -> sourceData.names.end();
				case float_array -> sourceData.floats.end();
				default -> {}
				}
			}
			default -> {}
			}
		}
		case bind_shape_matrix -> currentController().skin.bindShape.end();
		case node -> nodeStack.pop();
		default -> {}
		}
	}

	@Override
	public final Enum getTag (String tagName) {
		return ColladaSchema.ColladaTag.parse(tagName);
	}

	/**
	 * Handles tag text. Array-like content is appended to the parsers opened in parseTag, while
	 * short values such as transforms, colors and floats are decoded directly.
	 */
	@Override
	public final void parseTagContains (Enum type, TagContains data) {
		ColladaSchema.ColladaTag tag = (ColladaSchema.ColladaTag)type;
		TagAttributes attrs = data.getAttributes();
		switch (tag) {
		// Lowercases the tool name before matching either keyword, and sets the flag used for
		// transparency inversion in parseEnd.
		case authoring_tool -> {
			String name = data.decodeString();
			if (name != null) {
				name = name.toLowerCase();
				isGoogleSketchup = name.contains("google") || name.contains("sketchup");
			}
		}
		case vcount -> {
			switch ((ColladaSchema.ColladaTag)attrs.getTagAt(1)) {
			case polylist -> {
				ColladaSchema.PolylistPrimitive p = (ColladaSchema.PolylistPrimitive)currentPrimitive();
				// Text is appended, not decoded at once, so content delivered over several calls
				// accumulates until end() runs.
				String text = data.decodeStringNoTrim();
				p.vcount.append(text);
			}
			case vertex_weights -> {
				ColladaSchema.JointWeights w = currentController().skin.weights;
				String text = data.decodeStringNoTrim();
				w.vcount.append(text);
			}
			default -> {}
			}
		}
		case p, v -> {
			switch ((ColladaSchema.ColladaTag)attrs.getTagAt(1)) {
			case polylist, triangles, polygons -> {
				ColladaSchema.PrimitiveBase primitive = currentPrimitive();
				String text = data.decodeStringNoTrim();
				primitive.indices.append(text);
			}
			case vertex_weights -> {
				ColladaSchema.JointWeights w = currentController().skin.weights;
				String text = data.decodeStringNoTrim();
				w.v.append(text);
			}
			default -> {}
			}
		}
		case IDREF_array, Name_array -> {
			switch ((ColladaSchema.ColladaTag)attrs.getTagAt(1)) {
			case source -> {
				ColladaSchema.SourceData sourceData = currentSource().data;
				String text = data.decodeStringNoTrim();
				sourceData.names.append(text);
			}
			default -> {}
			}
		}
		case bind_shape_matrix -> {
			ColladaSchema.ControllerEntry c = currentController();
			String text = data.decodeStringNoTrim();
			c.skin.bindShape.append(text);
		}
		// Translate and scale take 3 floats, rotate takes 4 and matrix takes 16. The tag ordinal
		// stored with them is mapped back to ColladaTag in buildNodeTransform.
		case translate, scale -> {
			float[] values = data.decodeFloatArray(3);
			if (values != null) {
				currentNode().addTransform(tag.ordinal(), values);
			}
		}
		case rotate -> {
			float[] values = data.decodeFloatArray(4);
			if (values != null) {
				currentNode().addTransform(tag.ordinal(), values);
			}
		}
		case matrix -> {
			float[] values = data.decodeFloatArray(16);
			if (values != null) {
				currentNode().addTransform(tag.ordinal(), values);
			}
		}
		case source -> {
			switch ((ColladaSchema.ColladaTag)attrs.getTagAt(1)) {
			// A sampler's source text is the sid of the surface param it reads from, which
			// buildTextureMap follows.
			case sampler2D -> {
				String text = data.decodeString();
				if (text != null) {
					currentEffectParam().ref = text;
				}
			}
			default -> {}
			}
		}
		// Under image, the text is the file path. Under surface, it is the image id that
		// buildTextureMap resolves through images.
		case init_from -> {
			switch ((ColladaSchema.ColladaTag)attrs.getTagAt(1)) {
			case image -> {
				String text = data.decodeString();
				if (text != null) {
					images.get(images.size() - 1).path = text;
				}
			}
			case surface -> {
				String text = data.decodeString();
				if (text != null) {
					currentEffectParam().image = text;
				}
			}
			default -> {}
			}
		}
		// Shininess goes straight into the effect's template material. Transparency is kept on the
		// effect for the opacity conversion in parseEnd.
		case Float -> {
			switch ((ColladaSchema.ColladaTag)attrs.getTagAt(1)) {
			case shininess -> {
				Float value = data.decodeFloat();
				if (value != null) {
					currentEffect().standard.getSurfaceDefault().setShininess(value);
				}
			}
			case transparency -> {
				Float value = data.decodeFloat();
				if (value != null) {
					currentEffect().transparency = value;
				}
			}
			default -> {}
			}
		}
		// Emission, ambient, diffuse and specular take only RGB. The transparent color keeps all
		// four components.
		case color -> {
			switch ((ColladaSchema.ColladaTag)attrs.getTagAt(1)) {
			case emission -> {
				float[] values = data.decodeFloatArray(3);
				if (values != null) {
					currentEffect().standard.getSurfaceDefault().emission.set(values[0], values[1], values[2]);
				}
			}
			case ambient -> {
				float[] values = data.decodeFloatArray(3);
				if (values != null) {
					currentEffect().standard.getSurfaceDefault().ambient.set(values[0], values[1], values[2]);
				}
			}
			case diffuse -> {
				float[] values = data.decodeFloatArray(3);
				if (values != null) {
					currentEffect().standard.getSurfaceDefault().diffuse.set(values[0], values[1], values[2]);
				}
			}
			case specular -> {
				float[] values = data.decodeFloatArray(3);
				if (values != null) {
					currentEffect().standard.getSurfaceDefault().specular.set(values[0], values[1], values[2]);
				}
			}
			case transparent -> {
				float[] values = data.decodeFloatArray(4);
				if (values != null) {
					ColladaSchema.EffectEntry effect = currentEffect();
					effect.transparentColor = new Color4();
					effect.transparentColor.set(values);
				}
			}
			default -> {}
			}
		}
		// Float content for a source is appended to the parser created in parseTag and finished by
		// end() in parseTagEnd.
		case float_array -> {
			switch ((ColladaSchema.ColladaTag)attrs.getTagAt(1)) {
			case source -> {
				ColladaSchema.SourceData sourceData = currentSource().data;
				String text = data.decodeStringNoTrim();
				sourceData.floats.append(text);
			}
			default -> {}
			}
		}
		default -> {}
		}
	}

}
