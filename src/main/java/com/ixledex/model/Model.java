/*
 * Loads, saves and maintains a tree of renderable models, where each model holds per-LOD mesh
 * lists, child models, materials, animations, an optional skeleton and morph motions. read and
 * write use a versioned binary layout built from the static string, boolean, data and volume
 * helpers; only the newest layout shares one string table across the model's parts. Edits mark the
 * model dirty through flag bits or the animation context. update advances animation down the tree,
 * then refreshState evaluates keyframed transforms, recomputes skeleton and skinning matrices, and
 * clears cached bounding volumes. getVolume and the matrix and transform getters rely on that
 * refresh: the getters run update(0) themselves while the animation bit is set.
 */
package com.ixledex.model;

import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.material.IMaterial;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.model.asset.AssetKey;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.HwData;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.util.Array;
import com.ixledex.util.ITree;
import com.ixledex.util.IndexedCache;
import com.ixledex.util.Iterables;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.ILod;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import app.render.ModelVolumes;

/**
 * A renderable node holding meshes per LOD level, child models, materials,
 * animations, an optional skeleton and morph motions.
 */
public final class Model implements ITransformable, IDestroyable, ITree<Model>, ICullableNode, ILod, Cloneable, Comparable<Model> {
  /**
   * Display name, returned by toString and used as the sort key in compareTo.
   */
  public String name;
  public boolean md3;
  /**
   * Index is the LOD level. The constructor always creates level 0, and setMeshes can append or
   * remove levels only at the end.
   */
  private Array<Array<Mesh>> meshLods;
  /**
   * LOD level used by update, refreshState, getCullableNodes and getAnimationKeys. It must be a
   * valid index into meshLods.
   */
  private int lodLevel;
  /**
   * Read from the engine singleton once, when each model is created.
   */
  private float lodDistance = IxleDex.get().getDefaultLodDistance();
  private Array<Model> childs;
  private Array<MaterialStandard> materials;
  private Array<Animation> animations;
  /**
   * Keyframed local transform, or null when the model has none. refreshState evaluates it into
   * keyRange, then into transform and matrix.
   */
  private KeyFrame<Transform> transforms;
  public Skeleton skeleton;
  /**
   * Final, so copies fill it in place rather than reassigning it.
   */
  private final Array<MorphMotion> morphMotions;
  /**
   * Bit set holding the cull-face bits, visibility, the culled bit and the bounding-volume display
   * bit, plus the transient dirty and changed bits from 8 to 11. refreshState consumes the
   * transient bits. write stores the whole value and read restores it.
   */
  private int flags;
  public AssetManager assets;

  /**
   * The two cull-face bits feed getCullFace and can be set on a whole subtree.
   */
  static final int FLAG_CULL_BACK_FACE = 1 << 0;
  static final int FLAG_CULL_FRONT_FACE = 1 << 1;
  public static final int FLAG_VISIBLE = 1 << 5;
  private static final int FLAG_CULLED = 1 << 6;
  public static final int FLAG_DRAW_BOUNDING_VOLUME = 1 << 7;

  /**
   * Bits 8 to 11 are cleared at the start of every refreshState pass. They are also OR-ed into its
   * return value, so parents can react to changes in children.
   */
  static final int FLAG_DIRTY_ANIMATION_CONTEXT = 1 << 8;
  static final int FLAG_DIRTY_HIERARCHY = 1 << 9;
  static final int FLAG_VISIBILITY_CHANGED = 1 << 10;
  static final int FLAG_CULLING_CHANGED = 1 << 11;

  /**
   * Created lazily by getAnimationContext. The constructor's initialize call creates it, so
   * updateRecursive and isAnimated can use it without a null check.
   */
  private AnimationContext animationContext;
  /**
   * Cached evaluation of transforms. A reset forces a fresh lookup, and null means there is no
   * keyframed transform.
   */
  private KeyRange<Transform> keyRange;
  private final Mat4x4 matrix;
  /**
   * Current evaluated local transform. It is only meaningful while identity is false.
   */
  private final Transform transform;
  /**
   * True when no keyframes exist or the evaluated transform is the identity. The getters then
   * return null instead of a matrix.
   */
  private boolean identity;
  /**
   * matrix is rebuilt from transform only when this is false. refreshState clears it whenever the
   * evaluated transform changes.
   */
  private boolean matrixValid;

  /**
   * Per-joint absolute pose matrices and skinning matrices. refreshState resizes both to the bind
   * pose joint count and nulls the skin matrices when there is no skeleton.
   */
  public Mat4x4[] skeletonAbsoluteMatrices;
  public Mat4x4[] skinMatrices;

  public HwData rendererData;

  /**
   * Bounding volumes stored by the slot computed in volumeKey. Refresh passes clear all of it or
   * selected slots.
   */
  private final IndexedCache<IVolume> volumeCache;

  /**
   * Assets must be non-null, because material lookups and copies read them from here. The
   * constructor ends by calling initialize, so a new model is already refreshed and has an
   * animation context.
   */
  public Model(AssetManager assets) {
    if (assets == null)
      throw new IllegalArgumentException();
    this.assets = assets;
    md3 = false;
    this.materials = new Array<>(0);
    this.meshLods = new Array<>(4);
    this.meshLods.add(new Array<>(0));
    this.childs = new Array<>(0);
    this.animations = new Array<>(0);
    this.morphMotions = new Array<>();
    // A new model starts visible, not culled and with no cull-face bits set.
    flags = FLAG_VISIBLE;

    this.volumeCache = new IndexedCache<>(24);

    this.matrix = new Mat4x4();
    matrixValid = false;

    this.transform = new Transform();
    identity = true;

    this.initialize();
  }

  /**
   * A model without a name prints as the text null instead of throwing.
   */
  @Override
  public final String toString() {
    if (this.name == null) {
      return "null";
    } else {
      return this.name;
    }
  }

  /**
   * Orders models by name. Both names must be non-null, or String.compareTo throws.
   */
  @Override
  public final int compareTo(Model o) {
    return this.name.compareTo(o.name);
  }

