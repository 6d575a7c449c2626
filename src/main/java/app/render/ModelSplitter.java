/*
 * Splits a model's meshes spatially. For each LOD level it builds a tree of boxes over the given
 * bounds and places the level's meshes at the root. It then pushes each mesh, geometry or group of
 * faces down to a child box that holds it. Finally it rebuilds the level's mesh list from the
 * tree. Whole meshes sit in a node's meshes list, while pieces cut from a mesh are grouped by
 * source mesh in geometriesByMesh. Child models without transforms are split the same way with one
 * more level already used, and the model is initialized last.
 */
package app.render;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.model.Face;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IntersectTest;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import java.util.HashMap;
import java.util.Map;

public final
class ModelSplitter
{
  public
  ModelSplitter(final Model model, final int maxDepth, final int maxFaces, final float minVolume)
  {
    this.model = model;
    this.maxDepth = maxDepth;
    this.maxFaces = maxFaces;
    this.minVolume = minVolume;
  }

  /**
   * depth is the level the root starts at, so the tree has maxDepth minus depth levels below it;
   * with maxDepth 3 and depth 1 the root gets children and grandchildren, and the grandchildren
   * are leaves.
   */
  public
  void split(final Model model, final Box bounds, final int depth)
  {
    for (int i = 0, n = model.getNumLodLevels(); i < n; ++i)
    {
      // A fresh tree is built for every LOD level, so no placement from one level carries into the
      // next.
      final SplitNode root = new SplitNode(bounds, 0, 0);

      subdivide(root, depth);

      // Meshes are added after subdividing because distribute needs the children to exist to push
      // meshes into them.
      for (final Mesh mesh : model.getMeshes(i))
        root.meshes.add(mesh);

      final Array<Mesh> meshes = new Array<>();

      distribute(root);

      // Whatever stayed at the root comes first. It is followed by one mesh per child subtree, and
      // a subtree is kept only if its mesh got geometries or children.
      for (final Mesh mesh : root.collectMeshes())
        meshes.add(mesh);

      for (final SplitNode child : root.children)
      {
        final Mesh child_mesh = buildMesh(child, null);

        if (child_mesh.getNumGeometries() > 0 || child_mesh.getNumChilds() > 0)
          meshes.add(child_mesh);
      }

      model.setMeshes(i, meshes);
    }

    // Child models with transforms are left unsplit; the rest reuse the same bounds but start one
    // level deeper, so they get one fewer tree level.
    for (final Model child : model.getChilds())
      if (child.getTransforms() == null)
        split(child, bounds, depth + 1);

    model.initialize();
  }

