/*
 * Three cull outcomes, declared in a fixed order without data.
 */
package com.ixledex.visibility;

public enum CullTest {
	Visible, Culled, Invisible
}
