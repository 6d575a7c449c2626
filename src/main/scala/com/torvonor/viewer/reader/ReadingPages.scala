package com.torvonor.viewer.reader

import com.torvonor.viewer.reader.ReadingPages._
import com.ixledex.texture.TextureList
import com.ixledex.opengl.IGL
import com.torvonor.viewer.ui.GLAsync
import scala.collection.mutable.ListBuffer
import com.torvonor.reader.LoadingState

/**
 * Because texture are loaded asynchronously, we need to update the book pages textures on update.
 * Between update, the textures are not supposed to change...
 */
private[reader] final class ReadingPages (textures: TextureList, pageChangeFunc: Int => Boolean) {
	private val pages = ListBuffer.empty[ReadingPage]

	private var onLoadAction: Option[() => Unit] = None

	def setPage (gl: IGL, screen: ReaderScreen, page: Int, action: () => Unit): Unit = {
		screen.readerUi.page.setPage(this, page, screen.statistics)

		// On load action, only take the first one
		if (onLoadAction.isEmpty)
			onLoadAction = Some(action)
	}

	def update (gl: IGL, screen: ReaderScreen): Unit = {
		val book = screen.book

		// TODO Check that because we unload pages, we don't "invalidate" book currentPage

		if (book == null) {
			unload(gl)
		} else if (book.numPages != pages.length) {
			// While pages are still being discovered, the list is rebuilt only when the current page
			// index is past its end; once discovery is over, a differing count rebuilds it.
			if (!book.isPageLoading || book.currentPage.index >= pages.length) {
				unload(gl)

				// Create new book textures
				for (i <- 0 until book.numPages) {
					pages += new ReadingPage(textures, i)
				}
			}
		}
		pages.foreach { page => page.update(gl, screen) }

		// The action runs only once no active page is loading. An empty list counts as loading, so
		// the action waits.
		for {
			action <- onLoadAction
			if !isLoading
		} {
			action()
			onLoadAction = None
		}

		// The active and preload flags are cleared after every update. Callers must set them again
		// through setActive or setPreload before the next update, or the page is unloaded.
		pages.foreach { page => 
			page.active = false
			page.preload = false
		}
	}

	def onPageChange (page: Int): Boolean = pageChangeFunc(page)

	def at (index: Int): Option[GenericTexture] = pages.lift(index).flatMap(_.get)

	def isActive (index: Int): Boolean = pages.lift(index).map(_.active).getOrElse(false)

	def setActive (index: Int, active: Boolean): Unit = {
		for { p <- pages.lift(index) } {
			p.active = active
			p.preload = false
		}
	}

	def isPreload (index: Int): Boolean = pages.lift(index).map(_.preload).getOrElse(false)

	def setPreload (index: Int, preload: Boolean): Unit = {
		for { p <- pages.lift(index) } p.preload = preload
	}

	def exists (index: Int): Boolean = pages.lift(index).isDefined

	def isLoading: Boolean = pages.isEmpty || pages.exists(page => page.active && page.isLoading)

	def isEmpty: Boolean = pages.isEmpty

	def unload (gl: IGL): Unit = {
		// Textures are unloaded on the GL loader thread, but the list is cleared at once.
		pages.foreach { tex => GLAsync.runInGLLoaderThread(gl)(gl => tex.unload(gl)) }
		pages.clear()
	}
}

private object ReadingPages {
	/**
	 * A reading page is similar to a page, but it uses a chunked texture that reflect the real page texture.
	 * 
	 * This is necessary since the page loading is asynchronous but the combo/batch drawing will pre-compute the draw order based on the texture received.
	 * By having a chunked texture that reflect the real page texture, we can set the real page texture when it finally loads. Moreover, we can use batch/combo redraw function by saving the first order.
	 */
	private final class ReadingPage (textures: TextureList, pageIndex: Int) {
		private val readingTex: ChunkedTexture = new ChunkedTexture(textures, pageIndex.toString())

		private var currentTexture: Option[GenericTexture] = None

		/**
		 * Set when the page is visible.
		 */
		var active: Boolean = false
		var preload: Boolean = false

		private var error: Boolean = false

		def update (gl: IGL, screen: ReaderScreen): Unit = {
			// A page that already has a texture keeps it until it is neither active nor preloaded.
			if ((active || preload) && currentTexture.isEmpty) {
				val page = screen.book.page(pageIndex)

				page.state match {
					case LoadingState.NotLoaded => 
						unload(gl)
						currentTexture = None
					case LoadingState.Loaded =>
						readingTex.load(gl, page.get.get)
						currentTexture = Some(readingTex)
					case LoadingState.Error => 
						unload(gl)
						error = true
						currentTexture = Some(screen.errorTex)
				}
			} else if (!active && !preload) {
				unload(gl)
			}
		}

		def get: Option[GenericTexture] = currentTexture

		/**
		 * A page with no texture yet counts as loading.
		 */
		def isLoading: Boolean = !currentTexture.exists(_.isLoaded)

		def reset: Unit = {
			error = false
			active = false
			preload = false
			currentTexture = None
		}

		def unload (gl: IGL) {
			readingTex.unload(gl)
			reset
		}
	}
}