  private
  void subdivide(final SplitNode node, final int depth)
  {
    // Nodes at maxDepth get an empty children array rather than null, which the loops over
    // children rely on.
    if (depth >= maxDepth)
    {
      node.children = new SplitNode[0];

      return;
    }

    final SplitType type = SplitType.classify(node);

    final int childCount;

    switch (type)
    {
      case Octree4X:
      case Octree4Y:
      case Octree4Z:
        childCount = 4;
        break;
      case Octree2X:
      case Octree2Y:
      case Octree2Z:
        childCount = 2;
        break;
      case Octree8:
        childCount = 8;
        break;
      // The switch covers all seven SplitType constants, so this is reached only if a constant is
      // added without a case.
      default:
        throw new RuntimeException();
    }

    final SplitNode[] children = new SplitNode[childCount];

    // Each child's index is its position in the children array; insertMesh relies on this to index
    // its per-child arrays.
    for (int i = 0; i < children.length; ++i)
    {
      final Vec3 node_min = node.box.getMin();
      final Vec3 node_max = node.box.getMax();
      final Vec3 node_center = node.box.getCenter(new Vec3());

      final float min_x = node_min.x, min_y = node_min.y, min_z = node_min.z;
      final float max_x = node_max.x, max_y = node_max.y, max_z = node_max.z;
      final float ctr_x = node_center.x, ctr_y = node_center.y, ctr_z = node_center.z;

      final Vec3 min = new Vec3(), max = new Vec3();

      switch (type)
      {
        // Index bit 0 picks the upper x half, bit 1 the upper z half and bit 2 the upper y half;
        // child 5 spans x and y from the center to max and z from min to the center.
        case Octree8:
        {
          switch (i)
          {
            case 0:
              min.set(min_x, min_y, min_z);
              max.set(ctr_x, ctr_y, ctr_z);
              break;

            case 1:
              min.set(ctr_x, min_y, min_z);
              max.set(max_x, ctr_y, ctr_z);
              break;

            case 2:
              min.set(min_x, min_y, ctr_z);
              max.set(ctr_x, ctr_y, max_z);
              break;

            case 3:
              min.set(ctr_x, min_y, ctr_z);
              max.set(max_x, ctr_y, max_z);
              break;

            case 4:
              min.set(min_x, ctr_y, min_z);
              max.set(ctr_x, max_y, ctr_z);
              break;

            case 5:
              min.set(ctr_x, ctr_y, min_z);
              max.set(max_x, max_y, ctr_z);
              break;

            case 6:
              min.set(min_x, ctr_y, ctr_z);
              max.set(ctr_x, max_y, max_z);
              break;

            case 7:
              min.set(ctr_x, ctr_y, ctr_z);
              max.set(max_x, max_y, max_z);
              break;
          }
          break;
        }

        // x is kept whole; bit 0 picks the upper z half and bit 1 the upper y half.
        case Octree4X:
        {
          switch (i)
          {
            case 0:
              min.set(min_x, min_y, min_z);
              max.set(max_x, ctr_y, ctr_z);
              break;

            case 1:
              min.set(min_x, min_y, ctr_z);
              max.set(max_x, ctr_y, max_z);
              break;

            case 2:
              min.set(min_x, ctr_y, min_z);
              max.set(max_x, max_y, ctr_z);
              break;

            case 3:
              min.set(min_x, ctr_y, ctr_z);
              max.set(max_x, max_y, max_z);
              break;
          }
          break;
        }

        // y is kept whole; bit 0 picks the upper x half and bit 1 the upper z half.
        case Octree4Y:
        {
          switch (i)
          {
            case 0:
              min.set(min_x, min_y, min_z);
              max.set(ctr_x, max_y, ctr_z);
              break;

            case 1:
              min.set(ctr_x, min_y, min_z);
              max.set(max_x, max_y, ctr_z);
              break;

            case 2:
              min.set(min_x, min_y, ctr_z);
              max.set(ctr_x, max_y, max_z);
              break;

            case 3:
              min.set(ctr_x, min_y, ctr_z);
              max.set(max_x, max_y, max_z);
              break;
          }
          break;
        }

        // z is kept whole; bit 0 picks the upper x half and bit 1 the upper y half.
        case Octree4Z:
        {
          switch (i)
          {
            case 0:
              min.set(min_x, min_y, min_z);
              max.set(ctr_x, ctr_y, max_z);
              break;

            case 1:
              min.set(ctr_x, min_y, min_z);
              max.set(max_x, ctr_y, max_z);
              break;

            case 2:
              min.set(min_x, ctr_y, min_z);
              max.set(ctr_x, max_y, max_z);
              break;

            case 3:
              min.set(ctr_x, ctr_y, min_z);
              max.set(max_x, max_y, max_z);
              break;
          }
          break;
        }

        case Octree2X:
        {
          switch (i)
          {
            case 0:
              min.set(min_x, min_y, min_z);
              max.set(ctr_x, max_y, max_z);
              break;

            case 1:
              min.set(ctr_x, min_y, min_z);
              max.set(max_x, max_y, max_z);
              break;
          }
          break;
        }

        case Octree2Y:
        {
          switch (i)
          {
            case 0:
              min.set(min_x, min_y, min_z);
              max.set(max_x, ctr_y, max_z);
              break;

            case 1:
              min.set(min_x, ctr_y, min_z);
              max.set(max_x, max_y, max_z);
              break;
          }
          break;
        }

        case Octree2Z:
        {
          switch (i)
          {
            case 0:
              min.set(min_x, min_y, min_z);
              max.set(max_x, max_y, ctr_z);
              break;

            case 1:
              min.set(min_x, min_y, ctr_z);
              max.set(max_x, max_y, max_z);
              break;
          }
          break;
        }
      }

      final SplitNode child = new SplitNode(new Box(min, max), depth, i);

      children[i] = child;

      subdivide(child, depth + 1);
    }

    node.children = children;
  }

