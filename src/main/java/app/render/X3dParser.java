/*
 * Builds an intermediate tree of GroupNode and ShapeData records from X3D tag callbacks, then
 * converts that tree into Mesh objects. parseTag runs once for each opening tag and parseTagEnd
 * once for each closing tag. Group and Transform push onto groupStack when they open and pop when
 * they close, so later shapes, interpolators and sensors attach to the innermost open group.
 * Appearance, ImageTexture, Material, Coordinate, IndexedFaceSet and TextureCoordinate all write
 * into currentShape, so a Shape tag must come before them. After parsing, buildMesh converts the
 * groups recursively and simplifyMeshes removes or merges nameless meshes that hold no geometry.
 */
package app.render;

import app.render.X3dTypes.Attribute;
import app.render.X3dTypes.GroupNode;
import app.render.X3dTypes.Interpolator;
import app.render.X3dTypes.Sensor;
import app.render.X3dTypes.ShapeData;
import app.render.X3dTypes.Tag;
import com.ixledex.io.ITagParser;
import com.ixledex.io.ParserUtils;
import com.ixledex.material.Map;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.Vec4;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.util.Array;

import java.util.StringTokenizer;

public final class X3dParser implements ITagParser {

    private final ModelReaderSettings readerSettings;
    private final AssetManager assetManager;

    /**
     * Stack of the Group and Transform nodes that are currently open, with the innermost node on
     * top.
     */
    private final Array<GroupNode> groupStack = new Array<>();
    /**
     * Groups opened while no other group was open; each is a starting point for buildMesh.
     */
    public final Array<GroupNode> rootGroups = new Array<>();
    /**
     * Shapes that appear outside every group; buildMesh only visits group.shapes, so it never
     * reaches these.
     */
    public final Array<ShapeData> shapes = new Array<>();

    /**
     * Target of every shape-child tag; it stays null until the first Shape tag and is not cleared
     * when a Shape closes, so later child tags still write into the last shape.
     */
    private ShapeData currentShape = null;

    /**
     * The three counters only increase, so generated names such as "mesh-0", "mesh-1" stay unique
     * across all calls on one parser instance.
     */
    private int groupCounter = 0;
    private int meshCounter = 0;
    private int materialCounter = 0;

    public X3dParser(final ModelReaderSettings readerSettings, final AssetManager assetManager) {
        this.readerSettings = readerSettings;
        this.assetManager = assetManager;
    }

    @Override
    public final Class[] getAttributeClasses() {
        return new Class[]{X3dTypes.Attribute.class};
    }

    @Override
    public final Enum getTag(final String name) {
        // Names that match no Tag constant come back as null rather than throwing.
        return X3dTypes.Tag.fromTag(name);
    }

    @Override
    public final void parseTagContains(final Enum tag, final TagContains tagContains) {

    }

