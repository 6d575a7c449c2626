package com.ixledex.animation;

import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.util.Array;
import com.ixledex.util.IData;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

/**
 * A track of keys sorted by time. Sampling before the first key gives the first value and after the
 * last key the last value; between two keys the values are blended linearly by time.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class KeyFrame<T extends IData<T>> implements Iterable<KeyData>, Cloneable {
	/** Decides whether two neighbouring key values are close enough for one of them to go. */
	public interface ICompressorRule {
		boolean isCompress(IData dataA, IData dataB);
	}
	
	private static final int TYPE_TRANSFORM = 0, TYPE_PERCENT = 1;
	
	private final Array<KeyData<T>> keys;
	
	public KeyFrame() {
		this(4);
	}
	
	public KeyFrame(final int capacity) {
		this.keys = new Array<>(capacity);
	}
	
	public final int size() {
		return this.keys.size();
	}
	
	public final boolean isEmpty() {
		return this.keys.isEmpty();
	}
	
	public final void clear() {
		this.keys.clear();
	}
	
	@Override
	public final Iterator<KeyData> iterator() {
		return (Iterator) this.keys.iterator();
	}
	
	public final KeyData<T> getIndex(final int index) {
		return this.keys.get(index);
	}
	
	public final void setIndex(final int index, final KeyData<T> key) {
		this.keys.set(index, key);
	}
	
	public final T getValueAt(final int index) {
		return this.keys.get(index).value;
	}
	
	public final void setValueAt(final int index, final T value) {
		this.keys.get(index).value = value;
	}
	
	public final float getTimeAt(final int index) {
		return this.keys.get(index).time;
	}
	
	/** Time of the last key, 0 when empty. */
	public final float getEndTime() {
		return this.keys.isEmpty() ? 0.0f : this.keys.get(this.keys.size() - 1).time;
	}
	
	/** Inserts a key in time order; a key at an existing time replaces that key's value. Returns its index. */
	public final int insert(final float time, final T value) {
		int i = this.keys.size();
		while (i > 0 && this.keys.get(i - 1).time > time)
			i--;
		if (i > 0 && this.keys.get(i - 1).time == time) {
			this.keys.get(i - 1).value = value;
			return i - 1;
		}
		this.keys.add(i, new KeyData<>(time, value));
		return i;
	}
	
	/** Inserts the key itself in time order, replacing a key at the same time. */
	public final void insert(final KeyData<T> key) {
		final int i = insert(key.time, key.value);
		this.keys.set(i, key);
	}
	
	/** Appends or sets the key at index, for callers that fill keys already in time order. */
	public final void insertOrdered(final float time, final T value, final int index) {
		if (index < this.keys.size())
			this.keys.set(index, new KeyData<>(time, value));
		else
			this.keys.add(new KeyData<>(time, value));
	}
	
	public final KeyData<T> removeIndex(final int index) {
		return this.keys.remove(index);
	}
	
	/** Replaces the keys by those of source; the key values are shared. */
	public final KeyFrame<T> set(final KeyFrame<T> source) {
		this.keys.clear();
		for (final KeyData<T> key : source.keys)
			this.keys.add(new KeyData<>(key.time, key.value));
		return this;
	}
	
	/** Deep copy: keys and values are cloned. */
	@Override
	public KeyFrame<T> clone() {
		final KeyFrame<T> copy = newInstance(this.keys.size());
		for (final KeyData<T> key : this.keys)
			copy.keys.add(new KeyData<>(key.time, key.value.clone()));
		return copy;
	}
	
	KeyFrame<T> newInstance(final int capacity) {
		return new KeyFrame<>(capacity);
	}
	
	/** Samples the track at the time of the node's timeline, or at time 0 without a node. */
	public final boolean getKeyRange(final KeyRange<T> range, final AnimNode node) {
		return getKeyRange(range, node == null ? 0.0f : node.getTime());
	}
	
	/** Fills range with the keys around time; returns true when the range changed. */
	public final boolean getKeyRange(final KeyRange<T> range, final float time) {
		final int n = this.keys.size();
		if (n == 0)
			return range.set(-1, null, -1, null, 0.0f);
		if (time <= this.keys.get(0).time) {
			final T v = this.keys.get(0).value;
			return range.set(0, v, 0, v, 0.0f);
		}
		if (time >= this.keys.get(n - 1).time) {
			final T v = this.keys.get(n - 1).value;
			return range.set(n - 1, v, n - 1, v, 0.0f);
		}
		int lo = 0, hi = n - 1;
		while (hi - lo > 1) {
			final int mid = (lo + hi) >>> 1;
			if (this.keys.get(mid).time <= time)
				lo = mid;
			else
				hi = mid;
		}
		final KeyData<T> a = this.keys.get(lo), b = this.keys.get(hi);
		return range.set(lo, a.value, hi, b.value, (time - a.time) / (b.time - a.time));
	}
	
	/** Returns a new value sampled at time, or null when empty. */
	public final T getValue(final float time) {
		if (this.keys.isEmpty())
			return null;
		final KeyRange<T> range = new KeyRange<>();
		getKeyRange(range, time);
		return range.getValue();
	}
	
	/** Adds a key sampled from the track at each of the times, so tracks share key times; an empty track stays empty. */
	public final void insertTimes(final Set<Float> times) {
		if (this.keys.isEmpty())
			return;
		for (final Float time : times)
			insert(time, getValue(time));
	}
	
	public final void listKeyTimes(final Set<Float> out) {
		for (final KeyData<T> key : this.keys)
			out.add(key.time);
	}
	
	/** Adds the key times inside the animation's range, both ends included. */
	public final void listKeyTimes(final Set<Float> out, final Animation animation) {
		for (final KeyData<T> key : this.keys)
			if (key.time >= animation.start && key.time <= animation.end)
				out.add(key.time);
	}
	
	/**
	 * Removes every inner key whose value the rule finds equal to both the last kept key and the
	 * following key, so the sampled track barely changes. Returns the number of removed keys.
	 */
	public final int compress(final ICompressorRule rule) {
		int removed = 0;
		for (int i = 1; i < this.keys.size() - 1; ) {
			final T prev = this.keys.get(i - 1).value, cur = this.keys.get(i).value, next = this.keys.get(i + 1).value;
			if (rule.isCompress(prev, cur) && rule.isCompress(cur, next)) {
				this.keys.remove(i);
				removed++;
			} else {
				i++;
			}
		}
		if (this.keys.size() == 2 && rule.isCompress(this.keys.get(0).value, this.keys.get(1).value)) {
			this.keys.remove(1);
			removed++;
		}
		return removed;
	}
	
	/** Writes a track of Transform or Percent values. */
	public static final <T extends IData<T>> void write(final ByteOutputStream out, final KeyFrame<T> frames, final Class<T> type) throws IOException {
		final boolean transform = type == Transform.class;
		if (!transform && type != Percent.class)
			throw new IllegalArgumentException(type.getName());
		out.writeByte((byte) (transform ? TYPE_TRANSFORM : TYPE_PERCENT));
		out.writeInt(frames.size());
		for (final KeyData<T> key : frames.keys) {
			out.writeFloat(key.time);
			if (transform)
				((Transform) key.value).write(out);
			else
				out.writeFloat(((Percent) key.value).get());
		}
	}
	
	/** Reads a track written by write: a KeyFrameTransform or a KeyFramePercent. */
	@SuppressWarnings("unchecked")
	public static final <T extends IData<T>> KeyFrame<T> read(final ByteInputStream in) throws IOException {
		final int type = in.readByte();
		final int count = in.readInt();
		if (count < 0 || (type != TYPE_TRANSFORM && type != TYPE_PERCENT))
			throw new IOException("Invalid key frame header");
		final KeyFrame<?> frames;
		if (type == TYPE_TRANSFORM) {
			final KeyFrameTransform f = new KeyFrameTransform(count);
			for (int i = 0; i < count; i++)
				f.insertOrdered(in.readFloat(), Transform.read(in), i);
			frames = f;
		} else {
			final KeyFramePercent f = new KeyFramePercent(count);
			for (int i = 0; i < count; i++)
				f.insertOrdered(in.readFloat(), new Percent(in.readFloat()), i);
			frames = f;
		}
		return (KeyFrame<T>) frames;
	}
}