  /**
   * Fills the given model from the stream and returns it. Children are read recursively, each into
   * a new Model that shares the parent's asset manager. The mesh count field doubles as a version
   * marker: a negative value means a version byte follows, and a non-negative value means version
   * 0 with that many meshes in a single LOD. Only version 3 and later carry a string table and
   * several LOD levels. Older versions pass an empty table to the nested readers.
   */
  public static final Model read(ByteInputStream stream, Model model) throws IOException {
    String[] strings;
    model.name = readString(stream, null, false);
    model.md3 = readBoolean(stream);
    int meshes = stream.readInt();
    int version;
    if (meshes < 0) {
      version = stream.readByte();
    } else {
      version = 0;
    }
    // Version 3 and later: a shared string table comes first, then a count of LOD levels, each
    // with its own mesh count. setSize replaces the single empty level made by the constructor.
    if (version >= 3) {
      int numStrings = readCount(stream);
      strings = new String[numStrings];
      for (int i = 0; i < numStrings; i++) {
        strings[i] = readString(stream, null, false);
      }
      int numLods = readCount(stream);
      model.meshLods.setSize(numLods);
      for (int l = 0; l < numLods; l++) {
        int count = readCount(stream);
        Array<Mesh> lod = new Array<>(count);
        lod.setSize(count);
        for (int i = 0; i < count; i++) {
          lod.set(i, Mesh.read(stream, strings));
        }
        model.meshLods.set(l, lod);
      }
    } else {
      strings = new String[0];
      // Older layouts keep the real mesh count inside the negative marker. Version 1 stores the
      // negated count, so -5 means 5 meshes. Version 2 stores the negated count minus one, so -6
      // gives -(-6 + 1) = 5 meshes.
      switch (version) {
        case 0:
          break;
        case 1:
          meshes = -meshes;
          break;
        case 2:
          meshes = -(meshes + 1);
          break;
        default:
          throw new IllegalStateException();
      }
      Array<Mesh> lod = new Array<>(meshes);
      lod.setSize(meshes);
      for (int i = 0; i < meshes; i++) {
        lod.set(i, Mesh.read(stream, strings));
      }
      // Older layouts have a single LOD, which replaces the constructor's empty level 0.
      model.meshLods.set(0, lod);
    }
    // The meshes variable is reused here as the count of children, and below as the count of
    // materials.
    meshes = readCount(stream);
    model.childs.setSize(meshes);
    for (int i = 0; i < meshes; i++) {
      model.childs.set(i, read(stream, new Model(model.assets)));
    }
    meshes = readCount(stream);
    model.materials.setSize(meshes);
    for (int i = 0; i < meshes; i++) {
      model.materials.set(i, MaterialStandard.read(stream, model.assets, strings));
    }
    int numAnimations = readCount(stream);
    model.animations.setSize(numAnimations);
    for (int i = 0; i < numAnimations; i++) {
      model.animations.set(i, Animation.read(stream, strings));
    }
    // Names unnamed skeleton motions after animations. An unnamed bind pose is renamed "bind-pose"
    // and bound to animation 0, and unnamed motion i is bound to animation i+1. For example, with
    // 3 animations and 2 motions, the bind pose goes to animation 0, motion 0 to animation 1 and
    // motion 1 to animation 2. The loop is capped at the animation count, and the check skips the
    // last motion when no later animation exists.
    if (readBoolean(stream)) {
      model.skeleton = Skeleton.read(stream, strings);

      JointMotion bindPose = model.skeleton.getBindPose();
      if (bindPose.getName() == null && numAnimations > 0) {
        Animation animation = model.getAnimation(0);
        animation.skeletonMotion = "bind-pose";
        model.skeleton.renameMotion(model, bindPose, "bind-pose");
      }
      int numMotions = MathFunc.min(model.skeleton.getNumMotions(), numAnimations);
      for (int i = 0; i < numMotions; i++) {
        JointMotion motion = model.skeleton.getMotion(i);
        if (motion.getName() == null && numAnimations > i + 1) {
          Animation animation = model.getAnimation(i + 1);
          animation.skeletonMotion = animation.name;
          model.skeleton.renameMotion(model, motion, animation.name);
        }
      }
    }
    // Morph motions exist only in versioned layouts, so version 0 data never has them.
    if (version > 0) {
      int numMorphMotions = readCount(stream);
      model.morphMotions.setSize(numMorphMotions);
      for (int i = 0; i < numMorphMotions; i++) {
        model.morphMotions.set(i, MorphMotion.read(stream, strings));
      }
    }
    // write stores the keyframe count here, so any positive value means keyframes follow.
    boolean hasTransform = stream.readInt() > 0;
    if (hasTransform)
      model.transforms = KeyFrame.read(stream);
    model.flags = stream.readInt();
    // Bits 4 and 8 carry material surface settings and are moved to the materials
    boolean receiveLight = (model.flags & 4) != 0;
    boolean faceCulling = (model.flags & 8) != 0;
    // Both surface settings are applied together to every material once either bit is set. Flags
    // holding only bit 4 therefore give receiveLight true and twoSided false.
    if (receiveLight || faceCulling) {
      for (int i = 0; i < model.materials.size(); i++) {
        SurfaceStandard surface = model.materials.get(i).getSurfaceDefault();
        surface.setReceiveLight(receiveLight);
        surface.setTwoSided(faceCulling);
      }
    }
    // Both bits are cleared so they never stay in the model's own flag set.
    model.flags &= ~4;
    model.flags &= ~8;
    return model;
  }

  /**
   * Always writes the version 3 layout. The -1 mesh count followed by version byte 3 makes read
   * take the string-table branch. Before any part is written, every name, texture name, material
   * key, motion name, joint name and morph target name in this model and its meshes is gathered
   * into one table. Children are written through a recursive call, so each child has its own
   * table.
   */
  public final void write(ByteOutputStream stream) throws IOException {
    writeString(stream, this.name);
    writeBoolean(stream, this.md3);
    stream.writeInt(-1);
    stream.writeByte((byte) 3);
    Model model = this;

    // A HashSet removes duplicates. Its iteration order fixes the table order, and the same table
    // Array is passed to every nested writer.
    Set<String> strings = new HashSet<>();
    for (MaterialStandard m : Utils.listMaterials(model, false)) {
      strings.add(m.getName());
      for (Map map : m.getSurfaceDefault().getMapList()) {
        strings.add(map.getTextureName());
      }
    }
    // Material keys may be strings or asset keys. An asset key contributes its name, and keys of
    // any other class contribute nothing.
    for (GeometryData geom : Utils.listGeometryDatas(Utils.listMeshes(model, -1, false))) {
      Object key = geom.getMaterialKey();
      if (key != null) {
        if (key.getClass() == String.class) {
          strings.add((String) key);
        } else if (key.getClass() == AssetKey.class) {
          strings.add(((AssetKey) key).name);
        }
      }
    }
    for (Animation anim : model.animations) {
      strings.add(anim.name);
      strings.add(anim.skeletonMotion);
      for (String motion : anim.morphMotions) {
        strings.add(motion);
      }
    }
    for (Mesh mesh : Utils.listMeshes(model, -1, false)) {
      strings.add(mesh.name);
      strings.add(mesh.getLinkToJoint());
      for (GeometryData geom : mesh.getGeometries()) {
        VertexData verts = geom.getVertices();
        if (verts.hasMorphTargets()) {
          strings.addAll(verts.morphTargets.getTargetNames());
        }
      }
    }
    // The bind pose and every skeleton motion contribute their own names and their joints' names.
    if (model.skeleton != null) {
      Array<JointMotion> motions = new Array<>();
      motions.add(model.skeleton.getBindPose());
      for (int i = 0; i < model.skeleton.getNumMotions(); i++) {
        motions.add(model.skeleton.getMotion(i));
      }
      for (JointMotion motion : motions) {
        strings.add(motion.name);
        for (Joint joint : motion.joints) {
          strings.add(joint.name);
        }
      }
    }
    for (MorphMotion motion : model.morphMotions) {
      strings.add(motion.getName());
      strings.addAll(motion.targetKeys.keySet());
    }
    // Nulls gathered from unnamed parts are dropped so they take no table slot.
    strings.remove(null);
    String[] stringsArray = new String[strings.size()];
    strings.toArray(stringsArray);
    Array<String> stringTable = Array.of(stringsArray);
    final int numStrings = stringTable.size();
    stream.writeInt(numStrings);
    for (int i = 0; i < numStrings; i++) {
      writeString(stream, stringTable.get(i));
    }
    // Each LOD level is written with its mesh count, matching the version 3 branch of read.
    int numLods = model.getNumLodLevels();
    stream.writeInt(numLods);
    for (int l = 0; l < numLods; l++) {
      Array<Mesh> lod = model.getMeshes(l);
      stream.writeInt(lod.size());
      for (Mesh mesh : lod) {
        mesh.write(stream, stringTable);
      }
    }
    stream.writeInt(model.childs.size());
    for (Model child : model.childs) {
      child.write(stream);
    }
    stream.writeInt(model.materials.size());
    for (MaterialStandard material : model.materials) {
      material.write(stream, stringTable);
    }
    stream.writeInt(model.animations.size());
    for (Animation anim : model.animations) {
      anim.write(stream, stringTable);
    }
    final boolean hasSkeleton = model.skeleton != null;
    writeBoolean(stream, hasSkeleton);
    if (hasSkeleton) {
      model.skeleton.write(stream, stringTable);
    }
    final int numMorphMotions = model.morphMotions.size();
    stream.writeInt(numMorphMotions);
    for (int i = 0; i < numMorphMotions; i++) {
      model.morphMotions.get(i).write(stream, stringTable);
    }
    // A missing keyframe set is written as count 0, which read takes as no transform.
    final int numTransforms = model.transforms == null ? 0 : model.transforms.size();
    stream.writeInt(numTransforms);
    if (numTransforms > 0) {
      KeyFrame.write(stream, model.transforms, Transform.class);
    }
    // Flags are written as they stand, including any transient dirty bits.
    stream.writeInt(model.flags);
  }

  /**
   * Reads an int count and rejects negative values with an IOException, so callers can size arrays
   * directly.
   */
  private static int readCount(ByteInputStream stream) throws IOException {
    int count = stream.readInt();
    if (count < 0)
      throw new IOException("Invalid count: " + count);
    return count;
  }

