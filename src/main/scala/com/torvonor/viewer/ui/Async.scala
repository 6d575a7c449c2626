/*
 * Holds the UI's shared worker threads and routes work onto OpenGL threads. runInGLThread queues
 * actions on an AsyncGL queue, which runs them only when update is called with the GL API.
 * runInGLLoaderThread passes work to loaderFunc, which by default runs it at once with the given
 * gl. After init finds a loader context on the scene target, actions go to that context while it
 * is running and run directly otherwise.
 */
package com.torvonor.viewer.ui

import com.ixledex.io.log.Log
import com.ixledex.opengl.{IGLApi, IGL}
import com.ixledex.opengl.helper.{GLAction, AsyncGL}
import com.ixledex.scene.ISceneTarget
import com.torvonor.util.async.Threading

object UIAsync {
  val UiLoader = new Threading("ui-loader", 1, false)
  val UiBackgroundLoader = new Threading("ui-background-loader", 1, false)
  val UiHeavyLoader = new Threading("ui-heavy-loader", 1, false)
}

/** Helper object to run code inside the GL thread */
object GLAsync {
  type GLAsyncAction = (IGL) => Unit

  private val callbacks = new AsyncGL
  private var loaderFunc: (IGL, GLAsyncAction) => Unit = (gl: IGL, action: GLAsyncAction) => action(gl)

  def init(sceneTarget: ISceneTarget) {
    val loaderContext = sceneTarget.getLoaderContext
    if (loaderContext != null) {
      Log.println("Enabled background OpenGL loading")
      loaderFunc = (gl: IGL, action: GLAsyncAction) => {
        if (loaderContext.isRunning) {
          // GLSimpleAction hands the action the GL taken from the loader context's API.
          loaderContext.runInGLContext(new GLSimpleAction(action))
        } else {
          action(gl)
        }
      }
    }
  }

  def runInGLThread(func: => Unit) {
    callbacks.runInGLContext((glApi: IGLApi) => func)
  }

  def runInGLThread(func: GLAction) {
    callbacks.runInGLContext(func)
  }

  def update(glApi: IGLApi) {
    callbacks.update(glApi)
  }

  def runInGLLoaderThread(gl: IGL)(func: GLAsyncAction) {
    loaderFunc(gl, func)
  }

  private class GLSimpleAction(action: GLAsyncAction) extends GLAction {
    override def runInGLContext(glApi: IGLApi) {
      action(glApi.getGL)
    }
  }

}
