package com.ixledex.model.reader;

import com.ixledex.IxleDex;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.Vec4i;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.MorphTargets;
import com.ixledex.model.SkinData;
import com.ixledex.model.VertexData;
import com.ixledex.model.util.HashVec3;
import com.ixledex.util.Array;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * Utility class for building geometries from indexed face information by computing or remapping normals and creating
 * faces based on vertex attribute indices (position, texCoord, texCoord2, normal, color, skin).
 * </p>
 * <p>
 * Faces are collected per material, normals are computed according to the requested {@link LightingMode}, and
 * finally every unique combination of attribute indices becomes one render vertex with a shared index, so that the
 * resulting {@link FaceData} and {@link VertexData} objects can be stored in a mesh.
 * </p>
 *
 * @see com.ixledex.model.reader.GeometryIndexed.VertexIndexed
 */
public final class GeometryIndexed 
{
	/**
	 * Set of attribute indices describing one vertex.
	 * <p>
	 * Every vertex attribute can be indexed by a different index. The hash code is cached, so instances can be used
	 * as keys of hash maps.
	 * </p>
	 */
	public static final class VertexIndexed
	{
		protected static final int ATTRIB_V = 0;	// vertex (position)
		protected static final int ATTRIB_T = 1;	// texCoord
		protected static final int ATTRIB_T2= 2;	// texCoord2
		protected static final int ATTRIB_N = 3;	// normal
		protected static final int ATTRIB_C = 4;	// color
		protected static final int ATTRIB_S = 5;	// skin index
		protected static final int ATTRIB_NUM=  6;	// number of known attribs

		protected int positionID;						// position index
		protected int texCoordID;						// texCoord index
		protected int texCoord2ID;						// texCoord2 index
		protected int normalID;							// normal index
		protected int colorID;							// color index
		protected int skinID;							// skin index

		protected int hashCode;		// cached hash code

		/**
		 * Constructs a vertex index element with all indices set to zero.
		 * @see #set(int, int, int, int, int, int)
		 */
		public VertexIndexed() 
		{
			this(0, 0, 0, 0, 0, 0);
		}

		/**
		 * Constructs and initializes the indices.
		 */
		public VertexIndexed(int positionID, int texCoordID, int texCoord2ID, int normalID, int colorID, int skinID)
		{
			set( positionID, texCoordID, texCoord2ID, normalID, colorID, skinID );
		}

		/**
		 * Constructs and initializes the indices, using a given hashCode value.
		 * @note {@link #set(int, int, int, int, int, int)} should be used instead if no hashCode is available!
		 */
		protected VertexIndexed(int positionID, int texCoordID, int texCoord2ID, int normalID, int colorID, int skinID, int hashCode)
		{
			// The given hashCode must equal what set() computes for these indices, or equal
			// instances land in different hash buckets; clone passes the cached value.
			this.positionID 	= positionID;
			this.texCoordID 	= texCoordID;
			this.texCoord2ID	= texCoord2ID;
			this.normalID	= normalID;
			this.colorID	= colorID;
			this.skinID		= skinID;
			this.hashCode 	= hashCode;
		}

		/**
		 * Sets all indices and updates the hashCode.
		 * @return Instance for chaining.
		 */
		public final VertexIndexed set(int positionID, int texCoordID, int texCoord2ID, int normalID, int colorID, int skinID)
		{
			// All index changes must go through set(), because hashCode() returns the cached value
			// and instances serve as hash map keys. Example: six zero indices give 31^6 =
			// 887503681, whose upper half is 0, so the fold leaves it unchanged.
			this.positionID = positionID;
			this.texCoordID = texCoordID;
			this.texCoord2ID= texCoord2ID;
			this.normalID = normalID;
			this.colorID = colorID;
			this.skinID = skinID;

			// unrolled hash calculation over all indices in a fixed order
			final long hash = 31L * ( 31L * ( 31L * ( 31L * ( 31L * ( 31L
							+ positionID )
							+ texCoordID )
							+ texCoord2ID )
							+ normalID )
							+ colorID )
							+ skinID;

			// fold the upper half into the lower half
			this.hashCode = (int) (hash ^ (hash >> 32));

			return this;	// for chaining
		}

		/**
		 * Compare this object to the parameter:
		 * <ul>
		 * <li> reference equality : return true (this==param)
		 * <li> null and class : return false (param is null or not of the same class)
		 * <li> otherwise : compare each index
		 * </ul>
		 */
		@Override
		public final boolean equals( final Object param )
		{
			if ( this == param ) return true;										// check for reference equality
			else if ( param == null || this.getClass() != param.getClass()) return false;	// check for null and class
			else
			{	// compare content
				VertexIndexed that = (VertexIndexed) param;

				if (this.positionID != that.positionID) return false;
				if (this.texCoordID != that.texCoordID) return false;
				if (this.texCoord2ID!= that.texCoord2ID) return false;
				if (this.normalID != that.normalID) return false;
				if (this.colorID != that.colorID) return false;
				if (this.skinID != that.skinID) return false;
	
				return true;
			}
		}

		// consistent with equals(), needed for use as hash map key
		@Override 
		public final int hashCode()
		{
			return hashCode;
		}
		
		@Override
		public final VertexIndexed clone() 
		{
			return new VertexIndexed( positionID, texCoordID, texCoord2ID, normalID, colorID, skinID, hashCode );
		}
	}



	// ==============================================
	// === Actual geometry builder implementation ===
	// ==============================================
	/**
	 * <p>
	 * One triangle face described by the attribute indices of its three vertices and a smooth group bit mask.
	 * <br>
	 * The indices are stored in an int array as [vertex][attrib], starting at an offset, to avoid one
	 * {@link VertexIndexed} instance per vertex.
	 * </p>
	 * 
	 *  @see VertexIndexed
	 */
	public static final class FaceIndexed
	{
		public static final int NO_SMOOTH_GROUP = 0;		// no smooth group assigned
		/**
		 * Bit 0 of the mask; faces in the default group are smoothed with each other in
		 * smooth-group modes.
		 */
		public static final int DEFAULT_SMOOTH_GROUP = 1;	// default smooth group


		protected final int[] verticesIndexed;		// vertex attribute indices like [v(0:3)][attrib(0:6)]
		protected final int verticesIndexedOffset;	// start offset of this face within verticesIndexed
		protected long smoothGroups;				// contains a 1-bit for each assigned smooth group

		/**
		 * Constructs an indexed face entry backed by the given array.
		 * @param verticesIndexed Array to use as internal storage of vertex indices.
		 * @param verticesIndexedOffset Offset to start of the face.
		 * @param smoothGroups All assigned smooth groups as bit mask.
		 */
		protected FaceIndexed(int[] verticesIndexed, int verticesIndexedOffset, long smoothGroups)
		{
			this.verticesIndexed = verticesIndexed;
			this.verticesIndexedOffset = verticesIndexedOffset;
			this.smoothGroups = smoothGroups;
		}
		
		/**
		 * Constructs a new face entry with internal storage for vertex indices.
		 * @param defaultSmoothGroup Whether this face is assigned to the default smooth group.
		 */
		public FaceIndexed( boolean defaultSmoothGroup )
		{
			// Every index starts at 0, which FaceGroup counts as present; a missing attribute must
			// be set to a negative index.
			this( new int[3*VertexIndexed.ATTRIB_NUM] /*3 vertices * ATTRIB_NUM attribs*/, 0, 0 );
			this.smoothGroups = defaultSmoothGroup ? DEFAULT_SMOOTH_GROUP : NO_SMOOTH_GROUP;
		}

		/**
		 * Assigns the given smooth group bit mask to this face.
		 */
		public final void setSmoothGroups( long smoothGroups )
		{
			this.smoothGroups = smoothGroups;
		}

		// Attribute getters:
		// ==================
		public final int getPositionID(int vertexIndex) { return getVertexAttrib( vertexIndex, VertexIndexed.ATTRIB_V); } // get position index
		public final int getTexCoordID(int vertexIndex) { return getVertexAttrib( vertexIndex, VertexIndexed.ATTRIB_T); } // get texture coordinate index
		public final int getTexCoord2ID(int vertexIndex){ return getVertexAttrib( vertexIndex, VertexIndexed.ATTRIB_T2);} // get second texture coordinate index
		public final int getNormalID(int vertexIndex) 	{ return getVertexAttrib( vertexIndex, VertexIndexed.ATTRIB_N); } // get normal index
		public final int getColorID(int vertexIndex)  	{ return getVertexAttrib( vertexIndex, VertexIndexed.ATTRIB_C); } // get color index
		public final int getSkinnedID(int vertexIndex) 	{ return getVertexAttrib( vertexIndex, VertexIndexed.ATTRIB_S); } // get skin index

		// Attribute setters:
		// ==================
		public final void setPositionID(int vertexIndex, int positionID){ setVertexAttrib( vertexIndex, VertexIndexed.ATTRIB_V, positionID); }  // set position index
		public final void setTexCoordID(int vertexIndex, int texCoordID){ setVertexAttrib( vertexIndex, VertexIndexed.ATTRIB_T, texCoordID); } // set texture coordinate index
		public final void setTexCoord2ID(int vertexIndex, int texCoord2ID ){ setVertexAttrib( vertexIndex, VertexIndexed.ATTRIB_T2, texCoord2ID ); } // set second texture coordinate index
		public final void setNormalID(int vertexIndex, int normalID) 	  { setVertexAttrib( vertexIndex, VertexIndexed.ATTRIB_N, normalID); }  // set normal index
		public final void setColorID(int vertexIndex, int colorID) 	  { setVertexAttrib( vertexIndex, VertexIndexed.ATTRIB_C, colorID); }  // set color index
		public final void setSkinnedID(int vertexIndex, int skinID){ setVertexAttrib( vertexIndex, VertexIndexed.ATTRIB_S, skinID); }  // set skin index

		/**
		 * Gets an attribute index of a vertex.
		 * @param vertexIndex Index of vertex
		 * @param attrib Attribute of vertex to be requested.
		 * @return Attribute index.
		 */
		protected final int getVertexAttrib(int vertexIndex, int attrib)
		{
			// Each vertex takes 6 ints: vertex 2's color sits at offset + 2*6 + 4 = offset + 16.
			// vertexIndex is not checked against 0..2, so in a shared array a larger value reaches
			// the next face.
			return this.verticesIndexed[ this.verticesIndexedOffset + vertexIndex*VertexIndexed.ATTRIB_NUM + attrib ];
		}

		/**
		 * Sets an attribute index of a vertex.
		 * @param vertexIndex Index of vertex
		 * @param attrib Attribute of vertex to be set.
		 * @param attribIndex Attribute index to be assigned.
		 */
		protected final void setVertexAttrib(int vertexIndex, int attrib, int attribIndex)
		{
			this.verticesIndexed[ this.verticesIndexedOffset + vertexIndex*VertexIndexed.ATTRIB_NUM + attrib ] = attribIndex;
		}


