/*
 * Parses a 3ds chunk tree from the shared ChunkReader into a Model: materials, triangle meshes
 * and, through the optional extra-asset callbacks, lights and cameras. Each reader method loops
 * over the sub-chunks of its parent, switches on the tag, and calls advanceChunk so the parent's
 * position tracks what has been consumed; unknown tags are skipped byte by byte. The editor pass
 * and the keyframer pass share one Mesh-to-NodeInfo map that holds each mesh's inverted matrix,
 * pivot and parent node index. The keyframer pass then attaches meshes to their parents and, when
 * animation is enabled, bakes matrices and pivots into vertices; otherwise it drops empty dummy
 * nodes.
 */
package app.render;

import com.ixledex.animation.Animation;
import com.ixledex.io.log.Log;
import com.ixledex.light.Light;
import com.ixledex.material.Map;
import com.ixledex.material.Map.MapType;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color3;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.Vec4;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.IExtraAsset;
import com.ixledex.model.reader.KeyFramer;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.util.Array;

import app.render.ChunkReader.Chunk;

import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Reader for 3ds model file format.
 */
public final class Model3dsReader 
{
	// chunk mesh id tags
	private static final int VERSION = 2;
	/**
	 * These tags select the encoding readColor decodes: COLOR and LIN_COLOR_F hold three floats,
	 * while GAMMA_COLOR_B and LIN_COLOR_B hold three unsigned bytes.
	 */
	private static final int COLOR = 0x0010;
	private static final int LIN_COLOR_F = 0x0013;
	private static final int LIN_COLOR_B = 0x0012;
	private static final int GAMMA_COLOR_B = 0x0011;

	/**
	 * readPercentage reads PERCENTAGE_I as an unsigned short divided by 100, and PERCENTAGE_F as a
	 * raw float.
	 */
	private static final int PERCENTAGE_I = 0x0030;
	private static final int PERCENTAGE_F = 0x0031;

	private static final int AMBIENT_LIGHT = 0x2100;

	private static final int EDIT_TAG = 0x3D3D;
	private static final int TARGET_CAMERA = 0x4700;

	private static final int NAMED_OBJECT = 0x4000;
	private static final int N_TRI_MESH = 0x4100;
	private static final int VERTICES_LIST = 0x4110;
	private static final int FACES_SMOOTH_GROUPS = 0x4150;
	private static final int FACES_DESCRIPTION = 0x4120;
	private static final int FACES_MATERIAL = 0x4130;
	private static final int MAPPING_COORDS_LIST = 0x4140;
	private static final int TRANSFORMATION_MATRIX = 0x4160;

	private static final int N_DIRECT_LIGHT = 0x4600;

	private static final int SPOTLIGHT = 0x4610;

	private static final int MAT_ENTRY = 0xAFFF;
	private static final int MAT_NAME = 0xA000;
	private static final int MAT_AMBIENT = 0xA010;
	private static final int MAT_DIFFUSE = 0xA020;
	private static final int MAT_SPECULAR = 0xA030;
	private static final int MAT_SHININESS = 0xA040;

	private static final int MAT_SHININESS2 = 0xA041;
	private static final int MAT_TRANSPARENCY = 0xA050;
	private static final int MAT_TEXMAP1 = 0xA200;
	private static final int MAT_SPECMAP = 0xA204;
	private static final int MAT_TEXMAP2 = 0xA33A;
	private static final int MAT_OPACMAP = 0xA210;
	private static final int MAT_REFLMAP = 0xA220;
	private static final int MAT_BUMPMAP = 0xA230;

	private static final int MAT_MAPNAME = 0xA300;
	private static final int MAT_MAP_USCALE = 0xA356;
	private static final int MAT_MAP_VSCALE = 0xA354;
	private static final int MAT_MAP_UOFFSET = 0xA358;
	private static final int MAT_MAP_VOFFSET = 0xA35A;

	private static final int KFDATA = 0xB000;
	private static final int KFSEG = 0xB008;
	private static final int OBJECT_NODE_TAG = 0xB002;
	/**
	 * The position, rotation and scale tracks use this tag, this tag + 1 and this tag + 2, and
	 * readObjectNode matches them in that order.
	 */
	private static final int POS_ROT_SCL_TRACK_TAG = 0xB020;

	private static final int MESH_NAME = 0xB010;
	private static final int PIVOT = 0xB013;
	private static final int NODE_ID = 0xB030;
	private static final int INSTANCE_NAME = 0xB011;

	/**
	 * With animated set, vertex positions keep file axes, keyframe tracks become mesh transforms
	 * and matrices are baked into vertices; without it, swapAxisOnRead may convert positions and
	 * childless empty meshes are removed.
	 */
	private final boolean animated;
	private final boolean swapAxisOnRead;
	private final ModelReaderSettings settings;
	private final IExtraAsset extraAsset;
	/**
	 * Must be assigned before readChunks runs. Every read method pulls bytes from this one reader,
	 * so its stream position is the single parse cursor.
	 */
	public ChunkReader chunkStream;

	public Model3dsReader(ModelReaderSettings settings)
	{
		this.settings = settings;
		this.animated = settings.animated;
		this.extraAsset = settings.extraAsset;
		this.swapAxisOnRead = settings.options.isReader3dsSwapPosition();
	}

