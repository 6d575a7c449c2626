package com.ixledex.model.writer.obj;

import com.ixledex.material.MaterialStandard;

/**
 * Names in OBJ and MTL files.
 */
public final class ObjWriter {
	private ObjWriter() {
	}

	/**
	 * The material name as one token, since the readers split "newmtl" and "usemtl" lines at white
	 * space: each run of white space becomes '_', and a material without a name is "default".
	 */
	public static String formatMaterialName(final MaterialStandard material) {
		final String name = material.getName();
		return (name == null || name.isBlank()) ? "default" : name.trim().replaceAll("\\s+", "_");
	}
}