		// Copy mechanism:
		// ===============
		/**
		 * Copies attribute indices from a {@link VertexIndexed} object to the vertex at given vertex index.
		 * @param vertexIndex Index of the vertex within this face.
		 * @param fromVertex Vertex whose attribute indices should be assigned to this face.
		 */
		public final void setVertex( int vertexIndex, VertexIndexed fromVertex )
		{
			int boff = this.verticesIndexedOffset + vertexIndex*VertexIndexed.ATTRIB_NUM;
			this.verticesIndexed[boff+VertexIndexed.ATTRIB_V] = fromVertex.positionID;
			this.verticesIndexed[boff+VertexIndexed.ATTRIB_T] = fromVertex.texCoordID;
			this.verticesIndexed[boff+VertexIndexed.ATTRIB_T2]= fromVertex.texCoord2ID;
			this.verticesIndexed[boff+VertexIndexed.ATTRIB_N] = fromVertex.normalID;
			this.verticesIndexed[boff+VertexIndexed.ATTRIB_C] = fromVertex.colorID;
			this.verticesIndexed[boff+VertexIndexed.ATTRIB_S] = fromVertex.skinID;
		}
		
		/**
		 * Copies this face's vertex attribute indices to a given {@link VertexIndexed} instance.
		 * @param vertexIndex Index of requested vertex.
		 * @param toVertex Instance which receives the attribute indices.
		 */
		protected final void getVertex( int vertexIndex, VertexIndexed toVertex )
		{
			int boff = this.verticesIndexedOffset + vertexIndex*VertexIndexed.ATTRIB_NUM;
			toVertex.set(	this.verticesIndexed[boff+VertexIndexed.ATTRIB_V],
							this.verticesIndexed[boff+VertexIndexed.ATTRIB_T],
							this.verticesIndexed[boff+VertexIndexed.ATTRIB_T2],
							this.verticesIndexed[boff+VertexIndexed.ATTRIB_N],
							this.verticesIndexed[boff+VertexIndexed.ATTRIB_C],
							this.verticesIndexed[boff+VertexIndexed.ATTRIB_S] );
		}
	}


	/**
	 * <p>
	 * Collected face data to be added to the final geometry, one {@link FaceGroup} per material.
	 * </p>
	 * <p>
	 * Computes the normals according to the lighting mode, remaps the attribute indices to shared render vertex
	 * indices and finally builds one {@link GeometryData} per face group.
	 * </p>
	 */
	final static class MaterialFaces
	{
		protected FaceGroup[] faceGroups;	// collected faces for each material

		private VertexFaceRefs vertexFaceRefs;	// face corners referencing each position
		boolean perFaceNormals;	// set once the attribute indices have been remapped

		private int groupCount = 0;		// number of face groups
		private int maxVertexIndex;		// highest normal index assigned so far

		public MaterialFaces()
		{
			this.faceGroups = null;
		}

		/**
		 * Deletes all collected face groups.
		 */
		public final void clear()
		{
			this.faceGroups = null;
		}

		public final void setFaceGroups( FaceGroup[] faceGroups )
		{
			this.faceGroups = faceGroups;
			this.groupCount = this.faceGroups.length;
		}
		
		public final void setFaceGroup( FaceGroup faceGroup )
		{
			this.faceGroups = new FaceGroup[1];
			this.faceGroups[0] = faceGroup;
			this.groupCount = this.faceGroups.length;
		}

		/**
		 * Computes the normals if the data has positions but no normals yet.
		 * @param data Source of the positions and receiver of the generated normals.
		 * @return Whether normals were computed.
		 */
		public final boolean computeNormals( LightingMode mode, VertexData data, VertexAttribMapper vertexAttribMapper, boolean cleanupSources )
		{
			// Nothing is computed when the data already has normals or has no positions, and the
			// caller then indexes no new normals.
			if ( mode == LightingMode.None || null == data.positions || null != data.normals ) return false;

			// compute face normals for any mode:
			Vec3Array positions = data.positions;
			// Face normals are cached per group and only recomputed after a merge or apply step
			// cleared them, so a later call with other positions gets fresh ones.
			for ( FaceGroup faceGroup : faceGroups ) faceGroup.computeFaceNormals( positions );

			switch ( mode )
			{
			case PerFace:
				// perFaceNormals is set by remapAttribs: the faces and their normal indices are
				// already built. A new array is filled at those same indices instead of merging
				// again, so the render vertices of the first build keep pointing at the right
				// normals.
				if ( this.perFaceNormals )
				{	// indices were already remapped, write the face normals at the existing normal indices
					// maxVertexIndex is still 0 when no merge ran in this builder, so the highest
					// normal index is read from the faces. The array needs one more entry than
					// that index: highest index 11 gives 12 normals.
					if ( this.maxVertexIndex == 0 )
					{
						this.renumberVertices();
					}
			
					Vec3Array normalArray = new Vec3Array( 1 + this.maxVertexIndex );

					for ( FaceGroup faceGroup : faceGroups ){ faceGroup.applyFaceNormals( normalArray ); }

					data.normals = normalArray;
				}
				else
				{	// merge equal normals and assign their unique indices:
					// Equal face normals share one index; the highest index returned is kept so a
					// later call can size an array for writing at these indices.
					HashVec3 hashVec3 = new HashVec3( groupCount );

					{
						int maxVertex = 0;
						for ( FaceGroup faceGroup : faceGroups ){ maxVertex = MathFunc.max( maxVertex, faceGroup.mergeFaceNormals( hashVec3 ) ); }
						this.maxVertexIndex = MathFunc.max( this.maxVertexIndex, maxVertex );
					}

					data.normals = hashVec3.get();
				}
				break; // done with PerFace mode

			case PerVertex:
			case SmoothGroup:
			case SmoothAngle:
			case SmoothGroupAndAngle:

				MaterialFaces materialFaces = this;
				VertexAttribMapper remap = vertexAttribMapper;			// remap to unique positions
				
				// collect all face corners referencing each position (face group index, face index and corner)
				if ( null == this.vertexFaceRefs )
				{
					this.vertexFaceRefs = new VertexFaceRefs();

					for ( int faceGroupIndex=0; faceGroupIndex<this.faceGroups.length; ++faceGroupIndex )
					{
						FaceGroup faceGroup = this.faceGroups[faceGroupIndex];
						for ( int faceIndex=0; faceIndex < faceGroup.faceCount; ++faceIndex )
						{
							for ( int vertexIndex=0; vertexIndex < 3; vertexIndex++ )
							{
								int vertexRef = faceGroup.getPositionId(faceIndex, vertexIndex);

								// if a remap exists, use the unique position index
								if ( null != remap ) vertexRef = VertexAttribMapper.remapIndex( vertexRef, remap.positionMap );

								Array<FaceCorner> vertexRefs = this.vertexFaceRefs.refsByVertex.get( vertexRef );
								if ( null == vertexRefs )
								{
									vertexRefs = new Array<FaceCorner>(5);
									this.vertexFaceRefs.refsByVertex.put( vertexRef, vertexRefs );
								}
								
								vertexRefs.add( new FaceCorner( faceGroupIndex, faceIndex, vertexIndex ));
							}
						}
					}
					
					// remove positions referenced by a single corner only:
					Iterator<Array<FaceCorner>> it = this.vertexFaceRefs.refsByVertex.values().iterator();
					while (it.hasNext()){
						// A position used by one corner needs no smoothing;
						// expandFaceNormalsToCorners already gives that corner its face normal,
						// which is its final value.
						if ( it.next().size() <= 1 ) it.remove();
					}
				}

				// Every corner at a position receives the same normalized sum of all face normals
				// there, with no angle or group test.
				if ( mode == LightingMode.PerVertex )
				{
					Vec3 tempFaceNormal = new Vec3(), tempNormal = new Vec3();

					FaceGroup[] materialFacesArray = materialFaces.faceGroups;

					// expand all face normals, so we can access each corner: normal[group][f * 3 + v]
					for ( FaceGroup faceGroup : materialFacesArray )
					{
						faceGroup.expandFaceNormalsToCorners();
					}

					for ( Array<FaceCorner> vertexRefs : this.vertexFaceRefs )
					{	// per vertex: sum up the normals of all referencing faces
						tempNormal.setZero();
						for ( int i=0, length=vertexRefs.size(); i<length; i++ )
						{
							FaceCorner vertexRef = vertexRefs.get(i);
							FaceGroup faceGroup = materialFacesArray[vertexRef.groupIndex];

							faceGroup.faceNormals.get( vertexRef.faceIndex, tempFaceNormal );
							tempNormal.add( tempFaceNormal );
						}
						tempNormal.normalize();

						// assign the vertex normal to each referencing corner
						for ( int i=0, length=vertexRefs.size(); i<length; i++ )
						{
							FaceCorner vertexRef = vertexRefs.get(i);
							FaceGroup faceGroup = materialFacesArray[vertexRef.groupIndex];

							faceGroup.cornerNormals.set( vertexRef.faceIndex*3 + vertexRef.cornerIndex, tempNormal );
						}
					}
				}
				else if ( mode == LightingMode.SmoothAngle )
				{
					VertexData vertexData = data;

					Vec3 tempFaceNormal = new Vec3();
					Vec3 cornerNormal = new Vec3();
					Vec3 positionTmp = new Vec3();
					Plane plane = new Plane();

					FaceGroup[] materialFacesArray = materialFaces.faceGroups;

					// expand all face normals, so we can access each corner: normal[group][f * 3 + v]
					for ( FaceGroup faceGroup : materialFacesArray )
					{
						faceGroup.expandFaceNormalsToCorners();
					}

					for ( Array<FaceCorner> vertexRefs : this.vertexFaceRefs )
					{
						for (int i=0, length=vertexRefs.size(); i<length; ++i)
						{
							FaceCorner vertexRef = vertexRefs.get(i);
							FaceGroup faceGroup = materialFacesArray[vertexRef.groupIndex];

							faceGroup.faceNormals.get( vertexRef.faceIndex, tempFaceNormal );

							vertexData.positions.get( faceGroup.getPositionId( vertexRef.faceIndex, 0 ), positionTmp );

							plane.setFromNormal( tempFaceNormal, positionTmp );

							// iterate over all following face references:
							for (int j=i+1; j<length; ++j)
							{
								FaceCorner vertexRef2 = vertexRefs.get(j);
								FaceGroup faceGroup2 = materialFacesArray[vertexRef2.groupIndex];

								faceGroup2.faceNormals.get( vertexRef2.faceIndex, cornerNormal );

								// average smooth angle of both face groups
								float angle = ( faceGroup.smoothAngle+faceGroup2.smoothAngle ) / 2.0f;

								// accumulate only if the angle between the face normals is below the smooth angle
								boolean accumulate;
								if ( angle > 0.0f ){ accumulate = tempFaceNormal.angle( cornerNormal ) < angle; }
								else /* no smooth angle set: always accumulate */ { accumulate = true; }

								if ( accumulate )
								{
									// Each accepted pair adds the other face's normal to both
									// corners once, on top of the corner's own face normal seeded
									// by expandFaceNormalsToCorners. Example: normals (0,0,1) and
									// (1,0,0) in an accepted pair give both corners (1,0,1),
									// normalized to about (0.707, 0, 0.707).
									faceGroup.addCornerNormal(  vertexRef.faceIndex, vertexRef.cornerIndex, cornerNormal );	// 1st face -> 2nd face
									faceGroup2.addCornerNormal( vertexRef2.faceIndex, vertexRef2.cornerIndex, tempFaceNormal );	// 2nd face -> 1st face
								}
							}

							// Corner i is normalized only after its inner loop. By then it has
							// received every pair with a later corner here, and every pair with an
							// earlier corner as the j side of earlier iterations, so its sum is
							// complete. Normalizing earlier would mix a unit vector with raw sums
							// still to come.
							faceGroup.normalizeCornerNormal( vertexRef.faceIndex, vertexRef.cornerIndex );
						}
					}
				}
				else if ( mode == LightingMode.SmoothGroup )
				{
					// accumulate the normals of faces sharing a smooth group

					Vec3 tempFaceNormal = new Vec3();
					Vec3 cornerNormal = new Vec3();

					FaceGroup[] materialFacesArray = materialFaces.faceGroups;

					// expand all face normals, so we can access each corner: normal[group][f * 3 + v]
					for ( FaceGroup faceGroup : materialFacesArray )
					{
						faceGroup.expandFaceNormalsToCorners();
					}

					for ( Array<FaceCorner> vertexRefs : this.vertexFaceRefs )
					{
						for (int i=0, length=vertexRefs.size(); i<length; ++i)
						{
							FaceCorner vertexRef = vertexRefs.get(i);
							FaceGroup faceGroup = materialFacesArray[vertexRef.groupIndex];

							faceGroup.faceNormals.get( vertexRef.faceIndex, tempFaceNormal );

							// iterate over all following face references:
							for (int j=i+1; j<length; ++j)
							{
								FaceCorner vertexRef2 = vertexRefs.get(j);
								FaceGroup faceGroup2 = materialFacesArray[vertexRef2.groupIndex];

								// only faces sharing at least one smooth group
								if ( ( faceGroup.smoothGroups[vertexRef.faceIndex] & faceGroup2.smoothGroups[vertexRef2.faceIndex] ) != 0 )
								{
									faceGroup2.faceNormals.get( vertexRef2.faceIndex, cornerNormal );

									faceGroup.addCornerNormal(  vertexRef.faceIndex, vertexRef.cornerIndex, cornerNormal );	// 1st face -> 2nd face
									faceGroup2.addCornerNormal( vertexRef2.faceIndex, vertexRef2.cornerIndex, tempFaceNormal );	// 2nd face -> 1st face
								}
							}

							// Same completeness rule as in the smooth angle mode: every pair
							// holding corner i has been visited at this point.
							faceGroup.normalizeCornerNormal( vertexRef.faceIndex, vertexRef.cornerIndex );
						}
					}
				}
				else if ( mode == LightingMode.SmoothGroupAndAngle )
				{
					// accumulate the normals of faces sharing a smooth group and lying within the smooth angle

					Vec3 tempFaceNormal = new Vec3();
					Vec3 cornerNormal = new Vec3();

					FaceGroup[] materialFacesArray = materialFaces.faceGroups;

					// expand all face normals, so we can access each corner: normal[group][f * 3 + v]
					for ( FaceGroup faceGroup : materialFacesArray )
					{
						faceGroup.expandFaceNormalsToCorners();
					}

					for ( Array<FaceCorner> vertexRefs : this.vertexFaceRefs )
					{
						for (int i=0, length=vertexRefs.size(); i<length; ++i)
						{
							FaceCorner vertexRef = vertexRefs.get(i);
							FaceGroup faceGroup = materialFacesArray[vertexRef.groupIndex];

							faceGroup.faceNormals.get( vertexRef.faceIndex, tempFaceNormal );

							// iterate over all following face references:
							for (int j=i+1; j<length; ++j)
							{
								FaceCorner vertexRef2 = vertexRefs.get(j);
								FaceGroup faceGroup2 = materialFacesArray[vertexRef2.groupIndex];

								faceGroup2.faceNormals.get( vertexRef2.faceIndex, cornerNormal );

								// only faces sharing at least one smooth group
								if ( ( faceGroup.smoothGroups[vertexRef.faceIndex] & faceGroup2.smoothGroups[vertexRef2.faceIndex] ) != 0 )
								{
									// average smooth angle of both face groups
									float angle = ( faceGroup.smoothAngle+faceGroup2.smoothAngle ) / 2.0f;

									// accumulate only if the angle between the face normals is below the smooth angle
									boolean accumulate;
									if ( angle > 0.0f ){ accumulate = tempFaceNormal.angle( cornerNormal ) < angle; }
									else /* no smooth angle set: always accumulate */{ accumulate = true; }

									if ( accumulate )
									{
										faceGroup.addCornerNormal(  vertexRef.faceIndex, vertexRef.cornerIndex, cornerNormal );	// 1st face -> 2nd face
										faceGroup2.addCornerNormal( vertexRef2.faceIndex, vertexRef2.cornerIndex, tempFaceNormal );	// 2nd face -> 1st face
									}
								}
							}

							// Same completeness rule: all pairs holding corner i are done before
							// it is normalized.
							faceGroup.normalizeCornerNormal( vertexRef.faceIndex, vertexRef.cornerIndex );
						}
					}
				}

				if ( cleanupSources ) this.vertexFaceRefs = null;

				// Same rule as in PerFace mode: after remapAttribs the corner normals go to the
				// normal indices already stored in the faces.
				if ( this.perFaceNormals )
				{	// indices were already remapped, write the corner normals at the existing normal indices
					if ( this.maxVertexIndex == 0 )
					{
						this.renumberVertices();
					}

					Vec3Array normalArray = new Vec3Array( 1 + this.maxVertexIndex );

					for ( FaceGroup faceGroup : faceGroups ) {  faceGroup.applyCornerNormals( normalArray ); }

					data.normals = normalArray;
				}
				else
				{	// merge equal normals and assign their unique indices:
					HashVec3 hashVec3 = new HashVec3( groupCount*3 );

					int maxIndex = 0;
					for ( FaceGroup faceGroup : faceGroups ) { maxIndex = MathFunc.max( maxIndex, faceGroup.mergeCornerNormals( hashVec3 )); }
					this.maxVertexIndex = MathFunc.max( this.maxVertexIndex, maxIndex );

					data.normals = hashVec3.get();
				}

				break;	// done with Smooth mode

			// Any other mode leaves the data unchanged and reports that no normals were computed.
			default:
				return false;
			}


			return true;
		}