	/**
	 * Main 3ds chunks reader.
	 */
	public final void readChunks(final Model model, final Chunk currentChunk) throws IOException
	{
		Chunk subChunk;
		// Filled by the editor pass (matrices) and the keyframer pass (pivots, parent indices),
		// then consumed when hierarchy is linked and transforms are baked.
		final HashMap<Mesh, NodeInfo> nodesMap = new HashMap<Mesh, NodeInfo>();
		// Ends only when advanceChunk has credited sub-chunks up to the parent's size, so every
		// branch must leave its sub-chunk fully consumed.
		while (currentChunk.position < currentChunk.size)
		{
			switch ((subChunk = chunkStream.readChunk()).tag)
			{
				case EDIT_TAG:
					readEditorChunks(model, subChunk, nodesMap);
					break;

				case KFDATA:
					// Meshes are looked up by name here, so only meshes already created by an
					// earlier EDIT_TAG chunk can be matched.
					readKeyframer(model, subChunk, nodesMap);
					skipChunk(subChunk);
					break;

				case VERSION: // Version of file
				{
					final int version = chunkStream.readInt(subChunk);
					if (version > 3)
					{
					}
				}
					break;

				case AMBIENT_LIGHT: // Color chunk
				{
					final Color3 color = new Color3();
					// readColor consumes this chunk, including anything after the first color
					// sub-chunk; the decoded color is kept only in this local.
					readColor(subChunk, color);
					break;
				}

				default:
					skipChunk(subChunk);
			}
			advanceChunk(currentChunk, subChunk);
		}
	}

	/*_________
	 _|        |___________________________________________________________
	 | Reading  |	Editor
	 |__________|___________________________________________________________*/

	private void readEditorChunks(final Model model, final Chunk currentEditor, final HashMap<Mesh, NodeInfo> nodesMap) throws IOException
	{
		Chunk subChunk;
		while (currentEditor.position < currentEditor.size)
		{
			switch ((subChunk = chunkStream.readChunk()).tag)
			{
				case NAMED_OBJECT:
					final String name = chunkStream.readString(subChunk);
					readNamedObject(model, name, subChunk, nodesMap);
					break;

				case MAT_ENTRY:

					// The material is added to the model before its fields are read, so the map
					// lookups in readMap and later face lookups by name see it.
					final MaterialStandard material = new MaterialStandard();
					model.addMaterial(material);

					final SurfaceStandard profile = material.getSurfaceDefault();
					// Specular strength factor; it stays 1.0 when no MAT_SHININESS2 chunk appears,
					// which leaves specular unchanged at the end.
					float shiness = 1.0f;

					while (subChunk.position < subChunk.size)
					{
						final Chunk current;
						switch ((current = chunkStream.readChunk()).tag)
						{
							case MAT_NAME: // Check for the material name
								material.setName(ModelReaderSettings.materialName(chunkStream.readString(current)));
								break;

							case MAT_AMBIENT: // Check for the mat ambient
								readColor(current, profile.ambient);
								break;

							case MAT_DIFFUSE: // Read a diffuse color
							{
								final Color3 diffuse = new Color3();
								readColor(current, diffuse);
								profile.diffuse.set(diffuse);
								break;
							}

							case MAT_SPECULAR: // Read a specular color
								readColor(current, profile.specular);
								break;

							case MAT_TEXMAP1: // 3DS 4, texture map 1
								readMap(current, model, material, MapType.Diffuse);
								break;

							case MAT_SPECMAP: // specular map
								readMap(current, model, material, MapType.Specular);
								break;

							case MAT_BUMPMAP: // 3DS 5, bump map
								final Map map;
								if ((map = readMap(current, model, material, MapType.Height)) != null)
								{
									// A bump map also yields a normal map: a clone retyped as
									// Normal whose texture name gets "#DOT3#" appended before
									// settings.textureName resolves it.
									Map normalMap = map.clone();
									normalMap.type = MapType.Normal;
									normalMap.setTexture(model.assets, settings.textureName(normalMap.getTextureName() + "#DOT3#"));
									profile.getMapList().put(normalMap);
								}
								break;

							case MAT_REFLMAP: // 3DS 6, reflection map
								readMap(current, model, material, MapType.Reflect);
								break;

							case MAT_TEXMAP2:
								readMap(current, model, material, MapType.Diffuse2);
								break;

							case MAT_OPACMAP: // 3DS 7, opacity map
								readMap(current, model, material, MapType.Opacity);
								break;

							// The percentage becomes 2^(p*100/8): an integer percentage of 80
							// reads as 0.8, giving 2^10 = 1024, and 0 gives 1.
							case MAT_SHININESS:
								// shininess is stored on a log2 scale
								profile.setShininess(MathFunc.exp((float) (readPercentage(current) * 100.0f * Math.log(2.0) / 8.0)));
								break;

							//shininess strength
							case MAT_SHININESS2:
								shiness = readPercentage(current);
								break;

							case MAT_TRANSPARENCY:
								profile.setTransparency(readPercentage(current));
								break;

							default:
								skipChunk(current);
								break;
						}
						advanceChunk(subChunk, current);
					}

					// Scales specular by the strength factor and clamps each channel to [0,1]; for
					// example, 0.6 with a strength of 0.5 gives 0.3.
					profile.specular.multiply(profile.specular, shiness).clamp(0.0f, 1.0f);
					break;

				default:
					skipChunk(subChunk);
			}
			advanceChunk(currentEditor, subChunk);
		}
	}

