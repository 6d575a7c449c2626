/*
 * Loads book pages in priority order, reading bytes on the disk-loader executor and decoding them
 * on the image-reader executor. start stores the profile and calls update, which rebuilds the
 * filtered page iterator and begins loading only if the disk executor is idle. Each finished
 * loaderFuture calls loadNextFromDisk, so loads chain one after another until stop is called or no
 * accepted page remains.
 */
package com.torvonor.reader

import java.util.concurrent.Semaphore

import com.ixledex.texture.ITexture

import com.torvonor.reader.BookLoader.Profile
import com.torvonor.util.async.Threading
import com.torvonor.util.{Logger, Image}

import scala.concurrent.Future

private[reader] final class PageLoader(reader: BookReader) {
	
	private var profile = BookLoader.DefaultProfile
	@volatile private[this] var toLoad = Iterator[Page]()
	@volatile private[this] var running = false
	
	def start(profile: Profile): Unit = {
		this.profile = profile
		running = true
		update
	}
	
	def stop: Unit = running = false
	
	def update: Unit =
		if (running) {
			toLoad = reader.pagesByPriority withFilter accept
			// Only start loading when the disk threads are waiting for work.
			if (PageLoader.DiskThreads.isWaiting) {
				loadNextFromDisk
			}
		}
	
	private def loadNextFromDisk: Unit = synchronized {
		val pages = toLoad
		if (running && pages.hasNext) {
			val page = pages.next()
			// The page is checked again because it may have loaded, or the current page may have
			// moved, since the iterator was built; a rejected page is skipped by recursing to the
			// next one.
			if (accept(page)) page.get else loadNextFromDisk
		}
	}
	
	/**
	 * && binds tighter than ||, so a page inside the window always passes, and one outside passes
	 * only under the memory limit; with current page 10, prevPagesToKeep 2 and nextPagesToPreload
	 * 3, pages 8 to 13 pass.
	 */
	private def accept(page: Page): Boolean = page.isNotLoaded && {
		page.index >= reader.currentPage.index - profile.prevPagesToKeep &&
		page.index <= reader.currentPage.index + profile.nextPagesToPreload ||
		reader.memoryUsage < profile.maxSize
		
	}
	
	def loaderFuture(page: Page, resizer: Option[ITexture => ITexture]): Future[PageData] = {
		val fut = Future {
			val file = page.ref.readOptional
			if (file.isDefined) {
				Logger log "Disk load: " + page
				// A permit is taken only when bytes were read, so the disk thread blocks once four
				// pages wait to be decoded; the permit is released in the finally on the decoding
				// side.
				PageLoader.MemorySemaphore.acquire()
			}
			file
		}(Threading toExecutionContext PageLoader.DiskThreads).map {
			_.flatMap { bytes =>
				try {
					val res = Image.read(bytes, page.name)
					Logger log "Memory load: " + page
					res.map(tex => resizer.fold(tex)(_.apply(tex)))
				} finally PageLoader.MemorySemaphore.release()
			}.fold(ErrorData.asInstanceOf[PageData]) {
				image => new ImageData(image)
			}
		}(Threading toExecutionContext PageLoader.MemoryThreads)
		// Runs whether the load succeeded or failed, so one bad page does not stop the chain.
		fut.onComplete(_ => loadNextFromDisk)(Threading.global)
		fut
	}
	
}

private object PageLoader {
	private val NumDiskThreads   = 1
	private val NumMemoryThreads = 4
	
	private val DiskThreads   = new Threading("disk-loader", NumDiskThreads, false)
	private val MemoryThreads = new Threading("image-reader", NumMemoryThreads, false)
	
	// Limits the number of pages read from disk but not yet decoded
	private val MemorySemaphore = new Semaphore(NumMemoryThreads)
}
