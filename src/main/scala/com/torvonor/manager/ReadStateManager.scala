/*
 * Tracks reading progress per book as marker files in the book manager's cache: a ".read" file
 * marks a finished book, and a ".reading" file holds the current page as text. ReadStateManager
 * turns a BookFile into its path in the manager and then into a cache id through
 * manager.pathToCacheId, and writes or deletes the marker files there. Reads are memoized as
 * cancelable futures computed on the IoAsync pool. Each write first updates any cached future,
 * then the files, then notifies the last-read tracker and the one registered listener.
 * ReadStateHelper derives states from the files, and ".read" takes precedence over ".reading".
 */
package com.torvonor.manager

import java.util.concurrent.ConcurrentHashMap

import com.torvonor.manager.BookManager.IoAsync
import com.torvonor.manager.ReadStateManager.{ReadSuffix, ReadingSuffix}
import com.torvonor.util.ErrorUtil
import com.torvonor.util.async.{CancelableFuture, Threading}
import com.torvonor.util.io.FsPath

import scala.collection.Map
import scala.collection.immutable.Stream
import scala.concurrent.Future

import scala.collection.JavaConverters._

/**
 * Ordering is ReadAtStart < any ReadAt (compared by page) < ReadAtEnd.
 */
sealed trait ReadState extends Ordered[ReadState]

case object ReadAtStart extends ReadState {
  override def compare(that: ReadState): Int =
    if (that eq this) 0 else -1
}

case object ReadAtEnd extends ReadState {
  override def compare(that: ReadState): Int =
    if (that eq this) 0 else 1
}

case class ReadAt(page: Int) extends ReadState {
  // Pages start at 1, so ReadAt(0) or a negative page throws IllegalArgumentException.
  require(page > 0)

  override def compare(that: ReadState): Int = that match {
    case ReadAtEnd => -1
    case ReadAt(thatPage) => page compareTo thatPage
    case ReadAtStart => 1
  }
}

final class ReadStateManager(manager: BookManager) {
  type ReadStateListener = (BookFile, ReadState) => Unit

  /**
   * Keyed by book, and entries are dropped only by clearCache.
   */
  private val cache = new ConcurrentHashMap[BookFile, CancelableFuture[ReadState]]().asScala

  /**
   * Holds at most one listener, because onChanged replaces rather than adds.
   */
  @volatile private var listeners = Option.empty[ReadStateListener]

  def isRead(book: BookFile): Boolean = {
    val pathInManager = BookMedia.containerToPathInManager(BookMedia.mediaToContainer(book))
    isRead(pathInManager)
  }

  /**
   * True only when the ".read" file exists. A path with no cache id counts as unread.
   */
  private[manager] def isRead(pathInManager: FsPath): Boolean = {
    manager.pathToCacheId(pathInManager)
      .map(ReadStateHelper.isRead)
      .getOrElse(false)
  }

  def getReadStateAsync(book: BookFile): CancelableFuture[ReadState] = {
    // The first call for a book starts the file lookup on the IoAsync pool. Later calls return the
    // same future until clearCache, and setReadState pushes new states into it through
    // syncInMemoryReadSate.
    cache.getOrElseUpdate(book, CancelableFuture.cancelableFuture(Future {
      val pathInManager = BookMedia.containerToPathInManager(BookMedia.mediaToContainer(book))
      getReadState(pathInManager)
    } (Threading.toExecutionContext(IoAsync))))
  }

  def clearCache: Unit = {
    cache.clear()
  }

  private[manager] def getReadState(pathInManager: FsPath): ReadState = {
    manager.pathToCacheId(pathInManager)
      .map(ReadStateHelper.getReadState)
      .getOrElse(ReadAtStart)
  }

  def setReadState(book: BookFile, readState: ReadState) = readState match {
    case ReadAtStart => // Set to start =^ delete any state
      clearReadingState(book)
    case ReadAt(page) => onReading(book, page)
    case ReadAtEnd => onRead(book)
  }

  /**
   * Only updates a future that already exists and never creates an entry, so a book not yet
   * queried is still read from the files later.
   */
  private def syncInMemoryReadSate(book: BookFile, readState: ReadState): Unit = {
    cache.get(book)
      .foreach(_.set(readState))
  }

