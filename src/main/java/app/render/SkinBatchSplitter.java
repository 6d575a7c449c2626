/*
 * Splits a skinned mesh part into several parts, each of whose faces reference at most
 * IxleDex.MAX_NUM_HW_MATRICES distinct skin matrices. All faces are first queued. Each group
 * greedily takes the first pending face whose new matrices still fit, adds those matrices, then
 * absorbs every pending face already covered by them; the group closes when no face fits. Each
 * group then becomes a SkinPart whose vertex matrix IDs are rewritten to slots within that group
 * and whose bone indices give the original bone for each slot.
 */
package app.render;

import com.ixledex.IxleDex;
import com.ixledex.math.MathFunc;
import com.ixledex.model.Face;
import com.ixledex.model.Faces;
import com.ixledex.model.SkinVertices;
import com.ixledex.util.Array;

import java.util.HashMap;

final class SkinBatchSplitter
{

	// ............................................................
	// METHODS:
	// ............................................................

	static Array<SkinPart> split(SkinPart part)
	{
		FaceQueue queue = new FaceQueue(part.vertices);
		// Queue into pending list first:
		Faces faces = part.faces;
		for (int i = 0; i < faces.getNumFaces(); ++i)
		{
			Face face = faces.get(i, new Face());
			queue.pendingFaces.add(face);
		}

		// Split faces by skin groups:
		com.ixledex.util.Array<MatrixGroup> groups = new com.ixledex.util.Array();
		while (queue.hasFaces())
		{
			MatrixGroup currGroup = new MatrixGroup();
			// Each round adds one face's matrices and all the faces they cover; the group closes
			// when the queue empties or no pending face fits.
			while (currGroup.matrixIds.size() <= IxleDex.MAX_NUM_HW_MATRICES)
			{
				if (!queue.hasFaces())
				{
					break; // Done.
				}

				// Find suitable face:
				// a. All matrices' slots are already in the current group.
				// b. Face's matrices don't exceed the current MAX.
				java.util.HashSet<Integer> newMatrixIDs = null;
				for (Face face2 : queue.pendingFaces)
				{
					// Only IDs with nonzero weight across the face's three vertices, with up to
					// four influences each, count; IDs already in the group are skipped, and the
					// set drops duplicates.
					final java.util.HashSet<Integer> pickMatrixIDs = new java.util.HashSet<Integer>();
					final Face currFace = face2;
					for (int i = 0; i < 3; ++i)
					{
						int v = currFace.getIndice(i);
						for (int j = 0; j < 4; ++j)
						{
							// Pick skin matrix:
							if (queue.vertices.getWeight(v, j) != 0)
							{
								currGroup.collectMatrixId(pickMatrixIDs, queue.vertices.getMatrixID(v, j));
							}
						}
					}
					// Example: a group holding MAX - 1 matrices accepts a face needing one new ID
					// but not a face needing two.
					int appendSize = currGroup.matrixIds.size() + pickMatrixIDs.size();
					if (appendSize <= IxleDex.MAX_NUM_HW_MATRICES)
					{
						newMatrixIDs = pickMatrixIDs;
						break;
					}
				}

				boolean success = true;
				if (newMatrixIDs == null)
				{
					success = false;
				} else
				{
					// New matrix slots:
					currGroup.addMatrixIds(newMatrixIDs);
				}

				// Once the new IDs are added, moveUnboundFaces also takes the face just picked,
				// because all of its matrices are now in the group.
				if (!success)
				{
					break; // Done.
				}

				// Move unbound faces:
				moveUnboundFaces(queue, currGroup);
			}

			groups.add(currGroup);
		}

		Array<SkinPart> skinSets = new Array<SkinPart>();
		for (int i = 0; i < groups.size(); ++i)
		{
			MatrixGroup currGroup = groups.get(i);

			// New matrix IDs:
			int[] matrixIDs = MathFunc.indiceSetToArray(currGroup.matrixIds);
			// Slot k holds the k-th ID of the group's ordered set; the map sends each old ID to k,
			// and the array then stores that ID's bone. For example, IDs {2, 5} become slots 0 and
			// 1 with boneIndices[2] and boneIndices[5].
			HashMap<Integer, Integer> matrixUsageMap = new HashMap<Integer, Integer>();
			for (int k = 0; k < matrixIDs.length; ++k)
			{
				// Map previous id to index:
				int index = matrixIDs[k];
				matrixUsageMap.put(index, k);
				// Map index to bone id:
				matrixIDs[k] = part.boneIndices[index];
			}

			// Rewrite faces and vertices:
			Faces newFaces = new Faces(currGroup.faces.size());
			// Keeps the original vertex count, so face indices stay valid unchanged; only vertices
			// of this group's faces are written, and a vertex shared by several groups is written
			// separately in each.
			SkinVertices newVertices = new SkinVertices(part.vertices.length);
			for (int j = 0; j < newFaces.getNumFaces(); ++j)
			{
				Face face = currGroup.faces.get(j);
				newFaces.set(j, face);
				// Copy matrix weights and map matrixID to new slot:
				for (int k = 0; k < 3; ++k)
				{
					int v = face.getIndice(k);
					for (int l = 0; l < 4; ++l)
					{
						// Zero-weight influences, and any ID not in the map, are stored with slot
						// 0.
						int matrixID = 0;
						float weight = part.vertices.getWeight(v, l);
						if (weight != 0)
						{
							int oldMatrixID = part.vertices.getMatrixID(v, l);
							Integer newID = matrixUsageMap.get(oldMatrixID);
							if (newID != null)
							{
								matrixID = newID;
							}
						}
						newVertices.set(v, l, matrixID, weight);
					}
				}
			}

			// Add 'skin set' to final list:
			{
				SkinPart partGroup = new SkinPart(newFaces, newVertices, matrixIDs);
				skinSets.add(partGroup);
			}
		}

		return skinSets;
	}