		/**
		 * Determines the highest normal index of all faces.
		 */
		private void renumberVertices()
		{
			int maxIndex = 0;
			for ( FaceGroup faceGroup : faceGroups )
			{
				int maxIndexTmp = 0;
				for (int i=0; i<faceGroup.faceCount; ++i)		// for each face
				{
					for (int c=0; c<3; ++c)		// go through each vertex
					{
						int normalID = faceGroup.getNormalId(i, c);

						maxIndexTmp = MathFunc.max( maxIndexTmp, normalID );

						faceGroup.setNormalId( i, c, normalID);
					}
				}
				maxIndex = MathFunc.max( maxIndex, maxIndexTmp );
			}

			this.maxVertexIndex = MathFunc.max( this.maxVertexIndex, maxIndex );
		}

		/**
		 * Builds the faces of all face groups from their (optionally remapped) attribute indices.
		 * @param vertexAttribMapper Mapper to unique attribute indices, or null.
		 * @param removeDegeneratedTriangles Whether faces with repeated positions are dropped.
		 */
		public final void remapAttribs( VertexAttribMapper vertexAttribMapper, boolean removeDegeneratedTriangles )
		{
			for ( FaceGroup faceGroup : faceGroups )
			{
				faceGroup.buildFaces( vertexAttribMapper, removeDegeneratedTriangles );
			}
			// From here on faces and render vertices are fixed: fillGeometry skips the mapper and
			// remap on later calls, and computeNormals writes into the existing normal indices.
			// This keeps the vertex order equal across calls, which fillTargets relies on.
			this.perFaceNormals = true;
		}

		/**
		 * Builds one {@link GeometryData} per face group from the given source data.
		 * @param initialVertexData Source of all vertex data.
		 * @param discardBuildRefs Whether the face groups are released while building.
		 * @return The created geometries.
		 */
		public final Array<GeometryData> buildGeometries( VertexData initialVertexData, boolean discardBuildRefs )
		{
			Array<GeometryData> geometries = new Array<GeometryData>();

			for ( int i=0; i < faceGroups.length; ++i )
			{
				FaceGroup faceGroup = faceGroups[i];

				if (discardBuildRefs){
					// The slot is cleared before building so each group can be released once its
					// geometry exists; the local reference keeps it alive until then.
					faceGroups[i] = null;
				}

				VertexData geometryVertexData = faceGroup.remapVertices( initialVertexData );

				geometries.add( new GeometryData( new FaceData( faceGroup.faces, geometryVertexData ), faceGroup.materialId) );
			}

			return geometries;
		}
	}

	/**
	 * <p>
	 * Assigns unique indices to elements. Equal elements get the index of their first occurrence.
	 * For every added element the assigned index is recorded in sequence.
	 * </p>
	 * @param <T> Element type, used as hash map key.
	 */
	static final class UniqueIndexer<T>
	{
		private HashMap<T, Integer> indexMap;	// unique index look-up
		int[] indices;							// for every added value its assigned index
		int uniqueCount;						// number of unique elements
		private int position;					// current write position

		/**
		 * Constructs a new empty instance for the given number of elements.
		 */
		public UniqueIndexer( int length )
		{
			this.indexMap = new HashMap<T, Integer>( length );
			this.indices = new int[ length ];
			this.uniqueCount = 0;
			this.position = 0;
		}

		/**
		 * Adds a value and returns its unique index.
		 */
		public final int indexOf( T fieldValue )
		{
			// Equal elements are found through equals and hashCode of T. Example: adding A,B,A,C
			// records indices [0,1,0,2] and leaves uniqueCount at 3.
			Integer index = this.indexMap.get( fieldValue );

			if ( index != null )
			{	// known value
				// Every call fills one slot, so exactly length values must be added; one more runs
				// past the end of indices.
				this.indices[this.position++] = index;
				return index;
			}
			else
			{	// new value gets the next unique index
				this.indices[this.position++] = index = this.uniqueCount++;
				this.indexMap.put( fieldValue, index );
				return index;
			}
		}

		/**
		 * Completes the indexing and releases the look-up map.
		 * @throws IllegalStateException When not all elements were added.
		 */
		protected final void finish()
		{
			// The map is only needed while adding; indices alone serve remapIndex afterwards.
			if ( this.position != this.indices.length ) throw new IllegalStateException("Missing element");
			this.indexMap = null;
		}
	}

	/**
	 * Map from position index to all face corners referencing it.
	 */
	final static class VertexFaceRefs implements Iterable<Array<FaceCorner>>
	{
		HashMap<Integer, Array<FaceCorner>> refsByVertex;

		public VertexFaceRefs()
		{
			this.refsByVertex = new HashMap<Integer, Array<FaceCorner>>();
		}

		@Override
		public final Iterator<Array<FaceCorner>> iterator()
		{
			return this.refsByVertex.values().iterator();
		}
	}

	/**
	 * Reference to one corner of a face: face group index, face index and corner index.
	 */
	static final class FaceCorner
	{
		public final int groupIndex, faceIndex, cornerIndex;
		FaceCorner( int groupIndex, int faceIndex, int cornerIndex ){ this.groupIndex = groupIndex; this.faceIndex = faceIndex; this.cornerIndex = cornerIndex; }
	}