  /**
   * Reads a string in one of two forms. With index true, an int selects an entry of stringTable: a
   * negative index gives null, and an index past the end throws. With index false, an inline
   * string is read.
   */
  public static final String readString(ByteInputStream stream, String[] stringTable, boolean index) throws IOException {
    if (index) {
      int i = stream.readInt();
      if (i < 0)
        return null;
      if (i >= stringTable.length)
        throw new IOException("Invalid string index: " + i);
      return stringTable[i];
    }
    // Inline form: a length of -1 means null and -2 means a char-encoded string with its own
    // count. Any other non-negative value is a byte length.
    int length = stream.readInt();
    if (length == -1)
      return null;
    if (length == -2) {
      length = readCount(stream);
      char[] c = new char[length];
      stream.readChars(c, 0, length);
      return new String(c);
    }
    if (length < 0)
      throw new IOException("Invalid string length: " + length);
    // writeString never emits this byte form; it is accepted only on read. The bytes are decoded
    // with the platform default charset.
    byte[] b = new byte[length];
    stream.readBytes(b, 0, length);
    return new String(b);
  }

  /**
   * Always writes the -2 char form: the marker, then the char count, then the chars. Null becomes
   * -1.
   */
  public static final void writeString(ByteOutputStream stream, String string) throws IOException {
    if (string == null) {
      stream.writeInt(-1);
    } else {
      stream.writeInt(-2);
      int length = string.length();
      char[] c = new char[length];
      string.getChars(0, length, c, 0);
      stream.writeInt(length);
      stream.writeChars(c, 0, length);
    }
  }

  /**
   * Any non-zero byte reads as true, so the 0xFF written by writeBoolean round-trips.
   */
  public static final boolean readBoolean(ByteInputStream stream) throws IOException {
    int b = stream.readByte();
    return b != 0;
  }

  public static final void writeBoolean(ByteOutputStream stream, boolean b) throws IOException {
    stream.writeByte(b == false ? (byte) 0x00 : (byte) 0xFF);
  }

  /** Writes custom geometry data: null, a String, or an int, float or byte array. */
  static final void writeData(ByteOutputStream stream, Object data) throws IOException {
    // A leading type byte selects the encoding: 0 null, 1 string, 2 int array, 3 float array, 4
    // byte array. Array tags are followed by the length and then the elements.
    if (data == null) {
      stream.writeByte((byte) 0);
    } else if (data instanceof String) {
      stream.writeByte((byte) 1);
      writeString(stream, (String) data);
    } else if (data instanceof int[]) {
      int[] a = (int[]) data;
      stream.writeByte((byte) 2);
      stream.writeInt(a.length);
      stream.writeInts(a, 0, a.length);
    } else if (data instanceof float[]) {
      float[] a = (float[]) data;
      stream.writeByte((byte) 3);
      stream.writeInt(a.length);
      stream.writeFloats(a, 0, a.length);
    } else if (data instanceof byte[]) {
      byte[] a = (byte[]) data;
      stream.writeByte((byte) 4);
      stream.writeInt(a.length);
      stream.writeBytes(a, 0, a.length);
    } else {
      throw new IllegalArgumentException("Cannot write " + data.getClass().getName());
    }
  }

  /**
   * Reverses writeData. Tags outside 0 to 4 throw, and readCount rejects a negative array length
   * before any allocation.
   */
  static final Object readData(ByteInputStream stream) throws IOException {
    int type = stream.readByte();
    if (type == 0)
      return null;
    if (type == 1)
      return readString(stream, null, false);
    if (type < 2 || type > 4)
      throw new IOException("Invalid data type: " + type);
    int length = readCount(stream);
    if (type == 2) {
      int[] a = new int[length];
      stream.readInts(a, 0, length);
      return a;
    } else if (type == 3) {
      float[] a = new float[length];
      stream.readFloats(a, 0, length);
      return a;
    }
    byte[] a = new byte[length];
    stream.readBytes(a, 0, length);
    return a;
  }

  /**
   * A null box is written as min set to Vec3.MAX_VALUE and max set to Vec3.MIN_VALUE. Exactly that
   * pair reads back as null, and any other corner values build a Box.
   */
  static final Box readBox(ByteInputStream stream) throws IOException {
    Vec3 min = new Vec3(stream.readFloat(), stream.readFloat(), stream.readFloat());
    Vec3 max = new Vec3(stream.readFloat(), stream.readFloat(), stream.readFloat());
    if (min.equals(Vec3.MAX_VALUE) && max.equals(Vec3.MIN_VALUE))
      return null;
    return new Box(min, max);
  }

  /**
   * Six floats, min before max, with the inverted sentinel pair standing for null.
   */
  static final void writeBox(ByteOutputStream stream, Box box) throws IOException {
    boolean empty = (box == null);
    Vec3 min = empty ? Vec3.MAX_VALUE : box.getMin();
    Vec3 max = empty ? Vec3.MIN_VALUE : box.getMax();
    stream.writeFloat(min.x);
    stream.writeFloat(min.y);
    stream.writeFloat(min.z);
    stream.writeFloat(max.x);
    stream.writeFloat(max.y);
    stream.writeFloat(max.z);
  }

  /**
   * A center of Vec3.ZERO together with a radius equal to Vec3.MIN_VALUE.x marks null. A sphere
   * holding exactly those values also reads back as null.
   */
  static final Sphere readSphere(ByteInputStream stream) throws IOException {
    Vec3 center = new Vec3(stream.readFloat(), stream.readFloat(), stream.readFloat());
    float radius = stream.readFloat();
    if (center.equals(Vec3.ZERO) && radius == Vec3.MIN_VALUE.x)
      return null;
    return new Sphere(center, radius);
  }

  /**
   * Writes the center, then the radius, four floats in all.
   */
  static final void writeSphere(ByteOutputStream stream, Sphere sphere) throws IOException {
    boolean empty = (sphere == null);
    Vec3 pos = empty ? Vec3.ZERO : sphere.getCenter(new Vec3());
    float radius = empty ? Vec3.MIN_VALUE.x : sphere.getRadius();
    stream.writeFloat(pos.x);
    stream.writeFloat(pos.y);
    stream.writeFloat(pos.z);
    stream.writeFloat(radius);
  }

  /**
   * Layout: bottom point, radius, height. The null marker is the zero bottom with both scalars
   * equal to Vec3.MIN_VALUE.x.
   */
  static final Cylinder readCylinder(ByteInputStream stream) throws IOException {
    Vec3 bottom = new Vec3(stream.readFloat(), stream.readFloat(), stream.readFloat());
    float radius = stream.readFloat();
    float height = stream.readFloat();
    if (bottom.equals(Vec3.ZERO) && radius == Vec3.MIN_VALUE.x && height == Vec3.MIN_VALUE.x)
      return null;
    return new Cylinder(bottom, radius, height);
  }

  /**
   * Five floats, matching the order readCylinder expects.
   */
  static final void writeCylinder(ByteOutputStream stream, Cylinder cylinder) throws IOException {
    boolean empty = (cylinder == null);
    Vec3 pos = empty ? Vec3.ZERO : cylinder.getBottom(new Vec3());
    float radius = empty ? Vec3.MIN_VALUE.x : cylinder.getRadius();
    float height = empty ? Vec3.MIN_VALUE.x : cylinder.getHeight();
    stream.writeFloat(pos.x);
    stream.writeFloat(pos.y);
    stream.writeFloat(pos.z);
    stream.writeFloat(radius);
    stream.writeFloat(height);
  }

  /**
   * Uses the same five-float layout and null marker as the cylinder.
   */
  static final Capsule readCapsule(ByteInputStream stream) throws IOException {
    Vec3 bottom = new Vec3(stream.readFloat(), stream.readFloat(), stream.readFloat());
    float radius = stream.readFloat();
    float height = stream.readFloat();
    if (bottom.equals(Vec3.ZERO) && radius == Vec3.MIN_VALUE.x && height == Vec3.MIN_VALUE.x)
      return null;
    return new Capsule(bottom, radius, height);
  }