	private void readNamedObject(final Model model, final String objectName, final Chunk currentObj, final HashMap<Mesh, NodeInfo> nodesMap) throws IOException
	{
		Chunk subChunk;
		while (currentObj.position < currentObj.size)
		{
			switch ((subChunk = chunkStream.readChunk()).tag)
			{
				case N_TRI_MESH:
				{
					// create New Mesh
					Mesh node = new Mesh();
					node.name = objectName;

					LightingMode lighting = settings.lighting;
					// Default lighting resolves to SmoothGroupAndAngle when a positive smoothing
					// angle is configured, otherwise to SmoothGroup.
					if (lighting == LightingMode.Default)
					{
						lighting = settings.lightingSmoothAngle > 0 ? LightingMode.SmoothGroupAndAngle : LightingMode.SmoothGroup;
					}
					final GeometryIndexed builder = new GeometryIndexed(lighting, true, false);
					final VertexData mesh = new VertexData();

					while (subChunk.position < subChunk.size)
					{
						final Chunk current;
						switch ((current = chunkStream.readChunk()).tag)
						{
							case VERTICES_LIST:
							{
								// The vertex count is an unsigned short, so a mesh holds at most
								// 65535 vertices, each read as three floats.
								int nverts = chunkStream.readUShort(current);
								float[] data = new float[nverts * 3];
								chunkStream.readFloats(current, data);
								mesh.positions = new Vec3Array(data);

								// The axis swap is applied only to non-animated models, because
								// animated ones get their baked matrices in file axes.
								if (!animated && swapAxisOnRead)
								{
									mesh.positions.swapAxis();
								}
								// Consumes any bytes left after the float array so advanceChunk
								// credits the whole chunk.
								skipChunk(current);
								break;
							}

							case MAPPING_COORDS_LIST:
							{
								int nverts = chunkStream.readUShort(current);
								float[] data = new float[nverts * 2];
								chunkStream.readFloats(current, data);
								mesh.texCoords = new Vec2Array(data);
								skipChunk(current);
								break;
							}

							case TRANSFORMATION_MATRIX:
							{
								final Mat4x4 mat = new Mat4x4();
								// The file stores a 4x3 matrix row by row; the fourth column is
								// filled with 0 and m[15] set to 1 to make an affine 4x4.
								for (int row = 0; row < 4; row++)
								{
									mat.m[4 * row + 0] = chunkStream.readFloat(current);
									mat.m[4 * row + 1] = chunkStream.readFloat(current);
									mat.m[4 * row + 2] = chunkStream.readFloat(current);
									mat.m[4 * row + 3] = 0.0f;
								}
								mat.m[15] = 1.0f;
								// Inverted in place, then stored in the node map; transformMesh
								// later multiplies positions by this inverse when animation is
								// enabled.
								mat.inverse(mat);
								NodeInfo.setMatrix(nodesMap, node, mat);
								break;
							}

							case FACES_DESCRIPTION:
							{
								// Each face is three unsigned-short vertex indices followed by one
								// flags value that is read and discarded.
								final int nfaces = chunkStream.readUShort(current);
								final int[] indices = new int[nfaces * 3];

								for (int i = 0; i < nfaces; i++)
								{
									for (int j = 0; j < 3; j++)
									{
										indices[i * 3 + j] = chunkStream.readUShort(current);
									}
									chunkStream.readUShort(current); // edge flags
								}

								final HashMap<Integer, int[]> facesListMap = new HashMap<Integer, int[]>();
								// Stays null when the face chunk has no smoothing-group sub-chunk;
								// otherwise it holds one value per face.
								long[] smooth = null;

								while (current.position < current.size)
								{
									final Chunk current2;
									switch ((current2 = chunkStream.readChunk()).tag)
									{
										case FACES_MATERIAL:
										{
											// The material name is resolved to an index in the
											// model's material list, which is the key of this face
											// list.
											final int index = Utils.getMaterialIndex(model, chunkStream.readString(current2));
											final int nfacemat = chunkStream.readUShort(current2);
											if (nfacemat > 0)
											{
												final int[] textureFaces = new int[nfacemat];
												chunkStream.readUShorts(current2, textureFaces);
												for (int face : textureFaces)
												{
													// Rejects any face number outside 0..nfaces-1, so
													// the orphan bitmask below can index by face number.
													if (face < 0 || face >= nfaces)
													{
														throw new IOException("Invalid face index " + face + " in material face list (faces: " + nfaces + ")");
													}
												}
												// A second list for the same material index replaces
												// the earlier one in the map.
												facesListMap.put(index, textureFaces);
											}
											skipChunk(current2);
											break;
										}

										case FACES_SMOOTH_GROUPS:
											smooth = new long[nfaces];
											chunkStream.readInts(current2, smooth);
											skipChunk(current2);
											break;

										default:
											skipChunk(current2);
											break;
									}
									advanceChunk(current, current2);
								}

								// merge orphaned faces
								int orphaned = nfaces;
								// Faces not named by any material list are gathered under key -1;
								// for example, 10 faces with one list of 6 leave 4 orphans.
								for (java.util.Map.Entry<Integer, int[]> entry : facesListMap.entrySet())
								{
									orphaned -= entry.getValue().length;
								}
								if (orphaned > 0)
								{
									// Marks every listed face; unmarked faces are the orphans.
									final boolean[] orphanedBitmask = new boolean[nfaces];
									for (java.util.Map.Entry<Integer, int[]> entry : facesListMap.entrySet())
									{
										for (int index : entry.getValue())
										{
											orphanedBitmask[index] = true;
										}
									}

									final int[] orphanedFaces = new int[orphaned];
									int index = 0;
									// The index guard stops filling once the array is full, since
									// the count subtracted list lengths and a face listed twice is
									// counted twice.
									for (int i = 0; i < nfaces && index < orphanedFaces.length; i++)
									{
										if (!orphanedBitmask[i])
										{
											orphanedFaces[index++] = i;
										}
									}
									facesListMap.put(-1, orphanedFaces);
								}

								// The same index array serves for both positions and texture
								// coordinates, since 3ds keeps one UV per vertex.
								builder.setFaces(indices, indices, null, smooth, facesListMap);

								skipChunk(current);
								break;
							}

							default:
								skipChunk(current);
								break;
						}
						advanceChunk(subChunk, current);
					}

					// The smoothing angle matters only for the angle-based modes, so it is passed
					// on only for those.
					if (lighting == LightingMode.SmoothAngle || lighting == LightingMode.SmoothGroupAndAngle)
					{
						builder.setSmoothAngle(settings.lightingSmoothAngle);
					}
					// Builds the geometry only after all sub-chunks are read, because faces,
					// positions and UVs may arrive in any order.
					builder.fillGeometry(node, mesh);

					model.getMeshes().add(node);
					break;
				}

				case N_DIRECT_LIGHT:
				{
					// Without an extra-asset sink the light is not decoded at all; skipChunk below
					// consumes its bytes either way.
					if (extraAsset != null)
					{
						final Light light = new Light();
						final Vec3 posistion = new Vec3(chunkStream.readFloat(subChunk), chunkStream.readFloat(subChunk), chunkStream.readFloat(subChunk));
						if (swapAxisOnRead)
						{
							convertAxis(posistion);
						}
						// w = 1 marks a positional light; readLight later derives the spot
						// direction from this position.
						light.setPositionOrDirection(new Vec4(posistion, 1));

						// Parse for color/light information and create light object
						readLight(subChunk, light);

						// Errors from the callback are logged and parsing continues, so a failing
						// listener does not abort the model load.
						try
						{
							extraAsset.onReadLight(objectName, light);
						}
						catch (Throwable e)
						{
							Log.printStack(e);
						}
					}
					skipChunk(subChunk);
					break;
				}

				case TARGET_CAMERA:
					if (extraAsset != null)
					{
						// The camera chunk holds position, target, then two more floats; the
						// swapped or unswapped axis choice also sets the up vector below.
						final Vec3 posistion = new Vec3(chunkStream.readFloat(subChunk), chunkStream.readFloat(subChunk), chunkStream.readFloat(subChunk));
						final Vec3 target = new Vec3(chunkStream.readFloat(subChunk), chunkStream.readFloat(subChunk), chunkStream.readFloat(subChunk));
						if (swapAxisOnRead)
						{
							convertAxis(posistion);
							convertAxis(target);
						}

						float bankAngle = chunkStream.readFloat(subChunk);
						float focus = chunkStream.readFloat(subChunk);

						Mat4x4 matrix = new Mat4x4();
						// Up is Z in file axes and Y after convertAxis, matching whichever space
						// position and target are in.
						if (!swapAxisOnRead)
						{
							matrix.lookAt(posistion, target, Vec3.AXIS_Z);
						}
						else
						{
							matrix.lookAt(posistion, target, Vec3.AXIS_Y);
						}

						Quat rot = new Quat();
						// Only the rotation of the look-at matrix is kept; the position is set
						// separately on the Transform.
						matrix.getLookAtRotation(rot);

						// now we have target & up vector, create camera

						Transform transform = new Transform();
						transform.setPosition(posistion);
						transform.setRotation(rot);

						try
						{
							extraAsset.onReadCamera(objectName, transform);
						}
						catch (Throwable e)
						{
							Log.printStack(e);
						}
					}
					skipChunk(subChunk);
					break;

				default:
					skipChunk(subChunk);
			}
			advanceChunk(currentObj, subChunk);
		}
	}

