package com.ixledex.opengl;

/**
 * What a scene target asks of its window system and GL context. The GL version is two digits,
 * major and minor (30 = 3.0); below 10 no version is requested and the binding's default
 * context is made.
 */
public final class DisplayCapabilities {
	private int glApiVersion;
	private final boolean glEsApi = false;
	private final boolean hardwareAcceleration = true;
	private final int numRedBits = 8, numGreenBits = 8, numBlueBits = 8, numAlphaBits = 8;
	private final int numAccumRedBits = 0, numAccumGreenBits = 0, numAccumBlueBits = 0, numAccumAlphaBits = 0;
	private final int numDepthBits = 24, numStencilBits = 8;
	private int numSamples;
	private boolean createLoaderContext;
	private final boolean forceVSync = false, vSync = true, opaque = true;
	
	public final void setGLApiVersion(final int version) { this.glApiVersion = version; }
	public final int getGLApiVersion() { return this.glApiVersion; }
	public final boolean isGLEsApi() { return this.glEsApi; }
	public final boolean getHardwareAcceleration() { return this.hardwareAcceleration; }
	public final int getNumRedBits() { return this.numRedBits; }
	public final int getNumGreenBits() { return this.numGreenBits; }
	public final int getNumBlueBits() { return this.numBlueBits; }
	public final int getNumAlphaBits() { return this.numAlphaBits; }
	public final int getNumAccumRedBits() { return this.numAccumRedBits; }
	public final int getNumAccumGreenBits() { return this.numAccumGreenBits; }
	public final int getNumAccumBlueBits() { return this.numAccumBlueBits; }
	public final int getNumAccumAlphaBits() { return this.numAccumAlphaBits; }
	public final int getNumDepthBits() { return this.numDepthBits; }
	public final int getNumStencilBits() { return this.numStencilBits; }
	/** Multisample count; 0 or less turns multisampling off. */
	public final void setNumSamples(final int samples) { this.numSamples = samples; }
	public final int getNumSamples() { return this.numSamples; }
	/** Whether the target also starts a loader context for GL work on a background thread. */
	public final void setCreateLoaderContext(final boolean create) { this.createLoaderContext = create; }
	public final boolean isCreateLoaderContext() { return this.createLoaderContext; }
	/** Whether the target sets the swap interval itself, to {@link #isVSync()}. */
	public final boolean isForceVSync() { return this.forceVSync; }
	public final boolean isVSync() { return this.vSync; }
	public final boolean isOpaque() { return this.opaque; }
}
