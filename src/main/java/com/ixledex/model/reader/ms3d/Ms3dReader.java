/*
 * Converts an MS3D file, parsed by Ms3dFile, into a Model with meshes, materials and optionally a
 * skeleton with one keyed animation. Key times from all joints are gathered first, and they decide
 * whether the model is treated as animated. Parents are resolved by name, a bind pose is built
 * from each joint's base transform, and keyed transforms are applied on top of that base. Vertex
 * positions and per-corner texture coordinates are shared by all groups, while each group becomes
 * its own indexed mesh with its own normals. Materials are built last, before the bind-pose
 * matrices and post-processing.
 */
package com.ixledex.model.reader.ms3d;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.io.ByteInputStream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.TreeSet;

import app.render.Ms3dFile;

// Reads the model data from the stream, into the parameter.
// Creates the model structure.

public final class Ms3dReader implements IModelReader
{
	@Override
	public final void read(
		Model model,
		final ModelReaderSettings settings) throws IOException
	{
		var stream = settings.stream;

		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());

		var input = new ByteInputStream(stream);

		input.open();
		settings.fireStreamAccess_(stream);

		Ms3dFile file;

		try
		{
			file = new Ms3dFile(input);
		}
		finally
		{
			input.close();
		}

		var lightingMode = settings.lighting;

		// Default lighting resolves to SmoothGroupAndAngle when a positive smoothing angle is set,
		// otherwise to SmoothGroup.
		if (settings.lighting == LightingMode.Default)
		{
			lightingMode = settings.lightingSmoothAngle > 0
				? LightingMode.SmoothGroupAndAngle : LightingMode.SmoothGroup;
		}

		int jointCount = file.joints.length;
		int vertexCount = file.vertices.length;
		int groupCount = file.groups.length;
		int materialCount = file.materials.length;

		var skeleton = (Skeleton)null;
		boolean animated = jointCount > 0 && settings.animated;
		TreeSet<Float> keyData = null;
		int keyDataCount = 0;

		if (animated)
		{
			// The TreeSet keeps key times sorted and distinct, e.g. joint times {0,1,2} and
			// {1,2,3} give 4 entries, with first() 0 and last() 3.
			keyData = new TreeSet<Float>();

			for (int i = 0; i < file.joints.length; i++)
			{
				var joint = file.joints[i];

				if (joint.animation == null)
					continue;

				for (var data : (Iterable<KeyData>) joint.animation)
				{
					keyData.add(data.time);
				}
			}

			keyDataCount = keyData.size();
			// A lone joint with at most one distinct key time disables animation, so no skeleton
			// or skin is built.
			animated = jointCount > 1 || keyDataCount > 1;
		}