	/**
	 * Read lighting information.
	 */
	private final void readLight(final Chunk parent, final Light light) throws IOException
	{
		Chunk sub;
		while (parent.position < parent.size)
		{
			switch ((sub = chunkStream.readChunk()).tag)
			{
				case COLOR:
				{
					// One color sets the ambient, diffuse and specular terms alike.
					Color3 color = new Color3(chunkStream.readFloat(sub), chunkStream.readFloat(sub), chunkStream.readFloat(sub));
					light.setAmbient(color);
					light.setDiffuse(color);
					light.setSpecular(color);
					break;
				}

				case SPOTLIGHT:
				{
					Vec3 spotDirection = new Vec3(chunkStream.readFloat(sub), chunkStream.readFloat(sub), chunkStream.readFloat(sub));
					if (swapAxisOnRead)
					{
						convertAxis(spotDirection);
					}
					// The stored value is a point; subtracting the light's position turns it into
					// a direction vector.
					spotDirection.subtract(new Vec3().set(light.getPositionOrDirection()));
					light.setSpotDirection(spotDirection);
					
					// The cutoff is the mean of the next two floats; for example, 30 and 40 give
					// 35.
					float spotAngle = (chunkStream.readFloat(sub) + chunkStream.readFloat(sub)) / 2;
					light.setSpotCutoff(spotAngle);
				}

				// The SPOTLIGHT case also reaches here, and skipChunk consumes whatever the
				// spotlight chunk still holds.
				default:
					skipChunk(sub);
					break;
			}
			advanceChunk(parent, sub);
		}
	}