	private static int moveUnboundFaces(FaceQueue queue, MatrixGroup batch)
	{
		// Move unbound faces to current batch:
		int moved = 0;
		// Walks backwards, so removing at i does not skip the next face.
		for (int i = queue.pendingFaces.size() - 1; i >= 0; --i)
		{
			Face face = queue.pendingFaces.get(i);
			// Check if it is unbound and can be moved to the current batch:
			java.util.HashSet<Integer> missingIDs = new java.util.HashSet<Integer>();
			for (int j = 0; j < 3; ++j)
			{
				int v = face.getIndice(j);
				for (int k = 0; k < 4; ++k)
				{
					if (queue.vertices.getWeight(v, k) != 0)
					{
						int matrixID = queue.vertices.getMatrixID(v, k);
						batch.collectMatrixId(missingIDs, matrixID);
					}
				}
			}
			// A face moves when none of its weighted matrix IDs is missing from the group; the
			// method returns how many moved.
			if (missingIDs.isEmpty())
			{
				// Move to batch:
				batch.faces.add(face);
				queue.pendingFaces.remove(i);
				moved++;
			}
		}
		return moved;
	}

	/**
	 * Result of a split: faces, per-vertex skin weights, and the bone index for each matrix slot.
	 */
	final static class SkinPart
	{
		public final Faces faces;
		public final SkinVertices vertices;
		public final int[] boneIndices;

		// ............................................................
		// CONSTRUCTION:
		// ............................................................

		public SkinPart(Faces faces, SkinVertices vertices, int[] boneIndices)
		{
			this.faces = faces;
			this.vertices = vertices;
			this.boneIndices = boneIndices;
		}
	}

	final static class FaceQueue
	{
		public final SkinVertices vertices;
		public final Array<Face> pendingFaces = new Array<Face>();

		public FaceQueue(SkinVertices vertices)
		{
			this.vertices = vertices;
		}

		// ............................................................
		// METHODS:
		// ............................................................

		public final boolean hasFaces()
		{
			if (this.pendingFaces.isEmpty())
			{
				return false;
			}
			return true;
		}
	}

	final static class MatrixGroup
	{
		public final Array<Face> faces = new Array<Face>();
		/**
		 * Ordered set of the group's matrix IDs; its order fixes the slot numbers in split.
		 */
		public final java.util.TreeSet<Integer> matrixIds = new java.util.TreeSet<Integer>();

		private MatrixGroup()
		{
		}

		/**
		 * Adds the ID to output only when the group lacks it, so output collects the missing IDs.
		 */
		public final void collectMatrixId(java.util.HashSet<Integer> output, int matrixID)
		{
			if (!this.matrixIds.contains(matrixID))
			{
				output.add(matrixID);
			}
		}

		public final void addMatrixIds(Iterable<Integer> matrixIds)
		{
			for (Integer m : matrixIds)
			{
				this.matrixIds.add(m);
			}
		}
	}
}
