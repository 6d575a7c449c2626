/*
 * Keeps the viewer's stack of screens and decides, on each frame, which one is shown and drawn.
 * Navigation calls such as openBook or showDialog only record a pending target; curScreen, called
 * from both update and render, applies it through pushNextScreen before reading the top of the
 * stack. While the top screen is not loaded, the UI is cleared and the loading screen stands in.
 * The UI panel is rebuilt only when the visible screen changes, and screens that leave the stack
 * are hidden and destroyed on the GL thread.
 */
package com.torvonor.viewer

import com.ixledex.io.Stream
import com.ixledex.opengl.helper.IDestroyable
import com.ixledex.opengl.{IGL, IGLApi}
import com.ixledex.scene.SceneView
import com.ixledex.serialize.UiIO
import com.ixledex.ui.UI
import com.ixledex.ui.widget.{GridLayout, Panel, Widget}
import com.ixledex.util.TimerSystem
import com.torvonor.manager.{BookFile, BookFolder}
import com.torvonor.util.io.FsPath
import com.torvonor.viewer.browser.{BrowserScreen, FileBrowser}
import com.torvonor.viewer.loading.LoadingScreen
import com.torvonor.viewer.readend.ReaderEndScreen
import com.torvonor.viewer.reader.ReaderScreen
import com.torvonor.viewer.ui.{BlockingDialog, GLAsync, UIAsync}

import scala.collection.mutable

final class ScreenManager(val torvoNor: TorvoNorView) extends IDestroyable {

  private var uiPanel = new Panel

  private val loadingScreen = new LoadingScreen(this)
  private val browserScreen = new BrowserScreen(this)
  private val readerScreen = new ReaderScreen(this)
  private val readerEndScreen = new ReaderEndScreen(this)
  private val fileBrowser = new FileBrowser(this)

  /**
   * The fixed set of screens that destroy releases together.
   */
  private val screens = loadingScreen :: readerScreen :: readerEndScreen :: fileBrowser :: browserScreen :: Nil

  /**
   * The top is the active screen; overlay screens such as dialogs sit above the screen they cover.
   */
  private val screenStack = mutable.Stack[IScreen]()
  /**
   * The screen the current uiPanel was built for, so the panel is rebuilt only when the visible
   * screen changes.
   */
  private var lastScreen: IScreen = null
  /**
   * Consumed at the next frame, so when several navigation calls come before a frame, only the
   * last takes effect.
   */
  private var nextScreen: Option[IScreen] = None

  private var menuVisibileStateListener: Option[VisibleStateChangeListener] = None
  private var menuVisibileState: Boolean = false

  //-----------------------------------------------------------------------------
  // init

  fileBrowser.initialDir = browserScreen.dir

  //-----------------------------------------------------------------------------
  // async

  def readUi[W <: Widget](path: String)(onRead: W => Unit): Unit = {
    UIAsync.UiLoader.submit {
      Fatal.fatalOnError {
        // Reading runs through the UI loader, and any exception, including a failed cast to W,
        // goes to Fatal.fatalOnError.
        onRead(UiIO.read(new Stream(path), ui.getAssets()).asInstanceOf[W])
      }
    }
  }

  //-----------------------------------------------------------------------------
  //  screens

  def updateTitle(title: Option[String]): Unit = {
    val t = title.fold {
      torvoNor.torvoNorTitleDefault
    } { title =>
      torvoNor.torvoNorTitle(title)
    }
    torvoNor.getSceneTarget.getApplication.setTitle(t)
  }

  def openBook(media: BookFile): Unit = {
    readerScreen.openBook(media)
    nextScreen = Some(readerScreen)
  }

  def bookEnd(media: BookFile): Unit = {
    // Showing the end screen is only allowed while the reader is the active screen.
    require(readerScreen == screenStack.top)
    readerEndScreen.setMedia(media)
    nextScreen = Some(readerEndScreen)
  }

  def browseFolder(bookFolder: BookFolder): Unit = {
    browserScreen.browseMedia(bookFolder)
    nextScreen = Some(browserScreen)
  }

  def openFolder(callback: Option[FsPath] => Unit): Unit = {
    fileBrowser.openFolder(callback)
    nextScreen = Some(fileBrowser)
  }

  def showDialog(dialog: BlockingDialog): DialogScreen = {
    val dialogScreen = ScreenUi.dialog(dialog, this)
    nextScreen = Some(dialogScreen)
    dialogScreen
  }

  def exitScreen(screen: IScreen): Unit = {
    require(screen == screenStack.top)
    destroyScreen(screenStack.pop())
    // Leaving the browser screen ends the application; leaving any other screen re-shows whatever
    // is now on top.
    if (screen == browserScreen) {
      torvoNor.exit
    } else {
      nextScreen = Some(screenStack.top)
    }
  }

  private[viewer] def onExit: Unit = {
    readerScreen.closeBook
  }

  private def destroyScreen(screen: IScreen): Unit = {
    // Hiding and destroying need the GL context, so they are queued to the GL thread instead of
    // running on the caller's thread.
    GLAsync.runInGLThread { glApi: IGLApi =>
      val gl = glApi.getGL
      screen.onHide(gl)
      screen.destroy(gl)
    }
  }

  private def curScreen(gl: IGL): IScreen = {
    // Pending navigation is applied first, so a request made since the last frame shows up in this
    // one.
    pushNextScreen(gl)

    val currentScreen = screenStack.top
    // lastScreen stays unchanged while loading, so the panel gets built once the screen reports
    // that it is loaded.
    if (currentScreen.isLoaded) {

      if (currentScreen != lastScreen) {
        lastScreen = currentScreen
        syncUiPanel
      }
      ui.setContents(uiPanel)
      currentScreen

    } else {

      ui.setContents(null)
      loadingScreen.startFade
      loadingScreen
    }
  }

