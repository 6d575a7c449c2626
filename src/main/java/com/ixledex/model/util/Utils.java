package com.ixledex.model.util;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.GraphNode;
import com.ixledex.camera.ICameraController;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.Map;
import com.ixledex.material.Map.MapType;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color3;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.model.FaceData;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.MorphData;
import com.ixledex.model.MorphMotion;
import com.ixledex.model.Motion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertices;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureList;
import com.ixledex.util.Array;
import com.ixledex.util.IData;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Objects;

/** Model utilities.
 */
public final class Utils {

  /** Creates simple AssetManager with an empty texture list.
   * @return  Simple AssetManager.
   */
  public static AssetManager simpleAssets() {
    AssetManager manager;
    manager = new AssetManager();
    manager.textures = new TextureList(null);
    return manager;
  }

  /** Lists (model,childs) tree models.
   * @param source  source model.
   * @return models.
   */
  public static final HashSet<Model> listModels(Model source) {
    HashSet<Model> models = new HashSet<Model>();
    // A null source yields an empty set.
    if (source != null)
      addModelTree(source, models);
    return models;
  }

  /** Adds available models of model tree.
   * @param model   model.
   * @param models  added models.
   */
  private static final void addModelTree(Model model, HashSet<Model> models) {
    models.add(model);
    for (Model child : model.getChilds())
      addModelTree(child, models);
  }

  /** Lists (model,childs) tree of materials.
   * @param source     source model.
   * @param recursive  use recursive for childs.
   * @return materials.
   */
  public static final HashSet<MaterialStandard> listMaterials(Model source, boolean recursive) {
    HashSet<MaterialStandard> materials = new HashSet<MaterialStandard>();
    // source must be non-null. Materials shared between models appear once.
    addMaterials(source, recursive, materials);
    return materials;
  }

  /** Add all available materials.
   * @param model      model.
   * @param recursive  use recursive for childs.
   * @param materials  added materials.
   */
  private static final void addMaterials(Model model, boolean recursive, HashSet<MaterialStandard> materials) {
    for (int i = 0; i < model.getNumMaterials(); i++)
      materials.add(model.getMaterial(i));
    if (recursive) {
      for (Model child : model.getChilds())
        addMaterials(child, recursive, materials);
    }
  }

  /** Lists textures used.
   * @param materials  materials.
   * @return textures.
   */
  public static final HashSet<String> listTextures(Iterable<? extends IMaterial> materials) {
    HashSet<String> textures = new HashSet<String>();
    for (IMaterial material : materials) {
      for (ISurface surface : material.getSurfaces()) {
        for (Map map : surface.getMapList())
          textures.add(map.getTextureName());
      }
    }
    return textures;
  }

  /** Lists maps used.
   * @param materials  materials.
   * @return maps.
   */
  public static final HashSet<Map> listMaps(Iterable<? extends IMaterial> materials) {
    HashSet<Map> maps = new HashSet<Map>();
    for (IMaterial material : materials) {
      for (ISurface surface : material.getSurfaces()) {
        for (Map map : surface.getMapList())
          maps.add(map);
      }
    }
    return maps;
  }

  /** Lists diffuse textures used.
   * @param materials  materials.
   * @return textures.
   */
  public static final HashSet<String> listDiffuseTextures(Iterable<? extends IMaterial> materials) {
    HashSet<String> textures = new HashSet<String>();
    for (IMaterial material : materials) {
      for (ISurface surface : material.getSurfaces()) {
        Map map;
        if ((map = surface.getMapList().get(MapType.Diffuse)) != null)
          textures.add(map.getTextureName());
      }
    }
    return textures;
  }

  /** Lists diffuse maps used.
   * @param materials  materials.
   * @return maps.
   */
  public static final HashSet<Map> listDiffuseMaps(Iterable<? extends IMaterial> materials) {
    HashSet<Map> maps = new HashSet<Map>();
    for (IMaterial material : materials) {
      for (ISurface surface : material.getSurfaces()) {
        Map map;
        if ((map = surface.getMapList().get(MapType.Diffuse)) != null)
          maps.add(map);
      }
    }
    return maps;
  }

  /** Lists all textures except diffuse used.
   * @param materials  materials.
   * @return textures.
   */
  public static final HashSet<String> listExceptDiffuseTextures(Iterable<MaterialStandard> materials) {
    HashSet<String> textures = new HashSet<String>();
    for (IMaterial material : materials) {
      for (ISurface surface : material.getSurfaces()) {
        for (Map map : surface.getMapList()) {
          if (map.type != MapType.Diffuse)
            textures.add(map.getTextureName());
        }
      }
    }
    return textures;
  }

  /** Lists all maps except diffuse used.
   * @param materials  materials.
   * @return maps.
   */
  public static final HashSet<Map> listExceptDiffuseMaps(Iterable<MaterialStandard> materials) {
    HashSet<Map> maps = new HashSet<Map>();
    for (IMaterial material : materials) {
      for (ISurface surface : material.getSurfaces()) {
        for (Map map : surface.getMapList()) {
          if (map.type != MapType.Diffuse)
            maps.add(map);
        }
      }
    }
    return maps;
  }

  /** Lists (model,childs) tree meshes.
   * @param source     source model.
   * @param lodLevel   lod level or <b>-1</b> to take all levels.
   * @param recursive  use recursive for childs.
   * @return meshes.
   */
  public static final HashSet<Mesh> listMeshes(Model source, int lodLevel, boolean recursive) {
    HashSet<Model> models;
    // Without recursion only the source model is used, but each of its mesh trees is still
    // included in full.
    if (recursive)
      models = listModels(source);
    else {
      models = new HashSet<Model>();
      models.add(source);
    }

    return collectMeshes(models, lodLevel);
  }

  /** Collects meshes.
   */
  private static HashSet<Mesh> collectMeshes(HashSet<Model> models, int lodLevel) {
    HashSet<Mesh> meshes = new HashSet<Mesh>();
    for (Model model : models) {
      // A negative lodLevel collects every level the model has.
      if (lodLevel < 0) {
        for (int level = 0; level < model.getNumLodLevels(); level++) {
          for (Mesh mesh : model.getMeshes(level))
            addMeshTree(mesh, meshes);
        }
      }
      else {
        for (Mesh mesh : model.getMeshes(lodLevel))
          addMeshTree(mesh, meshes);
      }
    }
    return meshes;
  }

  /** Gives meshes (filtering).
   * @param meshes    source meshes.
   * @param material  material.
   * @return meshes.
   */
  public static HashSet<Mesh> listMeshesUsing(HashSet<Mesh> meshes, IMaterial material) {
    HashSet<Mesh> outMeshes = new HashSet<Mesh>();
    for (Mesh mesh : meshes) {
      for (int i = 0; i < mesh.getNumGeometries(); i++) {
        // Geometries are matched to the material by identity. One matching geometry is enough to
        // include the mesh.
        if (mesh.getGeometries().get(i).getMaterial() == material) {
          outMeshes.add(mesh);
          break;
        }
      }
    }
    return outMeshes;
  }

  /** Lists (mesh,childs) tree meshes.
   * @param source  source mesh.
   * @return meshes.
   */
  public static HashSet<Mesh> listMeshes(Mesh source) {
    HashSet<Mesh> meshes = new HashSet<Mesh>();
    addMeshTree(source, meshes);
    return meshes;
  }

  /** Adds available meshes of mesh tree.
   * @param mesh    mesh.
   * @param meshes  added meshes.
   */
  private static void addMeshTree(Mesh mesh, HashSet<Mesh> meshes) {
    meshes.add(mesh);
    for (Mesh child : mesh.getChilds())
      addMeshTree(child, meshes);
  }

  /** Collects geometries.
   */
  public static final HashSet<GeometryData> listGeometryDatas(Iterable<Mesh> meshes) {
    HashSet<GeometryData> geometries = new HashSet<GeometryData>();
    for (Mesh mesh : meshes) {
      for (GeometryData geom : mesh.getGeometries())
        geometries.add(geom);
    }
    return geometries;
  }

  /** Collects vertex data.
   */
  public static final HashSet<VertexData> listVertexDatas(Iterable<GeometryData> geometries) {
    HashSet<VertexData> vertexDatas = new HashSet<VertexData>();
    for (GeometryData geom : geometries) {
      VertexData vertices = geom.getVertices();
      vertexDatas.add(vertices);
      // Morph frame and morph target vertex data are included, so they are sized along with the
      // base vertices.
      if (vertices.hasMorphing()) {
        for (VertexData vertexData : vertices.morph.getFrameVertexDatas())
          vertexDatas.add(vertexData);
      }
      if (vertices.hasMorphTargets()) {
        for (VertexData vertexData : vertices.morphTargets.getTargetVertexDatas())
          vertexDatas.add(vertexData);
      }
    }
    return vertexDatas;
  }

  /** Collects face data.
   */
  private static final HashSet<FaceData> collectFaceDatas(Iterable<GeometryData> geometries) {
    HashSet<FaceData> faceDatas = new HashSet<FaceData>();
    for (GeometryData geom : geometries)
      faceDatas.add(geom.getFaceData());
    return faceDatas;
  }