  /**
   * Five floats, matching the order readCapsule expects.
   */
  static final void writeCapsule(ByteOutputStream stream, Capsule capsule) throws IOException {
    boolean empty = (capsule == null);
    Vec3 pos = empty ? Vec3.ZERO : capsule.getBottom(new Vec3());
    float radius = empty ? Vec3.MIN_VALUE.x : capsule.getRadius();
    float height = empty ? Vec3.MIN_VALUE.x : capsule.getHeight();
    stream.writeFloat(pos.x);
    stream.writeFloat(pos.y);
    stream.writeFloat(pos.z);
    stream.writeFloat(radius);
    stream.writeFloat(height);
  }

  /**
   * Marks everything dirty through setAssets, then runs update(0) so the whole tree is refreshed
   * immediately. duplicate calls it again after copying fields.
   */
  public final void initialize() {
    this.setAssets(assets);
    this.update(0);
  }

  /**
   * Rebinds the asset manager for this model and its whole subtree. It ensures an animation
   * context exists, marks the transform and hierarchy dirty, and invalidates every mesh on every
   * LOD level so the next refresh rebuilds them.
   */
  private final void setAssets(AssetManager assets) {
    this.assets = assets;
    this.getAnimationContext();
    this.onAnimationChanged();
    this.onHierarchyChanged();
    for (int i = 0; i < this.getNumLodLevels(); i++) {
      Array<Mesh> meshes = this.getMeshes(i);
      for (int j = 0; j < meshes.size(); j++) {
        ((Mesh) meshes.get(j)).invalidateAll();
      }
    }
    for (int i = 0; i < this.childs.size(); i++) {
      Model child = this.childs.get(i);
      child.setAssets(assets);
    }
  }

  /**
   * Copies the model, then initializes the copy. initialize recurses through setAssets and update,
   * so copied children are refreshed as well.
   */
  public final Model duplicate(boolean copyMeshes, boolean copySkeleton, boolean copyAnimations, boolean copyMaterials) {
    Model model = copyModel(true, copyMeshes, copySkeleton, copyAnimations, copyMaterials);
    model.initialize();
    return model;
  }

  /**
   * The new model first takes every field by reference, sharing the collections with this model.
   * The flags then detach selected parts. The skeleton field stays the same object in every case;
   * copySkeleton only resets per-instance pose, skinning and renderer state. Children are copied
   * with copyMaps false, so their keyframe sets stay shared.
   */
  private final Model copyModel(boolean copyMaps, boolean copyMeshes, boolean copySkeleton, boolean copyAnimations, boolean copyMaterials) {
    Model model = new Model(this.assets);
    model.name = this.name;
    model.md3 = this.md3;
    model.meshLods = this.meshLods;
    model.childs = this.childs;
    model.materials = this.materials;
    model.animations = this.animations;
    model.transforms = this.transforms;
    model.skeleton = this.skeleton;
    // morphMotions is final, so the copy is filled through set rather than reassigned.
    model.morphMotions.set(this.morphMotions);
    model.flags = this.flags;
    model.assets = this.assets;
    model.animationContext = this.animationContext;
    model.keyRange = this.keyRange;
    model.skeletonAbsoluteMatrices = this.skeletonAbsoluteMatrices;
    model.skinMatrices = this.skinMatrices;
    model.rendererData = this.rendererData;

    // Clones the keyframes and drops the cached key range, so the copy evaluates its own
    // transforms.
    if (copyMaps) {
      if (model.transforms != null)
        model.transforms = model.transforms.clone();
      model.keyRange = null;
    }
    // Gives the copy its own animation context built from the old one. Skinning matrices and
    // renderer data are cleared, so refreshState reallocates them for the copy.
    if (copySkeleton) {
      model.keyRange = null;
      model.skinMatrices = null;
      if (model.animationContext != null) {
        model.animationContext = new AnimationContext(model, model.animationContext);
      }
      // Animations are cloned only when the skeleton is copied as well. Otherwise the list stays
      // shared.
      if (copyAnimations) {
        model.animations = model.animations.clone();
      }
      model.skeletonAbsoluteMatrices = null;
      model.skinMatrices = null;
      model.rendererData = null;
    }
    // Without mesh copies, the copy shares the LOD lists and the child list with this model.
    if (!copyMeshes)
      return model;
    // Builds new per-LOD lists of duplicated meshes, keeping the level order.
    Array<Array<Mesh>> meshLods = new Array<>();
    for (int l = 0; l < model.getNumLodLevels(); l++) {
      Array<Mesh> meshes = model.getMeshes(l);
      Array<Mesh> meshLod = new Array<>(meshes.size());
      for (Mesh mesh : meshes) {
        meshLod.add(copyMeshes ? mesh.duplicate(copyMeshes, copySkeleton, copyMaterials) : mesh);
      }
      meshLods.add(meshLod);
    }
    model.meshLods = meshLods;

    // Builds a new child list of recursive copies, so adding or removing children on the copy
    // leaves this model unchanged.
    Array<Model> childs = model.childs;
    model.childs = new Array<>(childs.size());
    for (Model child : childs) {
      model.addChild(copyMeshes ? child.copyModel(false, copyMeshes, copySkeleton, copyAnimations, copyMaterials) : child);
    }

    return model;
  }

  /**
   * Releases the material asset references of this model and every descendant. Meshes and renderer
   * data are left alone.
   */
  public final void unreferenceAssets() {
    this.unreferenceMaterials();

    for (int i = 0; i < this.childs.size(); i++) {
      Model model = this.childs.get(i);
      model.unreferenceAssets();
    }
  }

  private final void unreferenceMaterials() {
    for (int i = 0; i < this.getNumMaterials(); i++) {
      MaterialStandard material = this.getMaterial(i);
      material.unreferenceAssets();
    }
  }

  /**
   * Tears down the whole subtree: materials are unreferenced, then the renderer resources of every
   * mesh on every LOD level are released, then children are destroyed, then this model's renderer
   * data.
   */
  @Override
  public final void destroy(IGL gl) {
    this.unreferenceMaterials();

    for (int l = 0; l < this.getNumLodLevels(); l++) {
      Array<Mesh> meshes = this.getMeshes(l);
      for (int i = 0; i < meshes.size(); i++) {
        Mesh mesh = meshes.get(i);
        mesh.releaseRenderer(gl, false, false, false);
      }
    }
    for (int i = 0; i < this.childs.size(); i++) {
      Model model = this.childs.get(i);
      model.destroy(gl);
    }
    if (this.rendererData != null)
      this.rendererData.destroy(gl);
  }

  /**
   * Mesh and child buffers are released only when vertices is true, with indices forwarded to each
   * mesh. This model's renderer data is destroyed either way.
   */
  public final void destroyBuffers(IGL gl, boolean vertices, boolean indices) {
    if (vertices) {
      for (int l = 0; l < this.getNumLodLevels(); l++) {
        Array<Mesh> meshes = this.getMeshes(l);
        for (int i = 0; i < meshes.size(); i++) {
          Mesh mesh = meshes.get(i);
          mesh.releaseRenderer(gl, true, vertices, indices);
        }
      }
      for (int i = 0; i < this.childs.size(); i++) {
        Model model = this.childs.get(i);
        model.destroyBuffers(gl, vertices, indices);
      }
    }
    if (this.rendererData != null)
      this.rendererData.destroy(gl);
  }

  /**
   * Forwards a lost graphics context to every mesh on every LOD level, to each child, and to the
   * renderer for this model's renderer data.
   */
  @Deprecated
  public final void onContextLost() {
    for (int l = 0; l < this.getNumLodLevels(); l++) {
      Array<Mesh> meshes = this.getMeshes(l);
      for (int i = 0; i < meshes.size(); i++) {
        Mesh mesh = meshes.get(i);
        mesh.onContextLost();
      }
    }
    for (int i = 0; i < this.childs.size(); i++) {
      Model child = this.childs.get(i);
      child.onContextLost();
    }
    Renderer.onContextLost(this.rendererData);
  }

