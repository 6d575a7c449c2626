/*
 * Builds the application's scene. Construction installs a worker queue, picks the UI language,
 * creates the UI and queues theme loading, then fills a Configuration with defaults and builds the
 * book, device and screen managers from it. Once the GL context exists, init sets clear and depth
 * state, attaches UI input listeners to the target's component and registers this view as the
 * scene view's renderable. Each render call then updates the screens through the ScreenManager and
 * draws them. exit shuts down devices, notifies screens and then exits the application.
 */
package com.torvonor.viewer

import com.ixledex.IxleDex

import com.ixledex.io.Stream
import com.ixledex.opengl.GLc
import com.ixledex.opengl.helper.IDestroyable
import com.ixledex.scene.ISceneViewRenderable
import com.ixledex.opengl.IGLApi
import com.ixledex.scene.Scene
import com.ixledex.scene.ISceneTarget
import com.ixledex.scene.SceneView
import com.ixledex.opengl.IGL
import com.ixledex.serialize.ThemeIO
import com.ixledex.threading.WorkerQueue
import com.torvonor.util.i18n.{LangCode, LangSupport, LangResource}
import com.torvonor.manager.BookManager
import com.torvonor.manager.device.DeviceManager
import com.torvonor.reader.BookLoader
import com.torvonor.util.config.Configuration
import com.torvonor.util.io.DrivePath
import com.torvonor.viewer.reader.ViewMode
import com.torvonor.viewer.ui.{GLAsync, UiFactory, UIAsync}

object TorvoNorView {

  private val TorvoNorName = "Bonzai Reader"

  /**
   * These keys index the Configuration built by TorvoNorView; the constructor seeds defaults for
   * all of them except PropertyDetectDoublePage.
   */
  val PropertyBooksPath = "BooksPath"
  val PropertyThumbnailSize = "ThumbnailSize"
  val PropertyReaderOverlay = "ReaderOverlay"
  val PropertyWebtoons = "Webtoons"
  val PropertyDetectDoublePage = "DetectDoublePage"
  val PropertyReaderMode = "ReaderMode"
  val PropertyReaderZoom = "ReaderZoom"
  val PropertyReaderRightToLeft = "ReaderRightToLeft"

  /**
   * Must be assigned before a TorvoNorView is built, since the constructor reads BookDir.path
   * and a null value fails construction.
   */
  var BookDir: DrivePath = null
}

final class TorvoNorView(sceneTarget: ISceneTarget) extends Scene(sceneTarget) // format: OFF
                                                                    with ISceneViewRenderable
                                                                    with IDestroyable { // format: ON

  //
  // User Interface
  //
  IxleDex.get().setWorker(new WorkerQueue())
  // The LangSupport instance is not kept; only the side effect of setLang is used.
  new LangSupport(new LangResource("TorvoNor", "/com/torvonor/viewer/"), Text.texts).setLang(LangCode.AutoDetect) // Custom set auto detect of lang
  val ui = UiFactory.create
  // Themes load on the UI loader, so construction returns before they are read. Any Exception
  // there is logged and ends the process through Fatal. The nifty theme is read before the
  // application theme, into the same assets and theme.
  UIAsync.UiLoader submit {
    Fatal.fatalOnError {
      ThemeIO.read(new Stream("/theme/niftygui/nifty.theme.xml"), ui.getAssets(), ui.getTheme())
      ThemeIO.read(new Stream("/com/torvonor/viewer/ui/torvonor.theme.xml"), ui.getAssets(), ui.getTheme())
    }
  }

  /// Profile used to load the books.
  private var profile: BookLoader.Profile = BookLoader.DefaultProfile

  //
  // Configuration
  //
  val config = new Configuration()
  // Defaults must be written before the managers below, because they read BooksPath and
  // ThumbnailSize (196) from this configuration when they are built.
  config.setString(TorvoNorView.PropertyBooksPath, TorvoNorView.BookDir.path)
  config.setInt(TorvoNorView.PropertyThumbnailSize, 196)
  // The reader overlay defaults to on for every platform except Android.
  config.setBool(TorvoNorView.PropertyReaderOverlay, !GLc.android)
  config.setBool(TorvoNorView.PropertyReaderRightToLeft, false)
  config.setBool(TorvoNorView.PropertyWebtoons, false)
  config.setEnum(TorvoNorView.PropertyReaderMode, ViewMode.FullSize)
  config.setInt(TorvoNorView.PropertyReaderZoom, 100)

  //
  // Book Library Manager
  //
  val manager = new BookManager(DrivePath.of(config.getString(TorvoNorView.PropertyBooksPath)),
                                config.getInt(TorvoNorView.PropertyThumbnailSize))

  //
  // Device Manager
  //
  val deviceManager = new DeviceManager(config)

  //
  // Manage each Screen
  //
  val screenManager = new ScreenManager(this)

  /**
   * Initialize the View.
   */
  override def init(glApi: IGLApi): Unit = {
    super.init(glApi)

    // GLAsync receives the scene target before any GL state is set.
    GLAsync.init(getSceneTarget)

    val gl = glApi.getGL
    gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
    gl.glClearDepth(1.0)
    gl.glDepthFunc(515) // GL_LEQUAL
    gl.glEnable(2929) // GL_DEPTH_TEST

    val sceneTarget: ISceneTarget = glApi.getSceneTarget
    ui.registerListeners(sceneTarget.getComponent)

    // Registering this view as renderable routes the scene view's drawing to render below.
    getSceneView.setRenderable(this)
  }

  /**
   * Render the View.
   */
  override def render(glApi: IGLApi, sceneView: SceneView): Unit = {

    // Update runs before render, so screens draw the state computed in this same frame.
    screenManager.update(glApi, sceneView)
    screenManager.render(glApi, sceneView)
  }

  /**
   * Destroy the View.
   */
  override def destroy(gl: IGL): Unit = {
    // Only the screens are destroyed here; the UI and managers are not released by this method.
    screenManager.destroy(gl)
  }

  /**
   * Losing the GL context is not supported.
   */
  override def onContextLost(glApi: IGLApi): Nothing = {
    throw new IllegalStateException
  }

  /**
   * Devices are shut down and screens notified before the application is asked to exit.
   */
  private[viewer] def exit: Unit = {
    deviceManager.shutdown
    screenManager.onExit
    getSceneTarget.getApplication.exit
  }

  /**
   * The getter and setter pair lets callers write view.bookLoaderProfile = p; the profile starts
   * as BookLoader.DefaultProfile.
   */
  def bookLoaderProfile: BookLoader.Profile = profile
  def bookLoaderProfile_=(profile: BookLoader.Profile): Unit = this.profile = profile

  //
  //
  //
  def torvoNorTitleDefault: String = TorvoNorView.TorvoNorName + " [" + Version + "] - bookreader.example - Alex Martin"
  /**
   * The given title comes first, followed by the application name and Version in brackets.
   */
  def torvoNorTitle(title: String): String = title + " - " + TorvoNorView.TorvoNorName + " [" + Version + "] - bookreader.example"
}
