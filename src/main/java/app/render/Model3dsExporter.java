/*
 * Exports a model as nested 3DS chunks through the writer field, which must be set first.
 * exportModel writes one chunk per standard material, then walks the model tree and each mesh's
 * children depth-first. It writes a named object chunk per mesh and records a MeshEntry holding
 * its running index and parent index. exportModel returns those entries, or null when there were
 * no meshes, and writeKeyframes takes them to emit one track chunk per mesh with position, scale
 * and rotation keys. Each chunk's length is added to its parent's right after it ends, so a
 * parent's patched length covers all its children.
 */
package app.render;

import static app.render.ChunkWriter.addChildLength;

import app.render.ChunkWriter.Chunk;
import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.material.IMaterial;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color3;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.model.Face;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.Arrays;
import java.util.TreeSet;

public class Model3dsExporter {
    /**
     * Must be assigned before any export call; every chunk goes through it.
     */
    public ChunkWriter writer = null;
    
    /**
     * One record per exported mesh, in write order: index is the mesh's position in that order and
     * parentIndex is the index of its parent mesh, or -1 for a mesh listed directly by a model.
     */
    static final class MeshEntry {
    	Mesh 		mesh;
    	int			index;
    	int			parentIndex;
    	boolean		hasGeometry;
    	
    	MeshEntry(Mesh mesh, int index, int parentIndex, boolean hasGeometry) {
    		this.mesh = mesh;
    		this.index = index;
    		this.parentIndex = parentIndex;
    		this.hasGeometry = hasGeometry;
    	}
    }