  /**
   * Resolves a material from a key of exact class String (looked up by name), Integer (by index)
   * or AssetKey (from the asset manager's material registry). Subclasses do not match. Null gives
   * null, and any other class throws IllegalArgumentException.
   */
  public final IMaterial getMaterial(Object id) throws IllegalStateException, IllegalArgumentException {
    if (id == null)
      return null;
    Class<?> type = id.getClass();
    if (type == String.class) {
      return this.getMaterial((String) id);
    } else if (type == Integer.class) {
      return this.getMaterial(((Integer) id).intValue());
    } else if (type == AssetKey.class) {
      AssetKey materialAsset = (AssetKey) id;
      // An asset key needs the asset manager's material registry, so a missing registry throws
      // IllegalStateException instead of returning null.
      if (this.assets.materials == null)
        throw new IllegalStateException();
      return this.assets.materials.get(materialAsset.name);
    } else
      throw new IllegalArgumentException();
  }

  /**
   * Every change to the material list invalidates the cached material of each geometry on this
   * model's own meshes through onMaterialChanged.
   */
  public final void setMaterials(Array<MaterialStandard> materials) {
    this.materials = materials;
    this.onMaterialChanged();
  }

  public final void addMaterial(MaterialStandard material) {
    this.materials.add(material);
    this.onMaterialChanged();
  }

  public final boolean removeMaterial(MaterialStandard material) {
    boolean wasRemoved = this.materials.remove(material);
    if (wasRemoved)
      this.onMaterialChanged();
    return wasRemoved;
  }

  public final int getNumMaterials() {
    return this.materials.size();
  }

  /**
   * Out-of-range indices, including negative ones, return null instead of throwing.
   */
  public final MaterialStandard getMaterial(int number) {
    if (number < 0 || number >= this.materials.size())
      return null;
    return this.materials.get(number);
  }

  /**
   * The name must be non-null. Materials with null names never match, and the first match wins.
   */
  public final MaterialStandard getMaterial(String name) {
    for (int i = 0; i < this.materials.size(); i++) {
      MaterialStandard material = this.materials.get(i);
      if (name.equals(material.getName()))
        return material;
    }
    return null;
  }

  public final int indexOfMaterial(MaterialStandard material) {
    return this.materials.indexOf(material);
  }

  /**
   * Method to get the number of childs.
   *
   * @return The number of childs
   */
  @Override
  public final int getNumChilds() {
    return this.childs.size();
  }

  /**
   * Only direct self-parenting is rejected. Deeper cycles and duplicate entries are not checked.
   */
  @Override
  public final void addChild(Model child) {
    if (child == this)
      throw new IllegalArgumentException();
    this.childs.add(child);
  }

  public final boolean removeChild(Model model3f) {
    return this.childs.remove(model3f);
  }

  /**
   * Method to get all childs.
   *
   * @return The list of child models
   */
  public final Array<Model> getChilds() {
    return this.childs;
  }

  /**
   * Method to get a child identified by its index.
   *
   * @param number Index of the child to return.
   * @return The child at this index
   */
  @Override
  public final Model getChild(int number) {
    return (Model) this.childs.get(number);
  }

  /**
   * Method to set new childs for this model; null sets an empty list.
   *
   * @param newChilds A list with childs
   * @return The old list with childs
   */
  public final Array<Model> setChilds(Array<Model> newChilds) {
    Array<Model> childs = this.childs;
    this.childs = (newChilds == null ? new Array<>(0) : newChilds);
    return childs;
  }

  /**
   * Returns the meshes of the first LOD level.
   *
   * @return The meshes of LOD level 0
   */
  public final Array<Mesh> getMeshes() {
    return this.meshLods.get(0);
  }

  /**
   * Counts the entries in meshLods, so it is at least 1 unless the last level has been removed.
   */
  @Override
  public final int getNumLodLevels() {
    return this.meshLods.size();
  }

  public final Array<Mesh> getMeshes(int l) {
    return this.meshLods.get(l);
  }

  /**
   * If level l holds null, a new list is installed there through setMeshes before the mesh is
   * added.
   */
  public final void addMesh(int l, Mesh mesh) {
    if (mesh == null)
      throw new IllegalArgumentException();
    Array<Mesh> meshLod = this.getMeshes(l);
    if (meshLod == null)
      this.setMeshes(l, meshLod = new Array<>());
    meshLod.add(mesh);
  }

  public final boolean removeMesh(int l, Mesh mesh) {
    Array<Mesh> meshLod = this.getMeshes(l);
    if (meshLod == null)
      return false;
    return meshLod.remove(mesh);
  }

  /**
   * Index l may equal the level count to append a new, non-null level. An existing level is
   * replaced by a non-null list, while null removes it, which is allowed only for the last level.
   * With 3 levels, setMeshes(3, x) appends, setMeshes(2, null) removes level 2, and setMeshes(1,
   * null) throws. Returns the previous list, or null when appending.
   */
  public final Array<Mesh> setMeshes(int l, Array<Mesh> meshLod) {
    Array<Mesh> r = null;
    int numLods = this.getNumLodLevels();
    if (l > numLods)
      throw new IllegalArgumentException();
    if (l == numLods) {
      if (meshLod == null)
        throw new IllegalArgumentException();
      this.meshLods.add(meshLod);
    } else {
      if (meshLod == null) {
        if (l != numLods - 1)
          throw new IllegalArgumentException();
        r = this.meshLods.remove(l);
      } else {
        r = this.meshLods.set(l, meshLod);
      }
    }
    return r;
  }

  /**
   * No range check is made here. Later calls to getMeshes with this level fail if it exceeds the
   * level count.
   */
  @Override
  public final void setLodLevel(int lodLevel) {
    this.lodLevel = lodLevel;
  }

  @Override
  public final int getLodLevel() {
    return this.lodLevel;
  }

  public final void setLodDistance(float lodDistance) {
    this.lodDistance = lodDistance;
  }

  @Override
  public final float getLodDistance() {
    return this.lodDistance;
  }

  /**
   * Creates the context on first use. The constructor's initialize call always triggers this.
   */
  public final AnimationContext getAnimationContext() {
    if (this.animationContext == null)
      this.animationContext = new AnimationContext(this);
    return this.animationContext;
  }

  public final int getNumAnimations() {
    return this.animations.size();
  }

  /**
   * Counts this model's animations plus those of every descendant.
   */
  public final int getNumAnimationsRec() {
    int n = this.getNumAnimations();
    for (int i = 0; i < this.childs.size(); i++) {
      Model child = this.childs.get(i);
      n += child.getNumAnimationsRec();
    }
    return n;
  }

  public final Animation getAnimation(int number) {
    return this.animations.get(number);
  }

  /**
   * Linear search using Objects.equals, so a null name finds the first unnamed animation.
   */
  public final Animation getAnimation(String name) {
    int numAnimations = this.getNumAnimations();
    for (int i = 0; i < numAnimations; i++) {
      Animation animation = this.getAnimation(i);
      if (Objects.equals(animation.name, name))
        return animation;
    }
    return null;
  }

  public final int getAnimationIndex(Animation animation) {
    return this.animations.indexOf(animation);
  }

  /**
   * List edits are synchronized on the list itself, and the context is then told the animation set
   * changed. The removal methods follow the same pattern.
   */
  public final void addAnimation(Animation animation) {
    synchronized (this.animations) {
      this.animations.add(animation);
    }
    this.getAnimationContext().animationsChanged = true;
  }

  public final Animation removeAnimation(int number) {
    Animation removed = null;
    synchronized (this.animations) {
      removed = this.animations.remove(number);
    }
    this.getAnimationContext().animationsChanged = true;
    return removed;
  }

  public final boolean removeAnimation(Animation animation) {
    boolean wasRemoved = false;
    synchronized (this.animations) {
      wasRemoved = this.animations.remove(animation);
    }
    this.getAnimationContext().animationsChanged = true;
    return wasRemoved;
  }

  /**
   * Requires a skeleton. The animation takes the motion's name when it has none and binds to the
   * motion by name, and the motion is appended to the skeleton.
   */
  public final void addAnimation(Animation animation, JointMotion jointMotion) {
    if (this.skeleton == null)
      throw new IllegalStateException();
    if (animation.name == null)
      animation.name = jointMotion.getName();
    animation.skeletonMotion = jointMotion.getName();
    this.addAnimation(animation);
    this.skeleton.addMotion(jointMotion);
  }

