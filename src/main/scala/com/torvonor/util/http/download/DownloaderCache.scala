package com.torvonor.util.http.download

import com.ixledex.io.log.Log
import com.torvonor.util.HtmlHelper
import com.torvonor.util.UrlHelper
import com.torvonor.util.io.DrivePath
import com.torvonor.util.io.DrivePath.toDrivePath
import com.torvonor.util.io.FsPath
import config.Config

/** What to do with a downloaded resource: store its bytes, or remember to skip it. */
sealed trait CacheAction
case class Cache(bytes: Array[Byte]) extends CacheAction
case object CacheIgnore extends CacheAction

object DownloaderCache {

  /**
   * Lazy, so the config value is read on first use.
   */
  lazy private val DefaultDownloadCache = new DownloaderCache(toDrivePath(FsPath.of(Config.DOWNLOAD_CACHE.get)))

  def cached(remote: String)(downloader: => Option[Array[Byte]]): Option[Array[Byte]] =
    DefaultDownloadCache.cached(remote)(downloader)

  def cachedPath(remote: String)(downloader: DrivePath => Unit): Option[DrivePath] =
    DefaultDownloadCache.cachedPath(remote)(downloader)

  def logCopyFromCache(local: DrivePath): Unit =
    Log.println("%s = From cache (%.2f kb)".format(local.name, (local.size / 1024.0).toFloat))

}
final class DownloaderCache(cacheDir: DrivePath) {

  /**
    * Download a file only if it is not already in the cache (nor marked as ignored).
    * The downloader decides whether the bytes are stored or the remote is marked as ignored.
    *
    * @param remote     Must start with `http://` or `https://`
    * @param downloader returns the action to take, `None` if nothing should be cached
    * @return None if the file was not downloaded (nor found in cache), otherwise the path to the
    *         cached file on the filesystem.
    */
  def cachedWithAction(remote: String)(downloader: => Option[CacheAction]): Option[DrivePath] =
    cachedPath(remote) { cache =>
      // When the downloader returns None, nothing is written and the next call tries again.
      downloader foreach {
        case Cache(bytes) =>
          cache.write(bytes)
          Log.println("%s = Downloaded (%.2f kb)".format(cache, bytes.length.toFloat/1024f))
        case CacheIgnore =>
          val cacheIgnore = resolveFileInCacheIgnore(remote)
          // Only the marker's existence is checked, never its contents.
          cacheIgnore.write("")
          Log.println(s"$cache = Ignore")
      }
    }

  /**
    * Download a file only if it is not already in the cache.
    * The cache is indexed by remote URL, so if the remote URL changes, the file is downloaded again.
    * The cache has no size.
    *
    * @param remote     Must start with `http://` or `https://`
    * @param downloader downloads the file as a byte array, if it returns `None` the file is not cached
    * @return None if the file was not downloaded (nor found in cache), the bytes otherwise
    */
  def cached(remote: String)(downloader: => Option[Array[Byte]]): Option[Array[Byte]] =
    // The bytes are always read back from disk, even right after a download.
    cachedPath(remote) { cache =>
      downloader foreach { raw =>
        cache.write(raw)
        Log.println("%s = Downloaded (%.2f kb)".format(cache, raw.length.toFloat/1024f))
      }
    } map (_.readBytes)

  /**
    * Download a file only if it is not already in the cache.
    * The file is not read in memory.
    * The cache is indexed by remote URL, so if the remote URL changes, the file is downloaded again.
    * The cache has no size.
    *
    * @param remote     Must start with `http://` or `https://`
    * @param downloader writes the file to the given path in the cache
    * @return None if the file was not downloaded (nor found in cache), otherwise the path to the
    *         downloaded file on the filesystem.
    */
  def cachedPath(remote: String)(downloader: DrivePath => Unit): Option[DrivePath] = {
    val cache = resolveFileInCache(remote)
    val ignore = resolveFileInCacheIgnore(remote)
    // Either file blocks the download, so an ignored remote is never fetched again while its
    // marker exists.
    if (!cache.exists && !ignore.exists) {
      val parent = cache.parent
      // If the directory cannot be created, this throws before the downloader runs.
      require(parent.mkDirs, s"Fatal error, could not create: ${parent}")

      downloader(cache)
    }
    // Existence is checked again after the downloader, so a downloader that wrote nothing yields
    // None, and an ignore marker alone also yields None.
    if (cache.exists) Some(cache) else None
  }

  /** Different file name (with `!` at the end) so we don't conflict */
  private def resolveFileInCacheIgnore(remote: String): DrivePath = {
    // The marker sits beside the cached file and never shares its name.
    cacheDir.resolve(fileInCache(remote) + "!")
  }

  /**
    * Get the file for one remote file.
    *
    * The file may not exist (yet). Use the returned file name to either copy the file on a local
    * install or download it.
    *
    * @param remote Must start with http:// or https://
    * @return the file where the remote file should be copied
    */
  def resolveFileInCache(remote: String): DrivePath = cacheDir.resolve(fileInCache(remote))

  /**
    * Construct the file name for a remote URL
    *
    * @param remote Must start with http:// or https://
    * @return the file name, url-decoded, in the cache directory
    */
  private def fileInCache(remote: String): String = {
    require(remote.startsWith(UrlHelper.Http) || remote.startsWith(UrlHelper.Https))
    // A query or fragment would otherwise end up in the file name.
    require(!remote.contains("?") && !remote.contains("#"))
    val url = if (remote.endsWith("/")) {
      remote + "index.html"
    } else remote

    val fileInCache: String = {
      if (remote.startsWith(UrlHelper.Http)) {
        url.substring(UrlHelper.Http.length).replace("/", DrivePath.\)
      } else if (remote.startsWith(UrlHelper.Https)) {
        url.substring(UrlHelper.Https.length).replace("/", DrivePath.\)
      } else {
        require(false)
        url
      }
    }

    val decoded = HtmlHelper.urlDecode(fileInCache)
    // Throws IllegalArgumentException for a remote whose decoded name would leave the cache
    // directory.
    require(staysInCacheDir(decoded), s"Invalid path in remote: $remote")
    decoded
  }

  /** The name must be relative and must not step up out of the cache directory. */
  private def staysInCacheDir(name: String): Boolean =
    // Checked on the decoded name, so an encoded slash or dot cannot slip a ".." segment or a
    // leading separator past it.
    !name.startsWith("/") && !name.startsWith("\\") && !name.split("[/\\\\]").contains("..")

}
