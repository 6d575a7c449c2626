package com.ixledex.shader;

import com.ixledex.opengl.IGL;
import com.ixledex.util.Array;

/**
 * The uniforms of one program. Locations are looked up at the first send after linking, and a
 * uniform is sent when its value changed since this state last sent it.
 */
public final class ShaderState {
	private final Array<ShaderUniform<?>> uniforms = new Array<ShaderUniform<?>>();
	/** Per uniform: its locations (null until looked up) and the version last sent. */
	private final Array<int[]> locations = new Array<int[]>();
	private final Array<int[]> sentVersions = new Array<int[]>();
	private int program;
	
	/** Adds a uniform, replacing one of the same name. */
	public final void addUniform(final ShaderUniform<?> uniform) {
		for(int i = 0; i < this.uniforms.size(); i++) {
			if(this.uniforms.get(i).getName().equals(uniform.getName())) {
				this.uniforms.set(i, uniform);
				this.locations.set(i, null);
				return;
			}
		}
		this.uniforms.add(uniform);
		this.locations.add(null);
		this.sentVersions.add(new int[1]);
	}
	
	public final ShaderUniform<?> getUniform(final String name) {
		for(final ShaderUniform<?> u : this.uniforms) if(u.getName().equals(name)) return u;
		return null;
	}
	
	/** Sets the linked program (0 when unloaded); every uniform is looked up and sent again. */
	final void link(final int program) {
		this.program = program;
		for(int i = 0; i < this.uniforms.size(); i++) this.locations.set(i, null);
	}
	
	/** One location, or one per LightMaterial field ("name_field"). */
	static int[] locations(final IGL gl, final int program, final String name, final ShaderType type) {
		if(type != ShaderType.LightMaterial) return new int[] {gl.glGetUniformLocation(program, name)};
		final int[] loc = new int[LightMaterial.FIELDS.length];
		for(int i = 0; i < loc.length; i++) loc[i] = gl.glGetUniformLocation(program, name + "_" + LightMaterial.FIELDS[i]);
		return loc;
	}
	
	static boolean hasLocation(final int[] loc) {
		for(final int l : loc) if(l >= 0) return true;
		return false;
	}
	
	/** Sends the changed uniforms; the program must be bound. */
	final void send(final IGL gl) {
		if(this.program == 0) return;
		for(int i = 0; i < this.uniforms.size(); i++) {
			final ShaderUniform<?> u = this.uniforms.get(i);
			int[] loc = this.locations.get(i);
			final int[] sent = this.sentVersions.get(i);
			if(loc == null) {
				this.locations.set(i, loc = locations(gl, this.program, u.getName(), u.getType()));
			} else if(sent[0] == u.version) continue;
			sent[0] = u.version;
			if(hasLocation(loc)) u.send(gl, loc);
		}
	}
}
