/*
 * Parses an ASE text model from a shared FileTokenizer into the materials, meshes and splines of a
 * Model. Each read method counts "{" and "}" tokens and stops once its count falls back to zero,
 * so it must start at or before its block's opening brace; nested readers consume their own
 * braces, which keeps the caller's count balanced. readMaterials has to run before readMesh,
 * because it fills the map from (material, submaterial) index pairs to model material indices that
 * readMesh uses to resolve each geometry's material key. Mesh lists are gathered into VertexData
 * and a FaceDescription, and GeometryIndexed turns them into geometry with a lighting mode taken
 * from the settings.
 */
package app.render;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.material.Map.MapType;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.GeometryIndexed.FaceDescription;
import com.ixledex.model.reader.IExtraAsset;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.StringTokenizer;

/**
 * Every method advances the same tokenizer, so the calls must follow the order of the blocks in
 * the file.
 */
public final class AseModelReader
{
    public final FileTokenizer tokenizer;
    public final ModelReaderSettings settings;
    
    /**
     * Reused for every vertex and UV record instead of allocating a new object per record.
     */
    private final Vec3 scratchPosition = new Vec3();
    private final Vec2 scratchTexCoord = new Vec2();
    /**
     * Only indices 0 to 2 are ever written, so each vertex color keeps alpha 255.
     */
    private final byte[] scratchColor = new byte[] { 0, 0, 0, (byte) 255 };

    public AseModelReader(ModelReaderSettings settings, FileTokenizer tokenizer)
    {
        this.settings = settings;
        this.tokenizer = tokenizer;
    }