  private
  void distribute(final SplitNode node)
  {
    // The list is copied and cleared so each mesh is placed afresh; meshes this call adds back to
    // the node are not processed again. The pieces in geometriesByMesh are not redistributed, so
    // they stay at the child that first received them.
    final Array<Mesh> meshes = node.meshes.clone();

    node.meshes.clear();

    for (final Mesh mesh : meshes)
      insertMesh(node, mesh);

    for (final SplitNode child : node.children)
      distribute(child);
  }

  private
  void insertMesh(final SplitNode parent, final Mesh mesh)
  {
    // A mesh with transforms is kept whole at this node, together with its children.
    if (mesh.getTransforms() != null)
    {
      parent.meshes.add(mesh);
      return;
    }

    // Child meshes are detached and inserted on their own at this node after the mesh itself is
    // placed. A mesh with no geometries is placed nowhere; only its children are.
    final Array<Mesh> children = mesh.setChilds(null);

    if (mesh.getNumGeometries() > 0)
    {
      final Box meshVolume = Volumes.asBox(mesh.getVolume(VolumeOptions.axisAligned(VolumeType.BOX)));

      boolean meshInserted = false;

      for (final SplitNode child : parent.children)
      {
        // The mesh goes to the first child whose box contains its axis-aligned box, in children
        // order.
        if (meshVolume.intersectTest(child.box) == IntersectTest.Inside)
        {
          child.meshes.add(mesh);
          meshInserted |= true;
          break;
        }
      }

      // A limit at or below zero disables its test. With maxFaces 1000 and minVolume 0, a
      // 5000-face mesh that fits no child is broken up, while a 500-face one stays whole here.
      final boolean meshBreak = true
        && ! meshInserted
        && ((maxFaces <= 0 || mesh.getNumFaces() > maxFaces) && (minVolume <= 0 || meshVolume.getVolume() > minVolume));

      if (! meshInserted)
      {
        if (meshBreak)
        {
          // At a leaf there are no children to break into, so the mesh stays whole.
          if (parent.children.length == 0)
          {
            parent.meshes.add(mesh);
          }
          else
          {
            for (final GeometryData geometry : mesh.getGeometries())
            {
              final Box geometryVolume = Volumes.asBox(geometry.getVolume(VolumeOptions.axisAligned(VolumeType.BOX)));
              // Morphing or skinning geometry is never broken up; it stays whole at this node
              // through the check at the end of the loop.
              final boolean geometryBreak = true
                && ! geometry.getVertices().hasMorphing()
                && ! geometry.getVertices().hasSkinning()
                && (maxFaces <= 0 || geometry.getFaceData().faces.getNumFaces() > maxFaces)
                && (minVolume <= 0 || geometryVolume.getVolume() > minVolume);

              boolean geometryInserted = false;

              if (geometryBreak)
              {
                for (final SplitNode child : parent.children)
                {
                  if (geometryVolume.intersectTest(child.box) == IntersectTest.Inside)
                  {
                    child.addGeometry(mesh, geometry);
                    geometryInserted |= true;
                    break;
                  }
                }

                if (! geometryInserted)
                {
                  // Split the geometry face by face among the child nodes
                  final Faces faces = geometry.getFaceData().faces;
                  final Array<Face>[] children_faces = new Array[parent.children.length];

                  for (int i = 0; i < children_faces.length; ++i)
                    children_faces[i] = new Array<>(faces.getNumFaces() / children_faces.length);

                  final Array<Face> remaining_faces = new Array<>();

                  final Vec3 vertex = new Vec3();
                  final boolean[] visited = new boolean[children_faces.length];

                  for (int i = 0; i < faces.getNumFaces(); ++i)
                  {
                    final Face face = faces.get(i, new Face());

                    for (int j = 0; j < visited.length; ++j)
                      visited[j] = false;

                    boolean assigned = false;

                    // Each vertex is tested against the children in order with inclusive bounds,
                    // so a vertex on a shared face goes to the first matching child. A face whose
                    // vertices lie in several children is listed for each of them, and visited
                    // keeps one child from listing it twice.
                    for (int j = 0; j < 3; ++j)
                    {
                      final int index = face.getIndice(j);

                      geometry.getVertices().positions.get(index, vertex);

                      for (final SplitNode child : parent.children)
                      {
                        final Vec3 point = vertex;
                        final float minx = child.box.getMin().x, miny = child.box.getMin().y, minz = child.box.getMin().z;
                        final float maxx = child.box.getMax().x, maxy = child.box.getMax().y, maxz = child.box.getMax().z;
                        final float pointx = point.x, pointy = point.y, pointz = point.z;

                        final boolean inside = true
                          && (pointx >= minx && pointx <= maxx)
                          && (pointy >= miny && pointy <= maxy)
                          && (pointz >= minz && pointz <= maxz);

                        if (inside)
                        {
                          if (! visited[child.index])
                          {
                            visited[child.index] = true;
                            children_faces[child.index].add(face);
                            assigned = true;
                          }

                          break;
                        }
                      }
                    }

                    // Faces with no vertex inside any child box, for example where the geometry
                    // reaches past this node's box, stay with the parent.
                    if (! assigned)
                      remaining_faces.add(face);
                  }

                  int split_faces = 0;

                  for (int i = 0; i < children_faces.length; ++i)
                  {
                    final Array<Face> child_faces = children_faces[i];

                    // Only a child collecting more than maxFaces faces gets its own geometry; with
                    // maxFaces 0 every nonempty list does. Lists that qualify are nulled so they
                    // are not merged back below.
                    final boolean faceBreak = child_faces.size() > maxFaces;

                    if (faceBreak)
                    {
                      children_faces[i] = null;

                      final Faces faces1 = new Faces(child_faces.size());

                      for (int j = 0; j < child_faces.size(); ++j)
                        faces1.set(j, child_faces.get(j));

                      split_faces += faces1.getNumFaces();

                      // The new geometry is built over the original geometry's vertices and
                      // material key; only the face list changes.
                      final GeometryData geometry1 = new GeometryData(new FaceData(faces1, geometry.getVertices()), geometry.getMaterialKey());

                      parent.children[i].addGeometry(mesh, geometry1);
                    }
                  }

                  // When no child qualified, the original geometry stays here unchanged, and
                  // continue skips the add at the end of the loop.
                  if (split_faces == 0)
                  {
                    parent.addGeometry(mesh, geometry);
                    continue;
                  }

                  // split_faces can exceed the face count when faces were listed for several
                  // children, so the capacity is clamped at zero.
                  final Array<Face> faces1 = new Array<>(MathFunc.max(faces.getNumFaces() - split_faces, 0));

                  for (int i = 0; i < children_faces.length; ++i)
                  {
                    final Array<Face> child_faces = children_faces[i];

                    if (child_faces != null)
                      faces1.addAll(child_faces);
                  }

                  // The parent keeps one geometry made of the faces from children below the
                  // threshold and the faces that fit no child.
                  faces1.addAll(remaining_faces);

                  if (! faces1.isEmpty())
                  {
                    final Faces faces2 = new Faces(faces1.size());

                    for (int i = 0; i < faces1.size(); ++i)
                      faces2.set(i, faces1.get(i));

                    parent.addGeometry(mesh, new GeometryData(new FaceData(faces2, geometry.getVertices()), geometry.getMaterialKey()));
                  }

                  // The geometry has already been placed as pieces, so the whole-geometry add
                  // below must be skipped.
                  continue;
                }
              }

              if (! geometryInserted)
                parent.addGeometry(mesh, geometry);
            }
          }
        }
        else
          parent.meshes.add(mesh);
      }
    }

    for (final Mesh child : children)
      insertMesh(parent, child);
  }

