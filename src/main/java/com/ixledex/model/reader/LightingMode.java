package com.ixledex.model.reader;

/**
 * How readers build the normals a file lacks (GeometryIndexed.computeNormals). Default leaves the
 * choice to the reader, by what the format holds and by lightingSmoothAngle.
 */
public enum LightingMode {
	Default, None, PerFace, PerVertex, SmoothAngle, SmoothGroup, SmoothGroupAndAngle
}
