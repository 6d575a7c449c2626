/*
 * Builds a terrain mesh from an image: each pixel becomes a vertex whose height comes from channel
 * 0, on a grid scaled by the configured cell width and depth. When an octree face limit is set,
 * the grid is split into patches sized to hold about that many triangles; otherwise one patch
 * covers the whole image. Patches are created first, and if lighting is enabled their accumulated
 * normals are summed across shared borders and then normalized. The patch size and count fields
 * are shared state used by createPatch, the stitch methods and the vertex-count helpers, so read
 * must set them before any of those run.
 */
package com.ixledex.model.reader.heightmap;

import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Face;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureIO;

import java.io.IOException;

public final class HeightmapReader implements IModelReader {

	/**
	 * Scratch vectors reused by every computeFaceNormal call, so the per-face work allocates
	 * nothing.
	 */
	private final Vec3 vertexA = new Vec3();
	private final Vec3 vertexB = new Vec3();
	private final Vec3 vertexC = new Vec3();
	private final Vec3 edgeAB = new Vec3();
	private final Vec3 edgeAC = new Vec3();

	/**
	 * Patch size in grid cells along X and Z; a patch holds one more vertex than cells per axis,
	 * except the last one, which takes whatever columns or rows remain.
	 */
	private int patchWidth;
	private int patchDepth;
	/**
	 * Number of patches along X and Z, forced to at least 1 in the octree branch.
	 */
	private int patchCountX;
	private int patchCountZ;
	private boolean hasTexCoords = false;
	private boolean hasNormals = false;

	public HeightmapReader() {
	}

	@Override
	public final void read(Model dest, ModelReaderSettings settings) throws IOException {
		Stream stream = settings.stream;
		dest.name = settings.getId();
		settings.registerPath(dest.assets, stream.getLocation());

		// Texture coordinates are produced only when a texture stream is supplied, and normals
		// unless lighting is None.
		hasTexCoords = settings.textureStream != null;
		hasNormals = settings.lighting != LightingMode.None;

		ITexture image = TextureIO.get().readTexture(stream);
		if (image == null) {
			throw new IOException("Not an image: " + stream.getPath());
		}
		settings.fireStreamAccess_(stream);

		float heightmapGridWidth = settings.heightmapGridWidth;
		float heightmapGridDepth = settings.heightmapGridDepth;
		int octreeMaxFaces = settings.heightmapOctreeMaxFaces;

		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();

		if (octreeMaxFaces > 0) {
			float gridRatio = heightmapGridWidth / heightmapGridDepth;
			// A patch of w by d cells yields 2wd triangles, so setting d = w / ratio gives w =
			// sqrt(maxFaces * ratio / 2). For example, maxFaces 512 and ratio 1 give 16, so a
			// 129-pixel-wide image gets round(128 / 16) = 8 patches of 512 triangles each.
			int imageDim = (int)MathFunc.sqrt(octreeMaxFaces * gridRatio / 2F);
			patchWidth = imageDim;
			patchDepth = (int)(patchWidth / gridRatio);
			// Rounding can leave the last patch wider or narrower than the others: 130 pixels with
			// width 16 give round(129 / 16) = 8 patches, and the last starts at 112 and spans 18
			// vertices.
			patchCountX = Math.max(1, Math.round((float)(imageWidth - 1) / (float)patchWidth));
			patchCountZ = Math.max(1, Math.round((float)(imageHeight - 1) / (float)patchDepth));
		} else {
			// Without a limit, a single patch spans every pixel, with one cell fewer than pixels
			// per axis.
			patchWidth = imageWidth - 1;
			patchDepth = imageHeight - 1;
			patchCountX = 1;
			patchCountZ = 1;
		}
		GeometryData[] patches = new GeometryData[patchCountX * patchCountZ];

		// Create patches geometry
		for (int patch = 0, z = 0; z < patchCountZ; ++z) {
			for (int x = 0; x < patchCountX; ++x) {
				patches[patch++] = createPatch(image, settings, x, z);
			}
		}

		// Stitch patches normals together to obtain a seamless terrain
		if (hasNormals) {
			// Vertical seams between horizontal neighbours are summed first, then horizontal
			// seams; the normals stay unnormalized sums until the loop below.
			for (int z = 0; z < patchCountZ; ++z) {
				for (int x = 0; x < patchCountX - 1; ++x) {
					stitchPatchesX(imageWidth, imageHeight, patches, x, z);
				}
			}
			for (int z = 0; z < patchCountZ - 1; ++z) {
				for (int x = 0; x < patchCountX; ++x) {
					stitchPatchesZ(imageWidth, imageHeight, patches, x, z);
				}
			}
			for (GeometryData patch : patches) {
				Vec3Array normals = patch.getVertices().normals;
				for (int i = 0; i < normals.length; ++i) {
					normals.normalize(i);
				}
			}
		}

		// Create material and mesh
		dest.addMaterial(new MaterialStandard());
		Mesh mesh = new Mesh();
		mesh.name = "heightmap";
		for (GeometryData geometry : patches) {
			if (hasNormals) {
				Vec3Array normals = geometry.getVertices().normals;
				for (int i = 0; i < normals.length; ++i) {
					normals.normalize(i);
				}
			}
			mesh.addGeometry(geometry);
		}
		dest.getMeshes().add(mesh);
		dest.setCullBackFace(true, true);

		// Add diffuse texture to material if available
		if (hasTexCoords) {
			Map diffuseMap = new Map(Map.MapType.Diffuse);
			diffuseMap.setTexture(dest.assets, settings.textureName(settings.textureStream.getName()));
			if (settings.textureStream != null) {
				dest.assets.getTextureFinder().addFolder(settings.textureStream.getLocation());
			}
			// The diffuse map goes on the last material, which is the one added above.
			dest.getMaterial(dest.getNumMaterials() - 1).getSurfaceDefault().getMapList().put(diffuseMap);
		}
		settings.postProcess(dest);
	}

