/*
 * Wraps the reader's textures behind one interface. SimpleTexture wraps a single texture.
 * ChunkedTexture splits a large image into tiles no bigger than the hardware texture limit.
 * ChunkedTexture.load releases the old tiles and then builds the new ones on the GL loader thread
 * through GLAsync. render draws only the tiles that are already loaded, each scaled into the
 * target area.
 */
package com.torvonor.viewer.reader

import com.ixledex.io.log.Log
import com.ixledex.math.Area
import com.ixledex.math.MathFunc.min
import com.ixledex.opengl.IGL
import com.ixledex.texture.format.TextureByte
import com.ixledex.texture.{ITexture, Texture, TextureID, TextureList, TextureUtils}
import com.ixledex.ui.widget.Insets
import com.ixledex.ui.{Sprite, UI}
import com.torvonor.viewer.ui.GLAsync

private[reader] trait GenericTexture {
  def isLoaded: Boolean

  def width: Int

  def height: Int

  //noinspection ScalaStyle
  def render(ui: UI, area: Area)
}

private object GenericTexture {
  val NoInsets = new Insets  // Empty insets for the sprites

  val GL_MAX_TEXTURE_SIZE = 0x0D33  // OpenGL enum GL_MAX_TEXTURE_SIZE (3379)
}

/**
  * ChunkedTexture type let us read texture image in chunks
  * It's useful if :
  *  - Image is bigger than hardware texture size allowed
  */
final private[reader] class ChunkedTexture(textureList: TextureList, name: String) extends GenericTexture {
  import GenericTexture._

  /**
   * The whole Seq is replaced, never mutated. It is written inside the GLAsync block and read by
   * render and isLoaded.
   */
  @volatile private var chunks = Seq.empty[Chunk]
  private var w = 0
  private var h = 0
  /**
   * -1 means the GL limit has not been queried yet; it is read once on the first load and then
   * reused.
   */
  private var maxSize = -1

  def unload(gl: IGL): Unit = {
    // Captures the current tiles before clearing so the release job frees exactly these, not the
    // tiles a later load installs.
    val toUnload = chunks
    w = 0
    h = 0
    chunks = Seq.empty
    GLAsync.runInGLLoaderThread(gl) { gl =>
      toUnload.foreach { chunk =>
        // Release the chunk's texture
        textureList.unload(gl, chunk.texture)
      }
    }
  }

  def load(gl: IGL, image: ITexture): Unit = {
    unload(gl)
    w = image.getWidth
    h = image.getHeight

    // Read max texture size allowed (for hardware)
    if (maxSize < 0) {
      maxSize = gl.glGetInteger(GL_MAX_TEXTURE_SIZE)
      Log.println("Max texture size: " + maxSize)
    }

    // Split the image into tiles of at most maxSize x maxSize, one texture per tile
    GLAsync.runInGLLoaderThread(gl) { gl =>
      // For a 5000x3000 image with maxSize 4096, x takes 0 and 4096, giving widths 4096 and 904,
      // and y takes only 0 with height 3000. That makes two tiles named name-0-0 and name-4096-0.
      chunks = for {
        x <- 0 until image.getWidth by maxSize
        dx = min(x + maxSize, image.getWidth) - x
        y <- 0 until image.getHeight by maxSize
        dy = min(y + maxSize, image.getHeight) - y
        clipArea = new Area(x, y, dx, dy)
        texture = textureList.use(s"$name-$x-$y")
      } yield Chunk.imageArea(image, clipArea, texture)
    }
  }

  /**
   * No tiles counts as not loaded, as happens before the loader job has run.
   */
  override def isLoaded: Boolean = !chunks.isEmpty && chunks.forall(_.texture.isLoaded)

  override def width: Int = w

  override def height: Int = h

  //noinspection ScalaStyle
  override def render(ui: UI, area: Area): Unit = {
    // If a 5000-wide image is drawn 1000 wide, sx is 0.2, so the tile at x 4096 starts at area.x +
    // 819.
    val sx = area.width.toDouble / width.toDouble
    val sy = area.height.toDouble / height.toDouble
    for {
      chunk <- chunks
      if chunk.texture.isLoaded
    } {
      val hwTex = chunk.texture.get
      val sprite = new Sprite(chunk.texture, hwTex.getWidth, hwTex.getHeight, NoInsets)
      // Positions are truncated but sizes are rounded up, so neighbouring scaled tiles overlap
      // rather than leave gaps.
      ui.getSpriteRenderer.renderSprite(area.x + (chunk.area.x * sx).toInt, area.y + (chunk.area.y * sy).toInt,
        Math.ceil(chunk.area.width * sx).toInt, Math.ceil(chunk.area.height * sy).toInt, sprite, 1f)
    }
  }

  private final class Chunk(val texture: Texture, val area: Area)

  private object Chunk {
    def imageArea(image: ITexture, area: Area, texture: Texture): Chunk = {
      // Only TextureByte images can be clipped; any other ITexture fails here with an
      // IllegalArgumentException.
      require(image.isInstanceOf[TextureByte])
      val clip = TextureUtils.clip(image.asInstanceOf[TextureByte], area)

      // Fill page
      textureList.read(texture, Array[ITexture](clip), null)
      new Chunk(texture, area)  // Return Chunk
    }
  }
}

private[reader] final class SimpleTexture(texture: Texture) extends GenericTexture {
  import GenericTexture._

  /**
   * Until get returns a texture, width and height report 0 and render draws nothing.
   */
  override def isLoaded: Boolean = texture.get() != null

  override def width: Int = if (isLoaded) texture.get().getWidth else 0

  override def height: Int = if (isLoaded) texture.get().getHeight else 0

  override def render(ui: UI, area: Area): Unit = if(isLoaded) {
    val hwTex: TextureID = texture.get()
    val sprite = new Sprite(texture, hwTex.getWidth, hwTex.getHeight, NoInsets)
    ui.getSpriteRenderer.renderSprite(area.x, area.y, area.width, area.height, sprite, 1f)
  }
}