	/**
	 * Collects unique render vertices, each stored as its attribute indices followed by its render index.
	 */
	static final class VertexRemap
	{
		HashMap<VertexIndexed, Integer> indexByVertex;	// render index of each known vertex
		int[] vertexAttribs;				// render vertices ([position][texCoord][texCoord2][normal][color][skinned][index])
		int vertexCount;					// number of generated vertices

		/**
		 * Constructs a container with the given maximum number of vertices.
		 */
		public VertexRemap( int capacity )
		{
			this.indexByVertex = new HashMap<VertexIndexed, Integer>( capacity );
			// Each entry holds the six attribute indices plus the render index, 7 ints: vertex 3
			// starts at 21 and its render index sits at 27.
			this.vertexAttribs = new int[ capacity * (VertexIndexed.ATTRIB_NUM + 1)];
			this.vertexCount = 0;
		}

		/**
		 * Returns the render index of a vertex, adding it if its key was not seen before.
		 * @param xyz Attribute indices stored for a new vertex.
		 * @param keyPattern Key used to find equal vertices.
		 * @return Shared index to be used in an index buffer.
		 */
		public final int getOrAddVertex( VertexIndexed xyz, VertexIndexed keyPattern )
		{
			// Vertices are found by the remapped key but stored with the original indices of xyz,
			// because unique indices count first occurrences, not source slots. Example: positions
			// A,B,A,C get unique indices 0,1,0,2, so unique index 2 names source position 3, and
			// buildVertexData must read the source arrays with the original index.
			Integer renderVertexIndex = this.indexByVertex.get( keyPattern );

			if ( null != renderVertexIndex ) return renderVertexIndex;
			else
			{	// add a new entry
				// The map size before insertion equals vertexCount, so the render index equals the
				// entry's slot number.
				renderVertexIndex = this.indexByVertex.size();
				// The key is cloned because buildFaces passes one scratch VertexIndexed for every
				// corner and overwrites it each time; storing that instance would change a key
				// already in the map and break later look-ups.
				this.indexByVertex.put(keyPattern.clone(), renderVertexIndex);

				int base = this.vertexCount++ * (VertexIndexed.ATTRIB_NUM + 1);
				this.vertexAttribs[base + VertexIndexed.ATTRIB_V ] = xyz.positionID;
				this.vertexAttribs[base + VertexIndexed.ATTRIB_T ] = xyz.texCoordID;
				this.vertexAttribs[base + VertexIndexed.ATTRIB_T2] = xyz.texCoord2ID;
				this.vertexAttribs[base + VertexIndexed.ATTRIB_N ] = xyz.normalID;
				this.vertexAttribs[base + VertexIndexed.ATTRIB_C ] = xyz.colorID;
				this.vertexAttribs[base + VertexIndexed.ATTRIB_S ] = xyz.skinID;
				this.vertexAttribs[base + VertexIndexed.ATTRIB_NUM] = renderVertexIndex;	// render index stored after the attributes

				return renderVertexIndex;
			}
		}
	}

	/**
	 * Maps attribute indices to the indices of unique attribute values.
	 */
	static final class VertexAttribMapper
	{
		UniqueIndexer<Vec3> positionMap;	// unique positions
		private UniqueIndexer<Vec2> texCoordMap;	// unique texCoords
		private UniqueIndexer<Vec2> texCoord2Map;	// unique texCoords2
		private UniqueIndexer<Vec3> normalMap;	// unique normals

		private UniqueIndexer<Vec4i> colorMap;	// unique colors

		/**
		 * Finds unique vertex attributes in all available attribute lists.
		 * @param data Vertex data to be indexed.
		 */
		public VertexAttribMapper( VertexData data )
		{
			this.buildPositionMap(data);
			this.buildTexCoordMap(data);
			this.buildTexCoord2Map(data);
			this.buildNormalMap(data);
			this.buildColorMap(data);
		}
		private void buildPositionMap( VertexData data )
		{
			// A null map stands for the identity: remapIndex then returns indices unchanged. The
			// same holds when every value is unique or the data is absent.
			if ( data.positions != null )
			{
				int positionLength = data.positions.length;

				UniqueIndexer<Vec3> indexer = new UniqueIndexer<Vec3>( positionLength );

				for (int i=0; i<positionLength; ++i)
				{
					Vec3 position = new Vec3();
					data.positions.get( i, position );
					indexer.indexOf( position );
				}

				// keep the map only if some values repeat
				if ( indexer.uniqueCount != positionLength )
				{
					indexer.finish();
					this.positionMap = indexer;
				}
				else this.positionMap = null;
			}
			else this.positionMap = null; // no position data...
		}
		private void buildTexCoordMap( VertexData data )
		{
			if ( data.texCoords != null )
			{
				int texCoordsLength = data.texCoords.length;

				UniqueIndexer<Vec2> indexer = new UniqueIndexer<Vec2>( texCoordsLength );

				for (int i=0; i<texCoordsLength; ++i)
				{
					Vec2 texCoord = new Vec2();
					data.texCoords.get( i, texCoord );
					indexer.indexOf( texCoord );
				}

				// keep the map only if some values repeat
				if ( indexer.uniqueCount != texCoordsLength )
				{
					indexer.finish();
					this.texCoordMap = indexer;
				}
				else this.texCoordMap = null;
			}
			else this.texCoordMap = null; // no texCoord data...
		}

		private void buildTexCoord2Map( VertexData data )
		{
			if ( data.texCoords2 != null )
			{
				int texCoord2sLength = data.texCoords2.length;

				UniqueIndexer<Vec2> indexer = new UniqueIndexer<Vec2>( texCoord2sLength );

				for (int i=0; i<texCoord2sLength; ++i)
				{
					Vec2 texCoord2 = new Vec2();
					data.texCoords2.get( i, texCoord2 );
					indexer.indexOf( texCoord2 );
				}

				// keep the map only if some values repeat
				if ( indexer.uniqueCount != texCoord2sLength )
				{
					indexer.finish();
					this.texCoord2Map = indexer;
				}
				else this.texCoord2Map = null;
			}
			else this.texCoord2Map = null; // no texCoord2 data...
		}

		/**
		 * Builds the map of unique normals. Called again after normals have been computed.
		 * @param data Vertex data whose normals are indexed.
		 */
		protected final void buildNormalMap( VertexData data )
		{
			if ( data.normals != null )
			{
				int normalLength = data.normals.length;

				UniqueIndexer<Vec3> indexer = new UniqueIndexer<Vec3>( normalLength );

				for (int i=0; i<normalLength; i++)
				{
					Vec3 normal = new Vec3();
					data.normals.get( i, normal );
					indexer.indexOf( normal );
				}

				// keep the map only if some values repeat
				if ( indexer.uniqueCount != normalLength )
				{
					indexer.finish();
					this.normalMap = indexer;
				}
				else this.normalMap = null;
			}
			else this.normalMap = null; // no normal data...
		}
		private void buildColorMap( VertexData data )
		{
			if ( data.colors != null )
			{
				int vertexLength = data.colors.length;

				UniqueIndexer<Vec4i> indexer = new UniqueIndexer<Vec4i>( vertexLength );

				byte[] color = new byte[4];
				for (int i=0; i<vertexLength; ++i)
				{
					data.colors.get( i, color );

					// unsigned color components as hashable key
					Vec4i color2 = new Vec4i();
					// Masking turns signed bytes into 0..255, e.g. byte -1 becomes 255, so colors
					// compare by their unsigned components.
					color2.set( color[0]&0xff, color[1]&0xff, color[2]&0xff, color[3]&0xff );

					indexer.indexOf( color2 );
				}

				// keep the map only if some values repeat
				if ( indexer.uniqueCount != vertexLength )
				{
					indexer.finish();
					this.colorMap = indexer;
				}
				else this.colorMap = null;
			}
			else this.colorMap = null; // no color data...
		}

		/**
		 * Maps an attribute index to its unique index.
		 * @param index Original attribute index.
		 * @param indexer Unique indexer of the attribute, or null.
		 * @return Unique index, or the original index if there is no indexer or the index is negative.
		 */
		static int remapIndex( int index, UniqueIndexer<?> indexer)
		{
			int newIndex;
			// A negative index marks a missing attribute and is kept as is; a null indexer means
			// the indices need no change.
			if ( null != indexer && index >= 0 )
			{
				newIndex = indexer.indices[ index ];
			}
			else newIndex = index;

			return newIndex;
		}


		/**
		 * Writes the unique attribute indices of source into target. The skin index is copied unchanged.
		 * @param source Original attribute indices.
		 * @param target Receives the remapped indices.
		 */
		protected final void remapIndices( final VertexIndexed source, final VertexIndexed target )
		{
			// The skin index is passed through unchanged because no skin map is built.
			target.set( 	remapIndex( source.positionID, this.positionMap ),
							remapIndex( source.texCoordID, this.texCoordMap ),
							remapIndex( source.texCoord2ID,this.texCoord2Map ),
							remapIndex( source.normalID, this.normalMap ), 
							remapIndex( source.colorID, this.colorMap ),
							source.skinID
						);
		}


	}
	
	/**
	 * Faces of a single material with their attribute indices, smooth groups and intermediate normals.
	 */
	static final class FaceGroup
	{
		public final int materialId;		// material assigned to all faces
		public final int faceCount;			// number of faces

		private boolean hasTexCoords;		// faces reference texCoords
		private boolean hasTexCoords2;		// faces reference texCoords2
		private boolean hasNormals;			// faces reference normals
		private boolean hasColors;			// faces reference colors
		private final int[] verticesIndexed;// attribute indices as [face][corner][attrib]
		final long[] smoothGroups;			// smooth group bit mask per face

		protected Vec3Array faceNormals;	// per-face normals accessed by face index
		Vec3Array cornerNormals;			// per-corner normals accessed by face index * 3 + corner

		private VertexRemap vertexRemap;	// render vertices built by buildFaces()
		protected Faces faces;				// resulting faces
		protected float smoothAngle;		// maximum angle between two face normals to be smoothed

		/**
		 * @param positions Position index per corner.
		 * @param texCoords TexCoord index per corner, or null.
		 * @param normals Normal index per corner, or null.
		 * @param skinned Skin index per corner, or null.
		 * @param defaultSmoothGroups Whether all faces get the default smooth group.
		 * @param materialID Material of the faces.
		 */
		FaceGroup( int[] positions, int[] texCoords, int[] normals, int[] skinned, boolean defaultSmoothGroups, int materialID)
		{
			this.materialId = materialID;
			// Three indices per face; a trailing remainder is ignored, e.g. 10 entries give 3
			// faces.
			this.faceCount = positions.length / 3;
			this.hasTexCoords = null != texCoords;
			this.hasNormals = null != normals;
			this.verticesIndexed = new int[this.faceCount * 3 * VertexIndexed.ATTRIB_NUM];
			this.smoothGroups = new long[this.faceCount];

			int l=0;
			boolean hasSkinning = skinned != null;

			for (int f=0; f<this.faceCount; ++f)
			{
				for (int v=0; v<3; ++v)
				{
					int vi = (f*3+v)*VertexIndexed.ATTRIB_NUM;
					this.verticesIndexed[vi + VertexIndexed.ATTRIB_V] = positions[l];
					// TexCoord2 and color indices stay 0 and their flags stay false, so
					// buildVertexData leaves those attributes out.
					this.verticesIndexed[vi + VertexIndexed.ATTRIB_T] = hasTexCoords ? texCoords[l] : 0;
					this.verticesIndexed[vi + VertexIndexed.ATTRIB_N] = hasNormals ? normals[l] : 0;
					this.verticesIndexed[vi + VertexIndexed.ATTRIB_S] = hasSkinning ? skinned[l] : 0;
					l++;
				}

				if (defaultSmoothGroups) this.smoothGroups[f] = FaceIndexed.DEFAULT_SMOOTH_GROUP;
			}
		}

