package com.ixledex.animation.graph;

/** A node of an animation graph; its inputs are the nodes it reads from. */
public abstract class GraphNode {
	public abstract int getNumInputs();
	
	public abstract GraphNode getInput(int index);
}