	/**
	 * Read texture map information.
	 */
	private Map readMap(final Chunk parent, final Model model, final MaterialStandard material, final MapType type) throws IOException
	{
		Chunk sub;
		// The map is added to the material only if a MAT_MAPNAME chunk gave it a texture;
		// otherwise null is returned.
		final Map map = new Map(type);
		while (parent.position < parent.size)
		{
			switch ((sub = chunkStream.readChunk()).tag)
			{
				case MAT_MAPNAME:
					String name = chunkStream.readString(sub);
					map.setTexture(model.assets, settings.textureName(name));
					break;

				case MAT_MAP_USCALE:
					// Tiling is the reciprocal of the stored scale; for example, a scale of 0.5
					// gives a tile of 2.
					map.uTile = 1.0f / chunkStream.readFloat(sub);
					break;

				case MAT_MAP_VSCALE:
					map.vTile = 1.0f / chunkStream.readFloat(sub);
					break;

				case MAT_MAP_UOFFSET:
					map.uOffset = chunkStream.readFloat(sub);
					break;

				case MAT_MAP_VOFFSET:
					map.vOffset = chunkStream.readFloat(sub);
					break;

				default:
					skipChunk(sub);
					break;
			}
			advanceChunk(parent, sub);
		}
		// Callers rely on this null: the bump-map branch creates a normal map only when a texture
		// was found.
		if (map.getTextureName() == null)
		{
			return null;
		}
		material.getSurfaceDefault().getMapList().put(map);
		return map;
	}

	/**
	 * Read a color value; flag tells us what format the color is in.
	 */
	private void readColor(final Chunk parent, final Color3 out) throws IOException
	{
		// Only the first sub-chunk is decoded; unknown tags leave out unchanged.
		Chunk sub = chunkStream.readChunk();
		switch (sub.tag)
		{
			case LIN_COLOR_F:
			case COLOR:
			{
				out.r = chunkStream.readFloat(sub);
				out.g = chunkStream.readFloat(sub);
				out.b = chunkStream.readFloat(sub);
				break;
			}

			case GAMMA_COLOR_B:
			case LIN_COLOR_B:
			{
				// Byte channels are normalised to [0,1]; for example, 255 gives 1.0 and 51 gives
				// 0.2.
				out.r = chunkStream.readUByte(sub) / 255.0f;
				out.g = chunkStream.readUByte(sub) / 255.0f;
				out.b = chunkStream.readUByte(sub) / 255.0f;
				break;
			}

			default:
				skipChunk(sub);
				break;
		}
		advanceChunk(parent, sub);
		// Discards the rest of the parent, such as a second color encoding, so callers can advance
		// past it.
		skipChunk(parent);
	}

	/**
	 * Read percentage value can be integer or float.
	 */
	private float readPercentage(final Chunk parent) throws IOException
	{
		// Returns 0 when the first sub-chunk is neither percentage form.
		float percentage = 0;
		Chunk sub = chunkStream.readChunk();
		switch (sub.tag)
		{
			case PERCENTAGE_I:
				// Integer percentages are divided by 100, for example 75 gives 0.75; float
				// percentages are returned as stored.
				percentage = chunkStream.readUShort(sub) / 100.0f;
				break;

			case PERCENTAGE_F:
				percentage = chunkStream.readFloat(sub);
				break;

			default:
				skipChunk(sub);
				break;
		}
		advanceChunk(parent, sub);
		skipChunk(parent);

		return percentage;
	}

	/*__________
	 _|         |__________________________________________________________
	 | Keyframe  |	Keyframer Reading
	 |___________|__________________________________________________________*/