	private final GeometryData createPatch(ITexture image, ModelReaderSettings settings, int patchX, int patchZ) {
		Vec3 pos = new Vec3();
		Vec2 uv = new Vec2();
		Vec3 nrm = new Vec3();
		Face quad = new Face();

		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();

		float height = settings.heightmapHeight;
		float heightmapGridWidth = settings.heightmapGridWidth;
		float heightmapGridDepth = settings.heightmapGridDepth;

		// Neighbouring patches overlap by one column or row of vertices: patch 1 starts at offset
		// patchWidth, where patch 0's last vertex lies, so the seam vertices share positions.
		int offsetX = patchX * patchWidth;
		int offsetZ = patchZ * patchDepth;
		int sizeX = patchWidth + 1;
		int sizeZ = patchDepth + 1;
		if (patchX == patchCountX - 1) {
			sizeX = imageWidth - offsetX;
		}
		if (patchZ == patchCountZ - 1) {
			sizeZ = imageHeight - offsetZ;
		}
		VertexData vertices = new VertexData();
		int vertexCount = sizeX * sizeZ;
		vertices.positions = new Vec3Array(vertexCount);
		if (hasTexCoords) {
			vertices.texCoords = new Vec2Array(vertexCount);
		}
		if (hasNormals) {
			vertices.normals = new Vec3Array(vertexCount);
		}

		// Create patch vertices (position, texture coords)
		for (int v = 0, z = offsetZ; z < offsetZ + sizeZ; ++z) {
			for (int x = offsetX; x < offsetX + sizeX; ++x) {
				// Image rows are read bottom-up through imageHeight - 1 - z, and the channel byte
				// 0..255 is scaled so that 255 reaches heightmapHeight; for example, 128 with
				// height 10 gives about 5.02.
				pos.set(
					x * heightmapGridWidth,
					(image.getChannel(0, 0, 0, x, imageHeight - 1 - z, 0) & 0xFF) * height / 255F,
					z * heightmapGridDepth);
				vertices.positions.set(v, pos);

				if (hasTexCoords) {
					// V is flipped to match the reversed row order, so z = 0 maps to v = 1.
					uv.set((float)x / imageWidth, 1F - (float)z / imageHeight);
					vertices.texCoords.set(v, uv);
				}
				++v;
			}
		}

		// Create patch faces
		Faces faceList = new Faces(2 * (sizeX - 1) * (sizeZ - 1));
		for (int faceIndex = 0, z = 0; z < sizeZ - 1; ++z) {
			for (int x = 0; x < sizeX - 1; ++x) {
				// Vertices are row-major within the patch, so bl is sizeX further on and tr is tl
				// + 1; each cell splits into the triangles (tl, bl, tr) and (bl, br, tr), which
				// share the same winding.
				int tl = z * sizeX + x;
				int bl = tl + sizeX;
				int tr = tl + 1;
				int br = tl + 1 + sizeX;

				quad.set(tl, bl, tr);
				faceList.set(faceIndex, quad);
				++faceIndex;
				quad.set(bl, br, tr);
				faceList.set(faceIndex, quad);
				++faceIndex;

				if (hasNormals) {
					// Compute face normals
					computeFaceNormal(vertices.positions, tl, bl, tr, nrm);
					vertices.normals.add(tl, nrm);
					vertices.normals.add(bl, nrm);
					vertices.normals.add(tr, nrm);
					computeFaceNormal(vertices.positions, bl, br, tr, nrm);
					vertices.normals.add(bl, nrm);
					vertices.normals.add(br, nrm);
					vertices.normals.add(tr, nrm);
				}
			}
		}
		return new GeometryData(new FaceData(faceList, vertices), 0);
	}