  private
  Mesh buildMesh(final SplitNode node, Mesh mesh)
  {
    // A new mesh named by the node's depth and index is made when the node holds content, or
    // always at the top call where mesh is null. An empty node instead reuses its ancestor's mesh,
    // so its descendants attach there and empty levels collapse.
    if (! node.geometriesByMesh.isEmpty() || ! node.meshes.isEmpty() || mesh == null)
    {
      mesh = new Mesh();
      mesh.name = "[" + node.depth + "-" + node.index + "]";

      for (final Mesh child_mesh : node.collectMeshes())
        mesh.addChild(child_mesh);
    }

    for (final SplitNode child : node.children)
    {
      final Mesh child_mesh = buildMesh(child, mesh);

      // When the child reused this mesh it returns it unchanged; adding it would make the mesh its
      // own child.
      if (mesh != child_mesh)
        mesh.addChild(child_mesh);
    }

    return mesh;
  }

  public Model model;
  /**
   * The tree depth limit compared in subdivide.
   */
  public int maxDepth;
  /**
   * Face threshold; at or below zero the mesh and geometry face tests in insertMesh always pass.
   */
  public int maxFaces;
  /**
   * Volume threshold; at or below zero the volume tests in insertMesh always pass.
   */
  public float minVolume;

  static
  final
  class SplitNode
  {
    public final Box box;
    public final int depth;
    public final int index;
    /**
     * Set by subdivide: an empty array at leaves, otherwise two, four or eight children.
     */
    public SplitNode[] children;
    /**
     * Pieces cut from a source mesh, grouped under that mesh, until collectMeshes wraps them in
     * new meshes.
     */
    public final HashMap<Mesh, Array<GeometryData>> geometriesByMesh;
    public final Array<Mesh> meshes;