	/**
	 * Keyframer chunk.
	 */
	private void readKeyframer(final Model model, final Chunk current, final HashMap<Mesh, NodeInfo> nodesMap) throws IOException
	{
		int endFrame, startFrame;
		Chunk subChunk;
		// Maps keyframer node ids to meshes so parent indices can be resolved after every node has
		// been read.
		final HashMap<Integer, Mesh> indexNodes = new HashMap<Integer, Mesh>();
		
		while (current.position < current.size)
		{
			switch ((subChunk = chunkStream.readChunk()).tag)
			{
				case OBJECT_NODE_TAG: // Node information
					readObjectNode(model, subChunk, indexNodes, nodesMap);
					break;

				case KFSEG:
					startFrame = chunkStream.readInt(subChunk);
					endFrame = chunkStream.readInt(subChunk);
					
					// The condition fails only when both frames are 0, so an empty segment creates
					// no animation.
					if (endFrame != startFrame || endFrame != 0)
					{
						if (animated)
						{
							final Animation anim = new Animation();
							anim.name = "anim";
							// Frame numbers are divided by 16; for example, frames 0..480 become
							// 0..30.
							anim.start = startFrame / 16.0f;
							anim.end = endFrame / 16.0f;
							anim.loop = anim.start;
							anim.loopDuration = 0;
							model.addAnimation(anim);
							model.getAnimationContext().setAnimation(anim);
						}
					}
					break;

				default:
					skipChunk(subChunk);
			}
			advanceChunk(current, subChunk);
		}
		
		// Tricky: set mesh parents (if exists)
		linkMeshHierarchy(model, indexNodes, nodesMap);

		// Baking runs after linking, so transformMesh reaches children through their parents.
		if (animated)
		{
			transformMeshes(model, nodesMap);
		}
	}

	private void linkMeshHierarchy(final Model model, final HashMap<Integer, Mesh> indexNodes, final HashMap<Mesh, NodeInfo> nodesMap) throws IOException
	{
		for (java.util.Map.Entry<Mesh, NodeInfo> parentsEntry : nodesMap.entrySet())
		{
			// The default of -1 means no parent was recorded for this mesh.
			final int parentIndex = parentsEntry.getValue().parentIndex;
			final Mesh mesh = parentsEntry.getKey();

			if (parentIndex != -1)
			{
				final Mesh master = indexNodes.get(parentIndex);
				// The child is taken out of the model's top-level list before it is attached, so
				// it appears only once in the tree.
				Utils.removeMesh(model, mesh);
				master.addChild(mesh);
			}
		}

		// remove dummy nodes
		if (!animated)
		{
			Array<Mesh> global = model.getMeshes();
			// The backwards loop keeps the indices of meshes not yet visited valid while removing.
			for (int index = global.size() - 1; index >= 0; index--)
			{
				final Mesh mesh = global.get(index);
				if (mesh.getNumChilds() == 0 && mesh.getNumGeometries() == 0)
				{
					global.remove(mesh);
				}
			}
		}
	}

	/**
	 * Bake animation transformations to vertex.
	 */
	private void transformMeshes(final Model model, final HashMap<Mesh, NodeInfo> nodesMap)
	{
		// Walks top-level meshes; transformMesh recurses into children, so each linked mesh is
		// baked once.
		for (Mesh mesh : model.getMeshes())
		{
			transformMesh(model, mesh, nodesMap);
		}
		// After baking, any child left on the model itself raises an IllegalStateException.
		if (model.getNumChilds() > 0)
		{
			throw new IllegalStateException("#844");
		}
	}

	private void transformMesh(final Model model, final Mesh root, final HashMap<Mesh, NodeInfo> nodesMap)
	{
		// Each visited mesh needs a node-map entry; setMatrix and setPivot create one whenever a
		// matrix chunk or node name was seen for it.
		final NodeInfo info = nodesMap.get(root);
		final Mat4x4 transform = info.matrix;
		final Vec3 pivot = info.pivot;

		for (GeometryData geometry : root.getGeometries())
		{
			VertexData mesh = geometry.getVertices();
			if (transform != null)
			{
				// Positions are multiplied by the inverted file matrix, and normals are
				// transformed too when present.
				mesh.positions.multiply(transform, false);
				if (mesh.normals != null)
				{
					mesh.normals.transform(transform, true);
				}
			}
			if (pivot != null)
			{
				final Vec3 offset = new Vec3();
				// The pivot is subtracted; for example, pivot (1,0,2) moves vertex (3,3,3) to
				// (2,3,1).
				offset.set(-pivot.x, -pivot.y, -pivot.z);
				mesh.positions.add(offset);
			}
		}

		// Clearing both values keeps a later pass from applying them twice.
		NodeInfo.setMatrix(nodesMap, root, null);
		NodeInfo.setPivot(nodesMap, root, null);

		for (Mesh child : root.getChilds())
		{
			transformMesh(model, child, nodesMap);
		}
	}