	// -----------------------------------------------
	//							Public
	// -----------------------------------------------

    
    public final Array<MeshEntry> exportModel(Model model, Chunk chunkParent) throws IOException {
    	// Decided once for the whole tree; when true, vertices are left in local space instead of
    	// being baked into world space.
    	boolean hasAnimatedTrack = hasAnimatedTrack(model);

        // write all model material
        for (int i = 0; i < model.getNumMaterials(); i++) {

            IMaterial iMaterial = model.getMaterial(i);
            // Materials of other kinds get no material chunk.
            if (!(iMaterial instanceof MaterialStandard)) {
                continue;
            }
            MaterialStandard materialStd = (MaterialStandard) iMaterial;
            SurfaceStandard surfaceStd = materialStd.getSurfaceDefault();

        	Chunk chunkMaterial = new Chunk(0xAFFF);
        	writer.beginChunk(chunkMaterial);

            Chunk childChunk;

            // material name
        	childChunk = new Chunk(0xA000);
        	writer.beginChunk(childChunk);
            writer.writeString(childChunk, materialStd.getName());
            writer.endChunk(childChunk);
            addChildLength(chunkMaterial, childChunk);

            // ambient color
        	childChunk = new Chunk(0xA010);
        	writer.beginChunk(childChunk);
            writeColor(surfaceStd.ambient ,childChunk);
            writer.endChunk(childChunk);
            addChildLength(chunkMaterial, childChunk);

            // diffuse color
        	childChunk = new Chunk(0xA020);
        	writer.beginChunk(childChunk);
            writeColor(surfaceStd.diffuse, childChunk);
            writer.endChunk(childChunk);
            addChildLength(chunkMaterial, childChunk);

            // specular color
        	childChunk = new Chunk(0xA030);
        	writer.beginChunk(childChunk);
            writeColor(surfaceStd.specular ,childChunk);
            writer.endChunk(childChunk);
            addChildLength(chunkMaterial, childChunk);

            // shininess
        	childChunk = new Chunk(0xA040);
        	writer.beginChunk(childChunk);
            // Shininess is divided by 128, so a shininess of 64 is written as 0.5.
            writePercent(surfaceStd.getShininess() / 128f, childChunk);
            writer.endChunk(childChunk);
            addChildLength(chunkMaterial, childChunk);

            // transparency
        	childChunk = new Chunk(0xA050);
        	writer.beginChunk(childChunk);
            writePercent(surfaceStd.getTransparency() ,childChunk);
            writer.endChunk(childChunk);
            addChildLength(chunkMaterial, childChunk);
            
            // Maps whose type is not listed in the switch get no chunk.
            for (Map map : surfaceStd.getMapList()) {
            	Chunk mapChunk = null;
            	switch (map.type) {
            		case Diffuse: 	mapChunk = new Chunk(0xA200); 	break;
            		case Diffuse2: 	mapChunk = new Chunk(0xA33A); 	break;
            		case Specular: 	mapChunk = new Chunk(0xA204); 	break;
            		case Height: 	mapChunk = new Chunk(0xA230); 	break;
            		case Reflect: 	mapChunk = new Chunk(0xA220); 	break;
            		case Opacity: 	mapChunk = new Chunk(0xA210); 	break;
            		default: 		break;
            	}
            		
            	if (mapChunk != null) {
            		writer.beginChunk(mapChunk);

            		childChunk = new Chunk(0x0030);
            		writer.beginChunk(childChunk);
            		writer.writeShort(childChunk, (short) 100);
            		writer.endChunk(childChunk);
            		addChildLength(mapChunk, childChunk);

            		childChunk = new Chunk(0xA300);
            		writer.beginChunk(childChunk);
            		
                    // map name cannot be length more than 12
            		if (map.getTextureName().length() > 12) {
            			throw new IOException("3DS: map must be 12 length");
            		}
            		
            		writer.writeString(childChunk, map.getTextureName());
            		writer.endChunk(childChunk);
            		addChildLength(mapChunk, childChunk);

            		// Tiling is stored as its reciprocal, so a uTile of 2 is written as 0.5; a
            		// zero tile would give an infinite value, so that chunk is left out, while
            		// both offsets are written whatever their value.
            		if (map.uTile != 0.0f) {
            			childChunk = new Chunk(0xA356);
            			writer.beginChunk(childChunk);
            			writer.writeFloat(childChunk, 1.0f / map.uTile);
            			writer.endChunk(childChunk);
            			addChildLength(mapChunk, childChunk);
            		}

            		if (map.vTile != 0.0f) {
            			childChunk = new Chunk(0xA354);
            			writer.beginChunk(childChunk);
            			writer.writeFloat(childChunk, 1.0f / map.vTile);
            			writer.endChunk(childChunk);
            			addChildLength(mapChunk, childChunk);
            		}

            		childChunk = new Chunk(0xA358);
            		writer.beginChunk(childChunk);
            		writer.writeFloat(childChunk, map.uOffset );
            		writer.endChunk(childChunk);
            		addChildLength(mapChunk, childChunk);

            		childChunk = new Chunk(0xA35A);
            		writer.beginChunk(childChunk);
            		writer.writeFloat(childChunk, map.vOffset);
            		writer.endChunk(childChunk);
            		addChildLength(mapChunk, childChunk);
            		
            		writer.endChunk(mapChunk);
                    // The map chunk is counted into the material only after its own children have
                    // been added and it has ended.
                    addChildLength(chunkMaterial, mapChunk);
            	}
            }

        	writer.endChunk(chunkMaterial);
        	// Material chunks count into chunkParent before the mesh chunks, which follow them in
        	// the file.
        	addChildLength(chunkParent, chunkMaterial);
        }

        Array<MeshEntry> meshEntries = new Array<>();
        // The walk starts with a null world matrix and index 0; the next free index it returns is
        // not needed here.
        writeModelNode(model, hasAnimatedTrack, null, 0, meshEntries, chunkParent);

        if (meshEntries.isEmpty())
        	return null;
        else
        	return meshEntries;
    }


    private int writeModelNode(Model model, boolean hasAnimatedTrack, Mat4x4 worldMatrix, int meshIndex, Array<MeshEntry> meshEntries, Chunk chunkParent) throws IOException {
    	Transform transform = new Transform();
    	model.getTransform(transform);
        // Combines the parent's world matrix with this model's transform; meshes and child models
        // below use the result.
        Mat4x4 worldModelMatrix = Transform.multiply(new Mat4x4(), worldMatrix, transform);

        // write all meshes
        for (Mesh mesh : model.getMeshes()) {
        	// meshIndex is threaded through each call so that numbering continues across meshes,
        	// their children and sub-models; each mesh listed directly by a model gets parent
        	// index -1, even inside a child model.
        	meshIndex = writeMeshNode(model, mesh, hasAnimatedTrack, worldModelMatrix, meshEntries, meshIndex, -1, chunkParent);
        }

        // write all childs model
        for (Model subModel : model.getChilds()) {
            meshIndex = writeModelNode(subModel, hasAnimatedTrack, worldModelMatrix, meshIndex, meshEntries, chunkParent);
        }
        
        return meshIndex;
    }

