package com.ixledex.animation;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.model.Model;
import com.ixledex.util.Array;

import java.io.IOException;

/**
 * A named clip over key time [start, end], played at speed key-time units per second. After end,
 * playback returns to the loop time, the jump taking loopDuration; loop equal to end holds the last
 * pose. The clip names the skeleton motion and the morph motions it drives.
 */
public final class Animation {
	public String name;
	public float start, end;
	public float speed = 1.0f;
	public float loop, loopDuration;
	public String skeletonMotion;
	public Array<String> morphMotions = new Array<>(0);
	
	public final void write(final ByteOutputStream out, final Array<String> strings) throws IOException {
		out.writeByte((byte) 0);
		out.writeInt(strings.indexOf(this.name));
		out.writeInt(strings.indexOf(this.skeletonMotion));
		out.writeInt(this.morphMotions.size());
		for (final String motion : this.morphMotions)
			out.writeInt(strings.indexOf(motion));
		out.writeFloat(this.start);
		out.writeFloat(this.end);
		out.writeFloat(this.speed);
		out.writeFloat(this.loop);
		out.writeFloat(this.loopDuration);
	}
	
	public static final Animation read(final ByteInputStream in, final String[] strings) throws IOException {
		in.readByte();
		final Animation a = new Animation();
		a.name = Model.readString(in, strings, true);
		a.skeletonMotion = Model.readString(in, strings, true);
		final int count = in.readInt();
		if (count < 0)
			throw new IOException("Invalid morph motion count: " + count);
		for (int i = 0; i < count; i++)
			a.morphMotions.add(Model.readString(in, strings, true));
		a.start = in.readFloat();
		a.end = in.readFloat();
		a.speed = in.readFloat();
		a.loop = in.readFloat();
		a.loopDuration = in.readFloat();
		return a;
	}
}