	/**
	 * Nodes chunk.
	 */
	private void readObjectNode(final Model model, final Chunk current, final HashMap<Integer, Mesh> indexNodes, final HashMap<Mesh, NodeInfo> nodesMap) throws IOException
	{
		String name;
		Chunk subChunk;
		Mesh mesh = null;
		// NODE_ID must come before MESH_NAME in the chunk, because the id is stored when the name
		// is read; without it the key is -1.
		int index = -1;
		final KeyFramer keyFramer = new KeyFramer();
		while (current.position < current.size)
		{
			switch ((subChunk = chunkStream.readChunk()).tag)
			{
				case MESH_NAME:
					name = chunkStream.readString(subChunk);
					// A "$$$DUMMY" name creates a new empty mesh on the model, which can later be
					// renamed by INSTANCE_NAME or act as a parent.
					if (name.equals("$$$DUMMY"))
					{
						mesh = new Mesh();
						mesh.name = "$$$DUMMY";
						model.getMeshes().add(mesh);
					}
					else
					{
						// An unknown name leaves mesh null, so later pivot, instance and transform
						// steps do nothing for it.
						mesh = Utils.getMesh(model, name, 0);
						if (mesh == null)
						{
							skipChunk(subChunk);
							break;
						}
						
						// A mesh that already has a parent is being instanced: a new dummy shares
						// its geometry, children and matrix and takes its place for this node.
						if (nodesMap.get(mesh) != null && nodesMap.get(mesh).parentIndex != -1)
						{							
							// object was already saved, e.g. instance this
							Mesh newmesh = new Mesh();
							newmesh.name = "$$$DUMMY";
							newmesh.setGeometries(mesh.getGeometries());
							newmesh.setChilds(mesh.getChilds());
							NodeInfo.setMatrix(nodesMap, newmesh, nodesMap.get(mesh).matrix);
							mesh = newmesh;
							model.getMeshes().add(mesh);
						}
					}
					// Resets the pivot and ensures the mesh has a node-map entry; a PIVOT chunk
					// later in this node sets the real value.
					NodeInfo.setPivot(nodesMap, mesh, null);

					indexNodes.put(index, mesh);

					// Two unsigned shorts are skipped before the parent node id; 0xFFFF means the
					// node has no parent.
					chunkStream.readUShort(subChunk);
					chunkStream.readUShort(subChunk);
					int parent = chunkStream.readUShort(subChunk);
					if (parent != 0xFFFF)
					{
						NodeInfo info = nodesMap.get(mesh);
						if (info != null)
						{
							info.parentIndex = parent;
						}
						else
						{
							info = new NodeInfo();
							info.parentIndex = parent;
							nodesMap.put(mesh, info);
						}
					}
					break;

				case INSTANCE_NAME: // "Instance this"
				{
					name = chunkStream.readString(subChunk);
					if (name.startsWith("#"))
					{
						final StringTokenizer st = new StringTokenizer(name, " #-,");
						st.nextToken();
						st.nextToken();
						st.nextToken();
					}
					// Only dummy meshes take the instance name, so named meshes keep their editor
					// names.
					if (mesh != null && mesh.name.equals("$$$DUMMY"))
					{
						mesh.name = name;
					}
					break;
				}

				case PIVOT:
				{
					final float x = chunkStream.readFloat(subChunk);
					final float y = chunkStream.readFloat(subChunk);
					final float z = chunkStream.readFloat(subChunk);
					NodeInfo.setPivot(nodesMap, mesh, new Vec3(x, y, z));
					break;
				}

				case POS_ROT_SCL_TRACK_TAG:
					readPosTrack(subChunk, keyFramer);
					break;

				case POS_ROT_SCL_TRACK_TAG + 1:
					readRotTrack(subChunk, keyFramer);
					break;

				case POS_ROT_SCL_TRACK_TAG + 2:
					readSclTrack(subChunk, keyFramer);
					break;

				case NODE_ID:
					// 65535 is stored as -1, the same key used by nodes that have no id.
					index = chunkStream.readUShort(subChunk);
					if (index == 65535)
					{
						index = -1;
					}
					break;

				default:
					skipChunk(subChunk);
					break;
			}
			advanceChunk(current, subChunk);
		}

		// Keys from all three tracks are combined into the mesh transforms only when animation is
		// enabled.
		if (animated && mesh != null)
		{
			mesh.setTransforms(keyFramer.buildKeyFrame());
		}
	}

	private void readPosTrack(final Chunk current, final KeyFramer keyFramer) throws IOException
	{
		// Five unsigned shorts of track header are skipped before the key count.
		chunkStream.readUShort(current);
		chunkStream.readUShort(current);
		chunkStream.readUShort(current);
		chunkStream.readUShort(current);
		chunkStream.readUShort(current);
	
		final int keyPosCount = chunkStream.readInt(current);
		for (int i = 0; i < keyPosCount; i++)
		{
			final int start = chunkStream.readInt(current);
			// skip the optional per-key values selected by the flags
			int acceleration = chunkStream.readUShort(current);
			// Each set bit among the low five adds one float before the key value; for example,
			// flags 5 (bits 1 and 4) skip two floats.
			if ((acceleration & 1) != 0)
			{
				chunkStream.readFloat(current);
			}
			if ((acceleration & 2) != 0)
			{
				chunkStream.readFloat(current);
			}
			if ((acceleration & 4) != 0)
			{
				chunkStream.readFloat(current);
			}
			if ((acceleration & 8) != 0)
			{
				chunkStream.readFloat(current);
			}
			if ((acceleration & 16) != 0)
			{
				chunkStream.readFloat(current);
			}
			final float _x = chunkStream.readFloat(current);
			final float _y = chunkStream.readFloat(current);
			final float _z = chunkStream.readFloat(current);
			final Vec3 pos = new Vec3(_x, _y, _z);
			// Keys are stored by frame / 16; a duplicate time replaces the earlier key.
			keyFramer.posMap.put(start / 16.0f, pos);
		}
	}