    private int writeMeshNode(Model model, Mesh mesh, boolean hasAnimate, Mat4x4 worldMatrix, Array<MeshEntry> meshEntries, int meshIndex, int parentIndex, Chunk chunkParent) throws IOException {
    	Mat4x4 worldMeshMatrix = Transform.multiply(new Mat4x4(), worldMatrix, mesh.getTransform(new Transform()));
    	boolean hasGeometry = mesh.getNumGeometries() > 0;

    	Chunk chunkMesh = new Chunk(0x4000);
    	writer.beginChunk(chunkMesh);
        // Meshes without geometry are written under the fixed name "$$$DUMMY" and get only this
        // name, no geometry chunks; their real name goes into the keyframe track instead.
        writer.writeString(chunkMesh, (hasGeometry) ? sanitizeName(mesh.toString()) : "$$$DUMMY");
        
        
        if (hasGeometry) {
        	Chunk childChunk;
        	
        	childChunk = new Chunk(0x4100);
        	writer.beginChunk(childChunk);
            Vec3 vertex = new Vec3();
            Vec3 p0 = new Vec3();
            Vec3 p1 = new Vec3();

            // vertices
            Chunk chunk = new Chunk(0x4110);
            writer.beginChunk(chunk);
            int numUV = 0;
            int numVertex = 0;
            for (GeometryData geometry : mesh.getGeometries()) {
            	// Counts come from the previous key of each geometry's vertex data, and the loop
            	// below reads the same index i from both the previous and the next key.
            	VertexData vData = geometry.getVertexDataRange().getPrevious();
            	numVertex += vData.positions.length;

                if (vData.texCoords != null)
                    numUV += vData.texCoords.length;
            }

            // write the size of the array
            writer.writeShort(chunk, numVertex);

            for (GeometryData geometry : mesh.getGeometries()) {
            	KeyRange<VertexData> vData = geometry.getVertexDataRange();
            	VertexData current = vData.getPrevious();
            	VertexData next = vData.getNext();
            	// t blends the previous and next keys; with no next key, the previous positions
            	// are used unchanged.
            	float time = (float) vData.getT();

                for (int i = 0; i < current.positions.length; i++) {
                	if (next != null) {
                		vertex.interpolate(current.positions.get(i, p0), next.positions.get(i, p1), time);
                	} else {
                		current.positions.get(i, vertex);
                	}

                	// With animated tracks, positions stay in local space for the keyframes to
                	// place; otherwise they are baked to world space, and a null matrix applies
                	// nothing.
                	if (!hasAnimate && worldMatrix != null) {
                		worldMatrix.multiply(vertex, vertex);
                	}

                	// Swapping writes (x, -z, y), so (1, 2, 3) becomes (1, -3, 2).
                	if (IxleDex.get().isWriter3dsSwapPosition()) {
                		writer.writeFloat(chunk, vertex.x);
                		writer.writeFloat(chunk, -vertex.z);
                		writer.writeFloat(chunk, vertex.y);
                	} else {
                		writer.writeFloat(chunk, vertex.x);
                		writer.writeFloat(chunk, vertex.y);
                		writer.writeFloat(chunk, vertex.z);
                	}
                }
            }
        	writer.endChunk(chunk);
            addChildLength(childChunk, chunk);

            // transformation matrix
        	chunk = new Chunk(0x4160);
        	writer.beginChunk(chunk);
            // The vertices already carry any transform, so the matrix written is the identity: 12
            // floats, the first three of each group of four, here 1,0,0 0,1,0 0,0,1 0,0,0.
            Mat4x4 matrix = Mat4x4.identity();
            {
	            for (int i = 0; i < 4; i++) {
	            	writer.writeFloat(chunk, matrix.m[i*4]);
	            	writer.writeFloat(chunk, matrix.m[i*4+1]);
	            	writer.writeFloat(chunk, matrix.m[i*4+2]);
	            }
            }

            writer.endChunk(chunk);
            addChildLength(childChunk, chunk);
            
            
            // texture coords
            if (numUV > 0) {
            	chunk = new Chunk(0x4140);
                Vec2 uv0 = new Vec2();
                Vec2 uv1 = new Vec2();
                Face face = new Face();
                // UVs are collected into numVertex slots, indexed by the geometry's base offset
                // plus the face's vertex index.
                Vec2Array uva = new Vec2Array(numVertex);
                int vertexOffset = 0;
                for (GeometryData geometry : mesh.getGeometries()) {
                	KeyRange<VertexData> vData = geometry.getVertexDataRange();
                	VertexData previous = vData.getPrevious();
                	int base = vertexOffset;
                	// The offset advances before the skip so that a later geometry's slots still
                	// line up with its vertices in the vertex list.
                	vertexOffset += previous.positions.length;
                	if (previous.texCoords == null) {
                		continue;
                	}
                	VertexData next = vData.getNext();
                	float time = (float) vData.getT();
        			Faces faces = geometry.getFaceData().faces;

                    // UVs are reached through faces, so a vertex used by no face keeps whatever
                    // value the array started with.
                    for (int i = 0; i < faces.getNumFaces(); i++) {
                        faces.get(i, face);
                		for (int k = 0; k < 3; k++) {
                			int idx = face.getIndice(k);
                			Vec2 uv = previous.texCoords.get(idx, uv0);
                			if (next != null) {
                				uv.interpolate(uv, next.texCoords.get(idx, uv1), time);
                			}

                			uva.set(base + idx, uv);
                    	}
                    }
                }

                writer.beginChunk(chunk);
                writer.writeShort(chunk, numVertex);
                for (int i = 0; i < numVertex; i++) {
                	Vec2 uv = uva.get(i, uv0);
                	writer.writeFloat(chunk, uv.x);
                	writer.writeFloat(chunk, uv.y);
                }
                writer.endChunk(chunk);
                addChildLength(childChunk, chunk);
            }


            // face
            chunk = new Chunk(0x4120);
            writer.beginChunk(chunk);
            // The same value is written for every face.
            int flags = 7;
            int numFaces = 0;
            // Faces of all geometries form one list whose count goes into a 16-bit field.
            for (GeometryData geometry : mesh.getGeometries()) {
                numFaces += geometry.getFaceData().faces.getNumFaces();
            }
            writer.writeShort(chunk, numFaces);
            Face face = new Face();
            int vertexOffset = 0;
            for (GeometryData geometry : mesh.getGeometries()) {
                Faces faces = geometry.getFaceData().faces;

                for (int i = 0; i < faces.getNumFaces(); i++) {

	                faces.get(i, face);
	                for (int k = 0; k < 3; k++) {
	                	// Indices are shifted by the vertex count of earlier geometries: if the
	                	// first geometry has 4 vertices, index 2 of the second is written as 6; a
	                	// value past 0xffff does not fit the 16-bit field and stops the export.
	                	int idx = vertexOffset + face.getIndice(k);
	                	if (idx > 0xffff) {
	                		throw new RuntimeException("Too much faces. Contact support.");
	                	}
	                	writer.writeShort(chunk, (short) idx);
	                }

	                writer.writeShort(chunk, (short) flags);
                }
                // Advanced after each geometry's faces, matching the order in which the vertices
                // were written above.
                vertexOffset += geometry.getVertexDataRange().getPrevious().positions.length;
            }

            // The material groups are nested inside the face chunk, so their lengths are added to
            // it before it ends.
            writeFaceMaterials(model, mesh, chunk);
            writer.endChunk(chunk);
            addChildLength(childChunk, chunk);

            writer.endChunk(childChunk);
            addChildLength(chunkMesh, childChunk);
        }

        writer.endChunk(chunkMesh);
        addChildLength(chunkParent, chunkMesh);
        // Recorded after the mesh chunk so that entries follow file order; children then take the
        // following indexes, with this mesh's index as their parent.
        MeshEntry entry = new MeshEntry(mesh, meshIndex, parentIndex, hasGeometry);
    	meshEntries.add(entry);


        // E.g. a mesh at index 3 with two childless children: the children get 4 and 5 with parent
        // 3, and 6 is returned.
        int thisMeshIndex = meshIndex;
    	meshIndex++;
        // write all childs mesh
        for (Mesh child : mesh.getChilds()) {
        	meshIndex = writeMeshNode(model, child, hasAnimate, worldMeshMatrix, meshEntries, meshIndex, thisMeshIndex, chunkParent);
        }

        return meshIndex;
    }

