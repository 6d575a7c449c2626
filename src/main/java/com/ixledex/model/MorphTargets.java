/*
 * Keeps blend shapes as full vertex data by target name in insertion order, fills hardware slots
 * from a geometry's ranked target names, and transforms, trims, copies and serialises the targets.
 * namedTargets holds the shapes; percents and used sit beside it. Each addTarget sets used back to
 * null. write and read share one layout: a zero byte, the count, then per target a name index and
 * its vertex data.
 */
package com.ixledex.model;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Percent;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named blend shapes of a vertex data. percents holds the current weight per target name in the
 * order of namedTargets, and used marks the targets already chosen while picking the heaviest ones.
 */
public final class MorphTargets implements Cloneable {
	public final LinkedHashMap<String, VertexData> namedTargets = new LinkedHashMap<>();
	public final LinkedHashMap<String, Percent> percents = new LinkedHashMap<>();
	public boolean[] used;
	
	public final void addTarget(final String name, final VertexData target) {
		this.namedTargets.put(name, target);
		// Any marks in used were made for the earlier set of targets, so adding a target discards
		// them.
		this.used = null;
	}
	
	public final int getNumTargets() {
		return this.namedTargets.size();
	}
	
	public final Collection<String> getTargetNames() {
		return this.namedTargets.keySet();
	}
	
	public final VertexData getTargetVertexData(final String name) {
		// A null name returns null without a map lookup.
		return name == null ? null : this.namedTargets.get(name);
	}
	
	public final Collection<VertexData> getTargetVertexDatas() {
		return this.namedTargets.values();
	}
	
	/** Fills the hardware slots with the geometry's heaviest targets (its top names and weights); empty slots get null and 0. */
	public final void getHwTargets(final GeometryData geometry, final VertexData[] targets, final float[] weights) {
		for (int i = 0; i < targets.length; i++) {
			// A slot is filled only when the geometry has ranked names, the slot lies within them
			// and its name is set; e.g. with two top names and four slots, slots 2 and 3 get null
			// and 0. weights must be at least as long as targets.
			final boolean set = geometry.topNames != null && i < geometry.topNames.length && geometry.topNames[i] != null;
			// A name not in namedTargets also yields a null target, while its weight is still
			// copied from topWeights.
			targets[i] = set ? getTargetVertexData(geometry.topNames[i]) : null;
			weights[i] = set ? geometry.topWeights[i] : 0.0f;
		}
	}
	
	public final boolean multiply(final Mat4x4 matrix) {
		boolean transformed = false;
		for (final VertexData target : this.namedTargets.values())
			transformed |= target.multiply(matrix);
		return transformed;
	}
	
	public final MorphTargets trim(final boolean[] trim, final int count) {
		final MorphTargets m = new MorphTargets();
		for (final Map.Entry<String, VertexData> e : this.namedTargets.entrySet())
			m.addTarget(e.getKey(), e.getValue().trim(trim, count));
		return m;
	}
	
	@Override
	public final MorphTargets clone() {
		final MorphTargets m = new MorphTargets();
		for (final Map.Entry<String, VertexData> e : this.namedTargets.entrySet())
			m.addTarget(e.getKey(), e.getValue().clone());
		return m;
	}
	
	final void write(final ByteOutputStream out, final Array<String> strings) throws IOException {
		// The leading zero byte is read back and ignored by read.
		out.writeByte((byte) 0);
		out.writeInt(this.namedTargets.size());
		for (final Map.Entry<String, VertexData> e : this.namedTargets.entrySet()) {
			out.writeInt(strings.indexOf(e.getKey()));
			e.getValue().write(out, strings);
		}
	}
	
	static final MorphTargets read(final ByteInputStream in, final String[] strings) throws IOException {
		in.readByte();
		final int count = in.readInt();
		if (count < 0)
			throw new IOException("Invalid morph target count: " + count);
		final MorphTargets m = new MorphTargets();
		for (int i = 0; i < count; i++) {
			final String name = Model.readString(in, strings, true);
			// A repeated name replaces the earlier target but keeps its first position, as a
			// LinkedHashMap does on put of an existing key.
			m.addTarget(name, VertexData.read(in, strings));
		}
		return m;
	}
}