		/**
		 * @param positions Position index per corner.
		 * @param texCoords TexCoord index per corner.
		 * @param normals Normal index per corner, or null.
		 * @param skinned Skin index per corner.
		 * @param smoothGroups Smooth group bit mask per face.
		 * @param materialID Material of the faces.
		 */
		FaceGroup(int[] positions, int[] texCoords, int[] normals, int[] skinned, long[] smoothGroups, int materialID)
		{
			this.materialId = materialID;
			this.faceCount = positions.length / 3;
			this.hasTexCoords = true;
			this.hasNormals = normals != null;
			this.verticesIndexed = new int[this.faceCount * 3 * VertexIndexed.ATTRIB_NUM];
			this.smoothGroups = new long[this.faceCount];

			int l=0;
			for (int f=0; f<this.faceCount; ++f)
			{
				for (int v=0; v<3; ++v)
				{
					int vi = (f*3+v)*VertexIndexed.ATTRIB_NUM;
					this.verticesIndexed[vi + VertexIndexed.ATTRIB_V] = positions[l];
					this.verticesIndexed[vi + VertexIndexed.ATTRIB_T] = texCoords[l];
					this.verticesIndexed[vi + VertexIndexed.ATTRIB_N] = hasNormals ? normals[l] : 0;
					this.verticesIndexed[vi + VertexIndexed.ATTRIB_S] = skinned[l];
					l++;
				}

				this.smoothGroups[f] = smoothGroups[f];
			}
		}

		/**
		 * @param positions Position index per corner of all faces.
		 * @param texCoords TexCoord index per corner of all faces.
		 * @param normals Normal index per corner of all faces, or null.
		 * @param smoothGroups Smooth group bit mask per face of all faces, or null.
		 * @param materialID Material of the faces.
		 * @param faceIds Indices of the faces belonging to this group.
		 */
		FaceGroup(int[] positions, int[] texCoords, int[] normals, long[] smoothGroups, int materialID, int[] faceIds)
		{
			this.materialId = materialID;
			// Face id f reads corners 3f to 3f+2 of the source arrays. Skin and color indices stay
			// 0 and are not flagged as present.
			this.faceCount = faceIds.length;
			this.hasTexCoords = true;
			this.hasNormals = normals != null;
			this.verticesIndexed = new int[this.faceCount * 3 * VertexIndexed.ATTRIB_NUM];
			this.smoothGroups = new long[this.faceCount];

			boolean hasSmoothGroups = null != smoothGroups;

			for (int f=0; f<this.faceCount; ++f)
			{
				int l = faceIds[f]; // index of the face within the source arrays

				for (int v=0; v<3; ++v)
				{
					int vi = l*3+v;
					int vo = ( f*3 + v )*VertexIndexed.ATTRIB_NUM;
					this.verticesIndexed[vo + VertexIndexed.ATTRIB_V] = positions[vi];
					this.verticesIndexed[vo + VertexIndexed.ATTRIB_T] = texCoords[vi];
					this.verticesIndexed[vo + VertexIndexed.ATTRIB_N] = hasNormals ? normals[vi] : 0;
				}

				if ( hasSmoothGroups ) this.smoothGroups[f] = smoothGroups[ l ];
			}

			// without smooth groups all faces belong to the default group
			if ( !hasSmoothGroups )
			{
				Arrays.fill( this.smoothGroups, FaceIndexed.DEFAULT_SMOOTH_GROUP );
			}
		}

		/**
		 * @param positions Position index per corner of all faces.
		 * @param texCoords TexCoord index per corner of all faces.
		 * @param colors Color index per corner of all faces, or null.
		 * @param skinned Skin index per corner of all faces, or null.
		 * @param smoothGroups Smooth group bit mask per face of all faces, or null.
		 * @param materialID Material of the faces.
		 * @param faceIds Indices of the faces belonging to this group.
		 */
		FaceGroup(int[] positions, int[] texCoords, int[] colors, int[] skinned, long[] smoothGroups, int materialID, Array<Integer> faceIds)
		{
			this.materialId = materialID;
			this.faceCount = faceIds.size();
			this.hasTexCoords = true;
			// These faces carry no normal indices; normals appear only once computeNormals merges
			// or applies them, which sets hasNormals.
			this.hasNormals = false;
			this.hasColors = null != colors;
			this.verticesIndexed = new int[this.faceCount * 3 * VertexIndexed.ATTRIB_NUM];
			this.smoothGroups = new long[this.faceCount];

			boolean hasSkinned = null != skinned;
			boolean hasSmoothGroups = null != smoothGroups;

			for (int f=0; f<this.faceCount; ++f)
			{
				int l = faceIds.get(f); // index of the face within the source arrays

				for (int v=0; v<3; ++v)
				{
					int vi = l*3+v;
					int vo = ( f*3 + v )*VertexIndexed.ATTRIB_NUM;
					this.verticesIndexed[vo + VertexIndexed.ATTRIB_V] = positions[vi];
					this.verticesIndexed[vo + VertexIndexed.ATTRIB_T] = texCoords[vi];
					this.verticesIndexed[vo + VertexIndexed.ATTRIB_N] = 0;	// face descriptions carry no normal indices
					this.verticesIndexed[vo + VertexIndexed.ATTRIB_C] = hasColors  ? colors [vi] : 0;
					this.verticesIndexed[vo + VertexIndexed.ATTRIB_S] = hasSkinned ? skinned[vi] : 0;
				}

				if ( hasSmoothGroups ) this.smoothGroups[f] = smoothGroups[ l ];
			}

			// without smooth groups all faces belong to the default group
			if ( !hasSmoothGroups )
			{
				Arrays.fill( this.smoothGroups, FaceIndexed.DEFAULT_SMOOTH_GROUP );
			}
		}

		/**
		 * Builds a {@link FaceGroup} from {@link FaceIndexed} instances.
		 * <p>
		 * An attribute is used only if no vertex of the faces has a negative index for it.
		 * </p>
		 * @param faces Faces of the material.
		 * @param materialID Material of the faces.
		 */
		FaceGroup( Array<FaceIndexed> faces, int materialID )
		{
			this.materialId = materialID;
			this.faceCount = faces.size();

			// A single negative index in any corner drops that attribute for the whole group: 100
			// faces with one texCoord of -1 get no texCoords at all. Skin indices are not checked.
			int vertexWithoutTexCoords = 0;
			int vertexWithoutTexCoords2= 0;
			int vertexWithoutNormals = 0;
			int vertexWithoutColors = 0;

			this.verticesIndexed = new int[this.faceCount * /*group of 3 points*/3 * VertexIndexed.ATTRIB_NUM];
			this.smoothGroups = new long[this.faceCount];

			for (int f=0; f<this.faceCount; ++f)
			{
				FaceIndexed face = faces.get(f);

				for (int vertex=0; vertex<3; ++vertex)
				{
					int posId = face.verticesIndexed[ face.verticesIndexedOffset + vertex*VertexIndexed.ATTRIB_NUM + VertexIndexed.ATTRIB_V];
					int texCoordId = face.verticesIndexed[ face.verticesIndexedOffset + vertex*VertexIndexed.ATTRIB_NUM + VertexIndexed.ATTRIB_T];
					int texCoord2Id =face.verticesIndexed[ face.verticesIndexedOffset + vertex*VertexIndexed.ATTRIB_NUM + VertexIndexed.ATTRIB_T2];
					int normalId = face.verticesIndexed[ face.verticesIndexedOffset + vertex*VertexIndexed.ATTRIB_NUM + VertexIndexed.ATTRIB_N];
					int colorId = face.verticesIndexed[ face.verticesIndexedOffset + vertex*VertexIndexed.ATTRIB_NUM + VertexIndexed.ATTRIB_C];
					int skinnedId = face.verticesIndexed[ face.verticesIndexedOffset + vertex*VertexIndexed.ATTRIB_NUM + VertexIndexed.ATTRIB_S];

					int base = (f*3+vertex)*VertexIndexed.ATTRIB_NUM;
					this.verticesIndexed[base + VertexIndexed.ATTRIB_V] = posId;
					this.verticesIndexed[base + VertexIndexed.ATTRIB_T] = texCoordId;
					this.verticesIndexed[base + VertexIndexed.ATTRIB_T2]= texCoord2Id;
					this.verticesIndexed[base + VertexIndexed.ATTRIB_N] = normalId;
					this.verticesIndexed[base + VertexIndexed.ATTRIB_C] = colorId;
					this.verticesIndexed[base + VertexIndexed.ATTRIB_S] = skinnedId;

					// count vertices missing an attribute (negative index)
					if ( texCoordId < 0 ) vertexWithoutTexCoords++;
					if ( texCoord2Id < 0 ) vertexWithoutTexCoords2++;
					if ( normalId < 0 ) vertexWithoutNormals++;
					if ( colorId < 0 ) vertexWithoutColors++;
				}

				this.smoothGroups[f] = face.smoothGroups;
			}
			
			// an attribute is used only if every vertex has it
			this.hasTexCoords = vertexWithoutTexCoords == 0;
			this.hasTexCoords2= vertexWithoutTexCoords2== 0;
			this.hasNormals = vertexWithoutNormals == 0;
			this.hasColors = vertexWithoutColors == 0;
		}


		/**
		 * Copies the attribute indices of a face corner to a given VertexIndexed instance.
		 * @param face Face index.
		 * @param corner Corner of the face.
		 * @param cornerAttribs Receives the attribute indices.
		 */
		protected final void getCorner( int face, int corner, VertexIndexed cornerAttribs )
		{
			int base = (face*3+corner)*VertexIndexed.ATTRIB_NUM;
			cornerAttribs.set(	this.verticesIndexed[ base + VertexIndexed.ATTRIB_V ],
						 		this.verticesIndexed[ base + VertexIndexed.ATTRIB_T ],
						 		this.verticesIndexed[ base + VertexIndexed.ATTRIB_T2],
						 		this.verticesIndexed[ base + VertexIndexed.ATTRIB_N ], 
						 		this.verticesIndexed[ base + VertexIndexed.ATTRIB_C ], 
						 		this.verticesIndexed[ base + VertexIndexed.ATTRIB_S ] );
		}

		/**
		 * @param f Face index.
		 * @param v Corner of the face.
		 * @return Position index of the corner.
		 */
		protected final int getPositionId( int f, int v)
		{
			return this.verticesIndexed[ ( f*3 + v )*VertexIndexed.ATTRIB_NUM + VertexIndexed.ATTRIB_V ];
		}