  private def pushNextScreen(gl: IGL): Unit = {
    for (screen <- nextScreen) {
      // The loading screen is never pushed; curScreen only substitutes it.
      require(screen != loadingScreen)

      // If the target is already on top, nothing changes; if it sits lower, the screens above it
      // are destroyed; otherwise the old top is hidden and the target pushed. onVisible runs on
      // the resulting top in all three cases.
      if (!screenStack.isEmpty && (screenStack.top eq screen)) {
        // screen already visible
      } else if (screenStack.contains(screen)) {
        exitToScreen(screen)
      } else {
        if (!screenStack.isEmpty) {
          screenStack.top.onHide(gl)
        }
        screenStack.push(screen)
      }
      screenStack.top.onVisible
    }
    nextScreen = None
  }

  type VisibleStateChangeListener = Boolean => Unit

  def onMenuVisibleStateChangeListener(listener: VisibleStateChangeListener): Unit = {
    menuVisibileStateListener = Some(listener)
  }

  private def exitToScreen(screen: IScreen): Unit = {
    // Each popped screen is destroyed on the GL thread, and the loop stops once the target is on
    // top.
    while (!screenStack.isEmpty && screenStack.top != screen) {
      destroyScreen(screenStack.pop())
    }
  }

  private def syncUiPanel: Unit = {

    uiPanel = new Panel
    uiPanel.setLayout(new GridLayout)
    uiPanel.setInsets(0,0,0,0)

    val popup = ui.getPopup
    if(popup != null) {
      popup.setVisible(false)
      ui.setPopup(null)
    }
    ui.closeAllDialogs()

    // Overlays are counted from the top: with dialog, dialog, reader, the count is 2, screen is
    // the reader, and only the topmost dialog is added with it.
    val dialogs = screenStack.takeWhile(_.isOverlay).toList
    val screen = screenStack(dialogs.size)
    val screens = screen :: dialogs.take(1)
    for(screen <- screens) {

      val contents = screen.screenUi.contents
      // Dialog screens go into the UI's dialog layer, while any other screen fills the whole
      // panel.
      if(screen.isInstanceOf[DialogScreen]) {
        ui.addDialog(contents)
      } else {
        contents.getConstraint.setWeight(1, 1).setFill(true, true)
        uiPanel.add(contents)
      }
    }
  }

  //-----------------------------------------------------------------------------
  // render

  def ui: UI = torvoNor.ui

  def timer: TimerSystem = torvoNor.getTimer

  def sceneView: SceneView = torvoNor.getSceneView

  def update(glApi: IGLApi, sceneView: SceneView): Unit = {
    val gl = glApi.getGL
    val v = sceneView.getViewport
    val view = sceneView.getView

    // execute tasks in GL thread ..
    GLAsync.update(glApi)

    val screen = curScreen(gl)
    // Pending texture loads are handed to GLAsync's loader thread with this frame's GL.
    if(ui.getAssets().textures.hasPendingLoading) {
      GLAsync.runInGLLoaderThread(gl) { gl => ui.getAssets().textures.load(gl) }
    }

    // render ui
    view.setViewport(gl)
    gl.glClear(IGL.GL_COLOR_BUFFER_BIT | IGL.GL_DEPTH_BUFFER_BIT)
    screen.update(glApi, sceneView)

    // update ui
    uiPanel.forceSize(v.width, v.height)
    // The panel is sized to the full viewport before ui.update lays it out.
    ui.update(glApi.getSceneTarget, v, timer.getTimePassedMillis)

    // menu bar visibility
    val menuBarVisible = screen.isMenuBarVisible
    // The listener fires only on a change: one call when the bar turns visible, not one per frame.
    if(menuBarVisible != menuVisibileState) {
      menuVisibileState = menuBarVisible
      for(listener <- menuVisibileStateListener) {
        listener(menuBarVisible)
      }
    }
  }

  def render(glApi: IGLApi, sceneView: SceneView): Unit = {
    val gl = glApi.getGL
    val v = sceneView.getViewport
    val screen = curScreen(gl)

    // While the loading screen stands in, only its overlay is drawn; otherwise the UI is drawn,
    // followed by the faded logo, or by the loading overlay until the screen's data is loaded.
    if(screen == loadingScreen) {
      loadingScreen.renderOverlay(glApi, sceneView)
    } else {
      // draw ui
      ui.render(glApi, v)

      if (screen.isDataLoaded) {
        renderFadedLogo(glApi, sceneView)
      } else {
        overlayLoading(glApi, sceneView)
      }
    }
  }

  def overlayLoading(glApi: IGLApi, sceneView: SceneView): Unit = {
    loadingScreen.renderOverlay(glApi, sceneView)
  }

  private def renderFadedLogo(glApi: IGLApi, sceneView: SceneView): Unit = {
    loadingScreen.renderOverlayFade(glApi, sceneView)
  }

  def overlayLoadingFade(glApi: IGLApi, sceneView: SceneView, fade: Float): Unit = {
    loadingScreen.renderOverlayFade(glApi, sceneView, fade)
  }

  override def destroy(gl: IGL): Unit = {
    // Every screen in the fixed list is destroyed, whether or not it is on the stack.
    screens.foreach(_.destroy(gl))
  }
}
