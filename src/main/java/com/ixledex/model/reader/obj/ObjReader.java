/*
 * Parses a Wavefront OBJ text stream line by line into a Model. Positions, texture coordinates and
 * optional normals collect in shared arrays, while each face line is triangulated and filed into a
 * FaceStorage keyed by the current group name and material index. Group, smoothing group, mtllib,
 * usemtl and usemap lines only change the state that later face lines use. After the stream ends,
 * buildMeshes turns each group's storage into one Mesh over a single shared VertexData. Parse
 * state lives in instance fields, so one instance must run only one read at a time.
 */
package com.ixledex.model.reader.obj;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.GeometryIndexed.FaceIndexed;
import com.ixledex.model.reader.GeometryIndexed.FaceStorage;
import com.ixledex.model.reader.GeometryIndexed.VertexIndexed;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.Triangulation;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.StringTokenizer;

import app.render.MtlReader;

/**
 * Reads an OBJ file; uses a {@link MtlReader} internally, when the OBJ file references a
 * material library (.mtl file).
 *
 */
public final class ObjReader implements IModelReader {
	/**
	 * Positions in file order; face indices, which are 1-based in the file, are shifted to 0-based
	 * indexes into this array.
	 */
	private final Array<Vec3> vertices = new Array<Vec3>(750);
	private final Array<Vec2> texCoords = new Array<Vec2>(750);
	private final Array<Vec3> normals = new Array<Vec3>(750);

	/**
	 * Keyed by group name, so faces under a repeated "g" or "o" name merge into the same storage
	 * and later into one mesh.
	 */
	private final HashMap<String, FaceStorage> faceStorages = new HashMap<String, FaceStorage>();
	/**
	 * Scratch list reused for every face line and cleared at the start of parseFace.
	 */
	private final Array<VertexIndexed> faceVertices = new Array<VertexIndexed>();

	private ModelReaderSettings settings;
	private LightingMode lightingMode;
	private String groupName;
	/**
	 * Smoothing group given to each new face; parse resets it to 1, so faces before any "s" line
	 * fall in group 1.
	 */
	private long smoothGroup;
	/**
	 * Open only while read runs; the finally block sets it back to null.
	 */
	private BufferedReader reader = null;

	@Override
	public final void read (Model model, ModelReaderSettings settings) throws IOException {
		Stream stream = settings.stream;
		this.settings = settings;
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());

		// The default group is the model id without its extension, e.g. "chair.obj" gives "chair";
		// with no dot, lastIndexOf returns -1, substring throws, and the full id is kept.
		groupName = model.name;
		try {
			groupName = groupName.substring(0, groupName.lastIndexOf("."));
		} catch (IndexOutOfBoundsException ex) {}

		reader = new BufferedReader(new InputStreamReader(stream.open()));
		settings.fireStreamAccess_(stream);

		// The finally block closes the stream and empties all per-file arrays even when parsing
		// throws, so no data carries over into the next read; postProcess runs only after a
		// successful parse.
		try {
			parse(settings, model);
		} finally {
			stream.close();
			reader = null;
			vertices.clear();
			texCoords.clear();
			normals.clear();
			faceStorages.clear();
			faceVertices.clear();
		}