    @Override
    public final void parseTag(final Enum tag, final TagAttributes a) {


        switch ((X3dTypes.Tag) tag) {
            case Scene:
                break;
            case Group: {
                final GroupNode g = new GroupNode();
                // The DEF value becomes the group name, or null when it is absent; a null name
                // lets buildMesh generate one and lets simplifyMeshes collapse the mesh.
                g.name = a.getAttribValue(Attribute.DEF);
                if (!this.groupStack.isEmpty())
                    this.groupStack.peek().children.add(g);
                else
                    this.rootGroups.add(g);
                // Pushed so that nested tags attach below this group; parseTagEnd pops it when the
                // element closes.
                this.groupStack.push(g);
                break;
            }
            case Transform: {
                final GroupNode g = new GroupNode();
                g.name = a.getAttribValue(Attribute.DEF);
                final String translation = a.getAttribValue(Attribute.translation);
                final String rotation = a.getAttribValue(Attribute.rotation);
                final String scale = a.getAttribValue(Attribute.scale);
                final String scaleOrientation = a.getAttribValue(Attribute.scaleOrientation);
                // ensureTransform runs only when a value is present, so a Transform element with
                // none of these attributes keeps a null transform and buildMesh skips
                // mesh.transform.
                if (translation != null) {
                    g.ensureTransform();
                    g.transform.setPosition(ParserUtils.parseVec3(translation));
                }
                if (rotation != null) {
                    g.ensureTransform();
                    g.transform.setRotation(parseRotation(rotation));
                }
                // scaleOrientation becomes the rotation only when rotation is absent; when both
                // are given, scaleOrientation is ignored.
                if (scaleOrientation != null && rotation == null) {
                    g.ensureTransform();
                    g.transform.setRotation(parseRotation(scaleOrientation));
                }
                if (scale != null) {
                    g.ensureTransform();
                    g.transform.setScale(ParserUtils.parseVec3(scale));
                }
                if (!this.groupStack.isEmpty()) {
                    this.groupStack.peek().children.add(g);
                } else {
                    this.rootGroups.add(g);
                }
                this.groupStack.push(g);
                break;
            }
            case PositionInterpolator:
            case OrientationInterpolator: {
                final Interpolator i = new Interpolator();
                final String def = a.getAttribValue(Attribute.DEF);
                final String key = a.getAttribValue(Attribute.key);
                final String keyValue = a.getAttribValue(Attribute.keyValue);
                float[] keys = null;
                float[] values = null;
                if (key != null)
                    keys = parseFloats(key);
                if (keyValue != null)
                    values = parseFloats(keyValue);
                // The interpolator is stored only inside a group; at top level it is not stored
                // anywhere.
                if (!this.groupStack.isEmpty())
                    this.currentGroup().interpolators.add(i);
                break;
            }
            case TimeSensor: {
                final Sensor s = new Sensor();
                final String def = a.getAttribValue(Attribute.DEF);
                final String cycleInterval = a.getAttribValue(Attribute.cycleInterval);
                final String loop = a.getAttribValue(Attribute.loop);
                float ci = 0;
                if (cycleInterval != null)
                    ci = ParserUtils.parseFloat(cycleInterval);
                boolean looping = false;
                if (loop != null)
                    looping = ParserUtils.parseBool(loop);
                // The sensor is stored on the current group only when getTagAt(1) yields
                // Transform; for Scene or any other tag it is not stored.
                switch ((Tag) a.getTagAt(1)) {
                    case Scene:
                        break;
                    case Transform:
                        this.currentGroup().sensors.add(s);
                        break;
                    default:
                        break;
                }
                break;
            }
            case Shape: {
                // Each Shape replaces currentShape and is registered with the innermost open
                // group, or with the top-level shapes list when no group is open.
                this.currentShape = new ShapeData();
                final String def = a.getAttribValue(Attribute.DEF);
                final String use = a.getAttribValue(Attribute.USE);
                if (this.groupStack.isEmpty()) {
                    this.shapes.add(this.currentShape);
                } else {
                    this.currentGroup().shapes.add(this.currentShape);
                }
                break;
            }
            case Appearance: {
                final String def = a.getAttribValue(Attribute.DEF);
                final ShapeData shape = this.currentShape;
                // An Appearance DEF names the material; without one, buildMesh later assigns a
                // "material-N" name.
                if (def != null) {
                    shape.ensureMaterial();
                    shape.material.setName(def);
                }
                break;
            }
            case ImageTexture: {
                final String url = a.getAttribValue(Attribute.url);
                String name = null;
                final ShapeData shape = this.currentShape;
                if (url != null) {
                    shape.ensureMaterial();
                    final Map matTex = new Map(Map.MapType.Diffuse);
                    // The url passes through readerSettings.textureName before the asset manager
                    // looks it up.
                    name = this.readerSettings.textureName(url);
                    matTex.setTexture(this.assetManager, name);
                    // repeatS and repeatT are flags for whether the texture repeats, not tile counts,
                    // and a Map holds no such flag: the tiles stay at 1.
                    shape.material.getSurfaceDefault().getMapList().put(matTex);
                }
                break;
            }
            case Material: {
                final String ambientIntensity = a.getAttribValue(Attribute.ambientIntensity);
                final String diffuseColor = a.getAttribValue(Attribute.diffuseColor);
                final String emissiveColor = a.getAttribValue(Attribute.emissiveColor);
                final String shininess = a.getAttribValue(Attribute.shininess);
                final String specularColor = a.getAttribValue(Attribute.specularColor);
                final String transparency = a.getAttribValue(Attribute.transparency);

                final ShapeData shape = this.currentShape;
                // The material is created even when the tag has no attributes, so the defaults
                // below always apply.
                shape.ensureMaterial();
                final SurfaceStandard mtxSurface = shape.material.getSurfaceDefault();

                // These fallbacks match the X3D Material defaults; the scalar ambientIntensity
                // becomes a grey ambient colour, for example 0.5 gives (0.5, 0.5, 0.5).
                if (ambientIntensity != null) {
                    final float s = ParserUtils.parseFloat(ambientIntensity);
                    mtxSurface.ambient.set(s, s, s);
                } else
                    mtxSurface.ambient.set(0.2f, 0.2f, 0.2f);

                if (diffuseColor != null) {
                    final Vec3 cA = ParserUtils.parseVec3(diffuseColor);
                    mtxSurface.diffuse.set(cA.x, cA.y, cA.z);
                } else
                    mtxSurface.diffuse.set(0.8f, 0.8f, 0.8f);

                // When emissiveColor or specularColor is absent, those colours keep whatever
                // values MaterialStandard starts with.
                if (emissiveColor != null) {
                    final Vec3 cE = ParserUtils.parseVec3(emissiveColor);
                    mtxSurface.emission.set(cE.x, cE.y, cE.z);
                }

                // Shininess is scaled from the X3D range 0..1 to 0..128; the default 0.2 gives
                // 25.6.
                if (shininess != null)
                    mtxSurface.setShininess(ParserUtils.parseFloat(shininess) * 128f);
                else
                    mtxSurface.setShininess(0.2f * 128f);

                if (specularColor != null) {
                    final Vec3 cS = ParserUtils.parseVec3(specularColor);
                    mtxSurface.specular.set(cS.x, cS.y, cS.z);
                }

                if (transparency != null)
                    mtxSurface.setTransparency(ParserUtils.parseFloat(transparency));
                break;
            }
            case Coordinate: {
                final String point = a.getAttribValue(Attribute.point);
                final ShapeData shape = this.currentShape;
                // The points are kept as a flat x,y,z array and become a Vec3Array only in
                // buildMesh.
                if (point != null) shape.points = parseFloats(point);
                break;
            }
            case IndexedFaceSet: {
                final String coordIndex = a.getAttribValue(Attribute.coordIndex);
                final String texCoordIndex = a.getAttribValue(Attribute.texCoordIndex);
                final String normalPerVertex = a.getAttribValue(Attribute.normalPerVertex);
                final ShapeData shape = this.currentShape;
                // parseFaceIndices triangulates both lists, so each array holds three indices per
                // triangle, and the two arrays line up entry by entry only when their faces have
                // matching sizes.
                if (coordIndex != null) shape.coordIndex = parseFaceIndices(coordIndex);
                if (texCoordIndex != null) shape.texCoordIndex = parseFaceIndices(texCoordIndex);
                if (normalPerVertex != null) shape.normalPerVertex = ParserUtils.parseBool(normalPerVertex);
                break;
            }

            case TextureCoordinate: {
                final String point = a.getAttribValue(Attribute.point);
                final ShapeData shape = this.currentShape;
                if (point != null)
                    shape.texCoords = parseFloats(point);
                break;
            }
            case X3D: {
                break;
            }
        }
    }

