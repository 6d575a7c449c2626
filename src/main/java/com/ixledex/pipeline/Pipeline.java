package com.ixledex.pipeline;

import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.scene.SceneView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.render.QuadPostPass;

/**
 * A sequence of commands and plugins that renders a frame. Commands name the pipeline's views,
 * framebuffers and geometry; the pass state (GL API, view, framebuffer, renderer) is a
 * {@link QuadPostPass}, which render resets at the end of the frame.
 */
public final class Pipeline implements PipelinePluginApi {
	private final Map<String, SceneView> views = new HashMap<>();
	private final Map<String, Framebuffer> framebuffers = new HashMap<>();
	private final Map<String, IPipelineRenderable> geometries = new HashMap<>();
	/** Commands and plugins in the order they run. */
	private final List<Object> steps = new ArrayList<>();
	private final QuadPostPass pass = new QuadPostPass();
	
	public Pipeline() {
		this.pass.pipeline = this;
	}
	
	public final void setView(final String name, final SceneView view) { this.views.put(name, view); }
	
	public final void setFramebuffer(final String name, final Framebuffer framebuffer) { this.framebuffers.put(name, framebuffer); }
	
	public final void setGeometry(final String name, final IPipelineRenderable geometry) { this.geometries.put(name, geometry); }
	
	public final void add(final Command command) { this.steps.add(command); }
	
	public final void add(final ICommandPlugin plugin) {
		this.steps.add(plugin);
		plugin.register(this);
	}
	
	/** Runs the steps on glApi's context, then ends the framebuffer and renderer they left bound. */
	public final void render(final IGLApi glApi) {
		this.pass.glApi = glApi;
		for (final Object step : this.steps) {
			if (step instanceof Command command) execute(command);
			else ((ICommandPlugin) step).execute(this);
		}
		this.pass.reset();
	}
	
	@Override
	public final IGL getGL() { return this.pass.glApi.getGL(); }
	
	@Override
	public final IGLApi getGLApi() { return this.pass.glApi; }
	
	@Override
	public final SceneView getSceneView() { return this.pass.sceneView; }
	
	@Override
	public final Framebuffer getFramebuffer(final String name) { return this.framebuffers.get(name); }
	
	@Override
	public final Renderer bindRenderer() { return this.pass.getRenderer2(); }
	
	@Override
	public final void unbindRenderer() { this.pass.releaseRenderer(); }
	
	/**
	 * A view loads its projection and modelview into the GL state and sets its viewport; a
	 * framebuffer takes the viewport of its size, and the default one (null) the view's again; a
	 * draw renders the named geometry.
	 */
	@Override
	public final void execute(final Command command) {
		final IGL gl = getGL();
		switch (command.type) {
			case View -> {
				final SceneView view = this.views.get(command.name);
				final GLc glc = gl.getGLc();
				glc.getProjection().set(view.getProjection().getMatrix());
				glc.getModelview().set(view.getModelview().getMatrix());
				view.getView().setViewport(gl);
				this.pass.sceneView = view;
			}
			case Framebuffer -> {
				this.pass.setFramebuffer(command.name == null ? null : this.framebuffers.get(command.name));
				if (command.name == null && this.pass.sceneView != null) this.pass.sceneView.getView().setViewport(gl);
			}
			case Draw -> {
				this.pass.pipelineRenderable = this.geometries.get(command.name);
				this.pass.pipelineRenderable.render(this.pass);
			}
		}
	}
}