		settings.postProcess(model);
	}

	private final void parse (ModelReaderSettings settings, Model model) throws IOException {
		String line;

		smoothGroup = 1;
		int materialId = -1;
		lightingMode = settings.lighting;
		// Default lighting is resolved from the smooth angle, e.g. an angle of 45 gives
		// SmoothGroupAndAngle and an angle of 0 gives SmoothGroup.
		if (lightingMode == LightingMode.Default) {
			if (settings.lightingSmoothAngle > 0)
				lightingMode = LightingMode.SmoothGroupAndAngle;
			else
				lightingMode = LightingMode.SmoothGroup;
		}
		// Under other lighting modes "s" lines are skipped, so every face keeps smoothing group 1.
		final boolean smoothGroups = lightingMode == LightingMode.SmoothGroupAndAngle
			|| lightingMode == LightingMode.SmoothGroup;

		while ((line = reader.readLine()) != null) {
			// Catches "v", "vt" and "vn"; any other keyword starting with "v" is ignored, and
			// continue keeps it from reaching the later checks.
			if (line.startsWith("v")) {
				StringTokenizer st = new StringTokenizer(line);
				String e = st.nextToken();

				if (e.equals("v")) {
					vertices.add(new Vec3(
						ParserUtils.parseFloat(st.nextToken()),
						ParserUtils.parseFloat(st.nextToken()),
						ParserUtils.parseFloat(st.nextToken())));

				} else if (e.equals("vt")) {
					texCoords.add(new Vec2(
						ParserUtils.parseFloat(st.nextToken()),
						ParserUtils.parseFloat(st.nextToken())));

				} else if (this.settings.options.isReaderObjNormals() && e.equals("vn")) {
					normals.add(new Vec3(
						ParserUtils.parseFloat(st.nextToken()),
						ParserUtils.parseFloat(st.nextToken()),
						ParserUtils.parseFloat(st.nextToken())));
				}

				continue;
			}

			if (line.startsWith("f")) {
				if (groupName == null)
					throw new IOException("Error #286");

				// Storage is created lazily for the current group, and the face goes to the list
				// for the current material, -1 when no usemtl line has matched.
				FaceStorage faceStorage = faceStorages.get(groupName);
				if (faceStorage == null) {
					faceStorage = new FaceStorage();
					faceStorages.put(groupName, faceStorage);
				}
				parseFace(line, faceStorage, faceStorage.getStorage(materialId));
				continue;
			}

			// Both "g" and "o" set the current group; only the first name is used, and a bare "g"
			// keeps the previous group.
			if (line.startsWith("g") || line.startsWith("o")) {
				StringTokenizer st = new StringTokenizer(line);
				st.nextToken();
				if (st.hasMoreTokens()) {
					groupName = st.nextToken();
				}
				continue;
			}

			// Both "s off" and "s 0" give group 0; any other value is parsed as a long.
			if (line.startsWith("s")) {
				if (smoothGroups) {
					StringTokenizer st = new StringTokenizer(line);
					st.nextToken();
					if (st.hasMoreTokens()) {
						String s = st.nextToken();
						if (s.equals("off")) smoothGroup = 0L;
						else smoothGroup = ParserUtils.parseLong(s);
						if (smoothGroup == 0) smoothGroup = 0L;
					}
				}
				continue;
			}

			if (line.startsWith("mtllib")) {
				StringTokenizer st = new StringTokenizer(line);
				st.nextToken();
				// An empty delimiter set returns the rest of the line, so library names containing
				// spaces stay whole after trim.
				String mtlLibName = st.nextToken("").trim();
				// Absolute paths, drive or colon names and paths climbing above the OBJ's folder
				// are logged and skipped.
				if (!isRelativeInsideBase(mtlLibName)) {
					Log.printf("Invalid mtllib [%s]", mtlLibName);
					continue;
				}
				// Resolved against the OBJ's location; any failure while loading the library is
				// logged and parsing continues without those materials.
				Stream mtlLib = new Stream(settings.stream.getLocation(), mtlLibName);
				try {
					MtlReader mtlReader = new MtlReader();
					mtlReader.settings = settings;
					BufferedReader mtlInput = new BufferedReader(new InputStreamReader(mtlLib.open()));
					try {
						settings.fireStreamAccess_(mtlLib);
						mtlReader.read(model, mtlInput);
					} finally {
						mtlLib.close();
					}
				} catch (Exception ex) {
					Log.printStack(ex);
				}
				continue;
			}

			if (line.startsWith("usemtl")) {
				// Reset first so an unknown or missing name leaves faces with no material; the
				// search is linear and the first name match wins.
				materialId = -1;
				StringTokenizer st = new StringTokenizer(line);
				st.nextToken();
				if (st.hasMoreTokens()) {
					String matName = st.nextToken();
					for (int i = 0; i < model.getNumMaterials(); i++) {
						MaterialStandard mat = model.getMaterial(i);
						if (mat.getName().equals(matName)) {
							materialId = i;
							break;
						}
					}
				}
				continue;
			}

			// Needs a selected material; "off" or "(null)" only logs when a diffuse map exists and
			// leaves the material unchanged.
			if (line.startsWith("usemap") && materialId != -1) {
				MaterialStandard mat = model.getMaterial(materialId);
				if (mat != null) {
					SurfaceStandard surface = mat.getSurfaceDefault();

					StringTokenizer st = new StringTokenizer(line);
					st.nextToken();

					String name = st.nextToken();
					if (name.equals("off") || name.equals("(null)")) {
						Map map = surface.getMapList().get(Map.MapType.Diffuse);
						if (map != null) {
							Log.printf("Error #185 [mat=%s, map=%s]", mat.getName(), map.getTextureName());
						}
						continue;
					}

					// A different texture name makes a clone with the new diffuse map; if an equal
					// material already exists its index is reused and the clone's assets are
					// released, otherwise the clone is appended. Example: with 5 materials and
					// "usemap b.png" on a material using a.png, the clone becomes index 5 for
					// later faces.
					Map map = surface.getMapList().get(Map.MapType.Diffuse);
					if (map == null || !map.getTextureName().equals(name)) {
						map = new Map(Map.MapType.Diffuse);
						map.setTexture(model.assets, settings.textureName(name));

						MaterialStandard clone = mat.clone();
						clone.getSurfaceDefault().getMapList().put(map);
						materialId = model.indexOfMaterial(clone);
						if (materialId < 0) {
							materialId = model.getNumMaterials();
							model.addMaterial(clone);
						} else {
							clone.unreferenceAssets();
						}
					}
				}
				continue;
			}
		}

		// Convert the data from the FaceStorage into Model data
		buildMeshes(model);
	}

	/**
	 * Tracks folder depth: ".." lowers it, "." and empty parts are skipped, other parts raise it.
	 * Example: "m/../x.mtl" goes 1, 0, 1 and passes; "../x.mtl" drops to -1 and fails.
	 */
	private static boolean isRelativeInsideBase (String name) {
		if (name.isEmpty() || name.startsWith("/") || name.startsWith("\\") || name.indexOf(':') != -1) return false;
		int depth = 0;
		for (String part : name.split("[/\\\\]")) {
			if (part.equals("..")) {
				if (--depth < 0) return false;
			} else if (!part.isEmpty() && !part.equals(".")) {
				depth++;
			}
		}
		return true;
	}

	private final void parseFace (String line, FaceStorage faceStorage, Array<FaceIndexed> faces) {
		final StringTokenizer st = new StringTokenizer(line);
		st.nextToken(); // f
		final boolean hasNormals = settings.options.isReaderObjNormals();

		faceVertices.clear();
		// The "//" check applies to the whole line: with it, "3//5" splits into 3 and 5, tex stays
		// -1 and normal becomes 4 when normals are enabled; without it, "3/7/5" gives vertex 2,
		// tex 6, normal 4.
		if (line.contains("/")) {
			boolean noslashes = line.indexOf("//") == -1;
			while (st.hasMoreTokens()) {
				int vertex = -1, tex = -1, normal = -1;
				StringTokenizer tk = new StringTokenizer(st.nextToken(), " /");
				vertex = ParserUtils.parseInt(tk.nextToken()) - 1;
				if (noslashes && tk.hasMoreTokens()) {
					tex = ParserUtils.parseInt(tk.nextToken()) - 1;
				}
				if (hasNormals && tk.hasMoreTokens()){
					normal = ParserUtils.parseInt(tk.nextToken()) - 1;
				}
				VertexIndexed vertexIndexed = new VertexIndexed(vertex, tex, -1, normal, -1, -1);
				faceVertices.add(vertexIndexed);
			}
		} else {
			// Plain "f 1 2 3" gives position indices 0, 1, 2 with no texture or normal.
			while (st.hasMoreTokens()) {
				int vertex = ParserUtils.parseInt(st.nextToken()) - 1;
				VertexIndexed vertexIndexed = new VertexIndexed(vertex, -1, -1, -1, -1, -1);
				faceVertices.add(vertexIndexed);
			}
		}

		VertexIndexed[] vertexArray = new VertexIndexed[faceVertices.size()];
		faceVertices.toArray(vertexArray);
		FaceIndexed[] faceArray = Triangulation.triangulate(vertexArray, vertices);
		for (FaceIndexed face : faceArray) {
			// With multiple smooth groups enabled the value is stored on the face as is; otherwise
			// it is cast to int and registered with the storage.
			if (settings.options.isReaderObjMultipleSmoothGroups()) {
				face.setSmoothGroups(smoothGroup);
			} else {
				faceStorage.addSmoothGroup(face, (int)smoothGroup);
			}
			faces.add(face);
		}
	}

	private final void buildMeshes (Model model) {
		final VertexData data = new VertexData();

		if (!vertices.isEmpty()) {
			data.positions = new Vec3Array(vertices.size());
			data.positions.setElements(vertices);
			vertices.clear();
		}

		// Shared data between all meshes for the current model
		if (data.positions == null) return;
		if (!texCoords.isEmpty()) {
			data.texCoords = new Vec2Array(texCoords.size());
			data.texCoords.setElements(texCoords);
			texCoords.clear();
		}
		Vec3Array normalsArray = null;
		if (!normals.isEmpty()) {
			normalsArray = new Vec3Array(normals.size());
			normalsArray.setElements(normals);
			normals.clear();
			data.normals = normalsArray;
		}

		// per mesh/smooth group data
		final Iterator<Entry<String, FaceStorage>> iterator = faceStorages.entrySet().iterator();
		while (iterator.hasNext()) {
			final Entry<String, FaceStorage> entry = iterator.next();
			// Removing each entry as it is read leaves faceStorages empty once every mesh is
			// built.
			iterator.remove();
			String key = entry.getKey();
			FaceStorage value = entry.getValue();

			// Create the mesh:
			Mesh mesh = new Mesh();
			mesh.name = key;
			GeometryIndexed geometry = new GeometryIndexed(lightingMode, true);
			geometry.setFaces(value);

			// The smooth angle is passed only in the two modes that use an angle.
			if (lightingMode == LightingMode.SmoothAngle || lightingMode == LightingMode.SmoothGroupAndAngle)
				geometry.setSmoothAngle(settings.lightingSmoothAngle);

			// Fill the geometry, building surfaces :
			geometry.fillGeometry(mesh, data);
			model.getMeshes().add(mesh);

			// Restores the file's normals so each mesh starts from them whatever fillGeometry left
			// in the field.
			data.normals = normalsArray;
		}
	}

	@Override
	public final boolean isSupported (ModelReaderSettings parameters) {
		// Matches the extension case-insensitively, so "OBJ" and "obj" both pass.
		return "obj".equalsIgnoreCase(parameters.getFormatExtension());
	}
}
