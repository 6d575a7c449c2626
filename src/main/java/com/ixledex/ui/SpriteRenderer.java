/*
 * Collects UI draw requests between start and end, clips them to a stack of nested scissor
 * rectangles and scales them by a stack of nested opacities, then turns them into pooled quad
 * objects or font packets. Requests pile up in pendingQuads while their texture and blend state
 * match, or in pendingFonts while their font and alpha mode match; a change calls flush. flush
 * sets the GL blend, alpha test and texture state, writes the quads into the renderer's shared
 * Batch, draws them and returns each object to its pool. The stacks, scratch areas and color
 * buffer are shared across methods, so drawing calls belong between start and end, and each
 * scissor and opacity push needs a matching pop. Scale9 sprites become one 16-vertex grid whose
 * nine cells are each emitted only when visible.
 */
package com.ixledex.ui;

import com.ixledex.IxleDex;
import com.ixledex.font.Anchor;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.math.Area;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec3;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureParam;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;
import com.ixledex.util.StackGarbager;

/**
 * Renders UI sprites, colored rectangles and text in an orthographic view.
 * Consecutive quads sharing the same texture and blend state are batched together,
 * as are consecutive texts sharing the same font and blend state.
 * Supports nested scissor areas, nested opacity and scale9 sprites.
 */