  /**
   * tryOption swallows exceptions such as a failed write. For page 42 this writes "42" to the
   * ".reading" file. Listeners are notified only if a cache id was found.
   */
  private def onReading(book: BookFile, page: Int) = ErrorUtil.tryOption {
    val readState = ReadAt(page)
    syncInMemoryReadSate(book, readState)
    val pathInManager = BookMedia.containerToPathInManager(BookMedia.mediaToContainer(book))
    for {
      cacheId <- manager.pathToCacheId(pathInManager)
      pathInCache = cacheId.cachePath(ReadingSuffix)
    } {
      pathInCache.parent.mkDirs
      pathInCache write(page.toString)
      notifyStateChanged(book, readState)
    }
  }

  private def onRead(book: BookFile) = {
    val readState = ReadAtEnd
    syncInMemoryReadSate(book, readState)
    val pathInManager = BookMedia.containerToPathInManager(BookMedia.mediaToContainer(book))
    for {
      cacheId <- manager.pathToCacheId(pathInManager)
      pathInCache = cacheId.cachePath(ReadSuffix)
      if !pathInCache.exists // Do not override existing read state
    } {
      pathInCache.parent.mkDirs
      pathInCache write("")
      notifyStateChanged(book, readState)
    }
    // The page file is no longer needed once the book is finished, and it is deleted even when
    // ".read" already existed.
    for {
      cacheId <- manager.pathToCacheId(pathInManager)
      pathInCache = cacheId.cachePath(ReadingSuffix)
    } {
      pathInCache.delete
    }
  }

  /**
   * Listeners receive ReadAtStart twice, once per suffix, whether or not the files existed.
   */
  private def clearReadingState(book: BookFile) {
    val readState = ReadAtStart
    syncInMemoryReadSate(book, readState)
    val pathInManager = BookMedia.containerToPathInManager(BookMedia.mediaToContainer(book))
    manager.pathToCacheId(pathInManager).foreach {
      cacheId =>
        for {
          ext <- Seq(ReadSuffix, ReadingSuffix)
          pathInCache = cacheId.cachePath(ext)
        } {
          pathInCache.delete
          notifyStateChanged(book, ReadAtStart)
        }
    }
  }

  private[manager] def getReadingProgressPath(book: BookFile): Option[FsPath] = {
    val pathInManager = BookMedia.containerToPathInManager(BookMedia.mediaToContainer(book))
    manager.pathToCacheId(pathInManager).flatMap {
      cacheId =>
        val readPath = cacheId.cachePath(ReadSuffix)
        val readingPath = cacheId.cachePath(ReadingSuffix)
        // ".read" wins when both files exist, matching ReadStateHelper.getReadState.
        if (readPath.exists) Some(readPath)
        else if (readingPath.exists) Some(readingPath)
        else None
    }
  }

  private[manager] def notifyStateChanged(book: BookFile, state: ReadState): Unit = {
    // Resets to the start are not recorded as a last-read event.
    if (state != ReadAtStart) {
      manager.lastRead.onReadOrReading(book)
    }
    listeners foreach (_ (book, state))
  }

  def onChanged(listener: ReadStateListener): Unit = {
    this.listeners = Some(listener)
  }
}

private[manager] object ReadStateManager {
  val ReadSuffix = ".read"

  val ReadingSuffix = ".reading"
}

private[manager] object ReadStateHelper {
  /**
   * A book with both marker files yields its cache id twice, and both entries map to the same
   * state, so toMap keeps one.
   */
  def snapshot(managerDir: ExternalBookManager): Future[Map[CacheId, ReadState]] = Future {
    val cacheDir = managerDir.cacheDir
    findReadStateFiles(cacheDir)
      .map {
        pathInCache =>
          val cacheId = CacheId.of(cacheDir, pathInCache)
          val readState = getReadState(cacheId)
          cacheId -> readState
      }
      .toMap
  } (Threading.toExecutionContext(IoAsync))

  def findReadStateFiles(cacheDir: FsPath): Stream[FsPath] = {
    cacheDir.nodesRec
      .filter(path => path.name.endsWith(ReadSuffix) || path.name.endsWith(ReadingSuffix))
  }

  def isRead(cacheId: CacheId): Boolean = {
    val pRead = cacheId.cachePath(ReadSuffix)
    pRead.exists
  }

  def getReadState(cacheId: CacheId): ReadState = {
    val pRead = cacheId.cachePath(ReadSuffix)
    val pReading = cacheId.cachePath(ReadingSuffix)
    if (pRead.exists) ReadAtEnd
    else if (pReading.exists) {
      // File content "12" gives ReadAt(12). Non-numeric text or "0" makes tryOption return None,
      // so the state falls back to ReadAtStart.
      ErrorUtil.tryOption(ReadAt(pReading.readString.toInt))
        .getOrElse(ReadAtStart)
    } else ReadAtStart
  }
}