    @Override
    public final void parseTagEnd(final Enum tag, final TagAttributes attribs) {
        switch ((X3dTypes.Tag) tag) {
            case Group:
            case Transform:
                groupStack.pop();
                break;
            default:
                break;
        }
    }

    @Override
    public final void parseEnd() {

    }

    private GroupNode currentGroup() {
        return groupStack.peek();
    }

    /**
     * Splits on whitespace or commas, treats -1 as the end of a face, and fans each face of n
     * indices from its first vertex into n-2 triangles. For "0 1 2 3 -1 4 5 6": the first face has
     * count 4 and gives 0 1 2 and 0 2 3, then start becomes 5; the last face has no -1, stops at
     * raw.length and gives 4 5 6. Faces with fewer than three indices give no triangles.
     */
    private static int[] parseFaceIndices(String s) {
        StringTokenizer st = new StringTokenizer(s, " ,\t\n\r\f");
        // countTokens sizes the array exactly, so the fill loop never overruns it.
        int[] raw = new int[st.countTokens()];
        int i = 0;
        while (st.hasMoreElements()) raw[i++] = ParserUtils.parseInt(st.nextToken());
        // Fan triangulation
        Array<Integer> tris = new Array<>();
        int start = 0;
        while (start < raw.length) {
            int end = start;
            while (end < raw.length && raw[end] != -1) end++;
            int count = end - start;
            for (int j = 0; j < count - 2; j++) {
                tris.add(raw[start]);
                tris.add(raw[start + j + 1]);
                tris.add(raw[start + j + 2]);
            }
            start = end + 1;
        }
        int[] result = new int[tris.size()];
        for (int k = 0; k < tris.size(); k++) result[k] = tris.get(k);
        return result;
    }