  /** Collects positions.
   */
  private static final HashSet<Vec3Array> collectPositions(Iterable<VertexData> vertexDatas) {
    HashSet<Vec3Array> positions = new HashSet<Vec3Array>();
    for (VertexData data : vertexDatas)
      positions.add(data.positions);
    return positions;
  }

  /** Collects normals.
   */
  private static final HashSet<Vec3Array> collectNormals(Iterable<VertexData> vertexDatas) {
    HashSet<Vec3Array> normals = new HashSet<Vec3Array>();
    for (VertexData data : vertexDatas)
      normals.add(data.normals);
    return normals;
  }

  /** Collects tex coords.
   */
  private static final HashSet<Vec2Array> collectTexCoords(Iterable<VertexData> vertexDatas) {
    HashSet<Vec2Array> texCoords = new HashSet<Vec2Array>();
    for (VertexData data : vertexDatas) {
      // Both coordinate sets are added, and either may be null. memoryUsage counts a null set as a
      // bare reference.
      texCoords.add(data.texCoords);
      texCoords.add(data.texCoords2);
    }
    return texCoords;
  }

  /** Collects tangents.
   */
  private static final HashSet<Vec3Array> collectTangents(Iterable<VertexData> vertexDatas) {
    HashSet<Vec3Array> tangents = new HashSet<Vec3Array>();
    for (VertexData data : vertexDatas)
      tangents.add(data.tangents);
    return tangents;
  }

// ============================================================================
/** Materials */


  /** Checks which materials uses texture.
   * @param model    model.
   * @param texture  texture.
   * @return materials.
   */
  public static final HashSet<MaterialStandard> listMaterialsUsing(Model model, Texture texture) {
    HashSet<MaterialStandard> materials = new HashSet<MaterialStandard>();
    for (int i = 0; i < model.getNumMaterials(); i++) {
      MaterialStandard material = model.getMaterial(i);
      // Only the default surface is searched, and textures are compared by identity.
      MapList maps = material.getSurfaceDefault().getMapList();
      for (Map map : maps) {
        if (map.getTexture() == texture) {
          materials.add(material);
          break;
        }
      }
    }
    return materials;
  }

// ============================================================================
/** Animation */

  /** Collect all possible graph nodes of animation graph.
   * @param animGraph  source animation graph.
   * @param nodes      collected nodes.
   */
  public static final void listNodes(AnimGraph animGraph, HashSet<GraphNode> nodes) {
    GraphNode rootNode;
    rootNode = animGraph.getKeyFrameNode();
    // Null roots are skipped by addGraphNodeTree. Nodes reachable from several roots are stored
    // once.
    addGraphNodeTree(rootNode, nodes);
    rootNode = animGraph.getSkeletonGraph();
    addGraphNodeTree(rootNode, nodes);
    rootNode = animGraph.getMorphGraph();
    addGraphNodeTree(rootNode, nodes);
  }

  /** Adds available nodes of graph node tree.
   * @param node   graph node.
   * @param nodes  added nodes.
   */
  private static final void addGraphNodeTree(GraphNode node, HashSet<GraphNode> nodes) {
    if (node == null) return;
    nodes.add(node);
    // Inputs are followed without a visited check, so the graph must be acyclic. A node shared by
    // several parents is traversed once per parent.
    for (int i = 0, c = node.getNumInputs(); i < c; i++)
      addGraphNodeTree(node.getInput(i), nodes);
  }

// ============================================================================
/** Hierarchy */

  /** Removes sub model from target model.
   * @param targetModel  model to remove from.
   * @param subModel     model to remove.
   * @return removed sub model or <b>null</b>.
   */
  public static final Model removeModel(Model targetModel, Model subModel) {
    // Try to remove from current child elements.
    if (targetModel.removeChild(subModel)) {
      // Only the direct parent that lost the child is notified. The search stops at the first
      // match, depth first.
      targetModel.onHierarchyChanged();
      return subModel;
    }
    // Try to remove from child models.
    for (Model childModel : targetModel.getChilds()) {
      Model model;
      if ((model = removeModel(childModel, subModel)) != null)
        return model;
    }
    return null;
  }

  /** Removes sub mesh from target model.
   * @param targetModel  model to remove from.
   * @param subMesh      mesh to remove.
   * @return removed mesh or <b>null</b>.
   */
  public static final Mesh removeMesh(Model targetModel, Mesh subMesh) {
    // Try to remove mesh from current child elements.
    for (int lodLevel = 0; lodLevel < targetModel.getNumLodLevels(); lodLevel++) {
      // Remove from model.
      if (targetModel.removeMesh(lodLevel, subMesh)) {
        // For each lod level, direct meshes are tried before mesh subtrees, and all levels are
        // tried before child models. Only the first occurrence is removed.
        targetModel.onHierarchyChanged();
        return subMesh;
      }
      // Remove from child meshes.
      for (Mesh childMesh : targetModel.getMeshes(lodLevel)) {
        Mesh mesh;
        if ((mesh = removeMeshFrom(childMesh, subMesh)) != null)
          return mesh;
      }
    }
    // Try to remove from child models.
    for (Model childModel : targetModel.getChilds()) {
      Mesh mesh;
      if ((mesh = removeMesh(childModel, subMesh)) != null)
        return mesh;
    }
    return null;
  }

  /** Removes mesh from tree mesh.
   * @param targetMesh  mesh to remove from.
   * @param subMesh     mesh to remove.
   * @return removed mesh or <b>null</b>.
   */
  private static final Mesh removeMeshFrom(Mesh targetMesh, Mesh subMesh) {
    // First remove from current child elements.
    if (targetMesh.removeChild(subMesh)) {
      targetMesh.onHierarchyChanged();
      return subMesh;
    }
    // Remove from child meshes.
    for (Mesh childMesh : targetMesh.getChilds()) {
      Mesh mesh;
      if ((mesh = removeMeshFrom(childMesh, subMesh)) != null)
        return mesh;
    }
    return null;
  }

  /** Gets model from sub model.
   * @param model    source model.
   * @param subName  name.
   * @return model or <b>null</b>.
   */
  public static final Model getModel(Model model, String subName) {
    // The search is depth first and checks the model itself before its children. model.name must
    // not be null here.
    if (model.name.equals(subName))
      return model;
    // Search in sub models.
    for (Model subModel : model.getChilds()) {
      Model subModel_ = getModel(subModel, subName);
      if (subModel_ != null)
        return subModel_;
    }
    return null;
  }

  /** Gets mesh from a sub model.
   * @param model    source model.
   * @param subName  name.
   * @param lodLevel lod level.
   * @return mesh or <b>null</b>.
   */
  public static final Mesh getMesh(Model model, String subName, int lodLevel) {
    // First search in children.
    for (Mesh mesh : model.getMeshes(lodLevel)) {
      // The meshes at lodLevel are searched before child models, and the first match wins.
      Mesh mesh_ = getMesh(mesh, subName);
      if (mesh_ != null)
        return mesh_;
    }
    // Search in sub models.
    for (Model subModel : model.getChilds()) {
      Mesh subMesh = getMesh(subModel, subName, lodLevel);
      if (subMesh != null)
        return subMesh;
    }
    return null;
  }

  /** Gets mesh from a sub mesh.
   * @param mesh     source mesh.
   * @param subName  name.
   * @return mesh or <b>null</b>.
   */
  public static final Mesh getMesh(Mesh mesh, String subName) {
    // subName must not be null, while mesh.name may be.
    if (subName.equals(mesh.name))
      return mesh;
    // Search in sub meshes.
    for (Mesh subMesh : mesh.getChilds()) {
      subMesh = getMesh(subMesh, subName);
      if (subMesh != null)
        return subMesh;
    }
    return null;
  }

  /** Gets parent of a mesh from a target model.
   * @param targetModel  source target model.
   * @param mesh         sub mesh.
   * @return mesh or <b>null</b>.
   */
  public static final Mesh getMeshParent(Model targetModel, Mesh mesh) {
    // First search in children.
    for (int lodLevel = 0; lodLevel < targetModel.getNumLodLevels(); lodLevel++) {
      Array<Mesh> meshes = targetModel.getMeshes(lodLevel);
      for (Mesh childMesh : meshes) {
        // A top-level mesh matches with a null parent, which is treated as not found. A mesh
        // placed directly in a model's lod list therefore yields null, the same as a missing mesh.
        Mesh parent = findMeshParentIn(null, childMesh, mesh);
        if (parent != null)
          return parent;
      }
    }
    // Search in sub models.
    for (Model subModel : targetModel.getChilds()) {
      Mesh subMesh = getMeshParent(subModel, mesh);
      if (subMesh != null)
        return subMesh;
    }
    return null;
  }

  /** Finds parent of a mesh.
   * @param parent   parent to check.
   * @param current  current top mesh.
   * @param mesh     target mesh.
   * @return parent or null if not found.
   */
  private static final Mesh findMeshParentIn(Mesh parent, Mesh current, Mesh mesh) {
    // parent is the mesh one level above current, and null at the top of each lod list.
    if (current == mesh) return parent;
    for (Mesh childMeh : current.getChilds()) {
      parent = findMeshParentIn(current, childMeh, mesh);
      if (parent != null)
        return parent;
    }
    return null;
  }