    public
    SplitNode(final Box box, final int depth, final int index)
    {
      this.box = box;
      this.depth = depth;
      this.index = index;
      meshes = new Array<>();
      geometriesByMesh = new HashMap<>();
    }

    public
    void addGeometry(final Mesh mesh, final GeometryData geometry)
    {
      Array<GeometryData> geometries = geometriesByMesh.get(mesh);

      if (geometries == null)
        geometriesByMesh.put(mesh, geometries = new Array<>());

      geometries.add(geometry);
    }

    /**
     * Returns the whole meshes and then one new mesh per source mesh holding its pieces, named
     * after the source with this node's depth and index. HashMap order is unspecified, so the
     * order of these new meshes is not fixed.
     */
    public
    Array<Mesh> collectMeshes()
    {
      final Array<Mesh> meshes = new Array<>();

      new Mesh().name = "merged";

      for (final Mesh mesh : this.meshes)
        meshes.add(mesh);

      for (final Map.Entry<Mesh, Array<GeometryData>> entry : geometriesByMesh.entrySet())
      {
        final String name = entry.getKey().name;
        final Mesh mesh1 = new Mesh();
        mesh1.name = name + "[" + depth + "-" + index + "]";

        for (final GeometryData geometry : entry.getValue())
          mesh1.addGeometry(geometry);

        meshes.add(mesh1);
      }

      return meshes;
    }
  }

  enum SplitType
  {
    Octree4X,
    Octree4Y,
    Octree4Z,
    Octree2X,
    Octree2Y,
    Octree2Z,
    Octree8,
    ;

    public static
    SplitType classify(final SplitNode node)
    {
      // A single split halves only an axis that is strictly the longest and more than 1.5 times
      // the larger of the other two. Size (4,2,1) gives 4 > 3, so Octree2X, while a cube matches
      // no test and gets Octree8.
      final Vec3 size = node.box.getSize(new Vec3());
      final float x = size.x, y = size.y, z = size.z;
      final float k = 1.5f;

      if ((x > y) & (x > z) && x > k * MathFunc.max(y, z))
        return Octree2X;

      if ((y > x) & (y > z) && y > k * MathFunc.max(x, z))
        return Octree2Y;

      if ((z > x) & (z > y) && z > k * MathFunc.max(x, y))
        return Octree2Z;

      // Otherwise the first axis whose 1.5 multiple is below the mean of the other two is left
      // whole. Size (2,2,1) gives 2 > 1.5, so Octree4Z.
      if ((y + z) * 0.5f > k * x)
        return Octree4X;

      if ((x + z) * 0.5f > k * y)
        return Octree4Y;

      if ((x + y) * 0.5f > k * z)
        return Octree4Z;

      return Octree8;
    }
  }
}
