package com.torvonor.viewer

import com.ixledex.opengl.helper.IDestroyable
import com.ixledex.scene.SceneView
import com.ixledex.opengl.IGLApi
import com.ixledex.opengl.IGL
import com.ixledex.ui.widget.Widget
import ui._
import com.torvonor.util.async.Threading
import com.torvonor.util.config.Configuration

/**
 * This trait represent a Screen.
 */
trait IScreen extends IDestroyable {

  val screenManager: ScreenManager
  val screenUi: IScreenUi

  /**
   * A square viewport counts as portrait, since only a strictly wider viewport is landscape.
   */
  def landscape: Boolean = {
    val v = screenManager.torvoNor.getSceneView.getViewport
    v.width > v.height
  }

  def config: Configuration = screenManager.torvoNor.config

  def isMenuBarVisible: Boolean = true
  def isLoaded: Boolean = screenUi.isLoaded
  def isDataLoaded: Boolean = true
  def isOverlay: Boolean = false

  def update(glApi: IGLApi, sceneView: SceneView): Unit

  // Transition states

  def onVisible: Unit
  def onHide(gl: IGL): Unit

  /**
   * Destroying a screen only destroys its UI.
   */
  override def destroy(gl: IGL): Unit = screenUi.destroy(gl)
}

/**
 * Screen that keeps track of whether it is shown.
 */
trait ScreenWithShowState extends IScreen {

  private var showing = false

  override def onVisible: Unit = showing = true
  override def onHide(gl: IGL): Unit = showing = false

  def isShowing: Boolean = showing
}

/**
 * Screen shown as a dialog.
 */
trait DialogScreen extends ScreenWithShowState {

  def show: Unit = screenUi.contents.setVisible(true)

  /**
   * Leaves the screen manager before hiding the widget.
   */
  def exit: Unit = {
    screenManager.exitScreen(this)
    screenUi.contents.setVisible(false)
  }

  def isVisible: Boolean = screenUi.contents.isVisible
}

/**
 * This companion object provide utilities to show a dialog and wait the result.
 *
 */
object ScreenUi {

  /**
   * Shows a message while the operation runs on the given threading, then closes it.
   */
  def blocking(message: AnyRef, screenManager: ScreenManager)(operation: DialogScreen => Unit)(implicit t: Threading) = {

    // A no-input dialog has no buttons, so its Ok and Cancel callbacks are never expected to run.
    val screen = screenManager.showDialog(new MessageDialog(message, InputDialogType.NoInput) {
      def isOk = false
      def onOk = throw new IllegalStateException
      def onCancel = throw new IllegalStateException
    })

    // Exceptions from the operation go on to the threading, which logs them; the dialog is closed either way,
    // unless the operation already closed it, which the isVisible check detects.
    t submit {
      try {
        operation(screen)
      } finally {
        if (screen.isVisible) {
          screen.exit
        }
      }
    }
  }

  /**
   * Shows a message with an Ok button, calling okCallback once it is pressed.
   */
  def message(message: AnyRef, screenManager: ScreenManager)(okCallback: => Unit) = {

    // Declared before assignment so that onOk can refer to it; onOk only runs on an Ok press,
    // after the assignment is done.
    var screen: DialogScreen = null

    screen = screenManager.showDialog(new MessageDialog(message, InputDialogType.Ok) {
      def isOk = true
      def onOk = {
        screenManager.exitScreen(screen)
        // The dialog is removed and hidden before okCallback runs.
        setVisible(false)
        okCallback
      }
      def onCancel = throw new IllegalStateException
    })
  }

  /**
   * Wraps a dialog widget into an overlay screen.
   */
  def dialog(widget: BlockingDialog, _screenManager: ScreenManager): DialogScreen = new DialogScreen {

    val screenUi = ScreenUi.of(widget)
    val screenManager = _screenManager

    override def isOverlay: Boolean = true
    override def update(glApi: IGLApi, sceneView: SceneView): Unit = ()
  }

  /**
   * Wraps a widget into a screen UI.
   */
  private[viewer] def of(widget: Widget): IScreenUi = new IScreenUi {

    def isLoaded = true

    def contents = widget

    def destroy(gl: IGL): Unit = {
      // Only widgets that are IDestroyable release resources; any other widget is left as is.
      widget match {
        case destroyable: IDestroyable => destroyable.destroy(gl)
        case _ =>
      }
    }
  }
}

/**
 * Provide UI for each screen
 *
 */
trait IScreenUi extends IDestroyable {

  def isLoaded: Boolean
  def contents: Widget
}
