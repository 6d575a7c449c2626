/*
 * Keys a book's cache entries by its path relative to a cache directory; cachePath adds a suffix
 * to the key, and relTo rebases it.
 */
package com.torvonor.manager

import com.torvonor.util.Extension
import com.torvonor.util.io.FsPath

final case class CacheId private(
  cacheDir: FsPath,
  id: String,
  isDir: Boolean,
) {
  def cachePath(suffix: String): FsPath = cacheDir.resolve(s"$id$suffix")

  def relTo(dir: FsPath): CacheId = CacheId(dir, id, isDir)
}

object CacheId {
  def of(cacheDir: FsPath, pathInCache: FsPath): CacheId = {
    ofRelPath(cacheDir, cacheDir.relativize(pathInCache), pathInCache.isDir)
  }

  private[manager] def ofRelPath(cacheDir: FsPath, relPath: FsPath, isDir: Boolean): CacheId = {
    val path =
      // Files drop their extension through Extension.removeExt; directories keep the whole
      // relative path.
      if (isDir) relPath.path
      else Extension.removeExt(relPath.path)
    CacheId(cacheDir = cacheDir, id = path, isDir = isDir)
  }
}