  /**
   * Requires a skeleton. The new animation is named and bound to "bind-pose", the name read gives
   * to an unnamed bind pose.
   */
  public final void addAnimationBindPose() {
    if (this.skeleton == null)
      throw new IllegalStateException();
    Animation animation = new Animation();
    animation.name = "bind-pose";
    animation.skeletonMotion = "bind-pose";
    this.addAnimation(animation);
  }

  /**
   * Resets the timelines of this model's animation graph, if there is one, then does the same for
   * each descendant.
   */
  public final void restartAnimations() {
    AnimGraph animGraph = this.getAnimationContext().getAnimGraph();
    if (animGraph != null)
      animGraph.resetTimelines();

    for (int i = 0; i < this.childs.size(); i++) {
      Model model = this.childs.get(i);
      model.restartAnimations();
    }
  }

  /**
   * Gathers into the set every key time the animation touches: this model's keyframed transform,
   * the current LOD's meshes, the skeleton motion bound to the animation, and each morph motion
   * the animation names. The Set removes times shared by several sources. Children are not
   * visited.
   */
  public final void getAnimationKeys(Set<Float> result, Animation animation) {
    if (this.transforms != null)
      this.transforms.listKeyTimes(result, animation);

    Array<Mesh> meshes = this.getMeshes(this.lodLevel);
    for (int i = 0; i < meshes.size(); i++) {
      Mesh mesh = meshes.get(i);
      mesh.listKeyTimes(result, animation);
    }

    if (this.skeleton != null) {
      JointMotion jointMotion = this.skeleton.getMotion(animation);
      if (jointMotion != null)
        jointMotion.listKeyTimes(result, animation);
    }
    for (String name : animation.morphMotions) {
      MorphMotion motion = this.getMorphMotion(name);
      if (motion != null)
        motion.listKeyTimes(result, animation);
    }
  }

  public final int getNumMorphMotions() {
    return this.morphMotions.size();
  }

  public final MorphMotion getMorphMotion(int number) {
    return this.morphMotions.get(number);
  }

  /**
   * Matches names with Objects.equals and returns the first hit or null.
   */
  public final MorphMotion getMorphMotion(String name) {
    for (int i = 0; i < this.morphMotions.size(); i++) {
      MorphMotion motion = this.morphMotions.get(i);
      if (Objects.equals(motion.getName(), name))
        return motion;
    }
    return null;
  }

  public final void addMorphMotion(MorphMotion motion) {
    this.morphMotions.add(motion);
  }

  public final void removeMorphMotion(MorphMotion motion) {
    this.morphMotions.remove(motion);
  }

  public final MorphMotion removeMorphMotion(int number) {
    return this.morphMotions.remove(number);
  }

  /**
   * Exposes children and the current LOD's meshes as culling nodes, children first. When one side
   * is empty, the other list is returned directly and no concatenation is built.
   */
  @Override
  public final Iterable<? extends ICullableNode> getCullableNodes() {
    Array<Mesh> meshes = this.getMeshes(this.lodLevel);
    if (this.childs.isEmpty())
      return meshes;
    if (meshes.isEmpty())
      return this.childs;
    return Iterables.concat(this.childs, meshes);
  }

  /**
   * A null return means identity. dest is still set to identity in that case, so callers may use
   * dest either way.
   */
  @Override
  public final Mat4x4 getMatrix(Mat4x4 dest) {
    Mat4x4 matrix = this.getMatrix();
    if (matrix == null) {
      dest.setIdentity();
      return null;
    } else {
      dest.set(matrix);
      return dest;
    }
  }

  /**
   * Lazily refreshes the model when its animation context is dirty. update(0) refreshes the whole
   * subtree below this model, not just this node.
   */
  public final Mat4x4 getMatrix() {
    if ((this.flags & FLAG_DIRTY_ANIMATION_CONTEXT) != 0)
      this.update(0);
    if (this.identity)
      return null;
    // The matrix is built from transform only once per change. refreshState clears matrixValid
    // whenever the evaluated transform changes.
    if (!this.matrixValid) {
      matrixValid = true;
      this.transform.getMatrix(this.matrix);
    }
    return this.matrix;
  }

  public final KeyFrame<Transform> getTransforms() {
    return this.transforms;
  }

  /**
   * The true argument resets the cached key range, so refreshState evaluates the new keyframes
   * from scratch.
   */
  public final void setTransforms(KeyFrame<Transform> transforms) {
    this.transforms = transforms;
    this.markTransformDirty(true);
  }

  @Override
  public final Transform getTransform(Transform dest) {
    Transform transform = this.getTransform();
    if (transform == null) {
      dest.setIdentity();
      return null;
    } else {
      dest.set(transform);
      return dest;
    }
  }

  /**
   * Wraps a single transform in a one-key KeyFrameTransform at time 0. null removes the keyframed
   * transform, which makes the model identity at the next refresh.
   */
  @Override
  public final void setTransform(Transform transform) {
    if (transform != null) {
      KeyFrameTransform transforms = new KeyFrameTransform(1);
      transforms.insert(0, transform);
      this.setTransforms(transforms);
    } else {
      this.setTransforms(null);
    }
  }

  /**
   * Same lazy refresh as getMatrix. Null means identity, and the returned object is the model's
   * own cached transform.
   */
  public final Transform getTransform() {
    if ((this.flags & FLAG_DIRTY_ANIMATION_CONTEXT) != 0)
      this.update(0);
    if (this.identity)
      return null;
    return this.transform;
  }

  /**
   * Applies an offset to the keyframed transform. With no keys, the offset becomes the only key at
   * time 0. Otherwise every key is combined with it through KeyFrameTransform.multiply.
   */
  @Override
  public final void transform(Transform offset) {
    if (this.transforms == null)
      this.transforms = new KeyFrame<>(1);

    if (this.transforms.isEmpty()) {
      this.transforms.insert(0, offset);
    } else {
      KeyFrameTransform.multiply(this.transforms, offset, false);
    }

    this.markTransformDirty(true);
  }

  /**
   * Reports true if this model's context or any descendant's is animated, stopping at the first
   * hit.
   */
  public final boolean isAnimated() {
    if (this.animationContext.isAnimated())
      return true;
    for (int i = 0; i < this.childs.size(); i++) {
      Model model = this.childs.get(i);
      if (model.isAnimated())
        return true;
    }
    return false;
  }

  /**
   * Returns a cached bounding volume for the requested shape and options, defaulting to a box.
   * Hidden or culled models give null when the caller asks for visible-only or non-culled volumes.
   * A model whose transform is not identity, asked for a non-oriented volume, gets its local
   * volume wrapped in an OrientedVolume using its current matrix.
   */
  @Override
  public final IVolume<?> getVolume(int flags) {
    flags = VolumeOptions.withDefaultType(flags, VolumeType.BOX);
    final boolean isCamera = VolumeOptions.hasNonCulledFlag(flags);
    final boolean isVisible = VolumeOptions.hasVisibleFlag(flags);
    if ((isVisible && !this.isVisible()) || (isCamera && this.isCulled()))
      return null;

    final boolean isCollision = (flags & 0x10000000) != 0;
    // Local space means the model has a non-identity transform and the caller did not ask for an
    // oriented volume. A collision request in local space is computed relative to the model, so it
    // needs no wrapping.
    final boolean isLocalSpace = !this.identity && !VolumeOptions.hasOrientedFlag(flags);
    final boolean isRelative = isLocalSpace && isCollision;
    final int key = volumeKey(flags, isRelative, isCamera, isVisible, false);

    // A miss computes the volume through ModelVolumes for the current LOD and stores it under the
    // key.
    IVolume<?> volume = this.volumeCache.get(key);
    if (volume == null) {
      volume = ModelVolumes.computeModelVolume(flags, this, this.lodLevel, isCollision, isRelative, isVisible, isCamera);
      volume = this.volumeCache.set(key, volume);
    }
    // The unwrapped volume stays under the key without bit 2. The wrapped result is stored under
    // the key with bit 2 set, and a new wrapper is built with the current matrix on each such
    // call.
    if (isLocalSpace && !isRelative) {
      {
        final int key2 = volumeKey(flags, true, isCamera, isVisible, false);
        volume = OrientedVolume.of(volume, this.getMatrix());
        volume = this.volumeCache.set(key2, volume);
      }
    }
    return volume;
  }

