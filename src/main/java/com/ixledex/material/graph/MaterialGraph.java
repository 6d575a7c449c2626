package com.ixledex.material.graph;

/**
 * A material as nodes: the fragment outputs (one colour, or several g-buffer values) and an
 * optional offset of the vertex position.
 */
public final class MaterialGraph {
	private GraphNode[] fragDatas;
	private GraphNode positionModifier;
	private boolean screenSpace;
	private boolean positionModifierInEyeSpace;
	
	public final void setFragColor(final GraphNode color) {
		this.fragDatas = new GraphNode[] {color};
	}
	
	public final void setFragDatas(final GraphNode[] fragDatas) {
		this.fragDatas = fragDatas;
	}
	
	public final GraphNode[] getFragDatas() {
		return this.fragDatas;
	}
	
	/** Offset added to the vertex position, or null. */
	public final void setPositionModifier(final GraphNode positionModifier) {
		this.positionModifier = positionModifier;
	}
	
	public final GraphNode getPositionModifier() {
		return this.positionModifier;
	}
	
	/** The vertex position is already in clip space and is not transformed. */
	public final void setScreenSpace(final boolean screenSpace) {
		this.screenSpace = screenSpace;
	}
	
	public final boolean isScreenSpace() {
		return this.screenSpace;
	}
	
	/** The position modifier is added in eye space instead of object space. */
	public final void setPositionModifierInEyeSpace(final boolean positionModifierInEyeSpace) {
		this.positionModifierInEyeSpace = positionModifierInEyeSpace;
	}
	
	public final boolean isPositionModifierInEyeSpace() {
		return this.positionModifierInEyeSpace;
	}
}