    private void writeColor(Color3 color, Chunk parent) throws IOException {
    	// Writes r, g and b as three floats in a sub-chunk counted into the given parent.
    	Chunk chunk = new Chunk(0x0010);
    	writer.beginChunk(chunk);

    	writer.writeFloat(chunk, color.r);
    	writer.writeFloat(chunk, color.g);
    	writer.writeFloat(chunk, color.b);
    	
    	writer.endChunk(chunk);
        addChildLength(parent, chunk);
    }

    private void writePercent(float value, Chunk parent) throws IOException {
    	// The value is written as a float exactly as passed, e.g. 0.5 for a shininess of 64.
    	Chunk chunk = new Chunk(0x0031);
    	writer.beginChunk(chunk);

        writer.writeFloat(chunk, value);

    	writer.endChunk(chunk);
        addChildLength(parent, chunk);
    }

    /**
     * Materials and Face
     * Identifies the faces of the mesh that are assigned a particular material: one group is written
     * per geometry, holding the material name, the number of faces and the index of each face.
     */
    private void writeFaceMaterials(Model model, Mesh mesh, Chunk parent) throws IOException {

        Chunk c;

        // We write a MSH_MAT_GROUP for each material/geometry batch
        int iFace = 0;
        Face face = new Face();
        for (GeometryData geometry : mesh.getGeometries()) {
            c = new Chunk(0x4130);
            writer.beginChunk(c);

            IMaterial iMaterial = model.getMaterial(geometry.getMaterialKey());
            // This is an exact class match, so a subclass of MaterialStandard falls back to
            // defaultName here, although exportModel does write a material chunk for it.
            if (iMaterial != null && iMaterial.getClass() == MaterialStandard.class) {

                MaterialStandard stdMaterial = (MaterialStandard) iMaterial;
                writer.writeString(c, stdMaterial.getName());

            } else {
            	writer.writeString(c, defaultName);
            }

            // The group's face count is stored in 16 bits.
            writer.writeShort(c, (short) geometry.getFaceData().faces.getNumFaces());

            Faces faces = geometry.getFaceData().faces;

            for (int i = 0; i < faces.getNumFaces(); i++) {
                faces.get(i, face);
                writer.writeShort(c, (short) (iFace++));
            }

            writer.endChunk(c);
            addChildLength(parent, c);
        }
    }

