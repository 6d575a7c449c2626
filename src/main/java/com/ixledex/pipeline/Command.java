package com.ixledex.pipeline;

/** A pipeline command: set a view, set a framebuffer (null name for the default one) or draw named geometry. */
public final class Command {
	public enum Type { View, Framebuffer, Draw }
	
	public final Type type;
	public final String name;
	
	private Command(final Type type, final String name) {
		this.type = type;
		this.name = name;
	}
	
	public static final Command view(final String name) { return new Command(Type.View, name); }
	public static final Command framebuffer(final String name) { return new Command(Type.Framebuffer, name); }
	public static final Command draw(final String name) { return new Command(Type.Draw, name); }
}