  /** Get mesh parent of a geometry.
   * @param model     source model.
   * @param geometry  geometry.
   * @return mesh or <b>null</b>.
   */
  public static final Mesh getMeshParent(Model model, GeometryData geometry) {
    HashSet<Mesh> models = listMeshes(model, -1, true);
    for (Mesh sub : models) {
      for (GeometryData geom : sub.getGeometries()) {
        if (geom == geometry)
          return sub;
      }
    }
    return null;
  }

  /** Gets model parent of a mesh.
   * @param targetModel  root model.
   * @param mesh         mesh.
   * @return model parent or <b>null</b>.
   */
  public static Model getModelParent(Model targetModel, Mesh mesh) {
    // Search in current level.
    for (int lodLevel = 0; lodLevel < targetModel.getNumLodLevels(); lodLevel++) {
      if (containsMesh(targetModel.getMeshes(lodLevel), mesh))
        return targetModel;
    }
    // Search in child.
    for (Model model : targetModel.getChilds()) {
      model = getModelParent(model, mesh);
      if (model != null)
        return model;
    }
    return null;
  }

  /** Checks mesh in mesh array.
   * @param meshes  meshes.
   * @param mesh    mesh.
   * @return <b>true</b> if mesh is in meshes.
   */
  public static boolean containsMesh(Array<Mesh> meshes, Mesh mesh) {
    // Child meshes are searched recursively, and matching is by identity.
    for (Mesh childMesh : meshes) {
      if (childMesh == mesh)
        return true;
      // Search childs.
      if (containsMesh(childMesh.getChilds(), mesh))
        return true;
    }
    return false;
  }

  /** Gets number of meshes in a source model.
   * @param model    source model.
   * @param lodLevel lod level.
   * @return number.
   */
  public static int getNumTotalMeshes(Model model, int lodLevel) {
    int num = 0;
    // Count meshes.
    Array<Mesh> meshes = model.getMeshes(lodLevel);
    for (int i = 0; i < meshes.size(); i++)
      num += 1 + getNumTotalChilds(meshes.get(i));
    // Count child models.
    Array<Model> childs = model.getChilds();
    for (int i = 0; i < childs.size(); i++)
      num += getNumTotalMeshes(childs.get(i), lodLevel);
    return num;
  }

  /** Gets total number of faces.
   * @param model    source model.
   * @param lodLevel lod level.
   * @return number.
   */
  public static int getNumTotalFaces(Model model, int lodLevel) {
    int num = 0;
    // Count meshes.
    Array<Mesh> meshes = model.getMeshes(lodLevel);
    for (int i = 0; i < meshes.size(); i++)
      num += getNumTotalFaces(meshes.get(i));
    // Count child models.
    Array<Model> childs = model.getChilds();
    for (int i = 0; i < childs.size(); i++)
      num += getNumTotalFaces(childs.get(i), lodLevel);
    return num;
  }

  /** Gets total number of vertices.
   * @param model    source model.
   * @param lodLevel lod level.
   * @return number.
   */
  public static int getNumTotalVertices(Model model, int lodLevel) {
    int num = 0;
    // Count meshes.
    Array<Mesh> meshes = model.getMeshes(lodLevel);
    for (int i = 0; i < meshes.size(); i++)
      num += getNumTotalVertices(meshes.get(i));
    // Count child models.
    Array<Model> childs = model.getChilds();
    for (int i = 0; i < childs.size(); i++)
      num += getNumTotalVertices(childs.get(i), lodLevel);
    return num;
  }

  /** Gets number of meshes in a source mesh.
   * @param sourceMesh  mesh.
   * @return number.
   */
  public static int getNumTotalChilds(Mesh sourceMesh) {
    int num = 0;
    Array<Mesh> childs = sourceMesh.getChilds();
    // The source mesh itself is not counted. A mesh with two children, one of which has three
    // children, gives 5.
    for (int i = 0; i < childs.size(); i++)
      num += 1 + getNumTotalChilds(childs.get(i));
    return num;
  }

  /** Gets total number of faces in a source mesh.
   * @param sourceMesh  mesh.
   * @return number.
   */
  public static int getNumTotalFaces(Mesh sourceMesh) {
    int num = sourceMesh.getNumFaces();
    Array<Mesh> childs = sourceMesh.getChilds();
    for (int i = 0; i < childs.size(); i++)
      num += getNumTotalFaces(childs.get(i));
    return num;
  }

  /** Gets total number of vertices in a source mesh.
   * @param sourceMesh  mesh.
   * @return number.
   */
  public static int getNumTotalVertices(Mesh sourceMesh) {
    int num = sourceMesh.getNumVertices();
    Array<Mesh> childs = sourceMesh.getChilds();
    for (int i = 0; i < childs.size(); i++)
      num += getNumTotalVertices(childs.get(i));
    return num;
  }

  /** Gets total number of geometries in a source mesh.
   * @param sourceMesh  mesh.
   * @return number.
   */
  public static int getNumTotalGeometries(Mesh sourceMesh) {
    int num = sourceMesh.getNumGeometries();
    Array<Mesh> childs = sourceMesh.getChilds();
    for (int i = 0; i < childs.size(); i++)
      num += getNumTotalGeometries(childs.get(i));
    return num;
  }

// ============================================================================
/** Properties */

  /** Sets key to materials of a source model.
   * @param model     source model.
   * @param matKey    material key (e.g. string name).
   */
  public static final void setMaterialKey(Model model, Object matKey) {
    for (int i = 0; i < model.getNumLodLevels(); i++) {
      Array<Mesh> meshes = model.getMeshes(i);
      for (Mesh mesh : meshes)
        setMeshMaterialKey(mesh, matKey);
    }
  }

  /** Sets key to materials of a source mesh.
   * @param sourceMesh  source mesh.
   * @param matKey      material key (e.g. string name).
   */
  private static final void setMeshMaterialKey(Mesh sourceMesh, Object matKey) {
    // Set material key to current mesh.
    Array<GeometryData> geometries = sourceMesh.getGeometries();
    for (GeometryData data : geometries)
      data.setMaterialKey(matKey);
    // Set material key to child meshes.
    for (Mesh child : sourceMesh.getChilds())
      setMeshMaterialKey(child, matKey);
  }

  /** Gets index of a material.
   * @param model       model.
   * @param materialID  material name.
   * @return index or <b>-1</b>.
   */
  public static final int getMaterialIndex(Model model, String materialID) {
    for (int i = 0; i < model.getNumMaterials(); i++) {
      // materialID must be non-null. The first material with that name wins.
      if (materialID.equals(model.getMaterial(i).getName()))
        return i;
    }
    return -1;
  }

  /** Use <b>diffuse</b> map alpha channel.
   * @param source                source model.
   * @param useMaterialDiffuseAlpha  store <b>true</b> to use <b>diffuse</b> map alpha channel.
   */
  public static final void setMaterialsUseDiffuseAlpha(Model source, boolean useMaterialDiffuseAlpha) {
    for (MaterialStandard material : listMaterials(source, true))
      material.getSurfaceDefault().setUseDiffuseAlpha(useMaterialDiffuseAlpha);
  }

  /** Forces alpha test.
   * @param source  model.
   * @param force   store <b>true</b> to force alpha test.
   */
  public static final void setMaterialsForceAlphaTest(Model source, boolean force) {
    for (MaterialStandard material : listMaterials(source, true))
      material.getSurfaceDefault().setForceAlphaTest(force);
  }

  /** Sets lighting computation for materials.
   * @param source        source model.
   * @param receiveLight  <b>true</b> if materials should receive lights.
   */
  public static final void setMaterialsReceiveLight(Model source, boolean receiveLight) {
    for (MaterialStandard material : listMaterials(source, true))
      material.getSurfaceDefault().setReceiveLight(receiveLight);
  }

  /** Sets two sides materials.
   * @param source    source model.
   * @param twoSided  <b>true</b> for two sided materials.
   */
  public static final void setMaterialsTwoSided(Model source, boolean twoSided) {
    for (MaterialStandard material : listMaterials(source, true))
      material.getSurfaceDefault().setTwoSided(twoSided);
  }

  /** Checks if all material surfaces are lightened.
   * @param source  source model.
   * @return <b>true</b> if receive lights.
   */
  public static final boolean isMaterialsReceiveLighting(Model source) {
    // An empty material set counts as receiving light.
    for (MaterialStandard material : listMaterials(source, true)) {
      if (!material.getSurfaceDefault().isReceiveLight())
        return false;
    }
    return true;
  }

  /** Checks if all material surfaces are two sided.
   * @param source  source model.
   * @return <b>true</b> if two sides.
   */
  public static final boolean isMaterialsTwoSided(Model source) {
    for (MaterialStandard material : listMaterials(source, true)) {
      if (!material.getSurfaceDefault().isTwoSided())
        return false;
    }
    return true;
  }