    /**
     * Uses the same separators as parseFaceIndices, so "1,2 3" gives [1, 2, 3].
     */
    private static float[] parseFloats(String s) {
        StringTokenizer st = new StringTokenizer(s, " ,\t\n\r\f");
        float[] result = new float[st.countTokens()];
        int i = 0;
        while (st.hasMoreElements()) result[i++] = ParserUtils.parseFloat(st.nextToken());
        return result;
    }

    /** Build a Bonzai Mesh for a GroupNode, including its transform and material */
    public final void buildMesh(final Model model, final Array<Mesh> meshOut, final GroupNode group) {
        // Creates one Mesh for each group: its shapes become geometries of this mesh and its child
        // groups become child meshes.
        final Mesh mesh = new Mesh();
        if (group.transform != null)
            mesh.transform(group.transform);
        mesh.name = group.name;

        for (final ShapeData shape : group.shapes) {
            // A shape that lacks coordIndex or points is skipped; its material is not added to the
            // model, and unreferenceAssets is called on it instead.
            final boolean hasGeometry = shape.coordIndex != null && shape.points != null;
            if (!hasGeometry) {
                if (shape.material != null)
                    shape.material.unreferenceAssets();
                continue;
            }

            int materialIndex = -1;
            if (shape.material != null) {
                if (shape.material.getName() == null)
                    shape.material.setName("material-" + (materialCounter++));
                // Reading the count before addMaterial gives the index the material will take.
                // Each shape with a material adds a new entry, and a shape without one keeps the
                // index -1.
                materialIndex = model.getNumMaterials();
                model.addMaterial(shape.material);
            }

            LightingMode lighting = readerSettings.lighting;
            // Only Default is resolved per shape: normalPerVertex true gives SmoothAngle when a
            // positive smooth angle is set and PerVertex otherwise, while false gives PerFace.
            // Because ShapeData defaults normalPerVertex to true, a face set without that
            // attribute takes the smooth or per-vertex path.
            if (readerSettings.lighting == LightingMode.Default) {
                if (shape.normalPerVertex) {
                    if (readerSettings.lightingSmoothAngle > 0)
                        lighting = LightingMode.SmoothAngle;
                    else
                        lighting = LightingMode.PerVertex;
                } else {
                    lighting = LightingMode.PerFace;
                }
            }

            GeometryIndexed geom = new GeometryIndexed(lighting, false);
            geom.setFaces(shape.coordIndex, shape.texCoordIndex, null, null, false, materialIndex);

            final VertexData verts = new VertexData();
            verts.positions = new Vec3Array(shape.points);
            if (shape.texCoords != null) verts.texCoords = new Vec2Array(shape.texCoords);

            // The smooth angle is passed only for the smoothing modes; SmoothGroupAndAngle can
            // only come directly from readerSettings.lighting, because the Default branch never
            // chooses it.
            if (lighting == LightingMode.SmoothAngle || lighting == LightingMode.SmoothGroupAndAngle)
                geom.setSmoothAngle(readerSettings.lightingSmoothAngle);

            geom.fillGeometry(mesh, verts);
        }

        // Each child group builds into this mesh's child list, not into meshOut, so the group
        // hierarchy is kept.
        for (GroupNode child : group.children)
            buildMesh(model, mesh.getChilds(), child);

        // A mesh with no geometry and no kept children is dropped; the counter advances only for
        // meshes that are kept.
        if (mesh.getNumGeometries() > 0 || mesh.getNumChilds() > 0) {
            if (mesh.name == null)
                mesh.name = "mesh-" + (meshCounter++);
            meshOut.add(mesh);
        }
    }