		if (animated)
		{
			// Link parents.
			for (var joint : file.joints)
			{
				// Parents are found by a linear name search that skips the joint itself; an
				// unmatched name keeps whatever parentIndex the file gave.
				if (joint.parentName == null)
				{
					joint.parentIndex = -1;
					continue;
				}

				for (int j = 0; j < jointCount; j++)
				{
					var parent = file.joints[j];

					if (joint != parent && joint.parentName.equals(parent.name))
					{
						joint.parentIndex = j;
						break;
					}
				}
			}

			// INITIAL POSE.
			var motion = new Joint[jointCount];
			var bindPose = new JointMotion("bind-pose", motion);

			for (int i = 0; i < file.joints.length; i++)
			{
				var data = file.joints[i];

				var joint = new Joint(data.name);
				bindPose.joints[i] = joint;

				joint.setParent(data.parentIndex);

				// Cloning keeps the bind-pose keys from sharing the file's transform objects,
				// which are reused below as animation bases.
				var transform = data.transform.clone();
				joint.keys.insert(0, transform);
			}

			// KEYS.
			JointMotion motionData = null;

			if (keyDataCount > 0)
			{
				// Create motion with hierarchy.
				motionData = bindPose.duplicateHierarchy(settings.getDefaultSkinAnimName());

				for (int i = 0; i < jointCount; i++)
				{
					var data = file.joints[i];
					var baseTransform = data.transform;

					var joint = motionData.joints[i];
					joint.setParent(data.parentIndex);

					if (data.animation != null)
					{
						for (var dataVal : (Iterable<KeyData>) data.animation)
						{
							var transform = baseTransform.clone();
							// Each key combines a fresh copy of the joint's base transform with
							// the keyed transform, so keys stay relative to the base pose.
							transform.multiply(transform, (Transform) dataVal.value);
							joint.keys.insert(dataVal.time, transform);
						}
					}
					else
					{
						// Bind pose.
						var transform = baseTransform.clone();
						joint.keys.insert(0, transform);
					}
				}
			}

			// Create skeleton and bind pose.
			skeleton = new Skeleton(bindPose);
			model.skeleton = skeleton;

			model.addAnimationBindPose();

			if (keyDataCount > 0)
			{
				// Add animation.
				var animation = new Animation();
				// The animation spans the earliest to the latest key time over all joints, loops
				// at its end, and plays at the file's frame rate.
				animation.start = keyData.first();
				animation.end = keyData.last();
				animation.loop = animation.end;
				animation.speed = file.animationHeader.fps;
				model.addAnimation(animation, motionData);
			}

			// Animation.
			int animationIndex = keyDataCount > 1 ? 1 : 0;
			var baseAnimation = model.getAnimation(animationIndex);

			model.getAnimationContext().setAnimation(baseAnimation);
		}

		// Mesh.
		var nvertices = new Vec3Array(vertexCount);

		for (int i = 0; i < vertexCount; i++)
		{
			nvertices.set(i, file.vertices[i].position);
		}

		var texCoords = new Array<Vec2>(vertexCount);
		var faces = new GeometryIndexed[groupCount];

		for (int i = 0; i < groupCount; i++)
		{
			var group = file.groups[i];
			int triangleCount = group.triangleCount;

			if (triangleCount == 0)
				continue;

			// Create mesh and mesh build structure

			int materialIndex =
				group.materialIndex == 255
				? -1 : group.materialIndex;

			var smoothGroups = new GeometryIndexed.SmoothGroupHelper();
			var triangles = new int[triangleCount * 3];
			var uvTriangles = new int[triangleCount * 3];
			var smoothGroupValues = new long[triangleCount];

			for (int j = 0; j < triangleCount; j++)
			{
				var tri = file.triangles[group.triangleIndices[j]];

				// Texture coordinates are appended per triangle corner and never shared, and the
				// list continues across groups, e.g. a group's second triangle that starts at 3
				// gets uv indices 3, 4 and 5.
				int position = texCoords.size();
				texCoords.add(tri.uvs[0]);
				texCoords.add(tri.uvs[1]);
				texCoords.add(tri.uvs[2]);

				int j3 = j * 3;

				triangles[j3 + 0] = tri.indices[0];
				triangles[j3 + 1] = tri.indices[1];
				triangles[j3 + 2] = tri.indices[2];

				uvTriangles[j3 + 0] = position + 0;
				uvTriangles[j3 + 1] = position + 1;
				uvTriangles[j3 + 2] = position + 2;

				smoothGroupValues[j] = smoothGroups.addSmoothGroup(tri.smoothingGroup);
			}

			// Called after every triangle of the group has been added, on the helper that mapped
			// its smoothing groups.
			smoothGroups.verifySmoothGroups();

			var faceData = new GeometryIndexed(lightingMode, true);
			faceData.setFaces(triangles, uvTriangles, null, triangles, smoothGroupValues, materialIndex);
			faces[i] = faceData;
		}

		var data = new VertexData();

		data.positions = nvertices;

