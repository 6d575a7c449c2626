/*
 * Computes, for each of the six face directions of an octree node, how the node's level compares
 * with the nearest shown node across that face. Each result is a power-of-two ratio stored in a
 * public field.
 */
package com.ixledex.scene.octree.util;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3i;
import com.ixledex.scene.octree.Octree;

public class OctreeAdjacency
{
	/**
	 * Each field is 2^(node level - neighbor level), or 1 when no shown neighbor exists; a node at
	 * level 5 beside a shown node at level 3 gets 4.
	 */
	public float xNeg, xPos;
	public float yNeg, yPos;
	public float zNeg, zPos;

	public <T> void compute (Octree<T> octree)
	{
		Octree<T> xNeg = findVisibleAncestor(octree.neighbor (Vec3i.X_NEG, false));
		Octree<T> xPos = findVisibleAncestor(octree.neighbor (Vec3i.X_POS, false));
		Octree<T> yNeg = findVisibleAncestor(octree.neighbor (Vec3i.Y_NEG, false));
		Octree<T> yPos = findVisibleAncestor(octree.neighbor (Vec3i.Y_POS, false));
		Octree<T> zNeg = findVisibleAncestor(octree.neighbor (Vec3i.Z_NEG, false));
		Octree<T> zPos = findVisibleAncestor(octree.neighbor (Vec3i.Z_POS, false));

		int level = octree.getLevel ();
	
		this.xNeg = xNeg == null ? 1.0f : (MathFunc.pow(2.0f, level - xNeg.getLevel()));
		this.xPos = xPos == null ? 1.0f : (MathFunc.pow(2.0f, level - xPos.getLevel()));
		this.yNeg = yNeg == null ? 1.0f : (MathFunc.pow(2.0f, level - yNeg.getLevel()));
		this.yPos = yPos == null ? 1.0f : (MathFunc.pow(2.0f, level - yPos.getLevel()));
		this.zNeg = zNeg == null ? 1.0f : (MathFunc.pow(2.0f, level - zNeg.getLevel()));
		this.zPos = zPos == null ? 1.0f : (MathFunc.pow(2.0f, level - zPos.getLevel()));
	}
	
	/**
	 * Climbs parents until it reaches a node that is visible and not culled, returning null if it
	 * passes the root without finding one.
	 */
	private static <T> Octree<T> findVisibleAncestor(Octree<T> t)
	{
		while (t != null && !(t.isVisible() && !t.isCulled()))
			t = t.getParent();
		
		return t;
	}
}