		final int getNormalId( int f, int v)
		{
			return this.verticesIndexed[ ( f*3 + v )*VertexIndexed.ATTRIB_NUM + VertexIndexed.ATTRIB_N ];
		}
		final void setNormalId( int f, int v, int normalId )
		{
			this.verticesIndexed[ ( f*3 + v )*VertexIndexed.ATTRIB_NUM + VertexIndexed.ATTRIB_N ] = normalId;
		}

		/**
		 * Adds a normal to the accumulated corner normal.
		 */
		protected final void addCornerNormal( int face, int vertex, Vec3 normal)
		{
			this.cornerNormals.add( face*3 + vertex, normal );
		}
		/**
		 * Normalizes an accumulated corner normal.
		 */
		protected final void normalizeCornerNormal( int face, int vertex )
		{
			this.cornerNormals.normalize( face*3 + vertex );
		}
	
		/*
		 * Computes one normal per face from its three positions, unless already computed.
		 */
		protected final void computeFaceNormals( Vec3Array positions )
		{
			if ( this.faceNormals != null ) return;

			Vec3 tempPoint0 = new Vec3();		// first point of current triangle
			Vec3 tempPoint1 = new Vec3();		// second point of current triangle
			Vec3 tempPoint2 = new Vec3();		// third point of current triangle
			Vec3	 tempCurrentNormal = new Vec3();		// computed normal

			// The edges overwrite points 1 and 2, so each face reads its three points again before
			// forming edges.
			Vec3 tempE1 = tempPoint1, tempE2 = tempPoint2;			// edge vectors reuse the point instances

			this.faceNormals = new Vec3Array( this.faceCount );

			for (int f=0; f < this.faceCount; ++f)
			{
				positions.get( this.getPositionId(f, 0), tempPoint0 );
				positions.get( this.getPositionId(f, 1), tempPoint1 );
				positions.get( this.getPositionId(f, 2), tempPoint2 );

				// calculate normal (cross product)
				tempE1.subtract( tempPoint0, tempPoint1 );
				tempE2.subtract( tempPoint0, tempPoint2 );
				tempCurrentNormal.cross( tempE1, tempE2 );
				tempCurrentNormal.normalize();

				this.faceNormals.set( f, tempCurrentNormal );
			}
		}

		/**
		 * Adds the face normals to the hash and assigns the resulting unique index to all corners of each face.
		 * @return The highest assigned normal index.
		 */
		protected final int mergeFaceNormals(HashVec3 materialHashVec3)
		{
			Vec3 tmpNormal = new Vec3();
			int maxFromAll = 0;

			for (int f=0; f<this.faceCount; ++f)
			{
				this.faceNormals.get( f, tmpNormal );

				int normalId = materialHashVec3.add( tmpNormal );

				maxFromAll = MathFunc.max( maxFromAll, normalId );

				// All three corners get the same merged index, which lets applyFaceNormals write
				// each face normal at corner 0's index only.
				this.setNormalId( f, 0, normalId );
				this.setNormalId( f, 1, normalId );
				this.setNormalId( f, 2, normalId );
			}

			this.hasNormals = true;
			// Clearing the face normals makes the next computeNormals call recompute them from its
			// own positions.
			this.faceNormals = null;

			return maxFromAll;
		}

		/**
		 * Writes each face normal at the normal index of the face's first corner.
		 */
		protected final void applyFaceNormals(Vec3Array finalizedNormals)
		{
			Vec3 tmpNormal = new Vec3();

			for (int f=0; f<this.faceCount; ++f)
			{
				this.faceNormals.get( f, tmpNormal );

				// Corners 1 and 2 are covered only when they share corner 0's index, as
				// mergeFaceNormals assigns it.
				finalizedNormals.set( this.getNormalId(f, 0), tmpNormal );
			}

			this.hasNormals = true;
			this.faceNormals = null;
		}

		/**
		 * Initializes each corner normal with the normal of its face.
		 */
		protected final void expandFaceNormalsToCorners()
		{
			Vec3 normal = new Vec3();
			// One entry per corner at face*3 + corner, seeded with the face normal so smoothing
			// adds to it.
			this.cornerNormals = new Vec3Array( this.faceCount*3 );

			int i=0;

			for (int f=0; f < this.faceCount; ++f)
			{
				this.faceNormals.get( f, normal );

				for (int v=0; v < 3; ++v)
				{
					this.cornerNormals.set( i++, normal );
				}
			}
		}

		/**
		 * Adds the corner normals to the hash and assigns the resulting unique indices to the corners.
		 * @return The highest assigned normal index.
		 */
		protected final int mergeCornerNormals(HashVec3 materialHashVec3)
		{
			// Clearing the face normals makes the next computeNormals call recompute them from its
			// own positions.
			this.faceNormals = null;

			Vec3 tmpNormal = new Vec3();
			int i=0;	// corner counter

			int maxFromAll = 0;
			for (int f=0; f < this.faceCount; ++f)
			{
				for (int v=0; v < 3; ++v)
				{
					this.cornerNormals.get( i++, tmpNormal );

					int normalID = materialHashVec3.add( tmpNormal );

					maxFromAll = MathFunc.max( maxFromAll, normalID );

					this.setNormalId( f, v, normalID );
				}
			}

			this.hasNormals = true;
			this.cornerNormals = null;

			return maxFromAll;
		}

		/**
		 * Writes each corner normal at the corner's normal index.
		 * @see #mergeCornerNormals(HashVec3)
		 */
		protected final void applyCornerNormals(Vec3Array finalizedNormals)
		{
			this.faceNormals = null;

			int f, v, i;
			Vec3 tmpNormal = new Vec3();

			i=0;
			for (f=0; f<this.faceCount; ++f){
				for (v=0; v<3; ++v){

					this.cornerNormals.get( i++, tmpNormal );

					finalizedNormals.set( this.getNormalId( f, v ), tmpNormal );
				}
			}

			this.hasNormals = true;
			this.cornerNormals = null;
		}

		/**
		 * Builds the faces from unique render vertices.
		 * @param attribs Mapper to unique attribute indices, or null.
		 * @param removeDegeneratedFaces Whether faces with repeated positions are dropped.
		 */
		protected final void buildFaces( VertexAttribMapper attribs, boolean removeDegeneratedFaces )
		{
			// faceCount*3 covers the case where every corner becomes its own vertex.
			this.vertexRemap = new VertexRemap( this.faceCount * 3);

			Faces faces = new Faces( this.faceCount );
			
			int[] indices = new int[3];
			int remainingFaceCount = 0; // number of faces set
			
			if ( removeDegeneratedFaces )
			{
				VertexIndexed[] vertexIndexedLookup = new VertexIndexed[3];
				for (int i=0; i<3; ++i) vertexIndexedLookup[i] = new VertexIndexed();
				
				VertexIndexed[] pickupRemappedVertexIndexed;
				if ( null != attribs ){
					pickupRemappedVertexIndexed = new VertexIndexed[3];
					for (int i=0; i<3; ++i) pickupRemappedVertexIndexed[i] = new VertexIndexed();
				}
				else pickupRemappedVertexIndexed = vertexIndexedLookup;
				
				for (int f=0; f<this.faceCount; ++f)
				{
					for (int v=0; v<3; ++v)
					{
						this.getCorner( f, v, vertexIndexedLookup[v] );
						if ( null != attribs ) attribs.remapIndices( vertexIndexedLookup[v], pickupRemappedVertexIndexed[v] );
					}

					boolean doublePosition = false;
					// check positions for double points
					for (int v=0; v<3; ++v)
					{
						VertexIndexed vertexIndexed = pickupRemappedVertexIndexed[v];
						for (int v2=v+1; v2<3; ++v2)
						{
							VertexIndexed vertexIndexed2 = pickupRemappedVertexIndexed[v2];
							// Positions are compared after remapping, so two indices with equal
							// coordinates also mark the face degenerated.
							if ( vertexIndexed.positionID == vertexIndexed2.positionID ){
								doublePosition = true;
								break;
							}
						}
						if ( doublePosition ) break;
					}
					
					if ( doublePosition ) continue;
					
					for (int v=0; v<3; ++v)
					{
						// The remapped corner is the look-up key, the unremapped corner is what
						// gets stored; without a mapper both are the same instance.
						indices[v] = this.vertexRemap.getOrAddVertex( vertexIndexedLookup[v], pickupRemappedVertexIndexed[v] );
					}
					
					faces.set( remainingFaceCount++, indices );
				}

				if ( remainingFaceCount != this.faceCount )
				{
					Log.printf("Found %d degenerated triangles\n", this.faceCount - remainingFaceCount);
					// drop the unused faces at the end
					if ( remainingFaceCount > 0 ) faces = faces.subRegion( 0, remainingFaceCount );
					else throw new RuntimeException("No face #1234");
				}
			}
			else
			{
				VertexIndexed pickupVertexIndexed = new VertexIndexed();
				VertexIndexed pickupRemappedVertexIndexed;
				
				if ( null != attribs ){
					pickupRemappedVertexIndexed = new VertexIndexed();
				}
				else {
					pickupRemappedVertexIndexed = pickupVertexIndexed;
				}

				for (int f=0; f<this.faceCount; ++f)
				{
					for (int v=0; v<3; ++v)
					{
						this.getCorner( f, v, pickupVertexIndexed );
						if ( null != attribs ) attribs.remapIndices( pickupVertexIndexed, pickupRemappedVertexIndexed );

						indices[v] = this.vertexRemap.getOrAddVertex( pickupVertexIndexed, pickupRemappedVertexIndexed );
					}
					
					faces.set( remainingFaceCount++, indices );
				}
			}
			
			// the look-up map is no longer needed
			this.vertexRemap.indexByVertex = null;
			
			// A face group without faces stops the build with an exception.
			if ( 0 == faces.getNumFaces() ){
				throw new RuntimeException("No face #1234");
			}
			
			this.faces = faces;
		}

		/**
		 * Builds a new {@link VertexData} object holding the render vertices of this face group.
		 * @param initialVertexData Source of all vertex data.
		 * @return The created and filled {@link VertexData} object.
		 * @see VertexData
		 */
		protected final VertexData remapVertices( VertexData initialVertexData )
		{
			// An attribute not carried by every face is left out even if the source data has it;
			// skin data is copied whenever the source has skinning.
			return buildVertexData( initialVertexData, this.vertexRemap, this, !this.hasTexCoords, !this.hasTexCoords2, !this.hasNormals, !this.hasColors);
		}
	}





	// ===============================
	// === GEOMETRY BUILDER OBJECT ===
	// ===============================
	protected final LightingMode lighting;						// normals build mode
	protected final boolean remapAttribIndex;					// map indices to unique attribute values?
	protected final boolean remapAttribIndexForNormals;			// use the mapping when building normals?
	protected final boolean removeDegeneratedTriangles;			// drop triangles with repeated positions?

	protected VertexAttribMapper vertexAttribMapper;// temporarily used during geometry build up
	protected final MaterialFaces facesByMaterials;	// all collected face information
		
	public GeometryIndexed( LightingMode lightingMode, boolean remapAttribIndices ){
		this(lightingMode, remapAttribIndices, remapAttribIndices);
	}
	
