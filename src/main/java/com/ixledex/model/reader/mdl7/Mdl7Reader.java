/*
 * Builds a Model from an MDL7 file once the Mdl7File parser has read the whole stream. When
 * animation is requested and bones exist, a skeleton is made first, with a bind pose built from
 * bone offsets. Each object that has positions then yields materials and an indexed mesh, and with
 * a skeleton each vertex is bound to one joint. Meshes with no vertices but with bones are grouped
 * by name into animations, one frame per mesh. Every motion's keys are then combined with the
 * absolute bind-pose matrices before post-processing. isSupported checks both the extension and
 * the four-byte file id.
 */
package com.ixledex.model.reader.mdl7;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.io.ByteInputStream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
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
import com.ixledex.texture.ITexture;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;

import app.render.Mdl7File;

/**
 * Stateless reader: every call to read builds its result only from the settings and the stream
 * that settings supplies.
 */
public final class Mdl7Reader implements IModelReader
{
	// Reads the model data from the stream, into the parameter.
	// Creates the model structure.
	@Override
	public final void read(
		final Model model,
		final ModelReaderSettings settings) throws IOException
	{
		var stream = settings.stream;

		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());

		// The stream is closed in the finally block even when Mdl7File throws, so a parse failure
		// leaves no open input; all later steps use only the parsed file.
		var input = new ByteInputStream(stream);

		input.open();
		settings.fireStreamAccess_(stream);

		Mdl7File file;

		try
		{
			file = new Mdl7File(input);
		}
		finally
		{
			input.close();
		}

		// Parse the data.
		boolean skinned = false;

		{
			var v1 = new Vec3(); // Temporary vector for bind pose values.

			// A skeleton is built only when the settings ask for animation and the file has bones;
			// otherwise skinned stays false and all skin and animation work below is skipped.
			if (settings.animated && file.bones.length > 0)
			{
				// Create joints.
				var motion = new Joint[file.bones.length];

				for (int j = 0; j < motion.length; j++)
				{
					var bone = file.bones[j];

					var joint = new Joint(bone.name);
					motion[j] = joint;

					joint.setParent(bone.index);

					// Initial world transformation.
					var world = new Transform();
					// Each bind-pose joint gets a single key at time 0 holding only the bone
					// offset as position, with no rotation; v1 is reused as scratch for every
					// joint.
					world.setPosition(v1.set(bone.offsetX, bone.offsetY, bone.offsetZ));
					joint.keys.insert(0, world);
				}

				// Create bind pose.
				var bindPose = 
					new JointMotion("bind-pose", motion);

				model.skeleton = new Skeleton(bindPose);
				model.addAnimationBindPose();

				skinned = true;
			}

			// Create mesh structures and materials.
			for (var groupFaces : file.objects)
			{
				// Positions come from the normals block's vector array, and an object with none is
				// skipped entirely, so its textures produce no materials either.
				final boolean hasVertices = groupFaces.normals.normals.length > 0;
				// Skinning needs both per-vertex bone indices and a skeleton built above.
				final boolean hasSkinning = groupFaces.normals.normalIndices.length > 0 && skinned;
				final boolean hasTexCoords = groupFaces.texCoords.uvs.length > 0;

				if (!hasVertices)
					continue;

				// Create materials.
				var materials = new MaterialStandard[groupFaces.textures.length];

				for (int i = 0; i < materials.length; i++)
				{
					var textureInfo = groupFaces.textures[i];

					var material = new MaterialStandard();
					var standard = material.getSurfaceDefault();
					var textures = standard.getMapList();

					material.setName(textureInfo.name);

					// A texture path takes precedence over an embedded texture, and an entry with
					// neither gets no diffuse map.
					if (textureInfo.path != null)
					{
						// Create texture.
						var map = new Map(Map.MapType.Diffuse);
						map.setTexture(model.assets, settings.textureName(textureInfo.path));
						textures.put(map);
					}
					else if (textureInfo.texture != null)
					{
						// Use embedded texture.
						var param = model.assets.textures.getDefaultTextureParam();
						var texture = model.assets.textures.use(textureInfo.name);
						model.assets.textures.read(texture, new ITexture[]{ textureInfo.texture }, param);

						var map = new Map(Map.MapType.Diffuse);
						map.setTexture(texture);
						textures.put(map);

						// The handle obtained from use() is released once the map has been given
						// the texture.
						texture.release();
					}

					// Set surface colours.
					if (textureInfo.material != null)
					{
						standard.diffuse.set(textureInfo.material.diffuse);
						standard.ambient.set(textureInfo.material.ambient);
						standard.specular.set(textureInfo.material.specular);
						standard.emission.set(textureInfo.material.emissive);
						standard.setShininess(textureInfo.material.shininess);
						// Transparency is the inverse of diffuse alpha, e.g. alpha 0.75 gives
						// 0.25.
						standard.setTransparency(1.0f - textureInfo.material.diffuse.a);
					}

					materials[i] = material;
					model.addMaterial(material);
				}

				var data = new VertexData();

				// Vertices.
				data.positions = new Vec3Array(groupFaces.normals.normals);

				// Normals are auto generated.

				// TexCoords.
				if (hasTexCoords)
					data.texCoords = new Vec2Array(groupFaces.texCoords.uvs);

				// Skin.
				if (hasSkinning)
				{
					var vertex = new SkinVertex(1);
					vertex.weights[0] = 1.0f;

					var skin = new SkinData(data.positions.length);

					var skinIds = groupFaces.normals.normalIndices;

					for (int k = 0; k < data.positions.length; k++)
					{
						// Expects positive indices.
						vertex.ids[0] = skinIds[k] > 0 ? skinIds[k] : 0;
						skin.skinVertices.set(k, vertex);
					}

					data.skin = skin;

					groupFaces.faces.faceDescription.setSkinned(true);
				}

				var meshData = new Mesh();
				String name = groupFaces.name;
				// The counter lives on the file object, so unnamed meshes across all objects get
				// consecutive distinct numbers.
				meshData.name = name != null && name.length() > 0 ? name : "mesh-" + file.position++;

				var faceMode = settings.lighting;

				// Default resolves to SmoothAngle only when a positive smoothing angle is set;
				// otherwise it falls back to PerVertex.
				if (faceMode == LightingMode.Default)
					faceMode = settings.lightingSmoothAngle > 0.0f ? LightingMode.SmoothAngle : LightingMode.PerVertex;

				var face = new GeometryIndexed(faceMode, true);
				face.setFaces(groupFaces.faces.faceDescription);

				if (faceMode == LightingMode.SmoothAngle ||
					faceMode == LightingMode.SmoothGroupAndAngle)
				{
					face.setSmoothAngle(settings.lightingSmoothAngle);
				}

				face.fillGeometry(meshData, data);

				model.getMeshes().add(meshData);

				if (skinned)
				{
					// Read animation from mesh data.
					var motions = new HashMap<String, Array<Mdl7File.Mesh>>();

					// Separate motions.
					for (var mesh : groupFaces.meshes)
					{
						int boneCount = mesh.boneCount;

						// Only meshes with zero vertices and at least one bone carry animation
						// frames; ordinary geometry meshes are ignored here.
						if (mesh.vertexCount != 0 || boneCount <= 0)
							continue;

						String name2 = mesh.name;

						// The motion name is the text before the last space, e.g. "walk 3" becomes
						// "walk"; a space at index 0 or no space keeps the whole name.
						int position = name2.lastIndexOf(" ");
						if (position > 0)
							name2 = name2.substring(0, position);

						var instances = motions.get(name2);

						if (instances == null)
						{
							instances = new Array<Mdl7File.Mesh>();
							motions.put(name2, instances);
						}

						instances.add(mesh);
					}

					var bindPose = model.skeleton.getBindPose();

					for (var motionEntry : motions.entrySet())
					{
						String motionName = motionEntry.getKey();
						var instances = motionEntry.getValue();

						var motion = bindPose.duplicateHierarchy(motionName);

						// Fill up the animation motion keys.
						int count = instances.size();

						for (int m = 0; m < count; m++)
						{
							var mesh = instances.get(m);

							// The frame time is the mesh's position within its group, so frames
							// are keyed 0, 1, 2 in the order the meshes appear.
							float position = m;

							for (int m2 = 0; m2 < mesh.transforms.boneIndices.length; m2++)
							{
								int jointIndex = mesh.transforms.boneIndices[m2];
								var matrix = mesh.transforms.matrices[m2];
								var joint = motion.joints[jointIndex];

								var transform = new Transform();
								transform.setMatrix(matrix);
								joint.keys.insert(position, transform);
							}
						}

						// Give joints without keys their bind pose position.
						for (int m = 0; m < motion.joints.length; m++)
						{
							// Joints are matched to bones by index, so any joint that no frame
							// touched falls back to its bone offset at time 0.
							var bone = file.bones[m];
							var joint = motion.joints[m];

							if (!joint.keys.isEmpty())
								continue;

							var transform = new Transform();
							transform.setPosition(v1.set(bone.offsetX, bone.offsetY, bone.offsetZ));
							joint.keys.insert(0, transform);
						}

						// Insert animation.
						var animation = new Animation();
						animation.start = 0;
						// With 5 frames the animation runs from 0 to 4 at 24 frames per second.
						animation.end = count - 1;
						animation.speed = 24.0f;

						model.addAnimation(animation, motion);
					}
				}
			}
		}