  /**
   * Packs a cache slot. Bits 0 and 1 hold the shape index (box 0, sphere 1, cylinder 2, capsule
   * 3), bit 2 holds the isCollision argument, and bits 3 and 4 hold one variant, where camera
   * takes precedence over visible, and visible over skip. For example, a sphere with isCollision
   * true and visible set gives 1 | 4 | (2 << 3) = 21.
   */
  static int volumeKey(int flags, boolean isCollision, boolean isCamera, boolean isVisible, boolean skip) {
    int si = 0;
    if (VolumeOptions.isOfType(flags, VolumeType.SPHERE))
      si = 1;
    else if (VolumeOptions.isOfType(flags, VolumeType.CYLINDER))
      si = 2;
    else if (VolumeOptions.isOfType(flags, VolumeType.CAPSULE))
      si = 3;
    int sub = 0;
    if (isCamera)
      sub = 1;
    else if (isVisible)
      sub = 2;
    else if (skip)
      sub = 3;
    return si | (isCollision ? 1 << 2 : 0) | (sub << 3);
  }

  /**
   * Advances animation for the whole subtree, then refreshes from this model as root with no
   * parent. Returns true if any model's animation advanced or any skinned mesh changed.
   */
  public final boolean update(long delta) {
    boolean updated = this.updateRecursive(delta);
    this.refreshState(null);
    return updated;
  }

  /**
   * A true result from the context means time moved on. Keyframed transforms are then marked dirty
   * without resetting the key range, skeleton models get a hierarchy refresh, and skinned meshes
   * on the current LOD are updated.
   */
  private boolean updateRecursive(long delta) {
    boolean animated = this.animationContext.update(delta);
    boolean updated = animated;
    if (animated && this.transforms != null) {
      this.markTransformDirty(false);
    }

    if (animated) {
      if (this.skeleton != null) {
        this.onHierarchyChanged();
      }
      Array<Mesh> meshes = this.getMeshes(this.lodLevel);
      for (int i = 0; i < meshes.size(); i++) {
        Mesh mesh = meshes.get(i);
        updated |= mesh.updateSkinned();
      }
    }

    // Children always update. A child flagged md3 is marked dirty whenever its parent animates,
    // because refreshState evaluates it with the parent's animation context.
    for (int i = 0; i < this.childs.size(); i++) {
      Model model = this.childs.get(i);
      updated |= model.updateRecursive(delta);
      if (model.md3 && animated)
        model.markTransformDirty(false);
    }

    return updated;
  }

  /**
   * Marks the transform dirty and resets the cached key range, so the next refresh evaluates it
   * from scratch.
   */
  public final void onAnimationChanged() {
    this.markTransformDirty(true);
  }

  /**
   * Sets the dirty bit that the matrix and transform getters check. A key-range reset is done only
   * when requested, so ordinary time steps can keep the cached range.
   */
  private final void markTransformDirty(boolean animationContext) {
    if (animationContext && this.keyRange != null) {
      this.keyRange.reset();
    }
    this.flags |= FLAG_DIRTY_ANIMATION_CONTEXT;
  }

  public final void onHierarchyChanged() {
    this.flags |= FLAG_DIRTY_HIERARCHY;
  }

  /**
   * Invalidates the material of every geometry in every LOD of this model. Children are not
   * visited.
   */
  public final void onMaterialChanged() {
    for (int l = 0; l < this.getNumLodLevels(); l++) {
      Array<Mesh> meshes = this.getMeshes(l);
      for (int i = 0; i < meshes.size(); i++) {
        Mesh mesh = meshes.get(i);
        for (int j = 0; j < mesh.geometries.size(); j++) {
          GeometryData geometry = mesh.geometries.get(j);
          geometry.invalidateMaterial();
        }
      }
    }
  }

  /**
   * One refresh pass for this node and its subtree. The dirty and changed bits are snapshotted and
   * cleared first, so bits raised during the pass carry over to the next one. The pass rebuilds
   * the skeleton pose on a hierarchy change, re-evaluates the keyframed transform on an animation
   * change, updates mesh state on the current LOD, and recurses into children. The return value
   * combines this node's snapshot with everything below it.
   */
  private int refreshState(Model parent) {
    int flags = this.flags;
    this.flags &= ~(FLAG_DIRTY_HIERARCHY | FLAG_DIRTY_ANIMATION_CONTEXT | FLAG_VISIBILITY_CHANGED | FLAG_CULLING_CHANGED);
    // A hierarchy change invalidates every cached volume before the pose is rebuilt.
    if ((flags & FLAG_DIRTY_HIERARCHY) != 0) {
      this.volumeCache.clear();

      if (this.skeleton != null) {
        Skeleton skeleton = this.skeleton;
        JointMotion bindPose = skeleton.getBindPose();
        AnimationContext context = this.getAnimationContext();
        int numJoints = bindPose.getNumJoints();
        // Per-joint buffers are sized from the bind pose joint count and reallocated only when
        // missing or of the wrong length, so steady animation reuses them.
        if (skeleton.relativePose == null || skeleton.relativePose.length != numJoints) {
          skeleton.relativePose = new Transform[numJoints];
          for (int i = 0; i < numJoints; i++) {
            skeleton.relativePose[i] = new Transform();
          }
        }
        if (skeleton.poseBuffer == null || skeleton.poseBuffer.length != numJoints) {
          skeleton.poseBuffer = new Transform[numJoints];
          for (int i = 0; i < numJoints; i++) {
            skeleton.poseBuffer[i] = new Transform();
          }
        }
        if (this.skinMatrices == null || this.skinMatrices.length != numJoints) {
          this.skinMatrices = Mat4x4.allocate(numJoints);
        }
        if (this.skeletonAbsoluteMatrices == null || this.skeletonAbsoluteMatrices.length != numJoints) {
          this.skeletonAbsoluteMatrices = Mat4x4.allocate(numJoints);
        }

        // Pose from the animation graph, falling back to the bind pose
        boolean posed = false;
        // The graph fills the relative pose when it can. Otherwise the bind pose at time 0 is
        // used.
        AnimGraph animGraph = context.getAnimGraph();
        if (animGraph != null) {
          posed = animGraph.getPose(this, skeleton.relativePose);
        }
        if (!posed) {
          bindPose.getRelativeKeys(skeleton.relativePose, 0.0F);
        }

        // Accumulate absolute joint matrices, tracking whether any of them changed
        Mat4x4 jointMatrix = MemoryAllocator.allocMat();
        // Once one joint differs, this flag stays true, so every later joint is overwritten
        // without being compared.
        boolean changed = false;
        int length = bindPose.joints.length;
        // Each absolute matrix is the joint's relative matrix combined with its parent's absolute
        // matrix from this same pass. Every parent index must therefore be lower than its child's
        // index.
        for (int i = 0; i < length; i++) {
          Joint joint = bindPose.joints[i];
          skeleton.relativePose[i].getMatrix(jointMatrix);
          if (joint.parentIndex >= 0) {
            jointMatrix.multiply3x4(this.skeletonAbsoluteMatrices[joint.parentIndex], jointMatrix);
          }
          Mat4x4 absolute = this.skeletonAbsoluteMatrices[i];
          if (changed || !absolute.equals(jointMatrix)) {
            absolute.set(jointMatrix);
            changed = true;
          }
        }
        // The scratch matrix taken from MemoryAllocator is returned here, after its last use.
        MemoryAllocator.free(jointMatrix);

        // Skinning matrices and the renderer update happen only when some absolute matrix actually
        // changed, which saves work for a static pose.
        if (changed) {
          for (int i = 0; i < numJoints; i++) {
            this.skinMatrices[i].multiply3x4(this.skeletonAbsoluteMatrices[i], skeleton.bindPoseInvMatrices[i]);
          }
          if (this.rendererData != null) {
            this.rendererData.updateAnim();
          }
        }
      } else {
        // A model without a skeleton drops any skinning matrices left from an earlier skeleton.
        this.skinMatrices = null;
      }
    }
    if ((flags & FLAG_DIRTY_ANIMATION_CONTEXT) != 0) {
      boolean updated;
      if (this.transforms != null) {
        if (this.keyRange == null) {
          this.keyRange = new KeyRange<>();
        }
        // A child flagged md3 evaluates its keyframes with its parent's animation context. The
        // root, with no parent, always uses its own.
        AnimationContext animationContext = this.md3 && parent != null ? parent.animationContext : this.animationContext;
        AnimGraph animGraph = animationContext.getAnimGraph();
        AnimNode rootNode = animGraph == null ? null : animGraph.getKeyFrameNode();
        // updated tells whether the evaluated key range changed. When keyframes were removed, it
        // is true only if a range was cached before.
        updated = this.transforms.getKeyRange(this.keyRange, rootNode);
      } else {
        updated = this.keyRange != null;
        this.keyRange = null;
      }
      // A changed transform clears the cached volumes that clearVolumeEntries selects, recomputes
      // identity, and forces getMatrix to rebuild the matrix.
      if (updated) {
        clearVolumeEntries(this.volumeCache, false);
        if (this.keyRange == null) {
          this.identity = true;
        } else {
          this.keyRange.getValue(this.transform);
          this.identity = this.transform.isIdentity();
        }
        this.matrixValid = false;
      }
    }

    // Mesh state and child results are gathered as flag bits in the same layout as flags.
    int renderState = 0;
    Array<Mesh> meshes = this.getMeshes(this.lodLevel);
    for (int i = 0; i < meshes.size(); i++) {
      Mesh mesh = meshes.get(i);
      renderState |= mesh.updateState(this);
    }
    for (int i = 0; i < this.childs.size(); i++) {
      Model child = this.childs.get(i);
      renderState |= child.refreshState(this);
    }

    // An animation or hierarchy change anywhere below this model clears its whole volume cache,
    // since its volumes enclose those parts.
    if ((renderState & (FLAG_DIRTY_ANIMATION_CONTEXT | FLAG_DIRTY_HIERARCHY)) != 0) {
      this.volumeCache.clear();
    }
    // A visibility or culling change here or below clears only the camera and visible variants of
    // the cached volumes.
    if (((renderState | flags) & (FLAG_VISIBILITY_CHANGED | FLAG_CULLING_CHANGED)) != 0) {
      clearVolumeVariants(this.volumeCache);
    }

    // Returns the snapshot, which still holds this model's persistent bits such as FLAG_VISIBLE,
    // combined with the children's bits. Callers test only the dirty and changed bits.
    return (flags | renderState);
  }