    public final void writeKeyframes(Model model, Array<MeshEntry> nodes, Chunk parentChunk) throws IOException {
    	Animation anim = model.getAnimationContext().getAnimation();

        // retrieve all keyframes time set
        TreeSet<Float> keyframeTimeSet = new TreeSet<Float>();

        // compute key frames list
        if (anim != null) {
            // Key times are gathered from every entry, so each key looked up in writeTrackChunk
            // has its time in the array.
            for (MeshEntry entry : nodes) {
            	KeyFrame transforms;
            	if ((transforms = entry.mesh.getTransforms()) != null)	{
                    for (KeyData key : (Iterable<KeyData>) transforms) {
                        keyframeTimeSet.add(key.time);
                    }
            	}
            }
        }

        // get all keyframe time into an array
        float[] keyframeTimeArray = MathFunc.timeSetToArray(keyframeTimeSet);

		Chunk subChunk;

		subChunk = new Chunk(0xB008);
		writer.beginChunk(subChunk);
	        writer.writeInt(subChunk, 0);
	        // The second int is the number of distinct key times.
	        writer.writeInt(subChunk, keyframeTimeArray.length);
		writer.endChunk(subChunk);
        addChildLength(parentChunk, subChunk);

		subChunk = new Chunk(0xB009);
		writer.beginChunk(subChunk);
	        writer.writeInt(subChunk, 0);
		writer.endChunk(subChunk);
        addChildLength(parentChunk, subChunk);

        // One track per entry, in entry order, which is also the index order written inside each
        // track.
        for (MeshEntry entry : nodes) {
			subChunk = new Chunk(0xB002);
			writer.beginChunk(subChunk);
				writeTrackChunk(anim, entry, keyframeTimeArray, subChunk);
			writer.endChunk(subChunk);
            addChildLength(parentChunk, subChunk);
        }
    }

