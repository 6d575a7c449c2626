/*
 * Keeps a lazily built tree over a region, where each node splits its bounds into four or eight
 * children and holds optional data plus visible and culled flags. Nodes are addressed by integer
 * cell coordinates on the finest, level-0 grid plus a level; the root has the highest level and
 * coordinates 0, and each child sets the coordinate bit one below its parent's level. Point and
 * box lookups run on the root only: they turn positions into such ids through the bounds, then
 * walk down by coordinate bits, creating missing children. find only follows existing children,
 * while neighbor climbs to a shared ancestor before descending.
 */
package com.ixledex.scene.octree;

import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3i;
import com.ixledex.scene.octree.OctreeId.ImmutableOctreeId;
import com.ixledex.scene.octree.OctreeId.MutableOctreeId;
import com.ixledex.scene.octree.bounds.IBounds;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;

import java.util.Iterator;

import com.ixledex.scene.octree.iterators.LevelOrderIterator;
import com.ixledex.scene.octree.iterators.LevelOrderReverseIterator;
import com.ixledex.scene.octree.iterators.PreOrderIterator;

@SuppressWarnings("javadoc")
public final class Octree<T> implements IBoundable {

	private final Octree<T> parent;
	private final IBounds<?> bounds;
	private final ImmutableOctreeId id;
	/**
	 * Slots indexed as in childIndexFor; null until created, with numChilds counting the filled
	 * ones.
	 */
	private final Octree<T>[] childs;
	private int numChilds;
	private final int size;

	private boolean visible;
	private boolean culled;
	private T data;

	@SuppressWarnings("unchecked")
	private Octree(final Octree<T> parent, final IBounds<?> bounds, final ImmutableOctreeId id) {
		this.numChilds = 0;
		this.visible = true;
		this.culled = false;
		this.parent = parent;
		this.bounds = bounds;
		this.id = id;
		this.childs = new Octree[1 << bounds.getNumAxis()]; // 4=quad, 8=octtree
		// Equals 2^(level+1); for example, level 3 gives 16. packPoint scales points by half of it, 2^level, to
		// get integer grid locations.
		this.size = 2 << id.level;
	}

	@Override
	public final String toString() { return new StringBuilder("Octree @").append(id.level).append(" (").append(id.locX).append(",").append(id.locY).append(",").append(id.locZ).append(")").toString(); }

	private long packPoint(final Vec3 point3) {
		checkRoot();
		final Vec3 vec = bounds.getPointT(point3);
		// The vector from getPointT is scaled by 2^level per axis and truncated; with level 3, a
		// component of 0.5 gives cell 4.
		final int cells = size >> 1;
		return OctreeId.packId((int) (cells * vec.x), (int) (cells * vec.y), (int) (cells * vec.z), 0);
	}

	/**
	 * Forces the creation of all of the childs known by this node. This will
	 * allocate every missing child node.
	 */
	public final void createChilds() {
		final int max = getMaxNumChilds();
		// Stops early once every slot is filled.
		for (int i = 0; (numChilds < max && (i < max)); i++) {
			if (childs[i] == null) {
				createChild(i);
			}
		}
	}

	/**
	 * Finds the node containing the specified id, or <code>null</code> if it
	 * doesn't exist.
	 *
	 * @param id
	 *            An encoded id with the level in the lower byte.
	 * @return An Octree or <code>null</code> if it is not available.
	 */
	public final Octree<T> find(final long id) {
		final Octree<T> node = findNode_rec(this, id, true);
		return node;
	}

	private static <T> Octree<T> findNode_rec(final Octree<T> root, final long id, final boolean only_existing) {
		Octree<T> node = root;
		int idx;
		// The low byte of the id is the target level; each step drops one level until it is
		// reached.
		while (node.id.level != (int) (id & 0xFFL)) {
			idx = node.childIndexFor(id);
			final Octree<T> child = node.childs[idx];
			if (child == null)
				return (only_existing) ? null : node;
			node = child;

		}
		return node;
	}