    /**
     * Runs bottom-up: it simplifies every child list first, so each parent then sees children that
     * are already simplified.
     */
    public final void simplifyMeshes(final Array<Mesh> meshes) {
        for (int n = 0; n < meshes.size(); n++)
            simplifyMeshes(meshes.get(n).getChilds());
        for (int n = 0; n < meshes.size(); n++) {
            Mesh mesh = meshes.get(n);
            if (mesh.getNumGeometries() > 0) continue;

            // A mesh with neither geometry nor children is removed; n-- makes the loop revisit the
            // index that now holds the next element.
            if (mesh.getNumChilds() == 0) {
                meshes.remove(mesh);
                n--;
                continue;
            }
            // Named meshes are kept as they are, even when they only group children.
            if (mesh.name != null)
                continue;

            // A nameless mesh with a transform absorbs its children's children and geometries, but
            // only if no child has a transform of its own. It takes the name of a sole child, or
            // "group-N" when there are several children. When any child has a transform, the mesh
            // is left unchanged.
            if (mesh.getTransforms() != null) {
                boolean hasChildTransforms = false;
                for (Mesh child : mesh.getChilds()) {
                    if (child.getTransforms() != null) {
                        hasChildTransforms = true;
                        break;
                    }
                }
                if (!hasChildTransforms) {
                    Array<Mesh> childs = mesh.setChilds(null);
                    for (Mesh child : childs) {
                        mesh.getChilds().addAll(child.getChilds());
                        mesh.getGeometries().addAll(child.getGeometries());
                    }
                    if (childs.size() == 1)
                        mesh.name = childs.get(0).name;
                    else
                        mesh.name = "group-" + (groupCounter++);
                }
                continue;
            }

            // A nameless mesh without a transform or geometry is replaced by its children. They
            // are appended at the end of the list, so this same pass still visits them, and n--
            // rechecks the index that the removal shifted.
            n--;
            meshes.remove(mesh);
            meshes.addAll(mesh.getChilds());
        }
    }

    /**
     * Reads four floats as an axis x,y,z followed by an angle and passes the angle to setAxisAngle
     * unchanged, so "0 1 0 1.57" rotates about the Y axis by 1.57.
     */
    private static Quat parseRotation(String s) {
        Vec4 v = ParserUtils.parseVec4(s);
        Vec3 axis = new Vec3(v.x, v.y, v.z);
        float amount =  v.w;
        return new Quat().setAxisAngle(axis, amount);
    }

}
