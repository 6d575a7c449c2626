/*
 * Finds, under an external book directory, the media and cache files that match a CacheId from the
 * local manager, with cache files under the manager cache subdirectory.
 */
package com.torvonor.manager

import com.torvonor.util.io.FsPath

final class ExternalBookManager(val bookDir: FsPath) {
  private[manager] def cacheDir = bookDir.resolve(BookManager.ManagerCacheDirName)

  def isOnDevice(media: BookMedia, localManager: BookManager): Boolean = {
    media match {
      case b: BookFile =>
        localManager.cacheId(b).exists(isOnDevice)
      case _ =>
        false
    }
  }

  private def isOnDevice(cacheId: CacheId): Boolean =
    findMediaOnDevice(cacheId).isDefined

  def findMediaOnDevice(cacheId: CacheId): Option[FsPath] = {
    if (!bookDir.exists) None
    else {
      val id = cacheId.id
      val parent = bookDir.resolve(id).parent
      // Only the id's parent folder is scanned; comparing ids rather than names lets a file with
      // another extension match.
      parent.childNodes.find(media => CacheId.of(bookDir, media).id == id)
    }
  }

  def findCachePathsOnDevice(cacheId: CacheId): Seq[FsPath] = for {
    suffix <- Seq(BookMediaInfo.InfoSuffix, ReadStateManager.ReadSuffix, ReadStateManager.ReadingSuffix)
    path = cacheId.relTo(cacheDir).cachePath(suffix)
    if path.exists
  } yield path
}
