package app.render;

import com.ixledex.IxleDex;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.pipeline.IPipelineRenderable;
import com.ixledex.pipeline.Pipeline;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.SamplerState;
import com.ixledex.renderer.Shapes;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.scene.SceneView;

/**
 * Per-pass state for drawing one full-screen quad; reset gives back everything the pass took.
 */
public final class QuadPostPass implements IDestroyable {
	/*==============================
		the renderable of this pass
	  ==============================*/
	public IPipelineRenderable pipelineRenderable;
	/*==============================
		the scene view of this pass
	  ==============================*/
	public SceneView sceneView;
	/*==============================
		the pipeline of this pass
	  ==============================*/
	public Pipeline pipeline;
	/*==============================
		the currently used GL API
	  ==============================*/
	public IGLApi glApi;
	/*==============================
		the sampler states for the pass
	  ==============================*/
	public final SamplerState samplers = new SamplerState();
	/*==============================
		the batch that contains all required data to render a transformed quad
	  ==============================*/
	public final Batch quadBatch = Batch.newPersistent();
	/*==============================
		the renderer started for this pass, if any
	  ==============================*/
	private Renderer renderer;
	/*==============================
		the framebuffer that is currently set
	  ==============================*/
	private Framebuffer framebuffer;
	/*==============================
		whether the pass is active or not
	  ==============================*/
	public boolean active;

	/*==============================
		constructor
	  ==============================*/
	public QuadPostPass() {
		// The quad is 2 by 2 with its corner at (-1, -1), so it spans -1 to 1 in x and y and
		// covers the whole clip-space square.
		Shapes.createQuadZ(quadBatch, 2F, 2F, 1F, 1F, new Vec3(-1F, -1F, 0F), true, null);
	}
	/*==============================
		releases the framebuffer, the samplers and the renderer and clears the scene view
	  ==============================*/
	public final void reset() {
		// The framebuffer goes first while glApi is still set, since setFramebuffer needs it to
		// end the current target.
		setFramebuffer(null);
		samplers.unbindSamplers();
		releaseRenderer();
		sceneView = null;
	}
	/**
	 * gets a {@link Renderer} from {@link com.ixledex.IxleDex}, starts it and returns it
	 * @return the started renderer for this post pass
	 */
	public final Renderer getRenderer2() {
		// The renderer is taken and started once, on first use, with the current glApi. Later
		// calls return the same instance until releaseRenderer runs.
		if(renderer == null) {
			renderer = IxleDex.get().getRenderer();
			renderer.start(glApi);
		}
		return renderer;
	}
	
	/**
	 * Ends the renderer only if one was started, so a second call does nothing.
	 */
	public final void releaseRenderer() {
		if(renderer != null) {
			renderer.end();
			renderer = null;
		}
	}
	/*==============================
		sets the render target for this post pass and calls {@link Framebuffer#start(IGL)}
	  ==============================*/
	public final void setFramebuffer(Framebuffer target) {
		// glApi must be set even for a null target, because the GL is fetched before any check.
		IGL gl = glApi.getGL();
		// Any previous target is ended before the new one starts, so at most one is active.
		// Passing the current target again ends and restarts it.
		if(framebuffer != null) {
			framebuffer.end(gl);
			framebuffer = null;
		}
		// A null target only ends the current one and leaves the viewport unchanged.
		if(target != null) {
			target.start(gl);
			// The viewport follows the target's size so the clip-space quad fills the whole
			// target, e.g. 1 to 1 with a 512x256 target.
			gl.glViewport(0, 0, target.getWidth(), target.getHeight());
			framebuffer = target;
		}
	}
	/*==============================
		destroys and frees the quad batch of this post pass
	  ==============================*/
	@Override
	public final void destroy(IGL igl) {
		quadBatch.free();
		quadBatch.destroy(igl);
	}
}
