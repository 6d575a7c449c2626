/*
 * Draws a logo in the bottom-right corner of the viewport as a loading overlay, with
 * `renderOverlay` pulsing its opacity and `renderOverlayFade` running a timed fade. Both drawing
 * paths read the same shared timer from `screenManager` and hand off to `renderLogo`. The fade is
 * held in a mutable `Option`, which is set at construction and by `startFade`, and dropped once
 * its value reaches zero. Logo sprites live in the companion object, so every instance shares
 * them.
 */
package com.torvonor.viewer.loading

import com.ixledex.camera.Viewport
import com.ixledex.model.asset.AssetManager
import com.ixledex.opengl.{IGL, IGLApi}
import com.ixledex.scene.SceneView
import com.ixledex.ui.anim.{CyclicIntValue, FadeValue}
import com.ixledex.ui.widget.Widget
import com.ixledex.ui.{Sprite, UI}
import com.torvonor.viewer.{IScreen, IScreenUi, ScreenManager}

import scala.concurrent.duration._

final class LoadingScreen( val screenManager : ScreenManager ) extends IScreen with IScreenUi
{
  import LoadingScreen._

  override val screenUi : IScreenUi = this

  override def contents: Widget = null

  override def update(glApi: IGLApi, sceneView: SceneView): Unit = {}

  private val white = Array[Float](1, 1, 1, 1)

  private val animator = new CyclicIntValue(50, 100, 500)

  private var fade: Option[FadeValue] = None

  // Runs at construction, so a fade is already pending before any render call; calling it again
  // replaces the fade and restarts it.
  startFade

  override def onVisible: Unit =
  {
  }

  override def onHide(gl: IGL): Unit =
  {
  }

  override def destroy(gl: IGL): Unit =
  {
  }

  def startFade: Unit =
  {
    fade = Some(new FadeValue(0, FadeDuration.toMillis, true))
  }

  def renderOverlay( glApi: IGLApi, sceneView : SceneView ): Unit =
  {
    animator.update(screenManager.timer.getTimePassedMillis)

    val viewport = screenManager.sceneView.getViewport
    val ui : UI = screenManager.ui
    val sprites = ui.getSpriteRenderer

    sprites.start(glApi, viewport)
    // Dividing the animated integer by 100 turns it into an opacity, so a value of 75 draws the
    // logo at 0.75.
    renderLogo(ui, viewport, sprites, animator.get / 100f )
    sprites.end()
  }

  def renderOverlayFade( glApi: IGLApi, sceneView : SceneView): Unit =
  {
    fade.foreach( value => {

      value.update(screenManager.timer.getTimePassedMillis)

      if( value.get > 0 )
        renderOverlayFade( glApi, sceneView, value.get )
      else
        // Clearing the option stops further updates, and nothing fades again until `startFade` is
        // called.
        fade = None
    })
  }

  def renderOverlayFade( glApi: IGLApi, sceneView : SceneView, fade : Float ) =
  {
    val viewport = screenManager.sceneView.getViewport
    val ui: UI = screenManager.ui

    // While the fade is between 0 and 0.25 the logo is skipped, even though the fade keeps
    // ticking.
    if( fade > 0.25f )
    {
      val sprites = ui.getSpriteRenderer

      sprites.start(glApi, viewport)
      renderLogo(ui, viewport, sprites, fade)
      sprites.end()
    }
  }

  // Picks the logo resolution that best matches the UI scale and draws it in the bottom-right corner
  private def renderLogo(ui: UI, viewport : Viewport, sprites : com.ixledex.ui.SpriteRenderer, fade : Float ): Unit =
  {
    val w = viewport.width
    val h = viewport.height
    val border = UI.scale(LogoBorder)

    val scale = UI.SCALE
    var sprite : Sprite = null
    var spriteW : Int = 0
    var spriteH : Int = 0

    // For the larger logos, size is the sprite's pixels times scale over that logo's nominal
    // scale, so a 128-wide sprite at scale 3 is drawn 192 wide.
    if (scale >= 2)
    {
      sprite = logo(2, ui.getAssets)

      spriteW = ((sprite.getWidth * scale) / 2f).toInt
      spriteH = ((sprite.getHeight * scale) / 2f).toInt
    }
    else if (scale >= 1.5f)
    {
      sprite = logo(1, ui.getAssets)

      spriteW = ((sprite.getWidth * scale) / 1.5f).toInt
      spriteH = ((sprite.getHeight * scale) / 1.5f).toInt
    }
    else
    {
      sprite = logo(0, ui.getAssets)

      spriteW = UI.scale(sprite.getWidth)
      spriteH = UI.scale(sprite.getHeight)
    }

    // Subtracting the size and the scaled border from the viewport extent keeps the logo a fixed
    // margin inside the corner.
    sprites.renderSprite(
      w - spriteW - border,
      h - spriteH - border,
      spriteW,
      spriteH,
      sprite,
      fade
    )
  }

}

object LoadingScreen
{
  private val FadeDuration = 3.second
  private val LogoBorder: Int = 10

  private val logos = Array(
    "/com/torvonor/viewer/ui/logo-64.tga",
    "/com/torvonor/viewer/ui/logo-96.tga",
    "/com/torvonor/viewer/ui/logo-128.tga"
  )
  /**
   * These are indexed in parallel with `logos`, so only indices 0 to 2 are valid.
   */
  private val sprites = Array[Sprite](null, null, null)

  // Sprites are created lazily and cached per index
  def logo( index : Int, assets : AssetManager): Sprite =
  {
    if (sprites(index) == null)
      sprites(index) = new Sprite(assets.textures.get(logos(index)))

    sprites(index)
  }
}