	/**
	 * Reads bit level-1 of each coordinate: x becomes index bit 0, then y and z for eight
	 * children, or z alone for four. At level 3 with x=5, y=2, z=4 the mask is 4, giving lx=1,
	 * ly=0, lz=1 and index 5.
	 */
	private int childIndexFor(final long id) {
		final int level = this.id.level;
		final int mask = 1 << (level - 1);
		final int lx = ((OctreeId.extractX(id) & mask) >> (level - 1));
		final int lz = ((OctreeId.extractZ(id) & mask) >> (level - 1));
		final int index;
		if (getMaxNumChilds() == 8) {
			final int ly = ((OctreeId.extractY(id) & mask) >> (level - 1));
			index = (lz << 2) | (ly << 1) | lx;
		} else {
			index = (lz << 1) | lx;
		}
		return index;
	}

	/** Locates the node that contains the specified point, creating it if needed */
	public final Octree<T> visit(final Vec3 p) {
		checkRoot();
		// packPoint encodes level 0, so the walk goes down to a single-cell node.
		return findDeepest(packPoint(p));
	}

	private Octree<T> findDeepest(final long id) {
		Octree<T> node = this;
		while (node.id.level != (int) (id & 0xFFL)) {
			final int idx = node.childIndexFor(id);
			Octree<T> child = node.childs[idx];
			if (child == null)
				child = node.createChild(idx);
			node = child;
		}
		return node;
	}

	/**
	 * Sets bit level-1 of each coordinate from the matching index bit, the inverse of
	 * childIndexFor, so a later lookup with the same id lands on this slot.
	 */
	private Octree<T> createChild(final int idx) {
		final int level = this.getLevel();
		if (level <= 0)
			throw new IllegalStateException("Level 0 is not subdivisable");
		final MutableOctreeId modid = this.id.mutable();
		modid.level = modid.level - 1;
		final int loc = (1 << modid.level);
		// Coordinates built here only carry bits at or above the node's own level, so this bit
		// starts clear.
		if ((modid.locX & loc) == 0 && (modid.locY & loc) == 0 && (modid.locZ & loc) == 0) {
			modid.locX |= ((idx & 1) != 0) ? loc : 0;
			if (getMaxNumChilds() == 8) {
				modid.locY |= ((idx & 2) != 0) ? loc : 0;
				modid.locZ |= ((idx & 4) != 0) ? loc : 0;
			} else
				modid.locZ |= ((idx & 2) != 0) ? loc : 0;

			final IBounds<?> childBounds = this.bounds.subdivide(idx);
			final Octree<T> child = new Octree<T>(this, childBounds, modid.immutable());

			if (childs[idx] != null)
				throw new IllegalStateException("The child is already create at index: " + idx);

			childs[idx] = child;
			numChilds++;
			return child;
		}
		throw new RuntimeException();
	}

	public final Octree<T> visit(final Box box) {
		// packPoint throws unless this is the root.
		final long u = packPoint(box.getMin());
		// The max corner is pulled in slightly so a box ending exactly on a cell boundary is not
		// counted in the next cell.
		final long v = packPoint(box.getMax().clone().add(-0.001f, -0.001f, -0.001f));
		final long vn = v;
		Octree<T> node = this;
		// Bits from the chosen level up match in both corners, and findDeepest reads only those,
		// so the AND yields a usable coordinate.
		int lx = OctreeId.extractX(u) & OctreeId.extractX(vn);
		int ly = OctreeId.extractY(u) & OctreeId.extractY(vn);
		int lz = OctreeId.extractZ(u) & OctreeId.extractZ(vn);
		// These are the bits where the min and max cells differ. A node of level k holds the cells
		// that share the bits from k up, so the level drops until the bit just below it, k - 1,
		// differs, or to 0 if both corners share a cell.
		int outered = (OctreeId.extractX(u) ^ OctreeId.extractX(vn)) | (OctreeId.extractY(u) ^ OctreeId.extractY(vn)) | (OctreeId.extractZ(u) ^ OctreeId.extractZ(vn));
		// For a level-3 root with min x cell 2, max x cell 3 and equal y and z, outered is 1; bits
		// 2 and 1 are clear and bit 0 is set, giving the level-1 node that covers cells 2 and 3.
		int level = node.id.level;
		while (level > 0 && (outered & (1 << (level - 1))) == 0)
			level--;
		return findDeepest(OctreeId.packId(lx, ly, lz, level));
	}

	public final void traverse(final OctreeVisitor<T> visitor) {
		traversePreOrder(visitor);
	}

	public final void traversePreOrder(final OctreeVisitor<T> visitor) {
		traverseNode(visitor, new TraversalStatus());
	}