public class SpriteRenderer
{
   // Constants
   private static final float[] WHITE                = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };

   // Objects
   private final UI            ui;
   /**
    * Set by start and cleared by end; isRendering tests this field rather than the rendering flag.
    */
   private IGLApi              glApi;
   private IGL                 gl;
   private GLc                 glColor;
   /**
    * Ortho region of the current session. It bounds culling when no scissor is pushed and is the
    * fallback clip for text; it is null outside a session.
    */
   private Area                uiArea;
   /**
    * Intersection of every rect on scissorStack, rebuilt by updateScissor. It means something only
    * while the stack is non-empty, and getScissor hides it otherwise.
    */
   private final Area          scissorRect;
   private final StackGarbager<Area> scissorStack;
   /**
    * The constructor pushes a bottom entry of 1 and start keeps it, so the top entry is always the
    * product of every opacity pushed since.
    */
   private final StackGarbager<Percent> opacityStack;
   /**
    * Free lists of objects released by earlier flushes. For these pools alloc yields null when
    * nothing is left to reuse, and callers then construct a new object.
    */
   private final StackGarbager<FontPacket> fontPacketPool;
   private final StackGarbager<ColorQuad> quadPool;
   private final StackGarbager<TextureQuad> texQuadPool;
   private final StackGarbager<SliceQuad> slicePool;
   /**
    * Texture shared by every quad in pendingQuads; null when the pending quads are untextured
    * ColorQuads.
    */
   private TextureID           texture;
   /**
    * Quads waiting for the next flush; enqueue keeps them all on the same texture and blendEnabled
    * value.
    */
   private final Array<Batchable> pendingQuads;
   /**
    * Font of every packet in pendingFonts; flush resets it to null, which makes the next
    * renderText start a new run.
    */
   private IFont               font;
   private final Array<FontPacket> pendingFonts;
   protected final BatchProfile profile;
   private final TextureParam  nearestParams;
   /**
    * Texture parameters passed when drawSprite requests a sprite texture that has not been loaded
    * yet.
    */
   private final TextureParam  clampParams;
   /**
    * Theme sprite fetched at each start; renderRect draws through it so rectangles can share a
    * batch with sprites on the same texture.
    */
   private Sprite              whiteSprite;
   /**
    * Scratch RGBA from the latest rect or sprite call, converted to bytes when a quad is filled.
    */
   private final float[]       color;
   /**
    * Scratch area shared by isCulled and clipToArea. clipToArea may return it, so that result must
    * be used before either method runs again; renderText copies it into its packet at once.
    */
   private final Area          clipBuffer;
   /**
    * Scratch area used only to test each scale9 cell against the scissor.
    */
   private final Area          tempArea;

   // Primitives
   private boolean             blendEnabled;
   /**
    * Tracks whether depth testing is currently on, so flush disables it only after end or getGLApi
    * turned it back on.
    */
   private boolean             depthTestOn;
   /**
    * Alpha mode of the pending text run, set from renderText's alpha != 1 and passed to
    * font.render.
    */
   private boolean             fontAlphaBlend;
   /**
    * Read at each start; when true, flush and end also toggle GL_TEXTURE_2D and the fixed-function
    * alpha test.
    */
   private boolean             fixedPipeline;
   private boolean             rendering;
   /**
    * Output of clipToArea: false when the clip area and the scissor do not overlap.
    */
   private boolean             clipVisible;

   /*------------------------------------------------
    * Constructor
    */
   protected SpriteRenderer(UI ui)
   {
      this.color = new float[4];
      this.ui = ui;
      this.nearestParams = new TextureParam();
      nearestParams.setMipmap(false);
      nearestParams.setMinFilter(9728); // GL_NEAREST
      nearestParams.setMagFilter(9728); // GL_NEAREST
      nearestParams.setWrapS(33071); // GL_CLAMP_TO_EDGE
      nearestParams.setWrapT(33071); // GL_CLAMP_TO_EDGE
      this.scissorRect = new Area();
      this.scissorStack = new StackGarbager<>(Area.class);
      this.opacityStack = new StackGarbager<>(Percent.class);
      this.fontPacketPool = new StackGarbager<>(null);
      this.quadPool = new StackGarbager<>(null);
      this.texQuadPool = new StackGarbager<>(null);
      this.slicePool = new StackGarbager<>(null);
      this.texture = null;
      this.pendingQuads = new Array<>();
      this.pendingFonts = new Array<>();
      this.profile = new BatchProfile();
      this.clampParams = new TextureParam();
      clampParams.setWrapS(33071); // GL_CLAMP_TO_EDGE
      clampParams.setWrapT(33071); // GL_CLAMP_TO_EDGE
      this.clipBuffer = new Area();
      this.tempArea = new Area();
      // With this base entry of 1, code that reads the top of the stack gets full opacity when
      // nothing is pushed, and the first beginOpacity multiplies by 1.
      opacityStack.push(new Percent(1));
   }

   /*------------------------------------------------
    * Is a rendering session in progress?
    */
   public final boolean isRendering()
   {
      // Session state is keyed on glApi, which start sets and end clears.
      return glApi != null;
   }

   /*------------------------------------------------
    * Start rendering a UI.
    */
   public final void start(IGLApi glApi, 
                           Area uiArea)
   {
      this.glApi = glApi;
      this.gl = glApi.getGL();
      this.glColor = gl.getGLc();
      this.uiArea = uiArea;
      // Batch statistics are counted per session.
      this.profile.reset();
      this.fixedPipeline = gl.isSupported(GLApiExt.fixedPipeline);
      this.whiteSprite = ui.getTheme().getSprite("white-default");
      // Scissors and opacities left over from a session that did not pop them are released here.
      // Only the base opacity of 1 is kept.
      while (!scissorStack.isEmpty())
         scissorStack.free(scissorStack.pop());
      while (opacityStack.size() > 1)
         opacityStack.free(opacityStack.pop());
      ViewHelper.beginOrtho(glApi, uiArea);
      // Depth testing is off for the whole session, and depthTestOn records this so flush does not
      // disable it again.
      gl.glDisable(2929); // GL_DEPTH_TEST
      this.depthTestOn = false;
      this.rendering = true;
   }

   /*------------------------------------------------
    * Flush pending work, restore the GL state and end the orthographic view.
    */
   public final void end()
   {
      // Flushing first draws any queued quads and text while the ortho view and session state are
      // still active.
      flush();
      // Restores a white color, turns texturing off and turns depth testing back on for the code
      // that draws after the UI.
      glColor.setColor(1, 1, 1, 1);
      if (fixedPipeline)
         gl.glDisable(3553); // GL_TEXTURE_2D
      gl.glEnable(2929); // GL_DEPTH_TEST
      depthTestOn = true;
      ViewHelper.endOrtho(glApi);
      rendering = false;
      // Dropping these references makes isRendering false and leaves nothing from the session
      // held.
      whiteSprite = null;
      glApi = null;
      gl = null;
      glColor = null;
      uiArea = null;
   }

   /*------------------------------------------------
    * Flush all pending quads and texts into the current framebuffer.
    */
   protected final void flush()
   {
      // Only needed after getGLApi turned depth testing on in the middle of a session.
      if (depthTestOn)
      {
         gl.glDisable(2929); // GL_DEPTH_TEST
         depthTestOn = false;
      }
      // Draw all quads
      if (!pendingQuads.isEmpty())
      {
         final boolean blendEnabled = this.blendEnabled;
         final boolean textured;
         // A non-null texture makes this a textured batch. The fixed pipeline also needs
         // GL_TEXTURE_2D toggled; otherwise binding is enough.
         if ((textured = (texture != null)))
         {
            if (fixedPipeline)
               gl.glEnable(3553); // GL_TEXTURE_2D
            texture.bind(gl);
         }
         else if (fixedPipeline)
            gl.glDisable(3553); // GL_TEXTURE_2D
         boolean alphaTest = false;
         // Pending quads with alpha below 1 force standard alpha blending. Otherwise the texture's
         // own alpha mode decides: AlphaBlend blends, and AlphaTest keeps fragments with alpha of
         // at least 0.5 through the fixed-function test and passes the flag to batch.render. Any
         // other mode draws opaque.
         if (blendEnabled)
         {
            gl.glBlendFunc(770, 771); // GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA
            gl.glEnable(3042); // GL_BLEND
         }
         else if (textured) switch (texture.getAlphaChannelMode())
         {
            case AlphaBlend:
               gl.glBlendFunc(770, 771); // GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA
               gl.glEnable(3042); // GL_BLEND
               break;
            case AlphaTest:
               alphaTest = true;
               if (fixedPipeline)
               {
                  gl.glEnable(3008); // GL_ALPHA_TEST
                  gl.glAlphaFunc(518, 0.5f); // GL_GEQUAL
               }
               break;
            default:
               break;
         }
         {
            // The first pass sums sizes so the batch is reserved once. Three TextureQuads give 12
            // vertices and 6 triangles, so 18 indices are reserved. A SliceQuad always reports 18
            // triangles even when cells are skipped, so the reserve is an upper bound.
            int vertices = 0;
            int texCoords = 0;
            int colors = 0;
            int quads = 0;
            for (int ii = 0; ii < pendingQuads.size(); ii++)
            {
               final Batchable quad = pendingQuads.get(ii);
               vertices += quad.getVertexCount();
               texCoords += quad.getTexCoordCount();
               colors += quad.getColorCount();
               quads += quad.getIndexCount();
            }
            final Batch batch = IxleDex.get().getRenderer().getBatch();
            batch.reserve(vertices, quads * 3, 4);
            // Texture coordinates are allocated only if some quad reports them. ColorQuad reports
            // 0, so an untextured batch has none.
            batch.alloc(texCoords != 0, false, colors != 0);
            for (int i = 0; i < pendingQuads.size(); i++)
            {
               final Batchable quad = pendingQuads.get(i);
               // Once a quad has been written its data is no longer needed. getType is compared
               // with each class that constructors cached, which sends the quad back to the pool
               // it came from.
               quad.write(batch);
               final Class<?> type;
               if ((type = quad.getType()) == SliceQuad.class)
                  slicePool.free((SliceQuad)quad);
               else if (type == TextureQuad.class)
                  texQuadPool.free((TextureQuad)quad);
               else if (type == ColorQuad.class)
                  quadPool.free((ColorQuad)quad);
            }
            batch.rewind();
            batch.render(gl, textured, alphaTest);
            batch.free();
            // Records the index and vertex counts for this draw, with its blend state, in the
            // profile.
            profile.newBatch(quads * 3, vertices, blendEnabled);
         }
         // Undoes the same state chosen above, mirroring that choice, so the next flush starts
         // with blending and alpha test off.
         if (blendEnabled)
            gl.glDisable(3042); // GL_BLEND
         else if (textured) switch (texture.getAlphaChannelMode())
         {
            case AlphaBlend:
               gl.glDisable(3042); // GL_BLEND
               break;
            case AlphaTest:
               if (fixedPipeline)
                  gl.glDisable(3008); // GL_ALPHA_TEST
               break;
            default:
               break;
         }
         // Cleared only after every object has gone back to its pool, so none is referenced twice.
         pendingQuads.clear();
      }
      // Draw all font
      if (font != null && !pendingFonts.isEmpty())
      {
         font.render(gl, pendingFonts, fontAlphaBlend);
         profile.newBatch(0, 0, fontAlphaBlend);
         final int size = pendingFonts.size();
         for (int i = 0; i < size; i++)
            fontPacketPool.free(pendingFonts.get(i));
         pendingFonts.clear();
      }
      // Reset even when no text was pending, so the next renderText never batches with text from
      // before this flush.
      this.font = null;
      this.fontAlphaBlend = false;
   }

   /*------------------------------------------------
    * Push a scissor rect. The effective scissor is the
    * intersection of all rects on the stack.
    */
   public final void scissorBegin(Area area)
   {
      // Copies the area into a pooled Area, so the caller may change its own area later. Pushing
      // (0,0,100,100) and then (50,50,100,100) makes the effective scissor (50,50,50,50).
      final Area shallowCopy = scissorStack.alloc();
      shallowCopy.set(area);
      scissorStack.push(shallowCopy);
      updateScissor();
   }

   /*------------------------------------------------
    * Pop the last scissor rect.
    */
   public final void scissorEnd()
   {
      // Must pair with a scissorBegin; the intersection is rebuilt from the remaining rects, so
      // the previous scissor returns exactly.
      scissorStack.free(scissorStack.pop());
      updateScissor();
   }

   /*------------------------------------------------
    * Push an opacity, multiplied with the current one.
    */
   public final void beginOpacity(float percentOpaque)
   {
      // Multiplies the new opacity with the top of the stack: with 0.5 on top, beginOpacity(0.8)
      // pushes 0.4. It affects the alpha of later rects, sprites and text; percentOpaque is
      // applied per call.
      final Percent shallowCopy = opacityStack.alloc();
      shallowCopy.set(percentOpaque * opacityStack.peek().get());
      opacityStack.push(shallowCopy);
   }

   /*------------------------------------------------
    * Pop the last opacity.
    */
   public final void endOpacity()
   {
      // Must pair with a beginOpacity, otherwise the base entry of 1 is popped.
      opacityStack.free(opacityStack.pop());
   }

   /*------------------------------------------------
    * Flush pending work before overlapping content is drawn.
    */
   public final void onOverlap()
   {
      // Drawing everything queued so far means content queued afterwards lands in a later batch
      // and is drawn over it.
      flush();
   }

   /*------------------------------------------------
    * Test whether the widget's viewport intersects the current scissor.
    */
   public final boolean isVisible(Widget widget)
   {
      // With a scissor pushed and a null viewport the result is true; with no scissor it is always
      // true.
      clipToArea(widget.getViewport());
      return clipVisible;
   }

   /*------------------------------------------------
    * Get the rendering objects during a rendering session.
    * This flushes batches and re-enables depth testing.
    * 
    * @return the GL api of the current session
    */
   @Deprecated
   public final IGLApi getGLApi()
   {
      // Besides flushing, this restores a white color, turns texturing off and enables depth
      // testing. depthTestOn is set so the next flush turns depth testing off again.
      flush();
      if (rendering)
      {
         glColor.setColor(1, 1, 1, 1);
         if (fixedPipeline)
            gl.glDisable(3553); // GL_TEXTURE_2D
      }
      gl.glEnable(2929); // GL_DEPTH_TEST
      depthTestOn = true;
      return glApi;
   }

   /*------------------------------------------------
    * Returns the area allocated to the UI.
    * 
    * @return the area that sprites and text may be rendered in
    */
   public final Area getUiArea()
   {
      return uiArea;
   }

   /*------------------------------------------------
    * Render a colored rectangle.
    */
   public final void renderRect(int x,
                                int y,
                                int width,
                                int height,
                                float[] color,
                                float percentOpaque)
   {
      // Alpha is the color's alpha times the top opacity; percentOpaque scales only the RGB
      // channels.
      if (width <= 0 || height <= 0)
         return;
      if (color == null || isCulled(x, y, width, height))
         return;
      final float opacity;
      if ((opacity = color[3] * opacityStack.peek().get()) <= 0)
         return;
      this.color[0] = color[0] * percentOpaque;
      this.color[1] = color[1] * percentOpaque;
      this.color[2] = color[2] * percentOpaque;
      this.color[3] = opacity;
      // Draws through the white sprite when nothing is pending or the pending quads already use
      // its texture, so the rect joins that run. Otherwise it becomes an untextured ColorQuad, and
      // enqueue flushes a pending sprite run of another texture.
      final TextureID textureID = texture;
      // Can we batch with the current texture?
      if (whiteSprite != null &&
          ((pendingQuads.isEmpty())
          || (textureID == whiteSprite.getTextureID())))
         drawSprite(x, y, width, height, whiteSprite, color, percentOpaque);
      else
      // Enqueue an untextured quad.
      {
         // Edges are clamped to the scissor: x=10, width=50 with a scissor spanning 0..40 gives
         // left 10 and right 40.
         int left = x;
         int right = x + width;
         int top = y;
         int bottom = y + height;
         final Area scissor = getScissor();
         if (scissor != null)
         {
            final int sx0 = scissor.x;
            final int sx1 = scissor.x + scissor.width;
            final int sy0 = scissor.y;
            final int sy1 = scissor.y + scissor.height;
            left = MathFunc.clamp(x, sx0, sx1);
            right = MathFunc.clamp(right, sx0, sx1);
            top = MathFunc.clamp(top, sy0, sy1);
            bottom = MathFunc.clamp(bottom, sy0, sy1);
         }
         // A rect clamped to zero width or height is dropped.
         if (right - left <= 0 || bottom - top <= 0)
            return;
         ColorQuad pooled = quadPool.alloc();
         if (pooled == null)
            pooled = new ColorQuad();
         pooled.left = left;
         pooled.right = right;
         pooled.top = top;
         pooled.bottom = bottom;
         pooled.colorR = Color4.floatToByte(this.color[0]);
         pooled.colorG = Color4.floatToByte(this.color[1]);
         pooled.colorB = Color4.floatToByte(this.color[2]);
         pooled.colorA = Color4.floatToByte(this.color[3]);
         // Blending is requested whenever the final alpha is not exactly 1.
         enqueue(pooled, null, (this.color[3] != 1));
      }
   }

   /*------------------------------------------------
    * Render a sprite at pixel (x, y) with percent of white and opaque.
    */
   public final void renderSprite(int x, 
                                  int y, 
                                  int width, 
                                  int height, 
                                  Sprite sprite, 
                                  float percentOpaque)
   {
      // WHITE leaves the sprite's colors as they are, apart from the percentOpaque scaling.
      drawSprite(x, y, width, height, sprite, WHITE, percentOpaque);
   }

   /*------------------------------------------------
    * Render a sprite at pixel (x, y), clipped to the current scissor.
    */
   private final void drawSprite(int x, 
                                 int y, 
                                 int width, 
                                 int height, 
                                 Sprite sprite, 
                                 float[] color, 
                                 float percentOpaque)
   {
      TextureID textureID;
      // A sprite whose texture is not loaded yet takes the else branch below and draws nothing for
      // this call.
      if ((textureID = sprite.getTextureID()) != null)
      {
         // Checks are ordered cheapest first: empty size, culling, then zero alpha after the
         // opacity stack.
         if (width <= 0 || height <= 0 || isCulled(x, y, width, height))
            return;
         final float opacity;
         if ((opacity = color[3] * opacityStack.peek().get()) <= 0)
            return;
         this.color[0] = color[0] * percentOpaque;
         this.color[1] = color[1] * percentOpaque;
         this.color[2] = color[2] * percentOpaque;
         this.color[3] = opacity;
         // Four grid lines per axis split the sprite into nine cells. With x=10, width=100 and
         // borders of 8 left and 8 right, the columns sit at 10, 18, 102 and 110.
         if (sprite.hasScale9Border())
         {
            int x0 = x;
            int x1 = x0 + sprite.getScale9Left();
            int x2 = x + width - sprite.getScale9Right();
            int x3 = x + width;
            int y0 = y;
            int y1 = y0 + sprite.getScale9Bottom();
            int y2 = y + height - sprite.getScale9Top();
            int y3 = y + height;
            float u0 = sprite.uStart;
            float u1 = sprite.getScale9UStart();
            float u2 = sprite.getScale9UEnd();
            float u3 = sprite.uEnd;
            float v0 = sprite.vStart;
            float v1 = sprite.getScale9VStart();
            float v2 = sprite.getScale9VEnd();
            float v3 = sprite.vEnd;
            // Every cell is drawn when no scissor is pushed.
            boolean cornerTopLeft = true;
            boolean edgeTop = true;
            boolean center = true;
            boolean edgeLeft = true;
            boolean edgeRight = true;
            boolean cornerTopRight = true;
            boolean cornerBottomLeft = true;
            boolean edgeBottom = true;
            boolean cornerBottomRight = true;
            final Area scissor = getScissor();
            if (scissor != null)
            {
               final int sx0 = scissor.x;
               final int sx1 = scissor.x + scissor.width;
               final int sy0 = scissor.y;
               final int sy1 = scissor.y + scissor.height;
               // vx1 and vx2 are the widths of the first and last columns and vx3 of the middle
               // one; vy1, vy2 and vy3 are the row heights, in order.
               final int vx1 = x1 - x0;
               final int vx2 = x3 - x2;
               final int vx3 = x2 - x1;
               final int vy1 = y1 - y0;
               final int vy2 = y2 - y1;
               final int vy3 = y3 - y2;
               int qx0 = MathFunc.clamp(x0, sx0, sx1);
               int sx = MathFunc.clamp(x1, sx0, sx1);
               int tx = MathFunc.clamp(x2, sx0, sx1);
               int qx3 = MathFunc.clamp(x3, sx0, sx1);
               int qy0 = MathFunc.clamp(y0, sy0, sy1);
               int sy = MathFunc.clamp(y1, sy0, sy1);
               int ty = MathFunc.clamp(y2, sy0, sy1);
               int qy3 = MathFunc.clamp(y3, sy0, sy1);
               // Each cell is tested against the scissor using the unclipped grid lines.
               cornerTopLeft = tempArea.setPoints(x0, x1, y0, y1).intersectWith(scissor);
               edgeTop = tempArea.setPoints(x1, x2, y0, y1).intersectWith(scissor);
               cornerTopRight = tempArea.setPoints(x2, x3, y0, y1).intersectWith(scissor);
               edgeLeft = tempArea.setPoints(x0, x1, y1, y2).intersectWith(scissor);
               center = tempArea.setPoints(x1, x2, y1, y2).intersectWith(scissor);
               edgeRight = tempArea.setPoints(x2, x3, y1, y2).intersectWith(scissor);
               cornerBottomLeft = tempArea.setPoints(x0, x1, y2, y3).intersectWith(scissor);
               edgeBottom = tempArea.setPoints(x1, x2, y2, y3).intersectWith(scissor);
               cornerBottomRight = tempArea.setPoints(x2, x3, y2, y3).intersectWith(scissor);
               // All clipped uvs are computed from the unclipped ones
               final float clippedU0 = u0 + (float)(qx0 - x0) / vx1 * (u1 - u0);
               final float clippedU1;
               // A clipped inner line is interpolated inside the column it ended up in. With the
               // columns above and a scissor spanning 0..50, the right column is hidden and tx is
               // 50, so u2 becomes u1 + 32/84 of (u2 - u1).
               if (cornerTopLeft || edgeLeft || cornerBottomLeft)
                  clippedU1 = u0 + (float)(sx - x0) / vx1 * (u1 - u0);
               else
                  clippedU1 = u1 + (float)(sx - x1) / vx3 * (u2 - u1);
               final float clippedU2;
               if (cornerTopRight || edgeRight || cornerBottomRight)
                  clippedU2 = u2 + (float)(tx - x2) / vx2 * (u3 - u2);
               else
                  clippedU2 = u1 + (float)(tx - x1) / vx3 * (u2 - u1);
               // When the last column is hidden this value lies outside its span, but no cell
               // refers to those vertices.
               final float clippedU3 = u2 + (float)(qx3 - x2) / vx2 * (u3 - u2);
               final float clippedV0 = v0 + (float)(qy0 - y0) / vy1 * (v1 - v0);
               final float clippedV1;
               if (cornerTopLeft || edgeTop || cornerTopRight)
                  clippedV1 = v0 + (float)(sy - y0) / vy1 * (v1 - v0);
               else
                  clippedV1 = v1 + (float)(sy - y1) / vy2 * (v2 - v1);
               final float clippedV2;
               if (cornerBottomLeft || edgeBottom || cornerBottomRight)
                  clippedV2 = v2 + (float)(ty - y2) / vy3 * (v3 - v2);
               else
                  clippedV2 = v1 + (float)(ty - y1) / vy2 * (v2 - v1);
               final float clippedV3 = v2 + (float)(qy3 - y2) / vy3 * (v3 - v2);
               // Assigned only after all eight uvs are computed, because each formula reads the
               // unclipped values.
               u0 = clippedU0;
               u1 = clippedU1;
               u2 = clippedU2;
               u3 = clippedU3;
               v0 = clippedV0;
               v1 = clippedV1;
               v2 = clippedV2;
               v3 = clippedV3;
               x0 = qx0;
               x1 = sx;
               x2 = tx;
               x3 = qx3;
               y0 = qy0;
               y1 = sy;
               y2 = ty;
               y3 = qy3;
            }
            // A sprite with every cell outside the scissor is dropped.
            if (cornerTopLeft || edgeTop || center ||
                edgeLeft || edgeRight || cornerTopRight ||
                cornerBottomLeft || edgeBottom || cornerBottomRight)
            {
               SliceQuad pooled = slicePool.alloc();
               if (pooled == null)
                  pooled = new SliceQuad();
               pooled.x0 = x0;
               pooled.x1 = x1;
               pooled.x2 = x2;
               pooled.x3 = x3;
               pooled.y0 = y0;
               pooled.y1 = y1;
               pooled.y2 = y2;
               pooled.y3 = y3;
               pooled.u0 = u0;
               pooled.u1 = u1;
               pooled.u2 = u2;
               pooled.u3 = u3;
               pooled.v0 = v0;
               pooled.v1 = v1;
               pooled.v2 = v2;
               pooled.v3 = v3;
               pooled.cornerTopLeft = cornerTopLeft;
               pooled.edgeTop = edgeTop;
               pooled.center = center;
               pooled.edgeLeft = edgeLeft;
               pooled.edgeRight = edgeRight;
               pooled.cornerTopRight = cornerTopRight;
               pooled.cornerBottomLeft = cornerBottomLeft;
               pooled.edgeBottom = edgeBottom;
               pooled.cornerBottomRight = cornerBottomRight;
               pooled.colorR = Color4.floatToByte(this.color[0]);
               pooled.colorG = Color4.floatToByte(this.color[1]);
               pooled.colorB = Color4.floatToByte(this.color[2]);
               pooled.colorA = Color4.floatToByte(this.color[3]);
               enqueue(pooled, textureID, (this.color[3] != 1));
            }
         }
         else
         {
            int x0 = x;
            int x1 = x + width;
            int y0 = y;
            int y1 = y + height;
            float u0 = sprite.uStart;
            float u1 = sprite.uEnd;
            float v0 = sprite.vStart;
            float v1 = sprite.vEnd;
            final Area scissor = getScissor();
            if (scissor != null)
            {
               final int sx0 = scissor.x;
               final int sx1 = scissor.x + scissor.width;
               final int sy0 = scissor.y;
               final int sy1 = scissor.y + scissor.height;
               // dx, dy, dxu and dyv are spans of the unclipped quad, the base for interpolating
               // the clipped uvs.
               final int dx = x1 - x0;
               final int dy = y1 - y0;
               final float dxu = u1 - u0;
               final float dyv = v1 - v0;
               int qx0 = MathFunc.clamp(x0, sx0, sx1);
               final int qx1 = MathFunc.clamp(x1, sx0, sx1);
               int qy0 = MathFunc.clamp(y0, sy0, sy1);
               final int qy1 = MathFunc.clamp(y1, sy0, sy1);
               // u1 and v1 are computed from the unclipped u0 and v0
               u1 = u0 + (float)(qx1 - x0) / dx * dxu;
               u0 = u0 + (float)(qx0 - x0) / dx * dxu;
               v1 = v0 + (float)(qy1 - y0) / dy * dyv;
               v0 = v0 + (float)(qy0 - y0) / dy * dyv;
               x0 = qx0;
               y0 = qy0;
               x1 = qx1;
               y1 = qy1;
            }
            // A quad that is fully clipped is dropped.
            if (x1 - x0 > 0 && y1 - y0 > 0)
            {
               TextureQuad pooled = texQuadPool.alloc();
               if (pooled == null)
                  pooled = new TextureQuad();
               pooled.left = x0;
               pooled.right = x1;
               pooled.top = y0;
               pooled.bottom = y1;
               pooled.u0 = u0;
               pooled.u1 = u1;
               pooled.v0 = v0;
               pooled.v1 = v1;
               pooled.colorR = Color4.floatToByte(this.color[0]);
               pooled.colorG = Color4.floatToByte(this.color[1]);
               pooled.colorB = Color4.floatToByte(this.color[2]);
               pooled.colorA = Color4.floatToByte(this.color[3]);
               enqueue(pooled, textureID, (this.color[3] != 1));
            }
         }
      }
      else
      {
         // texture not loaded yet: request it asynchronously
         AssetManager assets;
         // The load is requested with clamped wrap parameters; it runs only when the UI has an
         // asset manager.
         if ((assets = ui.getAssets()) != null)
            assets.readTextureAsync(sprite.texture, clampParams);
      }
   }

   /*------------------------------------------------
    * Render text at pixel (x, y), clipped to the given area
    * and the current scissor.
    * 
    * @param font    The font to use during this span of text
    */
   public final void renderText(IFont font,
                                int lineGap,
                                boolean preserveIndent,
                                boolean preserveNewLines,
                                String string,
                                Anchor anchor,
                                int x,
                                int y,
                                Area clipArea,
                                float[] color,
                                float percentOpaque)
   {
      // The stack opacity is folded into percentOpaque, and the alpha is color[3] times that. RGB
      // is copied unscaled.
      percentOpaque = percentOpaque * opacityStack.peek().get();
      final float alpha;
      if ((alpha = color[3] * percentOpaque) <= 0)
         return;
      // True whenever alpha is below 1. It selects the alpha mode passed to font.render and splits
      // text runs.
      final boolean alphaTest = alpha != 1;
      // When the clip area and the scissor do not overlap, the text is skipped.
      clipArea = clipToArea(clipArea);
      if (!clipVisible)
         return;
      FontPacket pooled = fontPacketPool.alloc();
      if (pooled == null)
      {
         // A new packet gets its own position, area and color objects, and later reuse overwrites
         // them in place.
         pooled = new FontPacket();
         pooled.set(null, 
                    null, 
                    new Vec3(), 
                    new Area(), 
                    -1, 
                    new float[4], 
                    preserveIndent, 
                    false);
      }
      pooled.getPos().set(x, y, 0);
      // With neither a clip area nor a scissor, the text is clipped to the UI area.
      if (clipArea != null)
         pooled.getClipArea().set(clipArea);
      else
         pooled.getClipArea().set(uiArea);
      pooled.getColor()[0] = color[0];
      pooled.getColor()[1] = color[1];
      pooled.getColor()[2] = color[2];
      pooled.getColor()[3] = alpha;
      // Sets the per-call text fields while keeping the packet's own position, clip and color
      // objects.
      pooled.set(string, 
                 anchor, 
                 pooled.getPos(), 
                 pooled.getClipArea(), 
                 lineGap, 
                 pooled.getColor(), 
                 preserveIndent, 
                 preserveNewLines);
      // cannot batch with existing font
      if (this.font != null && (this.font != font || this.fontAlphaBlend != alphaTest))
         flush();
      this.font = font;
      this.fontAlphaBlend = alphaTest;
      pendingFonts.add(pooled);
   }

   /*------------------------------------------------
    * Is a scissor intersection with the provided area nonempty?
    */
   public final boolean scissorArea(Area area)
   {
      final Area scissor;
      // With a scissor pushed, the given area is narrowed in place to the intersection. With no
      // scissor the area stays as it is and the result is true.
      if ((scissor = getScissor()) != null && !area.intersection(scissor))
         return false;
      return true;
   }

   /*------------------------------------------------
    * Intersect the clip area with the current scissor.
    * Sets clipVisible to whether the result is nonempty.
    */
   private final Area clipToArea(Area clipArea)
   {
      // With no scissor, clipArea is returned unchanged, even when null. With a scissor and a null
      // clipArea, the scissor itself is returned. Otherwise the clipped copy in clipBuffer is
      // returned.
      this.clipVisible = true;
      final Area scissor;
      if ((scissor = getScissor()) != null)
      {
         if (clipArea == null)
            return scissor;
         clipBuffer.set(clipArea);
         clipVisible = clipBuffer.intersection(scissor);
         return clipBuffer;
      }
      return clipArea;
   }

   /*------------------------------------------------
    * Test whether the rectangle is outside the scissor (or UI area), and can be skipped.
    */
   private final boolean isCulled(int x,
                                  int y,
                                  int width,
                                  int height)
   {
      final Area scissor = getScissor();
      // With a scissor spanning 0..100 on both axes, a rect at (120,10) of size 20x20 does not
      // intersect and is culled.
      clipBuffer.set(x, y, width, height);
      if (!clipBuffer.intersection(scissor == null ? uiArea : scissor))
         return true;
      return false;
   }

   /*------------------------------------------------
    * Queue a quad. When its texture or blend state differs from
    * the pending quads, those are flushed first.
    */
   private final void enqueue(Batchable sprite, 
                              TextureID texture,
                              boolean blendEnabled)
   {
      final boolean empty;
      // Joins the pending run only when it is non-empty and its texture and blend state match.
      // Queuing sprites of texture A, A, then B flushes the two A quads before B starts a new run.
      if (!(empty = pendingQuads.isEmpty())
          && this.texture == texture
          && this.blendEnabled == blendEnabled)
         pendingQuads.add(sprite);
      else
      {
         if (!empty)
            flush();
         this.texture = texture;
         this.blendEnabled = blendEnabled;
         pendingQuads.add(sprite);
      }
   }

   /*------------------------------------------------
    * Updates the intersection scissor rect from the scissor rect stack.
    */
   private final void updateScissor()
   {
      // Rebuilt from the bottom of the stack each time. On an empty stack scissorRect keeps its
      // old value, but getScissor returns null then.
      for (int i = 0; i < scissorStack.size(); i++)
      {
         if (i == 0)
            scissorRect.set(scissorStack.peek(i));
         else
            scissorRect.intersection(scissorStack.peek(i));
      }
   }

   /*------------------------------------------------
    * Retrieve the current intersection scissor rect from the scissor rect stack.
    * If the stack is empty, null is returned to indicate no scissors.
    */
   private final Area getScissor()
   {
      // Callers treat null as no clipping.
      if (scissorStack.isEmpty())
         return null;
      return scissorRect;
   }
   
   /*------------------------------------------------
    * Geometry that can write itself to a batch.
    *
    */
   interface Batchable
   {
      /**
       * flush compares this result with each quad class to pick its pool. The counts size the
       * batch: texture and color counts are per vertex, and getIndexCount returns triangles.
       */
      Class<?> getType();
      int getVertexCount();
      int getTexCoordCount();
      int getColorCount();
      int getIndexCount();
      void write(Batch batch);
   }
   
   /*------------------------------------------------
    * A colored quadrilateral.
    *
    */
   final static class ColorQuad
   implements Batchable
   {
      /**
       * The class cached by the constructor, so flush can compare types with ==.
       */
      @Override
      public final Class<?> getType()
      { return ownerClass; }

      @Override
      public final int getVertexCount()
      { return 4; }

      @Override
      public final int getTexCoordCount()
      { return 0; }

      @Override
      public final int getColorCount()
      { return 4; }

      /**
       * Two triangles; flush multiplies by 3 to get indices.
       */
      @Override
      public final int getIndexCount()
      { return 2; }

      @Override
      public final void write(Batch batch)
      {
         // The first vertex index this quad writes, so its triangle indices refer to its own
         // vertices within the shared batch.
         final int offset = batch.getNumVerticesWritten();
         // Corners are written in the order left-bottom, left-top, right-top, right-bottom, the
         // order putQuadAsTriangles receives them in.
         vertices[0] = left;
         vertices[1] = bottom;
         vertices[2] = 0;
         vertices[3] = left;
         vertices[4] = top;
         vertices[5] = 0;
         vertices[6] = right;
         vertices[7] = top;
         vertices[8] = 0;
         vertices[9] = right;
         vertices[10] = bottom;
         vertices[11] = 0;
         colors[0] = colorR;
         colors[1] = colorG;
         colors[2] = colorB;
         colors[3] = colorA;
         colors[4] = colorR;
         colors[5] = colorG;
         colors[6] = colorB;
         colors[7] = colorA;
         colors[8] = colorR;
         colors[9] = colorG;
         colors[10] = colorB;
         colors[11] = colorA;
         colors[12] = colorR;
         colors[13] = colorG;
         colors[14] = colorB;
         colors[15] = colorA;
         // Coordinates are sent only when the batch holds them, to keep the layout. ColorQuad
         // never fills texCoords, so that array is all zeros.
         batch.putVertex(4, 
                         vertices, 
                         batch.hasTexCoords() ? texCoords : null, 
                         null, 
                         colors);
         batch.putQuadAsTriangles(offset, 
                                  offset + 1, 
                                  offset + 2, 
                                  offset + 3);
      }
      
      // Shared buffers
      private static Class<?> ownerClass;
      /**
       * Shared by every ColorQuad and refilled on each write.
       */
      private final static float[] vertices = new float[4 * 3];
      private final static float[] texCoords = new float[4 * 2];
      private final static byte[] colors = new byte[4 * 4];

      // Primitives
      int left;
      int right;
      int top;
      int bottom;
      byte colorR;
      byte colorG;
      byte colorB;
      byte colorA;

      /*------------------------------------------------
       * Constructor, caches the class for type checks
       */
      public ColorQuad()
      {
         // Set on the first construction and the same for every instance after that.
         if (ownerClass == null)
            ownerClass = getClass();
      }
   }

   /*------------------------------------------------
    * A quadrilateral with texture uvs.
    *
    */
   final static class TextureQuad
   implements Batchable
   {
      @Override
      public final Class<?> getType()
      { return ownerClass; }

      @Override
      public final int getVertexCount()
      { return 4; }

      @Override
      public final int getTexCoordCount()
      { return 4; }

      @Override
      public final int getColorCount()
      { return 4; }

      @Override
      public final int getIndexCount()
      { return 2; }

      @Override
      public final void write(Batch batch)
      {
         final int offset = batch.getNumVerticesWritten();
         vertices[0] = left;
         vertices[1] = bottom;
         vertices[2] = 0;
         vertices[3] = left;
         vertices[4] = top;
         vertices[5] = 0;
         vertices[6] = right;
         vertices[7] = top;
         vertices[8] = 0;
         vertices[9] = right;
         vertices[10] = bottom;
         vertices[11] = 0;
         // The uvs follow the same corner order as the vertices: v1 goes with bottom and v0 with
         // top.
         texCoords[0] = u0;
         texCoords[1] = v1;
         texCoords[2] = u0;
         texCoords[3] = v0;
         texCoords[4] = u1;
         texCoords[5] = v0;
         texCoords[6] = u1;
         texCoords[7] = v1;
         colors[0] = colorR;
         colors[1] = colorG;
         colors[2] = colorB;
         colors[3] = colorA;
         colors[4] = colorR;
         colors[5] = colorG;
         colors[6] = colorB;
         colors[7] = colorA;
         colors[8] = colorR;
         colors[9] = colorG;
         colors[10] = colorB;
         colors[11] = colorA;
         colors[12] = colorR;
         colors[13] = colorG;
         colors[14] = colorB;
         colors[15] = colorA;
         batch.putVertex(4, 
                         vertices, 
                         texCoords, 
                         null, 
                         colors);
         batch.putQuadAsTriangles(offset, 
                                  offset + 1, 
                                  offset + 2, 
                                  offset + 3);
      }
      
      // Shared buffers
      private static Class<?> ownerClass;
      /**
       * Shared by every TextureQuad and refilled on each write.
       */
      private final static float[] vertices = new float[4 * 3];
      private final static float[] texCoords = new float[4 * 2];
      private final static byte[] colors = new byte[4 * 4];

      // Primitives
      int left;
      int right;
      int top;
      int bottom;
      float u0;
      float u1;
      float v0;
      float v1;
      byte colorR;
      byte colorG;
      byte colorB;
      byte colorA;

      /*------------------------------------------------
       * Constructor, caches the class for type checks
       */
      public TextureQuad()
      {
         // Set on the first construction and the same for every instance after that.
         if (ownerClass == null)
            ownerClass = getClass();
      }
   }

   /*------------------------------------------------
    * A 4x4 vertex grid with texture uvs for a scale9 sprite;
    * each of its 9 cells is drawn only when visible.
    *
    */
   final static class SliceQuad
   implements Batchable
   {
      @Override
      public final Class<?> getType()
      { return ownerClass; }

      /**
       * Sixteen vertices: four grid lines on each axis.
       */
      @Override
      public final int getVertexCount()
      { return 16; }

      @Override
      public final int getTexCoordCount()
      { return 16; }

      @Override
      public final int getColorCount()
      { return 16; }

      /**
       * Nine cells of two triangles each. flush reserves all of them even when write skips hidden
       * cells.
       */
      @Override
      public final int getIndexCount()
      { return 18; }

      @Override
      public final void write(Batch batch)
      {
         // Vertex k sits at row k / 4 and column k % 4. Rows use y0..y3 with v0..v3 and columns
         // use x0..x3 with u0..u3, so vertex 5 is (x1, y1) with uv (u1, v1).
         final int offset = batch.getNumVerticesWritten();
         texCoords[0 * 2 + 0] = u0;
         texCoords[0 * 2 + 1] = v0;
         vertices[0 * 3 + 0] = x0;
         vertices[0 * 3 + 1] = y0;
         vertices[0 * 3 + 2] = 0;
         texCoords[1 * 2 + 0] = u1;
         texCoords[1 * 2 + 1] = v0;
         vertices[1 * 3 + 0] = x1;
         vertices[1 * 3 + 1] = y0;
         vertices[1 * 3 + 2] = 0;
         texCoords[2 * 2 + 0] = u2;
         texCoords[2 * 2 + 1] = v0;
         vertices[2 * 3 + 0] = x2;
         vertices[2 * 3 + 1] = y0;
         vertices[2 * 3 + 2] = 0;
         texCoords[3 * 2 + 0] = u3;
         texCoords[3 * 2 + 1] = v0;
         vertices[3 * 3 + 0] = x3;
         vertices[3 * 3 + 1] = y0;
         vertices[3 * 3 + 2] = 0;
         texCoords[4 * 2 + 0] = u0;
         texCoords[4 * 2 + 1] = v1;
         vertices[4 * 3 + 0] = x0;
         vertices[4 * 3 + 1] = y1;
         vertices[4 * 3 + 2] = 0;
         texCoords[5 * 2 + 0] = u1;
         texCoords[5 * 2 + 1] = v1;
         vertices[5 * 3 + 0] = x1;
         vertices[5 * 3 + 1] = y1;
         vertices[5 * 3 + 2] = 0;
         texCoords[6 * 2 + 0] = u2;
         texCoords[6 * 2 + 1] = v1;
         vertices[6 * 3 + 0] = x2;
         vertices[6 * 3 + 1] = y1;
         vertices[6 * 3 + 2] = 0;
         texCoords[7 * 2 + 0] = u3;
         texCoords[7 * 2 + 1] = v1;
         vertices[7 * 3 + 0] = x3;
         vertices[7 * 3 + 1] = y1;
         vertices[7 * 3 + 2] = 0;
         texCoords[8 * 2 + 0] = u0;
         texCoords[8 * 2 + 1] = v2;
         vertices[8 * 3 + 0] = x0;
         vertices[8 * 3 + 1] = y2;
         vertices[8 * 3 + 2] = 0;
         texCoords[9 * 2 + 0] = u1;
         texCoords[9 * 2 + 1] = v2;
         vertices[9 * 3 + 0] = x1;
         vertices[9 * 3 + 1] = y2;
         vertices[9 * 3 + 2] = 0;
         texCoords[10 * 2 + 0] = u2;
         texCoords[10 * 2 + 1] = v2;
         vertices[10 * 3 + 0] = x2;
         vertices[10 * 3 + 1] = y2;
         vertices[10 * 3 + 2] = 0;
         texCoords[11 * 2 + 0] = u3;
         texCoords[11 * 2 + 1] = v2;
         vertices[11 * 3 + 0] = x3;
         vertices[11 * 3 + 1] = y2;
         vertices[11 * 3 + 2] = 0;
         texCoords[12 * 2 + 0] = u0;
         texCoords[12 * 2 + 1] = v3;
         vertices[12 * 3 + 0] = x0;
         vertices[12 * 3 + 1] = y3;
         vertices[12 * 3 + 2] = 0;
         texCoords[13 * 2 + 0] = u1;
         texCoords[13 * 2 + 1] = v3;
         vertices[13 * 3 + 0] = x1;
         vertices[13 * 3 + 1] = y3;
         vertices[13 * 3 + 2] = 0;
         texCoords[14 * 2 + 0] = u2;
         texCoords[14 * 2 + 1] = v3;
         vertices[14 * 3 + 0] = x2;
         vertices[14 * 3 + 1] = y3;
         vertices[14 * 3 + 2] = 0;
         texCoords[15 * 2 + 0] = u3;
         texCoords[15 * 2 + 1] = v3;
         vertices[15 * 3 + 0] = x3;
         vertices[15 * 3 + 1] = y3;
         vertices[15 * 3 + 2] = 0;
         // Every vertex of the grid gets the same color.
         for (int i = 0; i < 16; i++)
         {
            colors[(i * 4) + 0] = colorR;
            colors[(i * 4) + 1] = colorG;
            colors[(i * 4) + 2] = colorB;
            colors[(i * 4) + 3] = colorA;
         }
         // All 16 vertices are written even for hidden cells; only their triangles are left out.
         batch.putVertex(16, 
                         vertices, 
                         texCoords, 
                         null, 
                         colors);
         final int offset0 = offset + 0;
         final int offset1 = offset + 1;
         final int offset2 = offset + 2;
         final int offset3 = offset + 3;
         final int offset4 = offset + 4;
         final int offset5 = offset + 5;
         final int offset6 = offset + 6;
         final int offset7 = offset + 7;
         final int offset8 = offset + 8;
         final int offset9 = offset + 9;
         final int offset10 = offset + 10;
         final int offset11 = offset + 11;
         final int offset12 = offset + 12;
         final int offset13 = offset + 13;
         final int offset14 = offset + 14;
         final int offset15 = offset + 15;
         // Each visible cell passes its corners in the same order the simple quads use:
         // (col,row+1), (col,row), (col+1,row), (col+1,row+1).
         if (cornerTopLeft)
            batch.putQuadAsTriangles(offset4, offset0, offset1, offset5);
         if (edgeTop)
            batch.putQuadAsTriangles(offset5, offset1, offset2, offset6);
         if (cornerTopRight)
            batch.putQuadAsTriangles(offset6, offset2, offset3, offset7);
         if (edgeLeft)
            batch.putQuadAsTriangles(offset8, offset4, offset5, offset9);
         if (center)
            batch.putQuadAsTriangles(offset9, offset5, offset6, offset10);
         if (edgeRight)
            batch.putQuadAsTriangles(offset10, offset6, offset7, offset11);
         if (cornerBottomLeft)
            batch.putQuadAsTriangles(offset12, offset8, offset9, offset13);
         if (edgeBottom)
            batch.putQuadAsTriangles(offset13, offset9, offset10, offset14);
         if (cornerBottomRight)
            batch.putQuadAsTriangles(offset14, offset10, offset11, offset15);
      }
      
      /**
       * Class cache and buffers shared by every SliceQuad; the buffers are refilled on each write.
       */
      private static Class<?> ownerClass;
      private final static float[] vertices = new float[16 * 3];
      private final static float[] texCoords = new float[16 * 2];
      private final static byte[] colors = new byte[16 * 4];

      int x0;
      int x1;
      int x2;
      int x3;
      int y0;
      int y1;
      int y2;
      int y3;
      float u0;
      float u1;
      float u2;
      float u3;
      float v0;
      float v1;
      float v2;
      float v3;
      /**
       * Visibility flags copied from drawSprite; only cells whose flag is true add triangles.
       */
      boolean cornerTopLeft;
      boolean edgeTop;
      boolean center;
      boolean edgeLeft;
      boolean edgeRight;
      boolean cornerTopRight;
      boolean cornerBottomLeft;
      boolean edgeBottom;
      boolean cornerBottomRight;
      byte colorR;
      byte colorG;
      byte colorB;
      byte colorA;

      /*------------------------------------------------
       * Constructor, caches the class for type checks
       */
      public SliceQuad()
      {
         // Set on the first construction and the same for every instance after that.
         if (ownerClass == null)
            ownerClass = getClass();
      }
   }
}
