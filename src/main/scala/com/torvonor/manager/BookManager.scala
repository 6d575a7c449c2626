/*
 * Manages one book directory. On construction it checks the directory, creates a hidden cache
 * folder inside it, and sets up the folder tree, read-state, last-read and media-info parts. Cache
 * files are keyed by a CacheId built from a book's path relative to the book directory, and
 * idToMedia and cacheToMedia map an id or a cache path back to its book file. Media info lookups
 * go through the in-memory BookMediaInfoCache, which reads or writes an info file under the cache
 * folder.
 */
package com.torvonor.manager

import com.torvonor.util._
import com.torvonor.util.async.{CancelableFuture, Threading}
import com.torvonor.util.io.{DrivePath, FsPath}

import scala.concurrent.{ExecutionContext, Future}

final class BookManager(val bookDir: DrivePath,
                        val thumbnailSize: Int) {
  // Construction fails with IllegalArgumentException unless bookDir is an existing directory.
  require(bookDir.isDir && bookDir.exists)
  import BookManager._

  private[manager] val cacheDir: bookDir.type = bookDir.resolve(ManagerCacheDirName)
  // The folder is marked hidden only when it is first created.
  if (!cacheDir.exists) {
    cacheDir.mkDirs
    cacheDir.hidden
  }

  val medias = BookFolder of bookDir
  val readState = new ReadStateManager(this)
  val lastRead = new LastRead(this)
  val mediaInfoCache = new BookMediaInfoCache(thumbnailSize)

  def getReadState(book: BookFile): CancelableFuture[ReadState] = readState.getReadStateAsync(book)
  def setReadState(book: BookFile, state: ReadState) = readState.setReadState(book, state)
  def isRead(book: BookFile): Boolean = readState.isRead(book)
  def getMediaInfo(media: BookFile)
                  (implicit ec: ExecutionContext): Future[BookMediaInfo] = {
    // The path is None for media outside bookDir; the info is then still extracted but never saved
    // to disk.
    mediaInfoCache.get    (media, getMediaInfoPath(media))
  }

  def clearCache: Unit = {
    mediaInfoCache.clear
    readState.clearCache
  }

  private[manager] def getMediaInfoPath(media: BookFile): Option[DrivePath] =
    cacheId(media).map(_ cachePath BookMediaInfo.InfoSuffix).map(DrivePath.toDrivePath(_))

  private[manager] def getReadingProgressPath(book: BookFile): Option[DrivePath] =
    readState.getReadingProgressPath(book).map(DrivePath.toDrivePath(_))

  /** A unique id for a media within this manager. */
  def cacheId(media: BookFile): Option[CacheId] =
    pathToCacheId(BookMedia.containerToPathInManager(media.container))

  private[manager] def pathToCacheId(p: FsPath): Option[CacheId] =
    // A path outside the book directory gets no id, so its media has no cache files.
    if (!p.isChildOf(bookDir)) None
    else {
      val relPath = bookDir.relativize(p)
      Some(CacheId.ofRelPath(cacheDir, relPath, p.isDir))
    }

  /** Finds the book file that a path in the cache belongs to. */
  private[manager] def cacheToMedia(pathInCache: FsPath): Future[Option[BookFile]] =
    // An exception while building the id or starting the lookup becomes a completed None; a future
    // that fails later is passed through as it is.
    ErrorUtil.tryOption(idToMedia(CacheId.of(cacheDir, pathInCache)))
      .getOrElse(Future.successful(None))

  private[manager] def idToMedia(cacheId: CacheId): Future[Option[BookFile]] = {
    val path = bookDir.resolve(cacheId.id)
    val dir = path.parent
    // If the parent folder is missing, the lookup answers None without building a folder for it.
    if (!dir.exists) return Future.successful(None)

    BookFolder.of(path.parent).findFile(path.name)
  }
}

object BookManager {
  val AllImages = Extension("jpg,jpeg,png")
  private[manager] val IgnorePrefix = "."
  /**
   * The cache folder name starts with IgnorePrefix.
   */
  private[manager] val ManagerCacheDirName = IgnorePrefix + "manager-cache"

  /**
   * A single non-daemon thread, so disk work submitted here runs one task at a time.
   */
  private[manager] val IoAsync = new Threading("io", numThreads = 1, deamon = false)

  private[manager] def pathToId(p: FsPath): FsPath = FsPath.of(Extension.removeExt(p.path))
}