  /** Gets number of <b>diffuse</b> textures with alpha channel.
   * @param source  source model.
   * @return textures.
   */
  public static final int getNumTextureWithDiffuseAlphaChannel(Model source) {
    int numTextures = 0;
    for (IMaterial material : listMaterials(source, true)) {
      // The count is taken per surface, so a texture shared by several surfaces is counted more
      // than once.
      for (ISurface surface : material.getSurfaces()) {
        Map diffuseMap = surface.getMapList().get(MapType.Diffuse);
        if (diffuseMap != null) {
          TextureID id = diffuseMap.getTextureID();
          if (id != null && id.hasAlphaChannel())
            numTextures++;
        }
      }
    }
    return numTextures;
  }

  /** Removes maps without loaded texture or texture ID.
   * @param source  source model.
   * @return number of removed maps.
   */
  public static final int removeMapsNotLoaded(Model source) {
    int numRemoved = 0;
    HashSet<MaterialStandard> materials = listMaterials(source, true);
    for (MaterialStandard material : materials) {
      MapList maps = material.getSurfaceDefault().getMapList();
      for (Iterator<Map> it = maps.iterator(); it.hasNext(); ) {
        Map map = it.next();
        TextureID id = map.getTextureID();
        // A map is dropped when it has no texture, no texture ID, or an ID with id 0. Only default
        // surfaces are scanned.
        if (map.getTexture() == null || id == null || id.id == 0) {
          // Removal goes through the iterator so that the scan can continue over the same list.
          it.remove();
          numRemoved++;
        }
      }
    }
    return numRemoved;
  }

  /** Remove map from surface.
   * @param source  source model.
   * @param type    map type.
   * @return number of removed maps.
   */
  public static final int removeMaps(Model source, MapType type) {
    int numRemoved = 0;
    HashSet<MaterialStandard> materials = listMaterials(source, true);
    for (MaterialStandard material : materials) {
      SurfaceStandard surface = material.getSurfaceDefault();
      MapList maps = surface.getMapList();
      if (removeMap(maps, type))
        numRemoved++;
    }
    return numRemoved;
  }

  /** Removes some advanced maps from surface.
   * @param source  source model.
   * @return removed maps.
   */
  public static final int removeAdvancedMaps(Model source) {
    // Diffuse maps and any type not listed here are kept. Each removed map counts once per
    // material.
    MapType[] mapTypes = {
        MapType.Normal,
        MapType.Height,
        MapType.Reflect,
        MapType.Refract,
        MapType.Opacity,
        MapType.Specular,
        MapType.Emission,
        MapType.Lightmap
    };
    int numRemoved = 0;
    HashSet<MaterialStandard> materials = listMaterials(source, true);
    for (MaterialStandard material : materials) {
      SurfaceStandard surface = material.getSurfaceDefault();
      MapList maps = surface.getMapList();
      for (MapType type : mapTypes) {
        if (removeMap(maps, type))
          numRemoved++;
      }
    }
    return numRemoved;
  }

  /** Removes map from map list.
   * @param maps  source map list.
   * @param type  map type.
   * @return <b>true</b> if removed.
   */
  private static final boolean removeMap(MapList maps, MapType type) {
    Map oldMap;
    // The removed map's assets are unreferenced before it is discarded.
    if ((oldMap = maps.remove(type)) != null)
      oldMap.unreferenceAssets();
    if (oldMap != null)
      return true;
    return false;
  }

  /** Modifies material name and updates model mesh references to material.
   * @param model       model containing material.
   * @param material    material to rename.
   * @param materialID  new material name.
   */
  public static final void renameMaterial(Model model, MaterialStandard material, String materialID) {
    // A same-name rename, including null to null, changes nothing. Keys are replaced before
    // setName because the old name is read from material.getName().
    if (Objects.equals(material.getName(), materialID))
      return;
    // Replace names.
    replaceMaterialKeys(model, material.getName(), materialID);
    // Set material name.
    material.setName(materialID);
  }

  /** Replace material keys to a new material name.
   * @param model        source model.
   * @param sourceMatID  source material name.
   * @param targetMatID  target material name.
   */
  private static final void replaceMaterialKeys(Model model, String sourceMatID, String targetMatID) {
    // Replace material keys to new material name.
    for (int i = 0; i < model.getNumLodLevels(); i++) {
      Array<Mesh> meshes = model.getMeshes(i);
      for (Mesh mesh : meshes)
        replaceMeshMaterialKeys(mesh, sourceMatID, targetMatID);
    }
    for (Model child : model.getChilds())
      replaceMaterialKeys(child, sourceMatID, targetMatID);
  }

  /** Replace material keys to a new material name.
   * @param mesh         source mesh.
   * @param sourceMatID  source material name.
   * @param targetMatID  target material name.
   */
  private static final void replaceMeshMaterialKeys(Mesh mesh, String sourceMatID, String targetMatID) {
    for (GeometryData data : mesh.getGeometries()) {
      Object key;
      // Only keys of exact class String are compared. A null target name clears the matching keys.
      if ((key = data.getMaterialKey()) != null && key.getClass() == String.class) {
        String matID = (String)key;
        if (Objects.equals(sourceMatID, matID))
          data.setMaterialKey(targetMatID);
      }
    }
    for (Mesh child : mesh.getChilds())
      replaceMeshMaterialKeys(child, sourceMatID, targetMatID);
  }

  /** Removes material from model.
   * @param model     source model.
   * @param material  material to remove.
   * @return <b>true</b> if material removed.
   */
  public static final boolean removeMaterial(Model model, MaterialStandard material) {
    return removeAndReplaceMaterial(model, material, null);
  }

  /** Removes material from model and replaces instances to newMaterial.
   * @param model       source model.
   * @param material    material to remove.
   * @param newMaterial replacement material or <b>null</b>.
   * @return <b>true</b> if material removed.
   */
  public static final boolean removeAndReplaceMaterial(Model model, MaterialStandard material, MaterialStandard newMaterial) {
    boolean removed = false;
    // Test if contains material.
    int index;
    // index is taken before removal because remapMaterialIndices needs the removed material's old
    // position.
    if ((index = model.indexOfMaterial(material)) >= 0) {
      removed = true;
      // Retrieve old material name.
      String sourceMatID = material.getName();
      // Remove material.
      model.removeMaterial(material);
      // Add if not already added new material.
      int newMatIndex = -1;
      // Without a replacement, string keys of the removed material become null and integer keys
      // become -1.
      String newMatID = null;
      if (newMaterial != null) {
        // The replacement is added only when absent. Its index is read after the removal, so it is
        // already a post-removal index and is not shifted again by the remap.
        if (model.indexOfMaterial(newMaterial) < 0)
          model.addMaterial(newMaterial);
        newMatIndex = model.indexOfMaterial(newMaterial);
        newMatID = newMaterial.getName();
      }
      // Remap material indices and names.
      for (int i = 0; i < model.getNumLodLevels(); i++) {
        Array<Mesh> meshes = model.getMeshes(i);
        for (Mesh mesh : meshes) {
          // Only this model's mesh trees are remapped here. Child models own their material lists
          // and are handled by the recursive call below, which also runs when this model had no
          // match.
          remapMaterialIndices(mesh, index, newMatIndex);
          replaceMeshMaterialKeys(mesh, sourceMatID, newMatID);
        }
      }
    }
    // Remove childs.
    for (Model child : model.getChilds())
      removed |= removeAndReplaceMaterial(child, material, newMaterial);
    return removed;
  }

  /** Changes geometry material keys to new index.
   * @param mesh      source mesh.
   * @param index     old material index to replace.
   * @param newIndex  new material index.
   */
  private static final void remapMaterialIndices(Mesh mesh, int index, int newIndex) {
    for (GeometryData geom : mesh.getGeometries()) {
      Object key;
      // Only keys whose class is exactly Integer are remapped. String keys are handled separately
      // by name in replaceMeshMaterialKeys.
      if ((key = geom.getMaterialKey()) != null && key.getClass() == Integer.class) {
        int matIndex = (Integer)key;
        // Geometries that pointed at the removed slot get newIndex, which is -1 when no
        // replacement material was given.
        if (matIndex == index)
          geom.setMaterialKey(newIndex);
        else if (matIndex > index) {
          // Removing one material shifts every later index down by one. For example, after index 2
          // of [A,B,C,D] is removed, key 3 (D) becomes 2.
          matIndex--;
          geom.setMaterialKey(matIndex);
        }
      }
    }
    for (Mesh child : mesh.getChilds())
      remapMaterialIndices(child, index, newIndex);
  }

  /** Removes all unreferenced materials.
   * @param model    model contains unused materials.
   * @return <b>number</b> of removed materials.
   */
  public static final int removeUnusedMaterials(Model model) {
    HashSet<MaterialStandard> materials = listMaterials(model, true);
    // What remains after the used materials are stripped out is unreferenced by every geometry.
    // Each remaining material is removed from whichever models list it.
    removeUsedMaterials(materials, model);
    int numRemoved = 0;
    for (MaterialStandard material : materials) {
      // Assets are unreferenced only for materials actually removed.
      if (removeMaterial(model, material)) {
        material.unreferenceAssets();
        numRemoved++;
      }
    }
    return numRemoved;
  }