  /**
   * True only when the visible bit is set and the culled bit is clear. Flags with both bits set
   * mask to 96, not 32, and so give false.
   */
  public final boolean isVisibleAndNotCulled() {
    if ((this.flags & (FLAG_VISIBLE | FLAG_CULLED)) == (FLAG_VISIBLE))
      return true;
    return false;
  }

  @Override
  public final boolean isVisible() {
    if ((this.flags & FLAG_VISIBLE) != 0)
      return true;
    return false;
  }

  /**
   * The change bit is raised only when the value actually flips. The cached variants are then
   * cleared at the next refreshState pass.
   */
  public final void setVisible(boolean visible) {
    if (((this.flags & FLAG_VISIBLE) != 0) != visible) {
      if (visible)
        this.flags |= FLAG_VISIBLE;
      else
        this.flags &= ~FLAG_VISIBLE;
      this.flags |= FLAG_VISIBILITY_CHANGED;
    }
  }

  @Override
  public final boolean isCulled() {
    if ((this.flags & FLAG_CULLED) != 0)
      return true;
    return false;
  }

  /**
   * Same pattern as setVisible, raising the culling change bit only on a real change.
   */
  @Override
  public final void setCulled(boolean cull) {
    if (((this.flags & FLAG_CULLED) != 0) != cull) {
      if (cull)
        this.flags |= FLAG_CULLED;
      else
        this.flags &= ~FLAG_CULLED;
      this.flags |= FLAG_CULLING_CHANGED;
    }
  }

  public final boolean isDrawBoundingVolume() {
    if ((this.flags & FLAG_DRAW_BOUNDING_VOLUME) != 0)
      return true;
    return false;
  }

  /**
   * Raises no change bit, so cached volumes are kept.
   */
  public final void setDrawBoundingVolume(boolean display) {
    if (display) {
      this.flags |= FLAG_DRAW_BOUNDING_VOLUME;
    } else {
      this.flags &= ~FLAG_DRAW_BOUNDING_VOLUME;
    }
  }

  /**
   * Combines the front-face and back-face cull bits into one RenderState.Cull value.
   */
  public final RenderState.Cull getCullFace() {
    return RenderState.Cull.of(this.isCullFrontFace(), this.isCullBackFace());
  }

  public final boolean isCullBackFace() {
    if ((this.flags & FLAG_CULL_BACK_FACE) != 0)
      return true;
    return false;
  }

  /**
   * With recursive set, the same value is applied to the whole subtree, which replaces any
   * settings the children had.
   */
  public final void setCullBackFace(boolean cull, boolean recursive) {
    if (cull) {
      this.flags |= FLAG_CULL_BACK_FACE;
    } else {
      this.flags &= ~FLAG_CULL_BACK_FACE;
    }
    if (recursive) {
      for (int i = 0; i < this.childs.size(); i++) {
        Model model = this.childs.get(i);
        model.setCullBackFace(cull, true);
      }
    }
  }

  public final boolean isCullFrontFace() {
    if ((this.flags & FLAG_CULL_FRONT_FACE) != 0)
      return true;
    return false;
  }

  public final void setCullFrontFace(boolean cull, boolean recursive) {
    if (cull) {
      this.flags |= FLAG_CULL_FRONT_FACE;
    } else {
      this.flags &= ~FLAG_CULL_FRONT_FACE;
    }
    if (recursive) {
      for (int i = 0; i < this.childs.size(); i++) {
        Model model = this.childs.get(i);
        model.setCullFrontFace(cull, true);
      }
    }
  }

  /**
   * Passes each value 0 to 3 as flags and clears the bit-2 slots with no variant and with the
   * camera and visible variants. The skip variant slots are cleared only when isCollision is true.
   * Slots without bit 2 are kept.
   */
  static void clearVolumeEntries(IndexedCache<IVolume> volumeCache, boolean isCollision) {
    for (int i = 0; i < 4; i++) {
      volumeCache.set(volumeKey(i, true, false, false, false), null);
      volumeCache.set(volumeKey(i, true, true, false, false), null);
      volumeCache.set(volumeKey(i, true, false, true, false), null);
      if (isCollision)
        volumeCache.set(volumeKey(i, true, false, false, true), null);
    }
  }

  /**
   * Clears the camera and visible variant slots, with and without bit 2, for each value 0 to 3
   * passed as flags.
   */
  static void clearVolumeVariants(IndexedCache<IVolume> volumeCache) {
    for (int i = 0; i < 4; i++) {
      volumeCache.set(volumeKey(i, true, true, false, false), null);
      volumeCache.set(volumeKey(i, true, false, true, false), null);
      volumeCache.set(volumeKey(i, false, true, false, false), null);
      volumeCache.set(volumeKey(i, false, false, true, false), null);
    }
  }

  /**
   * Clears the slots with no variant and with the camera and visible variants, with and without
   * bit 2, for each value 0 to 3 passed as flags. Skip variant slots are not touched.
   */
  static void clearAllVolumeEntries(IndexedCache<IVolume> volumeCache) {
    for (int i = 0; i < 4; i++) {
      volumeCache.set(volumeKey(i, true, false, false, false), null);
      volumeCache.set(volumeKey(i, true, true, false, false), null);
      volumeCache.set(volumeKey(i, true, false, true, false), null);
      volumeCache.set(volumeKey(i, false, false, false, false), null);
      volumeCache.set(volumeKey(i, false, true, false, false), null);
      volumeCache.set(volumeKey(i, false, false, true, false), null);
    }
  }

}
