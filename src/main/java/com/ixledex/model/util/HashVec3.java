package com.ixledex.model.util;

import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.util.Array;

import java.util.HashMap;

/**
 * Gives equal vectors one index, in the order they are first added, so merged normals can be
 * shared by the corners that have them. Vectors are equal as Vec3.equals tells (0 and -0 alike).
 */
public final class HashVec3 {
	private final HashMap<Vec3, Integer> indices;
	private final Array<Vec3> values;

	public HashVec3(final int capacity) {
		this.indices = new HashMap<Vec3, Integer>(Math.max(16, capacity * 2));
		this.values = new Array<Vec3>(Math.max(1, capacity));
	}

	/**
	 * The index of the vector, a new one when no equal vector was added; the vector is copied.
	 */
	public final int add(final Vec3 v) {
		final Integer index = this.indices.get(v);
		if(index != null) {
			return index;
		}
		final Vec3 copy = v.clone();
		final int newIndex = this.values.size();
		this.values.add(copy);
		this.indices.put(copy, newIndex);
		return newIndex;
	}

	/**
	 * The distinct vectors, each at its index.
	 */
	public final Vec3Array get() {
		final Vec3Array array = new Vec3Array(this.values.size());
		for(int i = 0; i < this.values.size(); i++) {
			array.set(i, this.values.get(i));
		}
		return array;
	}
}