  /** Removes all materials used by a model from the set.
   * @param materials  candidate unused materials.
   * @param model      model to check.
   */
  private static final void removeUsedMaterials(HashSet<MaterialStandard> materials, Model model) {
    for (int lodLevel = 0; lodLevel < model.getNumLodLevels(); lodLevel++) {
      Array<Mesh> meshes = model.getMeshes(lodLevel);
      for (Mesh mesh : meshes)
        removeUsedMaterialsInMesh(materials, model, mesh);
    }
    for (Model child : model.getChilds())
      removeUsedMaterials(materials, child);
  }

  /** Removes all materials used by a mesh from the set.
   * @param materials    candidate unused materials.
   * @param parentModel  parent model of a mesh to check.
   * @param mesh         mesh to check.
   */
  private static final void removeUsedMaterialsInMesh(HashSet<MaterialStandard> materials, Model parentModel, Mesh mesh) {
    for (GeometryData geometry : mesh.getGeometries()) {
      // Geometry keys are resolved against the geometry's own model. Keys that resolve to nothing
      // leave the set unchanged.
      IMaterial material = parentModel.getMaterial(geometry.getMaterialKey());
      if (material != null)
        materials.remove(material);
    }
    for (Mesh child : mesh.getChilds())
      removeUsedMaterialsInMesh(materials, parentModel, child);
  }

  /** Merge duplicated materials.
   * Analyze and merges materials having the same surfaces.
   * @param model  model to optimize.
   * @return <b>number</b> of merged materials.
   */
  public static final int mergeDuplicatedMaterials(Model model) {
    // Load materials into array.
    Array<MaterialStandard> materials = new Array<MaterialStandard>();
    // The materials are copied first because removeAndReplaceMaterial changes the model's material
    // list while the groups are processed.
    for (int i = 0; i < model.getNumMaterials(); i++) {
      MaterialStandard material = model.getMaterial(i);
      materials.add(material);
    }
    // Check matching materials
    HashMap<MaterialStandard,Array<MaterialStandard>> groupedMaterials = new HashMap<MaterialStandard,Array<MaterialStandard>>();
    // The first remaining material becomes the target of its group. Its matches are taken out of
    // the work list, so every material ends up in at most one group, either as a key or as a
    // value.
    while (!materials.isEmpty()) {
      MaterialStandard material = materials.remove(0);
      Array<MaterialStandard> mergedMaterials = new Array<MaterialStandard>();
      // Check duplicated materials.
      for (Iterator<MaterialStandard> it = materials.iterator(); it.hasNext(); ) {
        MaterialStandard subMaterial = it.next();
        // Only the default surfaces are compared, through equalsForMerge.
        if (material.getSurfaceDefault().equalsForMerge(subMaterial.getSurfaceDefault())) {
          it.remove();
          mergedMaterials.add(subMaterial);
        }
      }
      // Associate duplicated materials to this one.
      if (!mergedMaterials.isEmpty())
        groupedMaterials.put(material, mergedMaterials);
    }
    // Replace duplicated materials and remove.
    int numRemoved = 0;
    // Each duplicate is replaced by its group's target everywhere in this model and its children.
    // Its assets are unreferenced only if the removal really took place.
    for (Entry<MaterialStandard,Array<MaterialStandard>> entry : groupedMaterials.entrySet()) {
      MaterialStandard matTarget = entry.getKey();
      for (MaterialStandard matSrc : entry.getValue()) {
        if (removeAndReplaceMaterial(model, matSrc, matTarget)) {
          matSrc.unreferenceAssets();
          numRemoved++;
        }
      }
    }
    // Processes model children.
    for (Model subModel : model.getChilds()) {
      // Children are merged against their own material lists, so materials are never merged across
      // models.
      numRemoved += mergeDuplicatedMaterials(subModel);
    }
    return numRemoved;
  }

  /** Use string reference for materials.
   * Converts integer reference to matching material name reference.
   * @param model  source model.
   */
  public static final void useMaterialStringReference(Model model) {
    // Ensure materials to have unique names.
    nameUnnamedMaterials(model);
    // Unnamed materials are named before names are made unique, because hasMaterialNamed calls
    // equals on every earlier name. Names must be unique before integer keys become names, so that
    // each name maps back to one material.
    uniquifyMaterialNames(model);
    for (int i = 0; i < model.getNumLodLevels(); i++) {
      for (Mesh mesh : model.getMeshes(i))
        convertIndexKeys(model, mesh);
    }
    for (Model subModel : model.getChilds())
      useMaterialStringReference(subModel);
  }

  /** Converts Integer material keys to matching material names using source model material.
   * @param model  source model.
   * @param mesh   mesh children to process.
   */
  private static final void convertIndexKeys(Model model, Mesh mesh) {
    for (GeometryData geom : mesh.getGeometries()) {
      Object key;
      if ((key = geom.getMaterialKey()) instanceof Integer) {
        MaterialStandard material = model.getMaterial(((Integer)key).intValue());
        // When no material is found for the index, the key stays an Integer.
        if (material != null)
          geom.setMaterialKey(material.getName());
      }
    }
    for (Mesh subMesh : mesh.getChilds())
      convertIndexKeys(model, subMesh);
  }

  /** Set missing material names.
   * @param model  model to process.
   */
  private static final void nameUnnamedMaterials(Model model) {
    for (int i = 0; i < model.getNumMaterials(); i++) {
      MaterialStandard material;
      String name;
      // Set a unique name.
      if ((name = (material = model.getMaterial(i)).getName()) == null || name.length() <= 0) {
        // A null or empty name counts as unnamed. The first "material-N", counting N up from 0,
        // that the model does not already return is used.
        int c = 0;
        String id;
        do {
          id = "material-" + c++;
        } while (model.getMaterial(id) != null);
        material.setName(id);
      }
    }
    // Check child models.
    for (Model subModel : model.getChilds())
      nameUnnamedMaterials(subModel);
  }

  /** Tries to make material names unique (appending -index).
   * @param model  model to process.
   */
  private static final void uniquifyMaterialNames(Model model) {
    for (int i = 0; i < model.getNumMaterials(); i++) {
      MaterialStandard material = model.getMaterial(i);
      int c = 0;
      String matID = material.getName();
      // The suffix accumulates on each collision. "wood" becomes "wood-0", and if that is also
      // taken by an earlier material it becomes "wood-0-1".
      while (hasMaterialNamed(model, matID, i))
        matID = matID + "-" + c++;
      // Rename material if modified name.
      if (c > 0)
        renameMaterial(model, material, matID);
    }
    // Check child models.
    for (Model subModel : model.getChilds())
      uniquifyMaterialNames(subModel);
  }

  /** Checks if material name is already used in model.
   * @param model       model to check.
   * @param materialID  material name.
   * @param limitTo     limit to specified index.
   * @return <b>true</b> if material name is already used.
   */
  private static final boolean hasMaterialNamed(Model model, String materialID, int limitTo) {
    // Check if model has already material with the given name.
    for (int i = 0; i < limitTo; i++) {
      // Only indices below limitTo are checked, so the first material holding a name keeps it and
      // only later duplicates are renamed.
      if (model.getMaterial(i).getName().equals(materialID))
        return true;
    }
    return false;
  }

  /** Merges lod levels 1, 2 and 3 respectively from three models.
   * DO NOT USE THIS: Only if you know what you are doing...
   * @param lod0  model with origin lod.
   * @param lod1  level of detail 1 model.
   * @param lod2  level of detail 2 model.
   * @param lod3  level of detail 3 model.
   */
  public static final void mergeLods(Model lod0, Model lod1, Model lod2, Model lod3) {
    // Each level is merged only when every lower level was given, so lod3 is ignored without lod2.
    if (lod1 != null) {
      mergeLod(lod0, lod1, 1);
      if (lod2 != null) {
        HashSet<MaterialStandard> materials = listMaterials(lod2, true);
        mergeLod(lod0, lod2, 2);
        if (lod3 != null) {
          materials = listMaterials(lod3, true);
          mergeLod(lod0, lod3, 3);
        }
      }
    }
  }

  /** Merges level of detail mesh.
   * @param lod0         model with origin lod.
   * @param lod          model to merge.
   * @param newLodLevel  target lod level.
   */
  private static final void mergeLod(Model lod0, Model lod, int newLodLevel) {
    // Collect materials of merged model.
    HashSet<MaterialStandard> materials = new HashSet<MaterialStandard>();
    // Every material of the merged model starts as a candidate for release. mergeLodLevel takes
    // out those moved into lod0, and the rest are unreferenced after the merge.
    addMaterials(lod, true, materials);
    // Merges lod level.
    mergeLodLevel(lod0, lod, newLodLevel, materials);
    // Unreference unused materials.
    for (MaterialStandard material : materials) {
      material.unreferenceAssets();
    }
  }