    /**
     * Writes one node's header chunks, then, when there is an animation and the mesh has key
     * transforms, its position, scale and rotation key lists over the keys that cover anim.start
     * to anim.end.
     */
    private void writeTrackChunk(Animation anim, MeshEntry entry, float[] animArray, Chunk track) throws IOException {
    	Chunk chunk;
    	Chunk subChunk;

        // MESH TRACK
        subChunk = new Chunk(0xB030);
        writer.beginChunk(subChunk);
	        writer.writeShort(subChunk, entry.index);
        writer.endChunk(subChunk);
        addChildLength(track, subChunk);


        // SEGMENT
        subChunk = new Chunk(0xB010);
        writer.beginChunk(subChunk);

	        // mesh name
	        writer.writeString(subChunk, (entry.hasGeometry) ? sanitizeName(entry.mesh.toString()) : "$$$DUMMY");

	        writer.writeShort(subChunk, (short) 0); // flags
	        writer.writeShort(subChunk, (short) 0);

	        // parent mesh number, 65535 when there is none
	        writer.writeShort(subChunk, entry.parentIndex == -1 ? (short) 65535 : (short) entry.parentIndex);


        writer.endChunk(subChunk);
        addChildLength(track, subChunk);


        // Dummy nodes carry their sanitized real name in an extra chunk, since the segment name
        // was "$$$DUMMY".
        if (!entry.hasGeometry) {
            subChunk = new Chunk(0xB011);
            writer.beginChunk(subChunk);
	            writer.writeString(subChunk, sanitizeName(entry.mesh.toString()));
            writer.endChunk(subChunk);
            addChildLength(track, subChunk);
        }

        KeyFrame transforms = entry.mesh.getTransforms();
        // Without an animation or key transforms, the track ends after its header chunks.
        if (anim == null || transforms == null) {
        	return;
        }

        KeyRange<Transform> anim0 = new KeyRange<>();
        KeyRange<Transform> anim1 = new KeyRange<>();
        transforms.getKeyRange(anim0, anim.start);
        transforms.getKeyRange(anim1, anim.end);

        // Runs from the key before anim.start to the key after anim.end, inclusive: a previous ID
        // of 2 and a next ID of 5 give 4 keys, 2 to 5.
        int animLength = anim1.getNextID() - anim0.getPreviousID() + 1;

        Vec3 	pos = new Vec3();
        Vec3 	scl = new Vec3();
        Quat 	qtn0 = null;
        Quat 	qtn = new Quat();
        KeyData<Transform> node;

        short flagsInterp = 0;
        short flagsInterpHermites = 0;
        short flagsInterpDone = 0;


        // MESH TRANSFORMATION LINEAR POSITION TRACK
        chunk = new Chunk(0xB020);
        writer.beginChunk(chunk);
	        writer.writeShort(chunk, flagsInterp);
	        writer.writeShort(chunk, flagsInterpHermites);
	        writer.writeShort(chunk, flagsInterpDone);
	        writer.writeShort(chunk, (short) 0); // padding
	        writer.writeShort(chunk, (short) 0);
	        writer.writeInt(chunk, animLength);
	        for (int i = 0; i < animLength; i++) {
	        	node = entry.mesh.getTransforms().getIndex(anim0.getPreviousID() + i);
	        	// Keys without a position write Vec3.ZERO; in the scale list, keys without a scale
	        	// write Vec3.ONE.
	        	Vec3 position = ((Transform) node.value).hasPosition() ? ((Transform) node.value).getPosition(pos) : Vec3.ZERO;
	            // Gives the key time's position in the time array, e.g. 0.5 in {0, 0.5, 1} gives
	            // 1; this relies on the array being in ascending order.
	            int frameIndex = Arrays.binarySearch(animArray, node.time);

	            writer.writeInt(chunk, frameIndex);
	            writer.writeShort(chunk, (short) 0); // useless
	            writer.writeFloat(chunk, position.x);
	            writer.writeFloat(chunk, position.y);
	            writer.writeFloat(chunk, position.z);
	        }
        writer.endChunk(chunk);
        addChildLength(track, chunk);


        // MESH TRANSFORMATION LINEAR SCALE TRACK
        chunk = new Chunk(0xB022);
        writer.beginChunk(chunk);
        writer.writeShort(chunk, flagsInterp);
        writer.writeShort(chunk, flagsInterpHermites);
        writer.writeShort(chunk, flagsInterpDone);
        writer.writeShort(chunk, (short) 0); // padding
        writer.writeShort(chunk, (short) 0);
        writer.writeInt(chunk, animLength);
        for (int i = 0; i < animLength; i++) {
        	node = entry.mesh.getTransforms().getIndex(anim0.getPreviousID() + i);
            Vec3 scale = ((Transform) node.value).hasScale() ? ((Transform) node.value).getScale(scl) : Vec3.ONE;
            int frameIndex = Arrays.binarySearch(animArray, node.time);

            writer.writeInt(chunk, frameIndex);
            writer.writeShort(chunk, (short) 0); // useless
            writer.writeFloat(chunk, scale.x);
            writer.writeFloat(chunk, scale.y);
            writer.writeFloat(chunk, scale.z);
        }
        writer.endChunk(chunk);
        addChildLength(track, chunk);


        // MESH TRANSFORMATION LINEAR ROTATION TRACK
        chunk = new Chunk(0xB021);
        writer.beginChunk(chunk);
	        writer.writeShort(chunk, flagsInterp);
	        writer.writeShort(chunk, flagsInterpHermites);
	        writer.writeShort(chunk, flagsInterpDone);
	        writer.writeShort(chunk, (short) 0); // padding
	        writer.writeShort(chunk, (short) 0);
	        writer.writeInt(chunk, animLength);
	        for (int i = 0; i < animLength; i++) {
	        	node = entry.mesh.getTransforms().getIndex(anim0.getPreviousID() + i);
	            // getRotation fills the shared qtn, so the value kept as the previous key has to
	            // be cloned below.
	            Quat rotation = ((Transform) node.value).hasRotation() ? ((Transform) node.value).getRotation(qtn) : new Quat();
	            int frameIndex = Arrays.binarySearch(animArray, node.time);

	            // rotations are written relative to the previous key
	            Quat delta;
	            // The first key is written as an absolute rotation and each later key as the
	            // change from the previous one; nearly identical rotations, with a distance under
	            // 1e-5, become a new Quat.
	            if (qtn0 != null) {
	            	if (rotation.distance(qtn0) < 1e-5) {
	            		delta = new Quat();
	            	} else {
	            		delta = rotation.clone().divide(rotation, qtn0);
	            	}
	            } else {
	            	delta = rotation.clone();
	            }

        		// Cloned because qtn is refilled on the next key and would otherwise change the
        		// stored previous rotation.
        		qtn0 = rotation.clone();
                Vec3 axis = new Vec3();
	            float angle = delta.getAxisAngle(axis);
	            // Angles within ±0.001 and NaN results from the conversion are replaced by the
	            // axis and angle of a new Quat.
	            if (angle < 1e-3f && angle > -1e-3f || Float.isNaN(axis.x) || Float.isNaN(axis.y) || Float.isNaN(axis.z) || Float.isNaN(angle)) {
		            angle = new Quat().getAxisAngle(axis);
	            }

	            writer.writeInt(chunk, frameIndex);
	            writer.writeShort(chunk, (short) 0); // useless
	            // The angle is written negated.
	            writer.writeFloat(chunk, -angle);
	            writer.writeFloat(chunk, axis.x);
	            writer.writeFloat(chunk, axis.y);
	            writer.writeFloat(chunk, axis.z);
	        }
        writer.endChunk(chunk);
        addChildLength(track, chunk);
    }