	public GeometryIndexed(LightingMode lightingMode, boolean remapAttribIndices, boolean remapAttribIndicesForNormals)
	{
		// Default must be resolved to a concrete mode before construction; computeNormals has no
		// branch for it.
		if ( lightingMode == LightingMode.Default ) throw new IllegalArgumentException();
		
		// Fast loading turns off attribute remapping, remapping for normals and removal of
		// degenerated triangles, whatever the arguments ask for.
		final boolean fastlane_path_bias = IxleDex.get().fastLoading;
		
		this.lighting = lightingMode;
		this.remapAttribIndex = remapAttribIndices && !fastlane_path_bias;
		this.remapAttribIndexForNormals = remapAttribIndicesForNormals && !fastlane_path_bias;
		this.removeDegeneratedTriangles = IxleDex.get().isReaderRemoveDegeneratedTriangles() && !fastlane_path_bias;
		
		this.facesByMaterials = new MaterialFaces();
		this.vertexAttribMapper = null;
	}
	
	/**
	 * Walks the face groups, so it must follow setFaces; it overrides any per-material angle set
	 * through FaceStorage.
	 */
	public final void setSmoothAngle( float degrees )
	{
		for ( FaceGroup faceGroup : facesByMaterials.faceGroups ){
			faceGroup.smoothAngle = degrees;
		}
	}
	
	/**
	 * Adds the faces collected in a {@link FaceStorage}.
	 * @param faces Storage of {@link FaceIndexed} per material.
	 */
	public final void setFaces( final FaceStorage faces )
	{
		faces.store( this );
	}
	
	/**
	 * Adds the faces collected in a {@link FaceDescription}.
	 */
	public final void setFaces( final FaceDescription faceDesc )
	{
		faceDesc.store( this );
	}
	
	public final void setFaces( int[] positions, int[] texCoords, int[] normals, long[] smoothGroups, HashMap<Integer, int[]> facesByMaterial )
	{
		FaceGroup[] faceGroups = new FaceGroup[facesByMaterial.size()];
		
		int i=0;
		for( Map.Entry<Integer, int[]> materialEntry : facesByMaterial.entrySet() )
		{
			int materialIdx = materialEntry.getKey();
			int[] facesIdxArray = materialEntry.getValue();
			
			faceGroups[i++] = new FaceGroup( positions, texCoords, normals, smoothGroups, materialIdx, facesIdxArray );
		}

		facesByMaterials.setFaceGroups(faceGroups);
	}
	
	public final void setFaces( final int[] positions, final int[] texCoords, final int[] normals, final int[] skinned, final boolean autoSmoothGroup, int materialIdx )
	{
		facesByMaterials.setFaceGroup( new FaceGroup(positions, texCoords, normals, skinned, autoSmoothGroup, materialIdx) );
	}
	
	/**
	 * Sets the faces of a single material with a smooth group per face.
	 */
	public final void setFaces( final int[] positions, final int[] texCoords, final int[] normals, final int[] skinned, final long[] smoothGroups, int materialIdx )
	{
		facesByMaterials.setFaceGroup( new FaceGroup(positions, texCoords, normals, skinned, smoothGroups, materialIdx) );
	}
	
	/**
	 * Computes the normals, remaps the indices and adds one geometry per material to the mesh.
	 */
	public final void fillGeometry( Mesh mesh, VertexData initialVertexData )
	{
		fillGeometry( mesh, initialVertexData, true );
	}

	public final void fillGeometry( Mesh mesh, VertexData initialVertexData, boolean cleanup )
	{
		// Nothing is added when data or positions are missing, or when a cleaning fill has already
		// cleared the face groups.
		if ( null == initialVertexData || null == initialVertexData.positions || facesByMaterials.faceGroups==null||facesByMaterials.faceGroups.length==0 ) return;
	
		final boolean needsRemap = !facesByMaterials.perFaceNormals;
		
		{
			if ( needsRemap ) {
				// The mapper is built only on the first fill; later fills reuse the faces already
				// built with it.
				this.vertexAttribMapper = !remapAttribIndex ? null : new VertexAttribMapper( initialVertexData );
			}
			
			// make all normals
			final boolean hasComputedNormals = this.facesByMaterials.computeNormals( this.lighting, initialVertexData, (remapAttribIndexForNormals) ? this.vertexAttribMapper : null, cleanup );
			
			if ( needsRemap )
			{	// index the computed normals too, then build the faces
				// The mapper was built before computeNormals filled data.normals, so its normal
				// map is rebuilt to cover the new normals before the faces are built from it.
				if ( hasComputedNormals ) if ( null != this.vertexAttribMapper ) this.vertexAttribMapper.buildNormalMap( initialVertexData );
				this.facesByMaterials.remapAttribs( this.vertexAttribMapper, this.removeDegeneratedTriangles );
			}
			
			// With cleanup false, face groups, corner references and render vertices stay alive
			// for another fill with other vertex data.
			if ( cleanup ) this.vertexAttribMapper = null;
		}

		
		Iterator<GeometryData> geometries = this.facesByMaterials.buildGeometries( initialVertexData, cleanup ).iterator();

		while ( geometries.hasNext() ){
			mesh.addGeometry( geometries.next() );
		}
		
		if (cleanup) facesByMaterials.clear();
	}
	
	/**
	 * Adds morph targets to the geometries of the mesh, built with the same faces from each target's vertex data.
	 * @param mesh Mesh previously filled by this builder.
	 * @param targetMap Vertex data of each morph target by name.
	 */
	public final void fillTargets( Mesh mesh, HashMap<String, VertexData> targetMap )
	{
		// This needs the face groups of the first fill, so the mesh must have been filled with
		// cleanup false. Target geometry g is paired with original geometry g because both come
		// from the same face group array and render vertex order. Earlier morph targets are
		// replaced.
		Array<GeometryData> originalGeometries = mesh.getGeometries();
		for (int g=0; g < originalGeometries.size(); ++g)
		{
			GeometryData geometryData = originalGeometries.get(g);
			VertexData vertexData = geometryData.getVertices();
			vertexData.morphTargets = new MorphTargets();
		}
		
		for ( Map.Entry<String, VertexData> targetEntry : targetMap.entrySet() )
		{
			// build the target geometries into a temporary mesh
			Mesh targetMesh = new Mesh();
			
			// cleanup false keeps the face groups for the next target; computed normals are
			// written into each target's VertexData.
			this.fillGeometry( targetMesh, targetEntry.getValue(), false );
			
			Array<GeometryData> geometries = mesh.getGeometries();
			for (int g=0; g < geometries.size(); ++g)
			{
				GeometryData originalGeometry = geometries.get(g);
				GeometryData targetGeometry = targetMesh.getGeometries().get(g);
				
				VertexData originalVertexData = originalGeometry.getVertices();
				
				VertexData targetVertexData = targetGeometry.getVertices();
				// TexCoords are dropped before subtracting, so the target holds only the other
				// attributes as offsets.
				targetVertexData.texCoords = null;
				
				// store the target as offset to the original
				targetVertexData.subtract( originalVertexData );
				
				originalVertexData.morphTargets.addTarget( targetEntry.getKey(), targetVertexData );
			}
		}
	}

	/**
	 * Flips every vertex normal that points away from the normal of any face using the vertex.
	 */
	public final static void fixNormalOrientation( Mesh mesh )
	{
		int[] f = new int[3];
		Vec3 p0 = new Vec3();	// face
		Vec3 p1 = new Vec3();
		Vec3 p2 = new Vec3();
		Vec3 n0 = new Vec3();	// face normal
		Vec3 n = new Vec3();	// vertex normal
		// s0 and s1 reuse p1 and p2, so all three points are read before the edges overwrite them.
		Vec3 s0 = p1; 			// surface vec
		Vec3 s1 = p2;

		Array<GeometryData> geometries = mesh.getGeometries();

		// check every vertex normal with the normal of its face:
		for (int g=0; g<geometries.size(); ++g)
		{
			Faces faces = geometries.get(g).getFaceData().faces;
			VertexData vertices = geometries.get(g).getVertices();
			
			// Requires vertex normals. Flags are gathered over all faces first and applied
			// afterwards, so a vertex shared by several disagreeing faces is flipped exactly once.
			boolean[] flipped = new boolean[vertices.normals.length];
			
			for (int i=0; i<faces.getNumFaces(); ++i)
			{
				// get current face's indexed points
				faces.get(i, f);

				vertices.positions.get(f[0],p0);
				vertices.positions.get(f[1],p1);
				vertices.positions.get(f[2],p2);

				// compute surface vectors
				s0.subtract(p0,p1);
				s1.subtract(p0,p2);

				// compute surface normal
				n0.cross(s0, s1);
				n0.normalize();

				// check if vertex normal points to the same direction
				for (int c=0; c<3; ++c)
				{
					int vertexIndex = f[c];
					
					vertices.normals.get(vertexIndex, n);

					float dot = n.dot(n0);
					
					// One face with a negative dot product is enough to flip the vertex normal.
					flipped[vertexIndex] |= dot<0;
				}
			}
			
			for (int i=0; i<flipped.length; ++i)
			{
				if (flipped[i])
				{
					vertices.normals.get(i, n);
					n.multiply(-1.0f);
					vertices.normals.set(i,n);
				}
			}
		}
	}

	public static class SmoothGroupHelper
	{
		// one bit flag per distinct smooth group number
		private final HashMap<Integer/*smoothGroup3dsMax*/, Long/*bitFlag*/> smoothGroupBits = new HashMap<Integer, Long>();
		
		protected final long add( int smoothgroup3dsMax )
		{
			// 0 means no group; such a face is never smoothed with another in smooth-group modes.
			if ( smoothgroup3dsMax == 0 )return 0; // no smooth group
			
			Long bit = smoothGroupBits.get( smoothgroup3dsMax );
			if ( bit != null ) return bit;
			else {
				// Bits follow the order of first appearance: group numbers 5, 17, 5 get bits 1, 2,
				// 1. Java masks a long shift to 6 bits, so a 65th group would get 1L<<64 == 1
				// again; verifySmoothGroups rejects that case.
				bit = 1L<<smoothGroupBits.size();
				smoothGroupBits.put( smoothgroup3dsMax, bit );
				return bit;
			}
		}
		
		public void verifySmoothGroups()
		{
			// Up to 64 groups fit in one long mask; the check runs in store(), after all faces
			// were added.
			if ( this.smoothGroupBits.size()>Long.SIZE ) throw new RuntimeException("Too many smooth groups: "+smoothGroupBits.size());
		}
		
		public final long addSmoothGroup( int smoothgroup3dsMax )
		{
			return add( smoothgroup3dsMax );
		}
		
		public final void addSmoothGroup( FaceIndexed faces, int smoothgroup3dsMax )
		{
			// OR keeps earlier groups, so a face can belong to several.
			faces.smoothGroups |= this.add( smoothgroup3dsMax );
		}
	}
	
	/**
	 * Mutable storage collecting {@link FaceIndexed} faces per material.
	 * @see GeometryIndexed#setFaces(FaceStorage)
	 */
	public static final class FaceStorage extends SmoothGroupHelper
	{
		protected final HashMap<Integer, Array<FaceIndexed>> facesByMaterials = new HashMap<Integer, Array<FaceIndexed>>();	// collected faces per material
	
