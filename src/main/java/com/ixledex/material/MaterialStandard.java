package com.ixledex.material;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.material.Map.MapType;
import com.ixledex.math.Color3;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.LinkedHashMap;

/**
 * A material described by one standard surface. Each surface type gets its own surface that takes
 * the default surface's properties and maps and holds that type's shader; a type without one draws
 * with the default surface.
 */
public final class MaterialStandard implements IMaterial, Cloneable {
	private String name;
	private final SurfaceStandard surface = new SurfaceStandard();
	private final LinkedHashMap<String, SurfaceStandard> surfaces = new LinkedHashMap<>();
	
	public MaterialStandard() {
	}
	
	public MaterialStandard(final String name) {
		this.name = name;
	}
	
	/** A copy with the same name, properties and its own maps (cloned); no shaders. */
	@Override
	public final MaterialStandard clone() {
		final MaterialStandard m = new MaterialStandard(this.name);
		m.surface.setProperties(this.surface);
		m.surface.setMapList(new MapList());
		for (final Map map : this.surface.getMapList())
			m.surface.getMapList().put(map.clone());
		return m;
	}
	
	/** Equal names and default surfaces equal for merging. */
	@Override
	public final boolean equals(final Object o) {
		return o instanceof MaterialStandard m && java.util.Objects.equals(this.name, m.name) && this.surface.equalsForMerge(m.surface);
	}
	
	@Override
	public final int hashCode() {
		return java.util.Objects.hashCode(this.name);
	}
	
	@Override
	public final String getName() {
		return this.name;
	}
	
	public final void setName(final String name) {
		this.name = name;
	}
	
	public final SurfaceStandard getSurfaceDefault() {
		return this.surface;
	}
	
	/** The surface of the type, made if needed, with the current properties of the default surface. */
	public final synchronized ISurface getOrCreateSurface(final String type) {
		SurfaceStandard s = this.surfaces.get(type);
		if (s == null)
			this.surfaces.put(type, s = new SurfaceStandard());
		s.setProperties(this.surface);
		return s;
	}
	
	@Override
	public final synchronized ISurface getSurface(final String type) {
		final SurfaceStandard s = this.surfaces.get(type);
		return s == null ? this.surface : s;
	}
	
	/** The default surface, then the surfaces of the types. */
	@Override
	public final synchronized Iterable<ISurface> getSurfaces() {
		final Array<ISurface> all = new Array<>(this.surfaces.size() + 1);
		all.add(this.surface);
		all.addElements(this.surfaces.values());
		return all;
	}
	
	/** Gives back the references on the textures of the maps and on the shaders. */
	public final synchronized void unreferenceAssets() {
		for (final Map map : this.surface.getMapList())
			map.unreferenceAssets();
		for (final SurfaceStandard s : this.surfaces.values())
			s.setShader(null);
	}
	
	/** Writes the name and the default surface; names are indices in strings. */
	public final void write(final ByteOutputStream out, final Array<String> strings) throws IOException {
		out.writeByte(0);
		out.writeInt(strings.indexOf(this.name));
		final SurfaceStandard s = this.surface;
		for (final Color3 c : new Color3[] {s.ambient, s.diffuse, s.specular, s.emission}) {
			out.writeFloat(c.r);
			out.writeFloat(c.g);
			out.writeFloat(c.b);
		}
		out.writeFloat(s.getShininess());
		out.writeFloat(s.getTransparency());
		out.writeByte((s.isTwoSided() ? 1 : 0) | (s.isReceiveLight() ? 2 : 0) | (s.isForceAlphaTest() ? 4 : 0)
			| (s.useDiffuseAlpha ? 8 : 0));
		int count = 0;
		for (final Map map : s.getMapList())
			count++;
		out.writeInt(count);
		for (final Map map : s.getMapList()) {
			out.writeByte(map.type.ordinal());
			out.writeInt(strings.indexOf(map.getTextureName()));
			out.writeFloat(map.uTile);
			out.writeFloat(map.vTile);
			out.writeFloat(map.uOffset);
			out.writeFloat(map.vOffset);
		}
	}
	
	/** Reads what write wrote; map textures are taken from the assets' texture list. */
	public static final MaterialStandard read(final ByteInputStream in, final AssetManager assets, final String[] strings) throws IOException {
		in.readByte();
		final MaterialStandard m = new MaterialStandard(Model.readString(in, strings, true));
		final SurfaceStandard s = m.surface;
		for (final Color3 c : new Color3[] {s.ambient, s.diffuse, s.specular, s.emission})
			c.set(in.readFloat(), in.readFloat(), in.readFloat());
		s.setShininess(in.readFloat());
		s.setTransparency(in.readFloat());
		final int flags = in.readByte();
		s.setTwoSided((flags & 1) != 0);
		s.setReceiveLight((flags & 2) != 0);
		s.setForceAlphaTest((flags & 4) != 0);
		s.setUseDiffuseAlpha((flags & 8) != 0);
		final int count = in.readInt();
		final MapType[] types = MapType.valuesCached();
		for (int i = 0; i < count; i++) {
			final int type = in.readByte();
			if (type < 0 || type >= types.length)
				throw new IOException("Invalid map type: " + type);
			final Map map = new Map(types[type]);
			map.setTexture(assets, Model.readString(in, strings, true));
			map.uTile = in.readFloat();
			map.vTile = in.readFloat();
			map.uOffset = in.readFloat();
			map.vOffset = in.readFloat();
			s.getMapList().put(map);
		}
		return m;
	}
}
