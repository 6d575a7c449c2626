/*
 * Draws one object for a requested pass by reading bit flags from the render mode and the
 * transparent alpha in RenderOptions. Opaque work runs when the pass is All or Opaque, and blended
 * work when it is All or Transparent. In order, it may draw a world axis sized to the object's
 * bounding box, skeleton volumes, the body in one of three mutually exclusive styles, highlight
 * overlays, an outline and the bounding volume. Each step sets the shared Renderer pass and
 * polygon mode itself, since earlier steps leave them changed.
 */
package app.render;

import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.IRenderer;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.Renderer.Pass;
import com.ixledex.renderer.Shapes;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

public final class ObjectPassRenderer<R> {
  private final Renderer renderer;
  private final IRenderer<R> defaultRenderer;

  private final IRenderer<R> highlightRenderer;
  private final IRenderer<R> outlineRenderer;

  private final Vec3 boxSize = new Vec3();
  private final Mat4x4 matrix = new Mat4x4();
  private final Transform transform = new Transform();

  public ObjectPassRenderer(Renderer renderer, IRenderer<R> defaultRenderer, IRenderer<R> highlightRenderer, IRenderer<R> outlineRenderer) {
    this.renderer = renderer;
    this.defaultRenderer = defaultRenderer;

    this.highlightRenderer = highlightRenderer;
    this.outlineRenderer = outlineRenderer;
  }

  public final void render(R object, Pass pass) {
    IGL gl = renderer.glState.gl;
    GLStateCache glState = renderer.glState;

    RenderOptions renderOptions = this.renderer.renderOptions;
    int renderMode = renderOptions.getRenderMode();
    boolean solidPass = pass == Pass.All || pass == Pass.Opaque;
    boolean transparentPass = pass == Pass.All || pass == Pass.Transparent;

    if (solidPass && this.renderer.renderOptions.isDrawWorldAxis() &&
        object instanceof IBoundable) {
      Box boundingBox = Volumes.asBox(((IBoundable) object)
          .getVolume(VolumeOptions.axisAlignedVisible(VolumeType.BOX)));

      if (boundingBox != null) {
        boundingBox.getSize(boxSize);

        // The axis length is the longest box edge and the line width a 25th of it, e.g. a 50 by 10
        // by 5 box gives length 50 and width 2.
        float worldAxisScale = MathFunc.max(MathFunc.max(boxSize.x, boxSize.y), boxSize.z);

        glState.resetFixedPipeline();
        glState.pushAttributes();
        gl.glLineWidth(worldAxisScale / 25.0f);
        Shapes.renderOnce(gl, Shapes.createAxis(null, worldAxisScale), null);
        gl.glLineWidth(1.0f);
        renderer.batcher.newBatch(6, 6);
        glState.popAttributes();
      }
    }

    // These three flag bits are passed on unchanged, and the skeleton is drawn only for objects
    // whose class is exactly Model, not a subclass.
    final int volumeMode = renderMode & 0xe000;

    if (solidPass && volumeMode != 0 && object.getClass() == Model.class) {
      renderer.volumeRenderer.drawSkeleton((Model) object, volumeMode);
    }

    // polygon modes: 6912 = GL_POINT, 6913 = GL_LINE, 6914 = GL_FILL
    if ((renderMode & 7) != 0) {
      // Bit value 2 wins over 4, and with only bit value 1 set the body is filled, e.g. mode 6
      // draws lines.
      if ((renderMode & 2) != 0) {
        glState.setPolygonMode(6913);
      } else if ((renderMode & 4) != 0) {
        glState.setPolygonMode(6912);
      } else {
        glState.setPolygonMode(6914);
      }
      renderPasses(object, renderMode, pass);
    } else if ((renderMode & 8) != 0) {
      // Alpha at or above 1 draws as ordinary passes; alpha between 0 and 1 blends only in a pass
      // that allows transparency; 0 or below draws nothing.
      float alpha = renderOptions.getTransparentAlpha();

      if (alpha >= 1.0f) {
        glState.setPolygonMode(6914);
        renderPasses(object, renderMode, pass);
      } else if (transparentPass && alpha > 0.0f) {
        glState.setPolygonMode(6914);
        renderAlpha(object, renderMode, alpha);
      }
    } else if ((renderMode & 0x10000) != 0) {
      float alpha = renderOptions.getTransparentAlpha();
      if (alpha >= 1.0f) {
        glState.setPolygonMode(6914);
        renderPasses(object, renderMode, pass);
      } else if (transparentPass && alpha > 0.0f) {
        glState.setPolygonMode(6914);
        IGL gl2 = this.renderer.glState.gl;

        // depth-only pre-pass before the transparent pass
        this.renderer.setPass(Renderer.Pass.All);
        // With colour writes off, this first draw only fills depth, before renderAlpha draws the
        // blended colour.
        gl2.glColorMask(false, false, false, false);
        this.defaultRenderer.render(object);
        gl2.glColorMask(true, true, true, true);

        renderAlpha(object, renderMode, alpha);
      }
    }

    // The highlight follows the same alpha split: it is drawn plainly in a solid pass at full
    // alpha, and blended in a transparent pass below it.
    if ((renderMode & 0x400) != 0) {
      final float alpha = renderOptions.getTransparentAlpha();

      if (solidPass && alpha >= 1.0f) {
        glState.setPolygonMode(6914);
        renderer.setPass(Renderer.Pass.All);
        glState.setupOverlay();
        highlightRenderer.render(object);
      } else if (transparentPass && alpha > 0.0f && alpha < 1.0f) {
        glState.setPolygonMode(6914);
        renderer.setPass(Renderer.Pass.All);
        glState.setupOverlay();
        renderer.setAlpha(alpha);
        highlightRenderer.render(object);
        renderer.endPass();
      }
    }

    // The remaining overlays run only in passes that include opaque work.
    if (solidPass) {
      if ((renderMode & 0x100) != 0) {
        glState.setPolygonMode(6914);
        renderer.setPass(Renderer.Pass.All);
        glState.setupOverlay();
        highlightRenderer.render(object);
      }

      if ((renderMode & 0x200) != 0) {
        glState.setPolygonMode(6913);
        renderer.setPass(Renderer.Pass.All);
        glState.setupOverlay();
        highlightRenderer.render(object);
      }

      // Polygon mode is not set here, so the outline uses whichever mode the previous step left.
      if ((renderMode & 0x1000) != 0) {
        renderer.setPass(Renderer.Pass.All);
        glState.setupOverlay();
        outlineRenderer.render(object);
      }

      boolean drawBoundingVolume =
          renderOptions.isDrawBoundingVolume() && object instanceof IBoundable;

      if (drawBoundingVolume) {
        MatrixStack modelview = gl.getGLc().getModelview();
        boolean hasTransform = false;

        if (object instanceof ITransformable) {
          ((ITransformable) object).getTransform(transform);
        } else {
          transform.setIdentity();
        }

        // The modelview is pushed only for a non-identity transform and popped under the same
        // flag, keeping push and pop paired.
        hasTransform = !transform.isIdentity();
        if (hasTransform) {
          modelview.push();
          modelview.multiply3x4(transform.getMatrix(matrix));
        }

        renderer.volumeRenderer.drawBoundingVolume((IBoundable) object);

        if (hasTransform) {
          modelview.pop();
        }
      }
    }
  }