  /** Merges lod level and its child lods.
   * @param lod0         model with level 0.
   * @param lod          model that is a level of <b>lod0</b>.
   * @param newLodLevel  target lod level.
   * @param materials    materials not yet moved to <b>lod0</b>.
   */
  private static final void mergeLodLevel(Model lod0, Model lod, int newLodLevel, HashSet<MaterialStandard> materials) {
    // Add materials to level 0 and remove added from materials list.
    for (GeometryData geometry : listGeometryDatas(listMeshes(lod, 0, true))) {
      IMaterial material = geometry.getMaterial();
      // Only materials of exact class MaterialStandard whose name lod0 lacks are moved.
      if (material != null && material.getClass() == MaterialStandard.class) {
        if (lod0.getMaterial(material.getName()) == null) {
          lod0.addMaterial((MaterialStandard)material);
          materials.remove(material);
        }
      }
    }
    // Updates lod level.
    lod0.setMeshes(newLodLevel, lod.getMeshes());
    // Merges child lods.
    for (Model child : lod0.getChilds()) {
      // Child models are paired by name. An unmatched lod0 child gets no meshes at this level, and
      // unmatched children of lod are ignored.
      String id = child.name;
      Model child2 = null;
      for (Model c : lod.getChilds()) {
        if (Objects.equals(c.name, id)) {
          child2 = c;
          break;
        }
      }
      if (child2 != null)
        mergeLodLevel(child, child2, newLodLevel, materials);
    }
  }

// ============================================================================
/** Transform */

  /** Box position enum. */
  public enum BoxPosition {
    /** Places box minimum at origin. */
    Origin,
    /** Place source origin at the center of its box volume. */
    Center,
    /** Places source origin at bottom center of its box volume. */
    BottomCenter
  }

  /** Moves a volumetric object so that the chosen point of its box volume lies at origin (0,0,0).
   * @param <T>       generic type.
   * @param source    object to move.
   * @param position  box position.
   * @return <b>translation</b> applied.
   */
  public static <T extends ITransformable & IBoundable> Vec3 moveToOrigin(T source, BoxPosition position) {
    // The box is the axis-aligned visible box volume, so the translation depends on the source's
    // current orientation.
    Box box = Volumes.asBox(source.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.BOX)));
    Vec3 translation = new Vec3();
    // For a box with min (2,1,-3) and max (4,5,1): Origin gives (-2,-1,3), Center gives (-3,-3,1),
    // and BottomCenter gives (-3,-1,1).
    switch (position) {
    case Origin:
      translation.multiply(box.getMin(), -1f);
      break;
    case Center:
      box.getCenter(translation);
      translation.multiply(-1f);
      break;
    case BottomCenter:
      box.getCenter(translation);
      translation.y = box.getMin().y;
      translation.multiply(-1f);
    }
    // A zero translation applies no transform, but the zero vector is still returned.
    if (!translation.isZeroVector()) {
      Transform trn = new Transform();
      trn.setPosition(translation);
      source.transform(trn);
    }
    return translation;
  }

  /** Gets distance to a camera view along camera forward axis.
   * @param camera  camera.
   * @param point   target point.
   * @return distance along forward axis.
   */
  public static final float getDistanceToViewAlongForwardAxis(ICameraController camera, Vec3 point) {
    Mat4x4 lookAt = MemoryAllocator.allocMat();
    Vec3 cameraCenter = MemoryAllocator.allocVec3();
    Vec3 forward = MemoryAllocator.allocVec3();
    camera.getLookAt(lookAt);
    lookAt.getLookAtPosition(cameraCenter);
    lookAt.getLookAtForward(forward);
    cameraCenter.subtract(point, cameraCenter);
    // cameraCenter is reused to hold the offset between the camera position and point. Its dot
    // product with forward is a true distance only when forward has unit length. All three
    // temporaries are freed below before returning.
    float distance = cameraCenter.dot(forward);
    // Release temporaries.
    MemoryAllocator.free(lookAt);
    MemoryAllocator.free(cameraCenter);
    MemoryAllocator.free(forward);
    return distance;
  }

