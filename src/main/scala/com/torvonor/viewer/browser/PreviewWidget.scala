/*
 * Previews a book's thumbnail. `preview` stores the pending media info and image manager.
 * Activation then resolves the thumbnail on the global pool, turns it into a sprite and applies it
 * on the GL thread. Deactivation releases that texture.
 */
package com.torvonor.viewer.browser

import com.ixledex.texture.ITexture
import com.ixledex.ui.widget.Widget
import com.torvonor.manager.BookMediaInfo
import com.torvonor.util.async.Threading
import com.torvonor.util.widget.ActivableWidget
import com.torvonor.viewer.ui.{GLAsync, ImageManager}

import scala.concurrent.Future
import scala.util.{Failure, Success}

class PreviewWidget extends Widget with ActivableWidget {

  private var info: Future[BookMediaInfo] = _
  private var images: ImageManager = _

  /** Sets the async info to preview */
  def preview(info: Future[BookMediaInfo], images: ImageManager) = {
    this.info = info
    this.images = images
    invalidate
  }

  /**
   * Stays inactive until `preview` has supplied info.
   */
  override def isActivable: Boolean = info != null

  override def onActivate: Unit = {

    val ec = Threading.global
    // `super.onActivate` runs whether or not the thumbnail loads; a failure just leaves no image.
    info.flatMap(_.thumbnail)(ec).onComplete({
      case Success(image) =>
        super.onActivate
        doLoadImage(image)
      case Failure(ex) =>
        super.onActivate
    })(ec)


  }

  private def doLoadImage(image: ITexture) = {
    val sprite = images.create(image)
    // Applies the sprite on the gl thread
    GLAsync.runInGLThread {
      setBackground(sprite)
      setSize(sprite.getWidth, sprite.getHeight)
      setVisible(true)
    }
  }

  override def onDeactivate: Boolean = {
    val sprite = getBackground
    // The background is detached before its texture is released, so the widget keeps no released
    // sprite.
    if (sprite != null) {
      setBackground(null)
      sprite.texture.release()
    }

    true
  }
}