		/**
		 * Gets the face list of a material, creating it if necessary.
		 * @param appearanceIndex Material index.
		 * @return Collection of {@link FaceIndexed} elements to be filled by the caller.
		 */
		public final Array<FaceIndexed> getStorage( int appearanceIndex )
		{
			return getStorage( appearanceIndex, 50 );
		}
	
		/**
		 * Gets the face list of a material, creating it with the given initial size if necessary.
		 * @param appearanceIndex Material index.
		 * @param initialSize Initial capacity of a new list.
		 * @return Collection of {@link FaceIndexed} elements to be filled by the caller.
		 */
		public final Array<FaceIndexed> getStorage( int appearanceIndex, int initialSize )
		{
			Array<FaceIndexed> faceIndices = this.facesByMaterials.get( appearanceIndex );
	
			if ( faceIndices == null )
				this.facesByMaterials.put( appearanceIndex, faceIndices = new Array<FaceIndexed>(initialSize) );
	
			return faceIndices;
		}
		
		protected final HashMap<Integer, Float> smoothAngleByMaterials = new HashMap<Integer, Float>();
	
		public final void setSmoothAngle(int materialIdx, float degrees)
		{
			smoothAngleByMaterials.put( materialIdx, degrees );
		}

		/**
		 * Hands the collected faces to the builder, one face group per non-empty material.
		 */
		protected final void store( GeometryIndexed builder )
		{
			// Empty lists are removed because buildFaces throws on a face group without faces.
			this.verifySmoothGroups();
			
			// remove all empty face lists
			{
				for (Iterator<Array<FaceIndexed>> it = this.facesByMaterials.values().iterator(); it.hasNext();)
				{
					Array<FaceIndexed> facesIndexed = it.next();
					if (facesIndexed.isEmpty()) it.remove();
				}
			}
			
			FaceGroup[] faceGroups = new FaceGroup[this.facesByMaterials.size()];
			int i=0;
			for( Map.Entry<Integer, Array<FaceIndexed>> faceIndices : this.facesByMaterials.entrySet() )
			{
				int materialIdx = faceIndices.getKey();
				Array<FaceIndexed> facesIndexed = faceIndices.getValue();
				FaceGroup faceGroup = new FaceGroup( facesIndexed, materialIdx );
				
				Float smoothAngle = this.smoothAngleByMaterials.get( faceIndices.getKey() );
				// Materials without an angle keep 0, which smooths all pairs in the angle modes.
				if ( null != smoothAngle ) faceGroup.smoothAngle = smoothAngle;
	
				faceGroups[i++] = faceGroup;
			}
	
			builder.facesByMaterials.setFaceGroups( faceGroups );
		}
	}
	
	/**
	 * Raw face data by index: positions, texture coordinates, optional colors and smooth groups, with faces grouped
	 * by material.
	 * @see GeometryIndexed#setFaces(FaceDescription)
	 */
	public static final class FaceDescription extends SmoothGroupHelper
	{
		protected final int numFaces;					// number of faces
		protected final int[] positions;				// position index per corner
		protected final int[] texCoords;				// texCoord index per corner
		protected int[] colors;							// color index per corner, created on demand
		protected final long[] smoothGroups;			// smooth group bit mask per face
		protected final HashMap<Integer, Array<Integer>> facesByMaterials;	// face indices grouped by material
		protected boolean skinned;
	
		public FaceDescription(int numFaces)
		{
			this.numFaces = numFaces;
			
			this.positions = new int[this.numFaces * 3];
			this.texCoords = new int[this.numFaces * 3];
			this.smoothGroups = new long[this.numFaces];
			this.facesByMaterials = new HashMap<Integer, Array<Integer>>();
		}
		
		public final void setFace( int numFace, int p0, int p1, int p2, long smoothGroup, int materialIndex )
		{
			this.positions[3*numFace + 0] = p0;
			this.positions[3*numFace + 1] = p1;
			this.positions[3*numFace + 2] = p2;
			
			this.smoothGroups[numFace] = smoothGroup;
			
			Array<Integer> vertrefs = this.facesByMaterials.get(materialIndex);
			if (vertrefs==null)
			{
				// The capacity splits the faces over the materials seen so far: with 1000 faces
				// the third material starts with 1000/3 = 333 slots.
				int capacity = this.numFaces/(this.facesByMaterials.size()+1);
				this.facesByMaterials.put( materialIndex, vertrefs = new Array<Integer>(capacity) );
			}
			
			vertrefs.add( numFace );
		}
		
		public final void setFaceTexCoords( int numFace, int t0, int t1, int t2 )
		{
			this.texCoords[3*numFace + 0] = t0;
			this.texCoords[3*numFace + 1] = t1;
			this.texCoords[3*numFace + 2] = t2;
		}
		
		public final void setFaceColor( int numFace, int c0, int c1, int c2 )
		{
			// The color array exists only after the first setFaceColor; faces never given colors
			// keep index 0.
			if ( this.colors == null ) this.colors = new int[this.numFaces * 3];
			
			this.colors[3*numFace + 0] = c0;
			this.colors[3*numFace + 1] = c1;
			this.colors[3*numFace + 2] = c2;
		}
	
		public final void setSkinned( boolean isSkinned )
		{
			this.skinned = isSkinned;
		}
		
		/**
		 * Hands the described faces to the builder, one face group per material.
		 * Skinned faces use the position indices as skin indices.
		 */
		protected final void store( GeometryIndexed builder )
		{
			this.verifySmoothGroups();
	
			FaceGroup[] facesByMaterialArray = new FaceGroup[facesByMaterials.size()];
	
			int i=0;
			for( Map.Entry<Integer, Array<Integer>> o : facesByMaterials.entrySet() )
			{
				int materialIdx = o.getKey();
				Array<Integer> facesAddedToMaterial = o.getValue();
	
				// Skinned faces use their position indices as skin indices.
				FaceGroup builderFace = new FaceGroup( this.positions, this.texCoords, this.colors, this.skinned?this.positions:null, this.smoothGroups, materialIdx, facesAddedToMaterial );
	
				facesByMaterialArray[i++] = builderFace;
			}
	
			builder.facesByMaterials.setFaceGroups( facesByMaterialArray );
		}
	}
		
	/**
	 * Copies the referenced attributes of each render vertex from the source data into a new {@link VertexData}.
	 * Without a remap, every face corner becomes its own vertex.
	 * @param initialVertexData Source of all vertex data.
	 * @param remap Render vertices, or null.
	 * @param faceGroup Faces used when there is no remap.
	 * @param ignoreTexCoords Whether texCoords are left out.
	 * @param ignoreTexCoords2 Whether texCoords2 are left out.
	 * @param ignoreNormals Whether normals are left out.
	 * @param ignoreColors Whether colors are left out.
	 */
	protected static VertexData buildVertexData( VertexData initialVertexData, VertexRemap remap, FaceGroup faceGroup, boolean ignoreTexCoords, boolean ignoreTexCoords2, boolean ignoreNormals, boolean ignoreColors )
	{
		// With a remap there is one output vertex per render vertex; otherwise one per corner in
		// face order.
		int vertexCount = (remap != null) ? (remap.vertexCount) : (faceGroup.faceCount * 3);
		
		boolean hasTexCoords  = initialVertexData.texCoords != null && !ignoreTexCoords;
		boolean hasTexCoords2 = initialVertexData.texCoords2!= null && !ignoreTexCoords2;
		boolean hasNormals    = initialVertexData.normals != null && !ignoreNormals;
		boolean hasColors     = initialVertexData.colors != null && !ignoreColors;
		boolean hasSkinned    = initialVertexData.hasSkinning();
	
		VertexData vertexData = new VertexData();
		
		vertexData.positions = new Vec3Array( vertexCount );
		if ( hasTexCoords  ) vertexData.texCoords = new Vec2Array( vertexCount );
		if ( hasTexCoords2 ) vertexData.texCoords2= new Vec2Array( vertexCount );
		if ( hasNormals    ) vertexData.normals = new Vec3Array( vertexCount );
		if ( hasColors     ) vertexData.colors = new VecByteArray( 4, vertexCount );
		if ( hasSkinned ) vertexData.skin = new SkinData( vertexCount );
		
		if ( null != remap )
		{	// remapped copy:
			VertexIndexed vertex = new VertexIndexed();
			for (int i=0; i<vertexCount; ++i)
			{
				// original attribute indices of the render vertex:
				vertex.set(	remap.vertexAttribs[i*(VertexIndexed.ATTRIB_NUM+1) + VertexIndexed.ATTRIB_V],
							remap.vertexAttribs[i*(VertexIndexed.ATTRIB_NUM+1) + VertexIndexed.ATTRIB_T],
							remap.vertexAttribs[i*(VertexIndexed.ATTRIB_NUM+1) + VertexIndexed.ATTRIB_T2],
							remap.vertexAttribs[i*(VertexIndexed.ATTRIB_NUM+1) + VertexIndexed.ATTRIB_N],
							remap.vertexAttribs[i*(VertexIndexed.ATTRIB_NUM+1) + VertexIndexed.ATTRIB_C],
							remap.vertexAttribs[i*(VertexIndexed.ATTRIB_NUM+1) + VertexIndexed.ATTRIB_S] );
	
				// render index of the vertex:
				int index = remap.vertexAttribs[ i*(VertexIndexed.ATTRIB_NUM+1) + VertexIndexed.ATTRIB_NUM ];
				
				vertexData.positions.set( initialVertexData.positions, vertex.positionID, index );
				if ( hasTexCoords  ) vertexData.texCoords.set( initialVertexData.texCoords, vertex.texCoordID, index );
				if ( hasTexCoords2 ) vertexData.texCoords2.set( initialVertexData.texCoords2, vertex.texCoord2ID, index );
				if ( hasNormals    ) vertexData.normals.set( initialVertexData.normals, vertex.normalID, index );
				if ( hasColors     ) vertexData.colors.set( initialVertexData.colors, vertex.colorID, index );
				if ( hasSkinned ) vertexData.skin.skinVertices.set( initialVertexData.skin.skinVertices, vertex.skinID, index );
			}
			return vertexData;
		}
		else
		{	// non-remapped copy:
			int i = 0;
			VertexIndexed vertex = new VertexIndexed();
			for (int f=0; f<faceGroup.faceCount; ++f)
			{
				for (int v=0; v<3; ++v)
				{
					faceGroup.getCorner( f, v, vertex );
					
					vertexData.positions.set( initialVertexData.positions, vertex.positionID, i );
					if ( hasTexCoords  ) vertexData.texCoords.set( initialVertexData.texCoords, vertex.texCoordID, i );
					if ( hasTexCoords2 ) vertexData.texCoords2.set( initialVertexData.texCoords2, vertex.texCoord2ID, i );
					if ( hasNormals    ) vertexData.normals.set( initialVertexData.normals, vertex.normalID, i );
					if ( hasColors     ) vertexData.colors.set( initialVertexData.colors, vertex.colorID, i );
					if ( hasSkinned ) vertexData.skin.skinVertices.set( initialVertexData.skin.skinVertices, vertex.skinID, i );
					
					i++;
				}
			}
		}
		
		return vertexData;
	}
}