  /**
   * Draws the body opaque, then adds a transparent pass only when the pass is Transparent, or when
   * it is All and renderer.opaqueCulled is positive; the && binds before the ||.
   */
  private void renderPasses(R object, final int renderMode, final Pass pass) {
    if (pass == Pass.All || pass == Pass.Opaque) {
      renderer.setPass(Renderer.Pass.Opaque);
      defaultRenderer.render(object);
    }

    if (pass == Pass.All && renderer.opaqueCulled > 0 || pass == Pass.Transparent) {
      renderer.setPass(Renderer.Pass.Transparent);
      renderer.setAlpha(-1.0f);
      defaultRenderer.render(object);
      renderer.endPass();
    }

    // Both bits of 0x11 must be set, e.g. mode 0x13 adds an outline but 0x12 does not.
    if ((renderMode & 0x11) == 17) {
      renderOutline(object);
    }
  }

  /**
   * Redraws the object as lines with no material, offset in depth so the lines stay visible over
   * the filled surfaces they trace; the polygon mode is left as lines.
   */
  private void renderOutline(R object) {
    final IGL gl = this.renderer.glState.gl;
    this.renderer.setPass(Renderer.Pass.All);
    this.renderer.glState.applyAlphaScale();
    this.renderer.setMaterialMode("noMaterial");

    // GL_LINE
    this.renderer.glState.setPolygonMode(6913);
    // GL_POLYGON_OFFSET_LINE
    gl.glEnable(10754);
    gl.glPolygonOffset(Renderer.POLYGON_OFFSET_SCALE, Renderer.POLYGON_OFFSET_UNITS);
    this.defaultRenderer.render(object);
    gl.glDisable(10754);
  }

  private void renderAlpha(R object, int renderMode, float alpha) {
    this.renderer.setPass(Renderer.Pass.All);
    this.renderer.setAlpha(alpha);
    this.defaultRenderer.render(object);

    // The outline is drawn before endPass, so it shares the alpha pass.
    if ((renderMode & 0x10) != 0) {
      renderOutline(object);
    }

    this.renderer.endPass();
  }
}