	private void readRotTrack(final Chunk current, final KeyFramer keyFramer) throws IOException
	{
		chunkStream.readUShort(current);
		chunkStream.readUShort(current);
		chunkStream.readUShort(current);
		chunkStream.readUShort(current);
		chunkStream.readUShort(current);

		final int keyPosCount = chunkStream.readInt(current);
		Quat last = null;
		Vec3 axis = new Vec3();
		for (int i = 0; i < keyPosCount; i++)
		{
			final int start = chunkStream.readInt(current);
			// skip the optional per-key values selected by the flags
			int acceleration = chunkStream.readUShort(current);
			if ((acceleration & 1) != 0)
			{
				chunkStream.readFloat(current);
			}
			if ((acceleration & 2) != 0)
			{
				chunkStream.readFloat(current);
			}
			if ((acceleration & 4) != 0)
			{
				chunkStream.readFloat(current);
			}
			if ((acceleration & 8) != 0)
			{
				chunkStream.readFloat(current);
			}
			if ((acceleration & 16) != 0)
			{
				chunkStream.readFloat(current);
			}
			
			// The angle is negated before the quaternion is built from it and the axis.
			final float angle = -chunkStream.readFloat(current);
			final float _x = chunkStream.readFloat(current);
			final float _y = chunkStream.readFloat(current);
			final float _z = chunkStream.readFloat(current);
			axis.set(_x, _y, _z);

			// Each key is multiplied by the previous stored key, so stored rotations accumulate;
			// for example, two 90° keys about one axis store 90° and 180°.
			Quat rotation = new Quat().setAxisAngle(axis, angle);
			if (last != null)
			{
				// concatenate with the previous rotation
				rotation.multiply(rotation, last);
			}
			keyFramer.rotMap.put(start / 16.0f, rotation);
			last = rotation;
		}
	}

	private void readSclTrack(final Chunk current, final KeyFramer keyFramer) throws IOException
	{
		chunkStream.readUShort(current);
		chunkStream.readUShort(current);
		chunkStream.readUShort(current);
		chunkStream.readUShort(current);
		chunkStream.readUShort(current);

		final int keyPosCount = chunkStream.readInt(current);
		for (int i = 0; i < keyPosCount; i++)
		{
			final int start = chunkStream.readInt(current);
			// skip the optional per-key values selected by the flags
			int acceleration = chunkStream.readUShort(current);
			if ((acceleration & 1) != 0)
			{
				chunkStream.readFloat(current);
			}
			if ((acceleration & 2) != 0)
			{
				chunkStream.readFloat(current);
			}
			if ((acceleration & 4) != 0)
			{
				chunkStream.readFloat(current);
			}
			if ((acceleration & 8) != 0)
			{
				chunkStream.readFloat(current);
			}
			if ((acceleration & 16) != 0)
			{
				chunkStream.readFloat(current);
			}
			final float _x = chunkStream.readFloat(current);
			final float _y = chunkStream.readFloat(current);
			final float _z = chunkStream.readFloat(current);
			final Vec3 scl = new Vec3(_x, _y, _z);
			// Scale keys are stored by frame / 16, like position keys.
			keyFramer.sclMap.put(start / 16.0f, scl);
		}
	}

	/**
	 * 3ds co-ordinates space is different to openGL, so change it.
	 */
	private static final void convertAxis(final Vec3 val)
	{
		// Maps (x, y, z) to (x, z, -y); for example, (1, 2, 3) becomes (1, 3, -2).
		val.set(val.x, val.z, -val.y);
	}

	/**
	 * Skip this chunk.
	 */
	private void skipChunk(final Chunk current) throws IOException
	{
		// Reads the bytes still left in the chunk (size minus position) one at a time; on a fully
		// read chunk it reads nothing.
		int amount = current.size - current.position;
		ChunkReader reader = chunkStream;
		Chunk chunk = current;
		for (int index = 0; index < amount; index++)
		{
			reader.readUByte(chunk);
		}
	}

	/**
	 * Advance the position of a chunk into another chunk.
	 */
	private void advanceChunk(final Chunk parent, final Chunk sub) throws IOException
	{
		skipChunk(sub);
		// skipChunk first consumes what the child left unread, so the parent is credited with the
		// child's full extent.
		parent.position += sub.position;
	}

	/**
	 * Per-mesh state shared between passes: the inverted file matrix, the pivot and the parent
	 * node index, with -1 meaning no parent.
	 */
	static final class NodeInfo
	{
		Mat4x4 matrix;
		Vec3 pivot;
		int parentIndex = -1;

		/**
		 * Updates an existing entry or creates one, so callers never have to check for presence
		 * first.
		 */
		static void setMatrix(HashMap<Mesh, NodeInfo> map, Mesh mesh, Mat4x4 matrix)
		{
			NodeInfo info = map.get(mesh);
			if (info != null)
			{
				info.matrix = matrix;
				return;
			}

			info = new NodeInfo();
			info.matrix = matrix;
			map.put(mesh, info);
		}

		static void setPivot(HashMap<Mesh, NodeInfo> map, Mesh mesh, Vec3 pivot)
		{
			NodeInfo info = map.get(mesh);
			if (info != null)
			{
				info.pivot = pivot;
				return;
			}

			info = new NodeInfo();
			info.pivot = pivot;
			map.put(mesh, info);
		}

	}
}
