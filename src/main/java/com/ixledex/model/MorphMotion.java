/*
 * Stores the morph weight animation of one motion as a map from target name to a KeyFrame of
 * Percent values, and serialises it with each name replaced by its index in a shared string table.
 * Motion.load adds it to a model and records its name in the animation's list of morph motions.
 */
package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.math.Percent;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** A named set of weight tracks (of Percent values), one per morph target name. */
public final class MorphMotion {
	private String name;
	@SuppressWarnings("rawtypes")
	public final HashMap<String, KeyFrame> targetKeys = new HashMap<>();
	
	public MorphMotion(final String name) {
		this.name = name;
	}
	
	public final String getName() {
		return this.name;
	}
	
	@SuppressWarnings("unchecked")
	public final void listKeyTimes(final Set<Float> out, final Animation animation) {
		// Every track adds its key times to the same set, so a time shared by several targets
		// appears once.
		for (final KeyFrame<Percent> keys : this.targetKeys.values())
			keys.listKeyTimes(out, animation);
	}
	
	@SuppressWarnings("unchecked")
	final void write(final ByteOutputStream out, final Array<String> strings) throws IOException {
		// Layout: a zero byte, the name index, the track count, then for each track its target
		// name index and its keys; read takes them in this order.
		out.writeByte((byte) 0);
		// The name is stored as its position in strings, so the same table must be given when
		// reading.
		out.writeInt(strings.indexOf(this.name));
		out.writeInt(this.targetKeys.size());
		// HashMap iteration order is unspecified, so the order of tracks in the output can differ
		// between runs.
		for (final Map.Entry<String, KeyFrame> e : this.targetKeys.entrySet()) {
			out.writeInt(strings.indexOf(e.getKey()));
			KeyFrame.write(out, (KeyFrame<Percent>) e.getValue(), Percent.class);
		}
	}
	
	static final MorphMotion read(final ByteInputStream in, final String[] strings) throws IOException {
		in.readByte();
		final MorphMotion m = new MorphMotion(Model.readString(in, strings, true));
		final int count = in.readInt();
		if (count < 0)
			throw new IOException("Invalid morph track count: " + count);
		for (int i = 0; i < count; i++) {
			final String target = Model.readString(in, strings, true);
			// A repeated target name replaces the earlier track, since targetKeys is a map.
			m.targetKeys.put(target, KeyFrame.read(in));
		}
		return m;
	}
}