    /**
     * A null list, or one where every entry is top-level, gives false.
     */
    public static boolean anyMeshHasParent(Array<MeshEntry> meshEntries) {
    	if (meshEntries != null) {
    		for (MeshEntry meshEntry : meshEntries) {
				if (meshEntry.parentIndex != -1) {
					return true;
				}
			}
    	}
    	return false;
    }

    /**
     * True only when this model's animation graph has a keyframe node with a track, the model is
     * not md3, and no child model passes this same test; a null graph or node gives false.
     */
    public final boolean hasAnimatedTrack(Model model) {
    	AnimGraph animGraph = model.getAnimationContext().getAnimGraph();

        if (animGraph == null)
        	return false;

        AnimNode animNode = animGraph.getKeyFrameNode();

        if (animNode == null)
        	return false;

        if (animNode.getTrack() != null && !model.md3) {
            for (Model subModel : model.getChilds()) {
                // An animated child makes this model report false.
                if (hasAnimatedTrack(subModel))
                    return false;
            }
            return true;
        }
        return false;
    }


    /**
     * Written as the material name for geometries that lack an exact MaterialStandard.
     */
    private static String defaultName = "";

    private static String sanitizeName(String name) {
    	// "][" is replaced first so that an adjacent pair becomes one underscore: "Mesh[1][2]"
    	// becomes "Mesh_1_2_".
    	name = name.replace("][", "_");
    	name = name.replace("[", "_");
    	name = name.replace("]", "_");

        // Names longer than 10 characters are cut to their first 10.
        if (name.length() > 10) {
            name = name.substring(0, 10);
        }
        return name;
    }
};