		// Multiply the motion keys by the bind pose matrices.
		if (skinned)
		{
			var skeleton = model.skeleton;

			if (skeleton.getNumMotions() > 0)
			{
				var bindPose = skeleton.getBindPose();
				var bindPoseMatrices = Mat4x4.allocate(bindPose.joints.length);
				bindPose.getAbsoluteMatrices(bindPoseMatrices, 0);

				for (int j = 0; j < skeleton.getNumMotions(); j++)
				{
					var motion = skeleton.getMotion(j);

					// Keys are combined with each joint's absolute bind-pose matrix in absolute
					// space and then turned back to parent-relative form, so the joint and bind
					// matrix indices must line up.
					motion.relativeToAbsolute();

					for (int j2 = 0; j2 < motion.joints.length; j2++)
					{
						var joint = motion.joints[j2];

						KeyFrameTransform.multiply(
							joint.keys,
							bindPoseMatrices[j2],
							true);
					}

					motion.absoluteToRelative();
				}
			}

			skeleton.makeBindPoseMatrices();

			// When more than one animation exists the second is made current, otherwise the first.
			int motionIndex = model.getNumAnimations() > 1 ? 1 : 0;
			model.getAnimationContext().setAnimation(model.getAnimation(motionIndex));
		}

		settings.postProcess(model);
	}

	@Override
	public final boolean isSupported(final ModelReaderSettings settings)
	{
		var extension = settings.getFormatExtension();

		// The extension is checked before the stream is opened, so files with other extensions are
		// rejected without any I/O.
		if (!"mdl".equalsIgnoreCase(extension))
			return false;

		var stream = settings.stream;
		var input = new ByteInputStream(stream);

		try
		{
			input.open();

			var id = input.readString(4);

			// Any failure, such as a stream shorter than four bytes, counts as unsupported, and
			// the finally block still closes the input.
			return id.equals("MDL7");
		}
		catch (Throwable t)
		{
			return false;
		}
		finally
		{
			input.close();
		}
	}
}