    /** Reads the materials of the ASE model into the model */
    public final void readMaterials(Model target, HashMap<Integer[], Integer> materialMap) throws IOException
    {
        // Brace depth: the first "{" makes it 1, and the matching "}" brings it back to 0, which
        // ends the scan.
        int brackets = 0;

        // read for keywords
        while (tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextString(); // * keyword

            // A top-level material is read with submaterial -1, so its map key is {index, -1}.
            if ("*MATERIAL".equals(token))
            {
                // material
                readMaterial(target, materialMap, tokenizer.nextInt(), -1);
            }
            else if (token.equals("{"))
            {
                brackets++;
            }
            else if (token.equals("}"))
            {
                // check brackets
                brackets--;
                // A "}" before any "{" drives the depth to -1; this is logged and reading stops.
                if (brackets <= 0)
                {
                    if (brackets < 0)
                    {
                        Log.println("Missing bracket");
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Reads one material block, recursing for each *SUBMATERIAL under the same main index.
     * MATERIAL_SHINE is scaled by 128, so 0.25 gives a shininess of 32. The material is registered
     * only at its closing brace, so submaterials finish first and get lower model indices than
     * their parent.
     */
    private void readMaterial(Model target, HashMap<Integer[], Integer> materialMap, 
                                  int mainMaterial, int subMaterial) throws IOException
    {
        // parse tokens
        int brackets = 0;
        String token = null;
        // Applied to the specular color at the closing brace, so the order of
        // *MATERIAL_SHINESTRENGTH and *MATERIAL_SPECULAR in the file does not matter.
        float shineStrength = 1.0f;

        MaterialStandard material = new MaterialStandard();
        SurfaceStandard surface = material.getSurfaceDefault();

        // read for keywords
        while (tokenizer.hasMoreTokens())
        {
            token = tokenizer.nextString();

            if (token.equals("*MATERIAL_NAME"))
            {
                // set material name
                String name = readName();
                // The raw name is passed through the settings' static name mapping before it is
                // stored.
                name = ModelReaderSettings.materialName(name);
                material.setName(name);
            }
            else if (token.equals("*MATERIAL_AMBIENT"))
            {
                // read ambient color of material
                surface.ambient.set(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat());
            }
            else if (token.equals("*MATERIAL_DIFFUSE"))
            {
                // read diffuse color of material
                surface.diffuse.set(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat());
            }
            else if (token.equals("*MATERIAL_SPECULAR"))
            {
                // read specular color of material
                surface.specular.set(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat());
            }
            else if (token.equals("*MATERIAL_SHINE"))
            {
                // read shininess amount
                surface.setShininess(128.0f * tokenizer.nextFloat());
            }
            else if (token.equals("*MATERIAL_SHINESTRENGTH"))
            {
                // shininess strength
                shineStrength = tokenizer.nextFloat();
            }
            else if (token.equals("*MATERIAL_TWOSIDED"))
            {
                // read TwoSided property
                surface.setTwoSided(true);
            }
            else if (token.equals("*MATERIAL_TRANSPARENCY"))
            {
                // read transparency
                surface.setTransparency(tokenizer.nextFloat());
            }
            // Map properties /////////////////////
            else if (token.equals("*MAP_DIFFUSE"))
            {
                readMap(target, material, MapType.Diffuse);
            }
            else if (token.equals("*MAP_BUMP"))
            {
                // Height or Normal Map
                Map height = readMap(target, material, MapType.Height);
                // readMap returns null when the block had no *BITMAP, so a normal map is derived
                // only from a bump map that has a texture.
                if (height != null)
                {
                    // The clone keeps the tiling and offset of the height map; only its type and
                    // texture change.
                    Map normal = height.clone();
                    normal.type = MapType.Normal;
                    // The height texture's name with "#DOT3#" appended goes through
                    // settings.textureName, which gives the normal map a texture name distinct
                    // from the height map's.
                    normal.setTexture(target.assets, settings.textureName(normal.getTextureName() + "#DOT3#"));
                    surface.getMapList().put(normal);
                }
            }
            else if (token.equals("*MAP_REFLECT"))
            {
                readMap(target, material, MapType.Reflect);
            }
            else if (token.equals("*MAP_OPACITY"))
            {
                readMap(target, material, MapType.Opacity);
            }
            else if (token.equals("*SUBMATERIAL"))
            {
                // recursive call for sub-material
                readMaterial(target, materialMap, mainMaterial, tokenizer.nextInt());
            }
             // check brackets
            else if (token.equals("{"))
            {
                brackets++;
            }
            else if (token.equals("}"))
            {
                brackets--;
                if (brackets <= 0)
                {
                    if (brackets < 0)
                    {
                        Log.println("Missing bracket");
                    }

                    // add multi-material
                    surface.specular.multiply(surface.specular, shineStrength).clamp(0.0f, 1.0f); // apply shine strength
                    // The value is the index the material gets from the following addMaterial,
                    // e.g. 3 when three materials already exist. The Integer[] keys hash by
                    // identity, so lookups have to scan the entries, as resolveMaterialKeys does.
                    materialMap.put(new Integer[] { mainMaterial, subMaterial } , target.getNumMaterials());
                    target.addMaterial(material);
                    return;
                }
            }
        }
    }
    
    /**
     * Reads one map block into a new Map, attaches it to the material's default surface, and
     * returns it; it returns null and attaches nothing when no *BITMAP was found.
     */
    private Map readMap(Model target, MaterialStandard material, MapType type) throws IOException
    {
        Map map = new Map(type);
        int brackets = 0;
        String token = null;
        
        // read for keywords
        while (tokenizer.hasMoreTokens())
        {
            token = tokenizer.nextString();
            
            if (token.equals("*BITMAP"))
            {
                // map image name
                String textureName = readName();
                textureName = settings.textureName(textureName);
                // The name read here has already been mapped through settings.textureName.
                map.setTexture(target.assets, textureName);
            }
            else if (token.equals("*UVW_U_TILING"))
            {
                // u-tiling
                map.uTile = tokenizer.nextFloat();
            }
            else if (token.equals("*UVW_V_TILING"))
            {
                // v-tiling
                map.vTile = tokenizer.nextFloat();
            }
            else if (token.equals("*UVW_U_OFFSET"))
            {
                // u-offset
                map.uOffset = tokenizer.nextFloat();
            }
            else if (token.equals("*UVW_V_OFFSET"))
            {
                // v-offset
                map.vOffset = tokenizer.nextFloat();
            }

            // check brackets
            else if (token.equals("{"))
            {
                brackets++;
            }
            else if (token.equals("}"))
            {
                brackets--;
                if (brackets <= 0)
                {
                    if (brackets < 0)
                    {
                        Log.println("Missing bracket");
                    }
                    // Tokens not listed above, including any nested blocks, are skipped, and the
                    // scan continues up to the matching brace.
                    break;
                }
            }
        }

        // append map to material only if Map has a texture set
        if (map.getTextureName() == null) 
            return null;
        
        // The map is added to the default surface, the same surface that readMaterial fills with
        // colors.
        SurfaceStandard surface = material.getSurfaceDefault();
        surface.getMapList().put(map);
        return map;
    }    
    
    /** Reads the mesh for which it was called */
    public final Mesh readMesh(StringBuilder parentName, HashMap<Integer[], Integer> materialMap) throws IOException
    {
        // Reads one node block into a Mesh, resolves its material keys at the closing brace, and
        // returns it. It returns null if the tokens run out before that brace.
        int brackets = 0;
        String token = null;

        // material defined on mesh node
        int materialKey = -1;
        Mesh mesh = new Mesh();

        // read for keywords
        while (tokenizer.hasMoreTokens())
        {
            token = tokenizer.nextString();

            if (token.equals("*NODE_NAME"))
            {
                mesh.name = readName();  // set name of the mesh
            }
            if (token.equals("*NODE_PARENT"))
            {
                // parentName is an output parameter that is appended to, so the caller should pass
                // an empty builder for each node.
                parentName.append(readName());  // remember name of matrix parent
            }
            else if (token.equals("*MESH"))
            {
                // mesh
                VertexData vd = new VertexData();
                // Stays null unless *MESH_NUMFACES appears before the face lists, because the face
                // readers write into it.
                GeometryIndexed.FaceDescription faces = null;

                int brackets2 = 0;
                String token2 = null;

                // read for keywords
                while (tokenizer.hasMoreTokens())
                {
                    token2 = tokenizer.nextString();

                    if (token2.equals("*MESH_NUMVERTEX"))
                    {
                        int numVerts = tokenizer.nextInt();
                         
                        // With a count of zero the array is never created, so VertexData keeps
                        // whatever default it has for missing positions.
                        if (numVerts > 0)
                            vd.positions = new Vec3Array(numVerts);
                    }
                    else if (token2.equals("*MESH_NUMFACES"))
                    {
                        int numFaces = tokenizer.nextInt();
                        faces = new FaceDescription(numFaces);
                    }
                    else if (token2.equals("*MESH_NUMTVERTEX"))
                    {
                        int numTVerts = tokenizer.nextInt();

                        if (numTVerts > 0)
                            vd.texCoords = new Vec2Array(numTVerts);
                    }
                    else if (token2.equals("*MESH_NUMCVERTEX"))
                    {
                        int numCVerts = tokenizer.nextInt();

                        // Four bytes per color (r, g, b, a).
                        if (numCVerts > 0)
                            vd.colors = new VecByteArray(4, numCVerts);
                    }
                    else if (token2.equals("*MESH_VERTEX_LIST"))
                    {
                        // readMeshData consumes the list's own braces, so brackets2 sees only the
                        // braces of the *MESH block.
                        readMeshData(vd, faces, "*MESH_VERTEX");
                    }
                    else if (token2.equals("*MESH_TVERTLIST"))
                    {
                        readMeshData(vd, faces, "*MESH_TVERT");
                    }
                    else if (token2.equals("*MESH_CVERTLIST"))
                    {
                        readMeshData(vd, faces, "*MESH_VERTCOL");
                    }
                    else if (token2.equals("*MESH_FACE_LIST"))
                    {
                        readMeshData(vd, faces, "*MESH_FACE");
                    }
                    else if (token2.equals("*MESH_TFACELIST"))
                    {
                        readMeshData(vd, faces, "*MESH_TFACE");
                    }
                    else if (token2.equals("*MESH_CFACELIST"))
                    {
                        readMeshData(vd, faces, "*MESH_CFACE");
                    }
                    // check brackets
                    else if (token2.equals("{"))
                    {
                        brackets2++;
                    }
                    else if (token2.equals("}"))
                    {
                        brackets2--;
                        if (brackets2 <= 0)
                        {
                            if (brackets2 < 0)
                            {
                                Log.println("Missing bracket");
                            }
                            break;
                        }
                    }
                }

                // build the geometry of the mesh
                LightingMode lm = settings.lighting;
                
                // Default resolves by the settings' smooth angle: a value above 0 gives
                // SmoothGroupAndAngle, and 0 or less gives SmoothGroup.
                if (lm == LightingMode.Default)
                {
                    if (settings.lightingSmoothAngle > 0f)
                        lm = LightingMode.SmoothGroupAndAngle;
                    else
                        lm = LightingMode.SmoothGroup;
                }
                
                GeometryIndexed gi = new GeometryIndexed(lm, true);
                gi.setFaces(faces);
                
                // The angle is passed only for the two modes that use it.
                if (lm == LightingMode.SmoothAngle || lm == LightingMode.SmoothGroupAndAngle) 
                    gi.setSmoothAngle(settings.lightingSmoothAngle);
                
                // Geometry is built as soon as the *MESH block closes, before *MATERIAL_REF is
                // known. Material keys are fixed later at the node's closing brace.
                gi.fillGeometry(mesh, vd);
            }
            else if (token.equals("*MATERIAL_REF"))
            {
                // read material reference of the node
                materialKey = tokenizer.nextInt();
            }
            else if (token.equals("{"))
            {
                brackets++;
            }
            else if (token.equals("}"))
            {
                brackets--;
                if (brackets <= 0)
                {
                    if (brackets < 0)
                        Log.println("Missing bracket");
                    
                    // With materials loaded, each geometry key is mapped to a model index. With no
                    // materials, every geometry simply takes the node's *MATERIAL_REF, or -1 when
                    // the node has none.
                    if (!materialMap.isEmpty())
                    {
                        resolveMaterialKeys(mesh, materialKey, materialMap);
                        // Only the direct children returned by getChilds are resolved; their own
                        // children are not visited here.
                        for (Mesh child : mesh.getChilds()) 
                        {
                            resolveMaterialKeys(child, materialKey, materialMap);
                        }
                    } 
                    else
                    {
                        for (GeometryData g : mesh.getGeometries())
                        {
                            g.setMaterialKey(materialKey);
                        }
                    }
                    return mesh;
                }
            }
        }
        
        // Reached only when the input ends inside the node.
        return null;
    }
    
    /**
     * Replaces each geometry's key with a model material index. An exact {materialKey, key} entry
     * wins, and {materialKey, -1} is the fallback. For example, MATERIAL_REF 2 with geometry key 1
     * uses entry {2, 1}; if material 2 has no submaterials, it falls back to {2, -1}.
     */
    private static void resolveMaterialKeys(Mesh mesh, int materialKey, HashMap<Integer[], Integer> materialMap)
    { 
        for (GeometryData g : mesh.getGeometries())
        {
            boolean notFound = true;
            
            for (Entry<Integer[], Integer> list : materialMap.entrySet())
            {
                Integer[] indices = list.getKey();
                
                // indices[0] is an Integer compared with an int, so it is unboxed and the values
                // are compared.
                if (indices[0] == materialKey && indices[1] == g.getMaterialKey())
                {
                    g.setMaterialKey(list.getValue());
                    notFound = false;
                    break;
                }
            }
            // The fallback applies when the referenced material has no submaterial with the
            // geometry's key.
            if (notFound)
            {
                for (Entry<Integer[], Integer> list : materialMap.entrySet())
                {
                    Integer[] indices = list.getKey();
                    
                    if (indices[0] == materialKey && indices[1] == -1)
                    {
                        g.setMaterialKey(list.getValue());
                        notFound = false;
                        break;
                    }
                }
            }
            // An unresolved geometry keeps its raw key and is only logged.
            if (notFound) Log.printf("Material map not found for %s (%d)\n", mesh.toString(), g.getMaterialKey());
        }
    }

    /**
     * Reads one list block, dispatching each record that starts with the keyword type. Tokens
     * outside such records are ignored apart from braces.
     */
    private void readMeshData(VertexData vdp, FaceDescription fd, String type) throws IOException
    {
        int brackets = 0;
        String token = null;

        // read for keywords
        String pending = null;
        // pending holds a token the face parser read past the end of its record, so that the next
        // "*MESH_FACE" or the closing "}" is still processed. Without it the brace depth would
        // never return to zero.
        while (pending != null || tokenizer.hasMoreTokens())
        {
            token = pending != null ? pending : tokenizer.nextString();
            pending = null;

            if (token.equals(type))
            {
                // type is compared by reference, which matches only because every caller passes
                // one of these same string literals, and literals are interned.
                if (type == "*MESH_VERTEX")
                {
                    // read a vertex
                    int i = tokenizer.nextInt();
                    // Positions go through readVec3, so they get the same axis swap as spline
                    // points.
                    vdp.positions.set(i, readVec3(scratchPosition)); // pos
                }
                else if (type == "*MESH_TVERT")
                {
                    // read a UV
                    int i = tokenizer.nextInt();
                    vdp.texCoords.set(i, scratchTexCoord.set(tokenizer.nextFloat(), tokenizer.nextFloat())); // u,v
                }
                else if (type == "*MESH_VERTCOL")
                {
                    // read a vertex color
                    int i = tokenizer.nextInt();
                    // Color4.floatToByte turns each float channel into a byte.
                    scratchColor[0] = Color4.floatToByte(tokenizer.nextFloat()); // r
                    scratchColor[1] = Color4.floatToByte(tokenizer.nextFloat()); // g
                    scratchColor[2] = Color4.floatToByte(tokenizer.nextFloat());// b
                    vdp.colors.set(i, scratchColor);
                }
                else if (type == "*MESH_FACE")
                {
                    // read a face
                    int i = ParserUtils.parseInt(tokenizer.nextString().replace(":", ""));
                    // The index token has its colon stripped above, and each ignoreToken drops the
                    // label before a corner. "*MESH_FACE 0: A: 4 B: 7 C: 5" therefore gives i 0
                    // and corners 4, 7 and 5.
                    tokenizer.ignoreToken();
                    
                    int v1 = tokenizer.nextInt(); // a
                    tokenizer.ignoreToken();
                    
                    int v2 = tokenizer.nextInt(); // b
                    tokenizer.ignoreToken();
                    
                    int v3 = tokenizer.nextInt(); // c
                    
                    // Defaults used when the record has no smoothing or material id: no groups and
                    // material -1.
                    long groups = 0L;
                    int mat = -1;

                    // read further face information
                    String token3 = null;
                    
                    // Scans the optional tail of the record. token3 is not null when the previous
                    // pass left a token to be examined again.
                    while (true)
                    {
                        if (token3 == null && tokenizer.hasMoreTokens())
                        {
                            token3 = tokenizer.nextString();
                        }

                        if (token3 == null)
                        {
                            break;
                        }
                        
                        // The keywords are honoured only when a value can follow. At the end of
                        // the input they fall through to the last branch and are dropped.
                        if (tokenizer.hasMoreTokens() && token3.equals("*MESH_MTLID"))
                        {
                            token3 = tokenizer.nextString(); // set material id
                            try
                            {
                                mat = ParserUtils.parseInt(token3);
                                token3 = null;
                            }
                            catch (NumberFormatException e)
                            {
                                // The unparsable token stays in token3 and is examined again. In
                                // "*MESH_MTLID }" the "}" fails to parse and is then handed on as
                                // pending.
                                continue;
                            }
                            // A material id ends the record, and the outer loop reads the token
                            // after it.
                            break;
                        }
                        else if (tokenizer.hasMoreTokens() && token3.equals("*MESH_SMOOTHING"))
                        {
                            boolean ok = false;

                            // read groups; if none parses, the token is examined again as a keyword
                            token3 = tokenizer.nextString();
                            // Group lists may be comma-separated: "1,3" ORs the bit masks returned
                            // by addSmoothGroup(1) and addSmoothGroup(3) into groups.
                            StringTokenizer tok2 = new StringTokenizer(token3, ", ");

                            while (tok2.hasMoreTokens())
                            {
                                String group = tok2.nextToken();
                                try
                                {
                                    groups |= fd.addSmoothGroup(ParserUtils.parseInt(group));
                                    ok = true;
                                }
                                catch (NumberFormatException e)
                                {
                                }
                            }

                            // If no group parsed, as when the value is missing and the next token
                            // is "*MESH_MTLID", token3 keeps that token so it is examined again as
                            // a keyword.
                            if (ok)
                            {
                                token3 = null;
                            }
                        }
                        else if (token3.equals(type) || token3.equals("}"))
                        {
                            pending = token3; // start of next record or end of list
                            break;
                        }
                        else
                        {
                            // Any other token in the record is skipped.
                            token3 = null;
                        }
                    }
                    // A face is stored only after its tail has been scanned, so groups and mat
                    // include everything found before the next record.
                    fd.setFace(i, v1, v2, v3, groups, mat);
                }
                else if (type == "*MESH_TFACE")
                {
                    // read a tex face
                    fd.setFaceTexCoords(tokenizer.nextInt(), tokenizer.nextInt(), tokenizer.nextInt(), tokenizer.nextInt());
                }
                else if (type == "*MESH_CFACE")
                {
                    // read a color face
                    fd.setFaceColor(tokenizer.nextInt(), tokenizer.nextInt(), tokenizer.nextInt(), tokenizer.nextInt());
                }
            }
            else if (token.equals("{"))
            {
                // check brackets
                brackets++;
            }
            else if (token.equals("}"))
            {
                // A list never holds "{" tokens itself, so its own closing brace brings the depth
                // back to 0.
                brackets--;
                if (brackets <= 0)
                {
                    if (brackets < 0)
                        Log.println("Missing bracket");
                    return;
                }
            }
        }
    }

    /**
     * File (1, 2, 3) becomes (1, 3, -2). The result is written into the given vector, which is
     * also returned.
     */
    private Vec3 readVec3(Vec3 vector) throws IOException
    {
        // file order is x, y, z: swap y and z and negate the new z
        float x = tokenizer.nextFloat();
        float z = -tokenizer.nextFloat();
        return vector.set(x, tokenizer.nextFloat(), z);
    }

    /**
     * Reads a name token that may contain spaces.
     */
    private final String readName() throws IOException
    {
        return this.tokenizer.nextStringWithSpace(null);
    }
    
    // load splines
    public final void readSplines(IExtraAsset assetCallback) throws IOException
    {
        // create splines and read extra assets
        Array<Spline> splines = new Array<>();
        // Only the last *NODE_NAME in the block is kept, and it names every spline.
        String splineName = null;
        
        // read for keywords
        int brackets = 0;
        String token = null;

        while (tokenizer.hasMoreTokens())
        {
            token = tokenizer.nextString();
            
            // name
            if (token.equals("*NODE_NAME"))
            {
                splineName = readName();
            }

            // create spline
            //////////////////////////////////
            else if (token.equals("*SHAPE_LINE"))
            {
                // The shape's ID is read only to skip it.
                tokenizer.nextInt(); // ID
                Spline spline = new Spline();

                // read for keywords
                int brackets2 = 0;
                String token2 = null;
                while (tokenizer.hasMoreTokens())
                {
                    token2 = tokenizer.nextString();
                    // Knots and interpolation vertices are both added as control points at the
                    // index given in the file.
                    if (token2.equals("*SHAPE_VERTEX_KNOT") || token2.equals("*SHAPE_VERTEX_INTERP"))
                    {
                        int index = tokenizer.nextInt();
    
                        // A new vector for each point, so the control points never share a vector
                        // with one another.
                        Vec3 vec = new Vec3();
                        readVec3(vec);

                        Transform t = new Transform();
                        t.setPosition(vec);

                        ControlPoint sn = new ControlPoint(t, null);
                        spline.add(sn, index);
                    }
                    // check brackets
                    else if (token2.equals("{"))
                    {
                        brackets2++;
                    }
                    else if (token2.equals("}"))
                    {
                        brackets2--;
                        if (brackets2 <= 0)
                        {
                            if (brackets2 < 0)
                            {
                                Log.println("Missing bracket");
                            }
                            break;
                        }
                    }
                }
                
                // Orientation is computed once, after all points of the line have been added.
                spline.computeOrientation();
                splines.add(spline);
            }

            // check brackets
            else if (token.equals("{"))
            {
                brackets++;
            }
            else if (token.equals("}"))
            {
                brackets--;
                if (brackets <= 0)
                {
                    if (brackets < 0)
                        Log.println("Missing bracket");
                    break;
                }
            }
        }
        // set splines and names to assets
        if (splineName == null) 
            return;

        for (int i = 0; i < splines.size(); i++) 
        {
            Spline spl = splines.get(i);
            // The first spline gets the plain name and later ones get "_1", "_2" and so on, e.g.
            // "Path", "Path_1".
            String name = i == 0? splineName : splineName + "_" + i;
            
            try
            {
                // A failure in the callback is logged, and the remaining splines are still
                // delivered.
                assetCallback.onReadSpline(name, spl);
            }
            catch (Throwable t)
            {
                Log.printStack(t);
            }
        }
    }  
}