	private void traverseNode(final OctreeVisitor<T> visitor, final TraversalStatus status) {
		// The visitor decides through the status whether this node's children are walked; each
		// child restarts with its own fresh status.
		status.reset();
		visitor.visit(this, status);
		if (status.recursive) {
			for (int i = 0; i < childs.length; i++) {
				final Octree<T> child = childs[i];
				if (child != null)
					child.traversePreOrder(visitor);
			}
		}
	}

	public final Iterator<Octree<T>> iterator(final OctreeIteratorType order, final OctreeFilter<T> filter) {
		switch (order) {
		case LEVEL_ORDER:
			return new LevelOrderIterator<T>(this, filter);
		case LEVEL_ORDER_REVERSE:
			return new LevelOrderReverseIterator<T>(this, filter);
		case PRE_ORDER:
			return new PreOrderIterator<T>(this, filter);
		default:
			throw new UnsupportedOperationException();
		}
	}

	public final Octree<T> neighbor(final Vec3i face, final boolean create_if_not_exists) {
		final int[] loc = new int[3];
		// A positive face value moves one node width, since size>>1 is 2^level cells; a negative
		// one steps back one cell into the last cell of the preceding node; zero keeps the
		// coordinate.
		for (int i = 0; i < 3; i++) {
			int l = id.loc(i);
			final int fi = face.get(i);
			if (fi > 0)
				l += (size >> 1);
			else if (fi < 0)
				l--;
			loc[i] = l;
		}
		final long nb_id = OctreeId.packId(loc[0], loc[1], loc[2], id.level);
		Octree<T> node = this;
		// The loop climbs while bit level differs, since a parent at level+1 tells its children
		// apart by that bit. For a level-0 node at x=1 with face +x the neighbor is x=2, outered
		// is 3, and the walk stops at the level-2 ancestor covering cells 0 to 3.
		int outered = node.id.locX ^ OctreeId.extractX(nb_id) | node.id.locY ^ OctreeId.extractY(nb_id) | node.id.locZ ^ OctreeId.extractZ(nb_id);
		int level = node.id.level;
		while (node.parent != null && ((outered & (1 << level)) != 0)) {
			node = node.parent;
			level++;
		}
		final Octree<T> result;
		// Without creation the result is the deepest existing node on the path, which can be
		// coarser than this node.
		if (create_if_not_exists) {
			result = node.findDeepest(nb_id);
		} else {
			result = findNode_rec(node, nb_id, false);
			if (result == null)
				throw new RuntimeException();
		}
		return result;
	}

	/**
	 * Prefers the data's own volume when the data is boundable, otherwise the node's bounds.
	 */
	@Override
	public final IVolume<?> getVolume(final int typeHint) { return (data instanceof IBoundable) ? ((IBoundable) data).getVolume(typeHint) : bounds.getVolume(typeHint); }

	public final IBounds<?> getBounds() { return bounds; }

	private void checkRoot() {
		if (parent != null)
			throw new IllegalStateException("This octree is not the root octree");
	}

	public final Octree<T> getParent() { return parent; }

	public final Octree<T> getRoot() {
		Octree<T> root = this;
		while (root.parent != null)
			root = root.parent;
		return root;
	}

	public final boolean isRoot() { return parent == null; }

	/**
	 * Counts created children, so a node above level 0 whose slots are still empty also counts as
	 * a leaf.
	 */
	public final boolean isLeaf() { return numChilds == 0; }

	public final long getId() { return id.pack(); }

	public final int getLevel() { return id.level; }

	/**
	 * The root has depth 0.
	 */
	public final int getDepth() { return getRoot().getLevel() - getLevel(); }

	public final Octree<T> getChild(final int index) { return childs[index]; }

	public final int getMaxNumChilds() { return childs.length; }

	public final boolean isVisible() { return visible; }

	public final void setVisible(final boolean v) { visible = v; }

	public final boolean isCulled() { return culled; }

	public final void setCulled(final boolean culled) { this.culled = culled; }

	public final T getData() { return data; }

	public final void setData(final T data) { this.data = data; }

	/**
	 * The level limit keeps the 2^level cells per axis within the 16 bits per coordinate that
	 * packId stores.
	 */
	public static <T> Octree<T> create(final IBounds<?> bounds, final int level) {
		if (level > 15)
			throw new IllegalArgumentException("Level must be at most 15");
		final ImmutableOctreeId id = new ImmutableOctreeId(0, 0, 0, level);
		return new Octree<T>(null, bounds, id);
	}

}
