/*
 * Result of volume tests: wholly inside, overlapping, or wholly outside.
 */
package com.ixledex.visibility;

public enum IntersectTest {
	Inside, Intersect, Outside
}