// ============================================================================
/** Animations */

  /** Removes transform and shift animations after that.
   * @param targetModel  source model.
   * @param index        index of frame to remove.
   * @return transform removed or <b>null</b> if no transform.
   */
  public static final Transform removeTransform(Model targetModel, int index) {
    boolean modified = false;
    KeyFrame<Transform> frames = targetModel.getTransforms();
    Transform removed = removeTransformFrame(targetModel, frames, index);
    // The model variant fires onAnimationChanged only when a frame was actually removed.
    if (removed != null)
      modified = true;
    // Drop empty key frames.
    if (frames != null && frames.isEmpty()) {
      // Emptied key frames are replaced with null, so callers can test for null instead of
      // emptiness.
      targetModel.setTransforms(null);
    }
    // Fire modification change.
    if (modified)
      targetModel.onAnimationChanged();
    return removed;
  }

  /** Removes transform and shift animations after that.
   * @param targetModel  source model.
   * @param mesh         mesh to process.
   * @param index        index of frame to remove.
   * @return transform removed or <b>null</b> if no transform.
   */
  public static final Transform removeTransform(Model targetModel, Mesh mesh, int index) {
    boolean modified = false;
    KeyFrame<Transform> frames = mesh.getTransforms();
    Transform removed = removeTransformFrame(targetModel, frames, index);
    if (removed != null)
      modified = true;
    // Drop empty key frames.
    if (frames != null && frames.isEmpty()) {
      // The mesh variant also counts an emptied key frame set as a modification.
      mesh.setTransforms(null);
      modified = true;
    }
    // Fire modification change.
    if (modified)
      mesh.onAnimationChanged();
    return removed;
  }

  /** Removes a transform frame and shift all animations after that.
   * @param targetModel  source model.
   * @param frames       frames to update.
   * @param index        index of frame to remove.
   * @return transform removed or <b>null</b> if no transform.
   */
  private static final Transform removeTransformFrame(Model targetModel, KeyFrame<Transform> frames, int index) {
    // A null frame set or an out-of-range index removes nothing and returns null, and no animation
    // is touched.
    if (frames == null || index < 0 || index >= frames.size()) return null;
    // Removes transform at index.
    Transform removed = null;
    removed = frames.removeIndex(index).value;
    // Offset animations.
    if (frames.size() > 1 && targetModel.getNumAnimations() > 0) {
      // Animation ranges are only rewritten while more than one frame remains and the model has
      // animations. Animations whose range collapses to a single removed frame are collected here
      // and deleted after the loop.
      Array<Integer> invalidIndices = new Array<Integer>();
      for (int i = 0; i < targetModel.getNumAnimations(); i++) {
        Animation anim = targetModel.getAnimation(i);
        boolean modified = false;
        boolean invalid = false;
        // An animation whose range contains the removed index shrinks by one at its end. For
        // example, range 3..7 with index 5 becomes 3..6, and with index 3 it also becomes 3..6.
        if (index >= anim.start && index <= anim.end) {
          // A range made only of the removed frame cannot shrink, so it is marked invalid with
          // start and end set to -1.
          if (anim.start == index && anim.end == index) {
            assert(false);
            invalid = true;
            anim.start = anim.end = -1f;
            modified = true;
          }
          else {
            anim.end--;
            modified = true;
          }
        }
        // An animation lying wholly after the removed index shifts down by one. For example, range
        // 3..7 with index 1 becomes 2..6.
        if (!modified && index <= anim.start) {
          anim.start--;
          anim.end--;
          modified = true;
        }
        // Set animations invalid.
        if (invalid) invalidIndices.add(i);
        if (modified && !invalid) {
          if (anim.start > anim.end) {
            anim.start = anim.end;
            assert(false);
          }
          // Auto fix loop.
          if (index <= anim.loop)
            anim.loop--;
          // loop was decremented above when it sat at or after the removed index. A loop point
          // that now falls before start is disabled with -1. For example, start 3 and loop 5 with
          // index 1 give start 2 and loop 4.
          if (anim.loop < anim.start)
            anim.loop = -1f;
        }
      }
      // Convert invalid animations.
      Animation[] anims = new Animation[invalidIndices.size()];
      // The invalid animations go through removeAnimations, which also trims the model's key
      // frames down to the ranges of the remaining animations.
      for (int i = 0; i < anims.length; i++)
        anims[i] = targetModel.getAnimation(invalidIndices.get(i));
      // Remove new invalid animation.
      removeAnimations(targetModel, anims);
    }
    return removed;
  }

  /** Retrieves model animations using a motion.
   * @param targetModel  source model.
   * @param motion       motion.
   * @return array of animations.
   */
  public static final Array<Animation> getAnimations(Model targetModel, JointMotion motion) {
    // Check model skeleton.
    if (targetModel.skeleton == null)
      throw new IllegalStateException();
    // Gather animations using this skeleton motion.
    String motionName = motion.getName();
    // Animations are matched by skeleton motion name. Because the scan runs backward, the result
    // lists them in reverse model order.
    Array<Animation> removed = new Array<Animation>();
    for (int i = (targetModel.getNumAnimations() - 1); i >= 0; i--) {
      Animation anim = targetModel.getAnimation(i);
      if (Objects.equals(motionName, anim.skeletonMotion))
        removed.add(anim);
    }
    return removed;
  }

  /** Removes animations using this motion.
   * @param targetModel  source model.
   * @param motion       motion.
   * @return animations removed.
   */
  public static final Array<Animation> removeAnimations(Model targetModel, JointMotion motion) {
    // Check model skeleton.
    Skeleton s;
    // A model without a skeleton raises IllegalStateException before anything is changed.
    if ((s = targetModel.skeleton) == null)
      throw new IllegalStateException();
    String motionName = motion.getName();
    // Remove motion from skeleton.
    s.removeMotion(motion);
    // Remove animation using this skeleton motion.
    Array<Animation> removed = new Array<Animation>();
    // The scan runs backward so that removeAnimation(i) does not shift animations that are still
    // unvisited.
    for (int i = (targetModel.getNumAnimations() - 1); i >= 0; i--) {
      Animation anim = targetModel.getAnimation(i);
      if (Objects.equals(motionName, anim.skeletonMotion))
        removed.add(targetModel.removeAnimation(i));
    }
    return removed;
  }

  /** Extracts motions used by an animation.
   * @param targetModel  source model.
   * @param animation    animation.
   * @return motion used or <b>null</b>.
   */
  public static final Motion extractMotion(Model targetModel, Animation animation) {
    JointMotion jointMotion = null;
    Skeleton skel;
    if ((skel = targetModel.skeleton) != null) {
      if (animation.skeletonMotion != null)
        jointMotion = skel.getMotion(animation.skeletonMotion);
    }
    // Save morph motions.
    Array<MorphMotion> morphMotions = new Array<MorphMotion>();
    // Morph motion ids the model does not know are skipped.
    for (String id : animation.morphMotions) {
      MorphMotion motion;
      if ((motion = targetModel.getMorphMotion(id)) != null)
        morphMotions.add(motion);
    }
    // The result is null when neither a skeleton motion nor any morph motion was found.
    if (jointMotion != null || !morphMotions.isEmpty()) {
      MorphMotion[] morphs = new MorphMotion[morphMotions.size()];
      morphMotions.toArray(morphs);
      return new Motion(animation, jointMotion, morphs);
    }
    return null;
  }

  /** Removes all motions from model.
   * @param targetModel  source model.
   */
  public static final void removeMotions(Model targetModel) {
    Skeleton skel;
    if ((skel = targetModel.skeleton) != null) {
      // Index 0 is removed repeatedly because each removal shifts the remaining motions down.
      while (skel.getNumMotions() > 0)
        skel.removeMotion(skel.getMotion(0));
    }
    while (targetModel.getNumMorphMotions() > 0)
      targetModel.removeMorphMotion(0);
  }

  /** Gets animations.
   * @param model     source model.
   * @return animations.
   */
  public static final Animation[] getAnimations(Model model) {
    Animation[] animations = new Animation[model.getNumAnimations()];
    for (int i = 0; i < animations.length; i++)
      animations[i] = model.getAnimation(i);
    return animations;
  }

  /** Removes animations and trims key frames to the remaining animations.
   * @param targetModel  source model.
   * @param animations   animations to remove.
   * @return number of animations removed.
   */
  public static final int removeAnimations(Model targetModel, Animation[] animations) {
    return removeAnimationsRecursive(targetModel, null, animations);
  }

  /** Removes animations and trims key frames to the remaining animations.
   * @param model          source model.
   * @param parentModel    parent model.
   * @param animations     animations to remove.
   * @return number of animations removed.
   */
  private static final int removeAnimationsRecursive(Model model, Model parentModel, Animation[] animations) {
    int numRemoved = 0;
    // Removes animations.
    for (Animation anim : animations) {
      int index;
      // An animation is removed only where this model lists it. The same array is passed down to
      // every child model.
      if ((index = model.getAnimationIndex(anim)) >= 0) {
        model.removeAnimation(index);
        numRemoved++;
      }
    }
    // Trims all lod transforms and geometry morphs.
    if (numRemoved > 0) {
      // Trimming runs only when this model lost an animation. The frames kept are those covered by
      // the model's remaining animations.
      Animation[] sourceAnimations = null;
      // For an md3 model the parent's animations come first, followed by its own. parentModel must
      // be non-null here; the root call passes null, so this branch only holds for child models.
      if (model.md3) {
        int offset = model.getNumAnimations();
        int num = parentModel.getNumAnimations();
        sourceAnimations = new Animation[num + offset];
        for (int i = 0; i < num; i++)
          sourceAnimations[i] = parentModel.getAnimation(i);
        for (int i = 0; i < offset; i++)
          sourceAnimations[num + i] = model.getAnimation(i);
      }
      else sourceAnimations = getAnimations(model);
      // Shift key frames.
      for (int lodLevel = 0; lodLevel < model.getNumLodLevels(); lodLevel++) {
        KeyFrame<Transform> transforms;
        trimKeyFrames(transforms = model.getTransforms(), sourceAnimations, true);
        if (transforms != null && transforms.isEmpty())
          model.setTransforms(null);
        // Shift mesh transforms and morph.
        for (Mesh mesh : model.getMeshes(lodLevel))
          trimMeshAnimation(mesh, sourceAnimations, true);
      }
    }
    // Process childs.
    for (Model child : model.getChilds())
      numRemoved += removeAnimationsRecursive(child, model, animations);
    return numRemoved;
  }

  /** Trims mesh key frames with a new set animations.
   * Only keys having animation range will be trimmed.
   * @param mesh       source mesh.
   * @param animations animations to keep.
   * @param keep       store <b>true</b> to keep only the specified animations.
   */
  private static void trimMeshAnimation(Mesh mesh, Animation[] animations, boolean keep) {
     KeyFrame<Transform> transforms;
     trimKeyFrames(transforms = mesh.getTransforms(), animations, keep);
     if (transforms != null && transforms.isEmpty())
       mesh.setTransforms(null);
     // Trim morph key frames.
     Array<GeometryData> geometries = mesh.getGeometries();
     for (int i = 0; i < geometries.size(); i++) {
       GeometryData geom = geometries.get(i);
       if (geom.getVertices().hasMorphing()) {
         // Keep morph and traverse morph frames.
         MorphData morph = geom.getVertices().morph;
         // Frame 0 is captured before trimming, so that a geometry whose morph frames are all
         // removed can fall back to it.
         VertexData vertices = morph.getFrameVertexData(0);
         trimKeyFrames(morph.getFrames(), animations, keep);
         int numFrames;
         // A single remaining frame replaces the geometry with that frame's vertex data. With no
         // frames left, the frame 0 saved before trimming is used. In both cases geom.with's
         // result takes the geometry's slot.
         if ((numFrames = morph.getNumFrames()) == 1)
           // Set only frame vertex.
           geometries.set(i, geom.with(morph.getFrameVertexData(0)));
         else if (numFrames <= 0)
           // Set origin vertex if no frames.
           geometries.set(i, geom.with(vertices));
       }
     }
    // Trim child mesh.
     for (Mesh child : mesh.getChilds())
       trimMeshAnimation(child, animations, keep);
   }

  /** Removes key frames inside or outside the ranges of the given animations.
   * @param frames     target.
   * @param animations animations.
   * @param keep       store <b>true</b> to keep only the specified animations, <b>false</b> to remove them.
   */
  private static <T extends IData<T>> void trimKeyFrames(KeyFrame<T> frames, Animation[] animations, boolean keep) {
    // Frames are left untouched when there are no key frames or only one, so a single static key
    // always survives trimming. Otherwise each frame is kept or dropped as a whole depending on
    // whether any animation's range covers it.
    if (frames == null || frames.size() <= 1) return;
    // Mark array if animation frame to keep.
    int numFrames = frames.size();
    boolean[] marks = new boolean[numFrames];
    KeyRange<T> startRange = new KeyRange<T>();
    KeyRange<T> endRange = new KeyRange<T>();
    // Marks frames covered by animations.
    for (Animation anim : animations) {
      // Each animation marks the inclusive index span from the previous ID of its start range to
      // the next ID of its end range. The marks from all animations are unioned, so a frame shared
      // by two animations stays if either one is kept.
      frames.getKeyRange(startRange, anim.start);
      frames.getKeyRange(endRange, anim.end);
      int startIndex = startRange.getPreviousID();
      int endIndex = endRange.getNextID();
      for (int i = numFrames - 1; i >= 0; i--) {
        if (i >= startIndex && i <= endIndex)
          marks[i] = true;
      }
    }
    // Removes frames.
    for (int i = numFrames - 1; i >= 0; i--) {
      // Walking from the last index down means removeIndex never shifts a frame that has not yet
      // been tested. With keep true, unmarked frames are dropped; with keep false, marked frames
      // are dropped.
      if ((keep && !marks[i]) || (!keep && marks[i]))
        frames.removeIndex(i);
    }
  }