	/**
	 * Adds each patch's normal to the other's along the shared column, the last column of the left
	 * patch and the first of the right, so both copies of a seam vertex end with the same sum.
	 * Both values are read before either is written, so each side adds the other's original value.
	 */
	private void stitchPatchesX(int imageWidth, int imageHeight, GeometryData[] patches, int px, int pz) {
		GeometryData patchLeft = patches[pz * patchCountX + px];
		GeometryData patchRight = patches[pz * patchCountX + (px + 1)];

		Vec3 lnormal = new Vec3();
		Vec3 rnormal = new Vec3();
		int lsizeX = getPatchVertexCountX(imageWidth, px);
		int rsizeX = getPatchVertexCountX(imageWidth, px + 1);
		int sizeZ = getPatchVertexCountZ(imageHeight, pz);

		Vec3Array lnormals = patchLeft.getVertices().normals;
		Vec3Array rnormals = patchRight.getVertices().normals;
		for (int z = 0; z < sizeZ; ++z) {
			int li = z * lsizeX + (lsizeX - 1);
			int ri = z * rsizeX;
			lnormals.get(li, lnormal);
			rnormals.get(ri, rnormal);
			lnormals.add(li, rnormal);
			rnormals.add(ri, lnormal);
		}
	}

	/**
	 * Same exchange across the shared row: the last row of the top patch and the first row of the
	 * bottom one, which have the same width because they are in the same column px.
	 */
	private void stitchPatchesZ(int imageWidth, int imageHeight, GeometryData[] patches, int px, int pz) {
		GeometryData patchTop = patches[pz * patchCountX + px];
		GeometryData patchBottom = patches[(pz + 1) * patchCountX + px];

		Vec3 tnormal = new Vec3();
		Vec3 bnormal = new Vec3();
		int sizeX = getPatchVertexCountX(imageWidth, px);
		int tsizeZ = getPatchVertexCountZ(imageHeight, pz);
		int bsizeZ = getPatchVertexCountZ(imageHeight, pz + 1);

		Vec3Array tnormals = patchTop.getVertices().normals;
		Vec3Array bnormals = patchBottom.getVertices().normals;
		for (int x = 0; x < sizeX; ++x) {
			int ti = (tsizeZ - 1) * sizeX + x;
			int bi = x;
			tnormals.get(ti, tnormal);
			bnormals.get(bi, bnormal);
			tnormals.add(ti, bnormal);
			bnormals.add(bi, tnormal);
		}
	}

	/**
	 * Repeats createPatch's vertex-count rule; if the two diverge, stitching reads and writes the
	 * wrong vertices.
	 */
	private int getPatchVertexCountX(int imageWidth, int x) {
		int offset = x * patchWidth;
		int size = patchWidth + 1;
		if (x == patchCountX - 1) {
			size = imageWidth - offset;
		}
		return size;
	}

	private int getPatchVertexCountZ(int imageHeight, int z) {
		int offset = z * patchDepth;
		int size = patchDepth + 1;
		if (z == patchCountZ - 1) {
			size = imageHeight - offset;
		}
		return size;
	}

	/**
	 * Writes into dest the normalized cross product of two edges taken from the first corner,
	 * using the scratch fields; its direction depends on the corner order the caller passes.
	 */
	private final void computeFaceNormal(Vec3Array positions, int ind1, int ind2, int ind3, Vec3 dest) {
		positions.get(ind1, vertexA);
		positions.get(ind2, vertexB);
		positions.get(ind3, vertexC);
		edgeAB.subtract(vertexA, vertexB);
		edgeAC.subtract(vertexA, vertexC);
		dest.cross(edgeAB, edgeAC);
		dest.normalize();
	}

	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		// Any stream the texture loader can read is accepted as a heightmap, whatever its
		// extension.
		return TextureIO.get().isReadSupported(settings.stream);
	}
}
