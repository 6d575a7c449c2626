/*
 * Holds vertex animation frames in a KeyFrame keyed by time, transforms or trims every frame, and
 * writes and reads them in a binary layout that both methods must follow in the same order. The
 * frame list is the only state. trim builds new frames from each VertexData, while clone gives the
 * copy the result of keys.clone().
 */
package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.Set;

/** Vertex animation: whole vertex data frames keyed by time, blended between neighbouring frames. */
public final class MorphData implements Cloneable {
	public KeyFrame<VertexData> keys = new KeyFrame<>();
	
	public final void addFrame(final float time, final VertexData frame) {
		this.keys.insert(time, frame);
	}
	
	public final int getNumFrames() {
		return this.keys.size();
	}
	
	public final VertexData getFrameVertexData(final int index) {
		return this.keys.getValueAt(index);
	}
	
	public final Array<VertexData> getFrameVertexDatas() {
		final Array<VertexData> frames = new Array<>(this.keys.size());
		for (final KeyData<VertexData> key : this.keys)
			frames.add(key.value);
		return frames;
	}
	
	public final KeyFrame<VertexData> getFrames() {
		return this.keys;
	}
	
	public final void listKeyTimes(final Set<Float> out, final Animation animation) {
		this.keys.listKeyTimes(out, animation);
	}
	
	/** Transforms every frame; returns true if any was transformed. */
	public final boolean multiply(final Mat4x4 matrix) {
		boolean transformed = false;
		// Uses |= rather than || so every frame is transformed even after one reports true; with
		// no frames the result is false.
		for (final KeyData<VertexData> key : this.keys)
			transformed |= key.value.multiply(matrix);
		return transformed;
	}
	
	public final MorphData trim(final boolean[] trim, final int count) {
		final MorphData m = new MorphData();
		// Each frame is trimmed with the same flags and count, so all frames keep the same
		// vertices; key times are carried over unchanged.
		for (final KeyData<VertexData> key : this.keys)
			m.keys.insert(key.time, key.value.trim(trim, count));
		return m;
	}
	
	@Override
	public final MorphData clone() {
		final MorphData m = new MorphData();
		m.keys = this.keys.clone();
		return m;
	}
	
	final void write(final ByteOutputStream out, final Array<String> strings) throws IOException {
		// Layout: a zero byte, the frame count, then for each frame its time and its vertex data,
		// in key order.
		out.writeByte((byte) 0);
		out.writeInt(this.keys.size());
		for (final KeyData<VertexData> key : this.keys) {
			out.writeFloat(key.time);
			key.value.write(out, strings);
		}
	}
	
	static final MorphData read(final ByteInputStream in, final String[] strings) throws IOException {
		// The leading byte is read and ignored.
		in.readByte();
		final int count = in.readInt();
		// A negative count is rejected before any frame is read; a count of zero yields a
		// MorphData with no frames.
		if (count < 0)
			throw new IOException("Invalid morph frame count: " + count);
		final MorphData m = new MorphData();
		for (int i = 0; i < count; i++) {
			final float time = in.readFloat();
			// Frames arrive in the order write emitted them, so the loop index is passed along as
			// their position.
			m.keys.insertOrdered(time, VertexData.read(in, strings), i);
		}
		return m;
	}
}