		if (!texCoords.isEmpty())
		{
			data.texCoords = new Vec2Array(texCoords.size());
			data.texCoords.setElements(texCoords);
		}

		// Normals are automatically built.

		if (animated)
		{
			// Add skin data.
			var skin = new SkinData(vertexCount);

			for (int i = 0; i < vertexCount; i++)
			{
				var vertex = file.vertices[i];
				int numWeights = 0;
				var vertexIds = vertex.boneIndices;

				for (int j = 0; j < 4; j++)
				{
					// Each vertex has four bone slots, and -1 marks an unused one.
					if (vertexIds[j] != -1)
						numWeights++;
				}

				// Fill skin vertex.
				var skinVertex = new SkinVertex(numWeights);

				for (int j = 0, num = 0; j < 4; j++)
				{
					int boneId = vertex.boneIndices[j];
					int weight = vertex.boneWeights[j];

					if (boneId != -1)
					{
						skinVertex.ids[num] = boneId;
						// Weights are stored as whole percentages, so 60 becomes 0.6.
						skinVertex.weights[num] = (float)weight / 100.0f;
						num++;
					}
				}

				skinVertex.weld();

				skin.skinVertices.set(i, skinVertex);
			}

			data.skin = skin;

			model.skeleton = skeleton;
		}

		// Now we have the face data and the geometry.
		for (int i = 0; i < groupCount; i++)
		{
			var group = file.groups[i];
			var face = faces[i];

			if (face == null)
				continue;

			var mesh = new Mesh();
			mesh.name = group.name;

			if (lightingMode == LightingMode.SmoothAngle ||
				lightingMode == LightingMode.SmoothGroupAndAngle)
			{
				face.setSmoothAngle(settings.lightingSmoothAngle);
			}

			face.fillGeometry(mesh, data);
			model.getMeshes().add(mesh);

			// Normals are rebuilt for each mesh.
			data.normals = null;
			// The built face is dropped once its mesh is filled, so each group's geometry is used
			// only once.
			faces[i] = null;
		}

		// Now materials.
		int materialIndex = 0;
		var materials = new Array<MaterialStandard>(materialCount);
		// Sizing the array up front lets materials be stored by index in file order, which matches
		// the group material indices.
		materials.setSize(materialCount);

		for (var ms3dMaterial : file.materials)
		{
			var material = new MaterialStandard(new String(ms3dMaterial.name));
			var standard = material.getSurfaceDefault();

			standard.ambient.set(ms3dMaterial.ambient);
			standard.diffuse.set(ms3dMaterial.diffuse);
			standard.specular.set(ms3dMaterial.specular);
			standard.emission.set(ms3dMaterial.emissive);
			standard.setShininess(ms3dMaterial.shininess);
			// The file value is stored as an opacity, so 0.8 gives a transparency of 0.2.
			standard.setTransparency(1 - ms3dMaterial.transparency);

			var textures = standard.getMapList();

			if (ms3dMaterial.diffuseMap != null)
			{
				var map = new Map(Map.MapType.Diffuse);
				map.setTexture(model.assets, settings.textureName(ms3dMaterial.diffuseMap));
				textures.put(map);
			}

			if (ms3dMaterial.alphaMap != null)
			{
				var map = new Map(Map.MapType.Opacity);
				map.setTexture(model.assets, settings.textureName(ms3dMaterial.alphaMap));
				textures.put(map);
			}

			materials.set(materialIndex++, material);
		}

		model.setMaterials(materials);

		// Bind-pose matrices are made only when a skeleton exists, after all meshes and materials
		// and before post-processing.
		if (animated)
			skeleton.makeBindPoseMatrices();

		settings.postProcess(model);
	}

	@Override
	public final boolean isSupported(final ModelReaderSettings settings)
	{
		var extension = settings.getFormatExtension();

		// Only the extension is checked; the file content is not looked at.
		return "ms3d".equalsIgnoreCase(extension);
	}
}