// ============================================================================
  /** Memory size */

  /** Estimates byte size of a model. */
  public static long memoryUsage(Model source) {
    // This is an estimate assuming 32-bit references. The sets make shared models, meshes, arrays
    // and materials count only once.
    long total = 0;
    HashSet<Model> models = listModels(source);
    HashSet<Skeleton> skeletons = new HashSet<Skeleton>();
    for (Model model : models)
      if (model.skeleton != null)
        skeletons.add(model.skeleton);
    HashSet<MaterialStandard> materials = Utils.listMaterials(source, true);
    HashSet<Mesh> meshes = collectMeshes(models, -1);
    HashSet<GeometryData> geometries = listGeometryDatas(meshes);
    HashSet<VertexData> vertexDatas = listVertexDatas(geometries);
    HashSet<FaceData> faceDatas = collectFaceDatas(geometries);
    HashSet<Vec3Array> positions = collectPositions(vertexDatas);
    HashSet<Vec2Array> texCoords = collectTexCoords(vertexDatas);
    HashSet<Vec3Array> normals = collectNormals(vertexDatas);
    HashSet<Vec3Array> tangents = collectTangents(vertexDatas);
    // Models.
    for (Model model : models)
      total += estimateModelSize(model);
    // Class Mesh.
    for (Mesh mesh : meshes) {
      // Name.
      total += sizeOfString(mesh.name);
      total += sizeOfIntArray(mesh.getNumGeometries());
      total += 4;
      // Transforms.
      if (mesh.getTransforms() != null)
        total += sizeOfKeyFrame(mesh.getTransforms()) + mesh.getTransforms().size() * sizeOfKeyType();
      // Childs.
      total += sizeOfIntArray(mesh.getNumChilds());
      total += 4;
      total += 4;
      if (mesh.getTransforms() != null)
        total += 5 * 4;
    }
    // Class GeometryData (per geometry).
    for (GeometryData geometry : geometries) {
      total += 41;
    }
    // Class FaceData (per faceData).
    for (FaceData faceData : faceDatas) {
      total += 4;// int[] indices (ref)
      total += 4 + (faceData.faces.getNumIndices() << 2);// int[] indices
      total += 4;
      total += 1;
      total += 4;
    }
    // Class VertexData.
    for (VertexData vertices : vertexDatas) {
      total += 28;
      if (vertices.skin != null) {
        SkinData skin = vertices.skin;
        total += 12;
        if (skin.skinVertices != null) {
          SkinVertices skinVertices = skin.skinVertices;
          total += 8 + (skinVertices.length << 2) + 4 + (skinVertices.length << 2);
        }
      }
      total += 4;
    }
    // Vertex positions.
    for (Vec3Array vertexPosition : positions) {
      total += sizeOfVec3Array(vertexPosition);
    }
    // Texture coordinates.
    for (Vec2Array coords : texCoords) {
      total += 4;
      // Each coordinate takes 8 bytes, two floats.
      if (coords != null)
        total += coords.length << 3;
    }
    // Normals.
    for (Vec3Array normal : normals) {
      total += sizeOfVec3Array(normal);
    }
    // Tangents.
    for (Vec3Array tangent : tangents) {
      total += sizeOfVec3Array(tangent);
    }
    // Skeletons.
    for (Skeleton skeleton : skeletons) {
      total += sizeOfSkeleton(skeleton);
    }
    // Materials.
    for (MaterialStandard material : materials) {
      total += 0;
      total += sizeOfString(material.getName()) + 4;
      SurfaceStandard surface = material.getSurfaceDefault();
      total += sizeOfColor(surface.ambient);
      total += sizeOfColor(surface.diffuse);
      total += sizeOfColor(surface.emission);
      total += sizeOfColor(surface.specular);
      total += 4;
      total += 4;
      total += 4;
      total += sizeOfMapList(surface.getMapList());
    }
    return total;
  }

  /** Gets required memory byte size for a volumetric bounding. */
  public static long sizeOfBoundingVolume(IVolume<?> volume) {
    long size = 0;
    if (volume != null) {
      // Volume types are matched by exact class, and any other type counts as 0.
      Class cls = volume.getClass();
      if (cls == Box.class)
        size = 32;
      else if (cls == Sphere.class)
        size = 4 * 4 + 4;
      else if (cls == Cylinder.class || cls == Capsule.class)
        size = 4 * 5 + 4;
    }
    return size;
  }

  /** Gets the size of int array. */
  private static final long sizeOfIntArray(int length) {
    // The size is 16 bytes of overhead plus 4 per element, so a length of 3 gives 28.
    return 4 + 4 + (length << 2) + 8;
  }

  /** Gets byte size of a string.
   * @param text string.
   */
  private static final long sizeOfString(String text) {
    // A null string costs only its reference. "abc" gives 4 + 6 + 4 + 12 = 26.
    long size = 4; // String reference on 32bits.
    if (text != null)
      size += (text.length() << 1) + 4 + 12;
    return size;
  }

  /** Gets byte size of an vec3 array.
   * @param vec3Array vec3 array.
   */
  private static final long sizeOfVec3Array(Vec3Array vec3Array) {
    long size = 4; // Vec3f [] reference on 32bits.
    // The size is a reference plus 12 bytes per element, so 10 vectors give 124.
    if (vec3Array != null)
      size += vec3Array.length * 3 * 4;
    return size;
  }

  /** Gets reference array size. */
  public static final long sizeOfArray(Object[] array) {
    // A null array counts only as its reference.
    long size = 4;
    if (array != null)
      size += 4 * array.length;
    return size;
  }

  /** Gets color byte size. */
  private static final long sizeOfColor(Color3 color3) {
    long size = 4;
    // A null color costs its reference. A present color is 16 bytes without the reference added.
    if (color3 != null)
      size = 4 * 4; // 4 floats.
    return size;
  }

  /** Gets memory size of map list.
   * @param maps source maps.
   * @return bytes size.
   */
  private static final long sizeOfMapList(MapList maps) {
    long size = 0;
    // The map list costs one slot per MapType value regardless of how many maps it holds.
    size += 4 + (4 * MapType.values().length);
    for (Map map : maps) {
      long mapSize = 8;
      if (map.getTexture() != null) {
        mapSize = 12 + sizeOfString(map.getTextureName()) + 4;
        if (map.getTextureID() != null)
          mapSize += 4 + 4 + 4 + 4 + 4 + 4 + 4;
      }
      size += mapSize + 4 * 4;
    }
    size += 4;
    return size;
  }

  /** Estimates skeleton size.
   * @return bytes count.
   */
  private static final long sizeOfSkeleton(Skeleton skeleton) {
    long size = 0;
    size += 4; // Skeleton ref.
    size += sizeOfJointMotion(skeleton.getBindPose());
    size += sizeOfIntArray(skeleton.getNumMotions());
    for (int i = 0, c = skeleton.getNumMotions(); i < c; i++) {
      JointMotion motion = skeleton.getMotion(i);
      size += sizeOfJointMotion(motion);
    }
    size += 4; // Motion ref.
    new Mat4x4();
    // Each bind pose joint adds 72 bytes, which is 18 floats.
    size += skeleton.getBindPose().getNumJoints() * 18 * 4; // Bind pose mat4x.
    size += 4; // Anim mat4x ref.
    return size;
  }

  /** Estimates joint motion size.
   * @param motion motion.
   */
  private static final long sizeOfJointMotion(JointMotion motion) {
    long size = 0;
    size += sizeOfArray(motion.joints);
    for (Joint joint : motion.joints) {
      size += 4;// KeyFrame reference.
      size += sizeOfKeyFrame(joint.keys);
      size += joint.keys.size() * sizeOfKeyType();
    }
    return size;
  }

  /** Byte size of key type. */
  private static final long sizeOfKeyType() {
    return 76;
  }

  /** Byte size of key frame. */
  private static final long sizeOfKeyFrame(KeyFrame<?> keys) {
    // 8 bytes per key go on top of the 12-byte header. Key payloads are added separately with
    // sizeOfKeyType.
    return 12 + (keys.size() << 3);
  }

  /** Estimates the raw data size of a model.
   * @param model    model to estimate.
   * @return raw byte size.
   */
  private static final long estimateModelSize(Model model) {
    long size = 0;
    // Name.
    size += sizeOfString(model.name);
    // Meshes.
    size += 1 + sizeOfIntArray(4);
    for (int i = 0; i < model.getNumLodLevels(); i++)
      size += sizeOfIntArray(model.getMeshes(i).size());
    size += sizeOfIntArray(model.getNumMaterials());
    size += sizeOfIntArray(model.getNumChilds());
    size += sizeOfIntArray(model.getNumAnimations());
    // Animations.
    for (int i = 0, c = model.getNumAnimations(); i < c; i++) {
      Animation anim = model.getAnimation(i);
      size += sizeOfString(anim.name);
      size += 4;
      size += 4;
      size += 4;
      size += 4;
      size += 4;
    }
    size += 4 + 4;
    // Transforms.
    if (model.getTransforms() != null)
      size += sizeOfKeyFrame(model.getTransforms()) + model.getTransforms().size() * sizeOfKeyType();
    size += 4 + 4 + 4 + 14 + 4;
    size += 4;
    if (model.getTransforms() != null)
      size += 5 * 4;
    return size;
  }

}
