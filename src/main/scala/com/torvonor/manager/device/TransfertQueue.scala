/*
 * Runs book operations against a device on the MtpAsync executor: checking whether media are
 * already there, deleting a book with its cached files, and copying a book along with its info and
 * reading-progress files. Before a copy, a folder or a non-zip archive is repacked into a
 * temporary .cbz, while .zip and .cbz files are sent as they are. Device work goes through
 * accessDevice, which reports "Device not connected" when the device book folder is missing. The
 * caller's TransfertCallback hears start, any errors and a final done, and temporary folders are
 * emptied after done.
 */
package com.torvonor.manager.device

import com.torvonor.manager.{BookFile, BookManager, CacheId}
import com.torvonor.reader.BookContainerHelper
import com.torvonor.manager.ExternalBookManager
import com.torvonor.manager.BookMedia
import com.torvonor.util.ErrorUtil
import com.torvonor.util.ResourceUtil
import com.torvonor.util.compress.Compress
import com.torvonor.util.compress.Decompress
import com.torvonor.util.io.DrivePath
import com.torvonor.util.io.FsPath
import scala.collection.mutable
import scala.collection.mutable.ListBuffer

/**
 * Ignores every event; used for the secondary info and progress copies so their errors never reach
 * the caller's callback.
 */
object SilentTransfert extends TransfertCallback {
  override def start {}
  override def onError(error: String) {}
  override def done(success: Boolean) {}
}

private final class TransfertQueue {
  import DeviceManager.{ MtpAsync, OnDeviceCallback }

  /**
   * Does nothing for an empty collection; otherwise one async task checks the media in order
   * inside a single bookDir.access, wrapping each callback call in its own ErrorUtil.errorCatch.
   */
  def isOnDevice[Media <: BookMedia](localManager: BookManager, medias: Iterable[Media], externalBookManager: ExternalBookManager)(onDeviceFunc: OnDeviceCallback[Media]): Unit = {
    if (!medias.isEmpty) MtpAsync.submit {
      externalBookManager.bookDir.access {
        for (media <- medias) {
          val onDevice = externalBookManager.isOnDevice(media, localManager)
          ErrorUtil.errorCatch {
            onDeviceFunc(media, onDevice)
          }
        }
      }
    }
  }

  def delete(localManager: BookManager, media: BookFile, externalBookManager: ExternalBookManager, callback: TransfertCallback): Unit = {
    MtpAsync.submit {
      // Stays false if the device is missing or a step throws; the finally block still reports it
      // through done.
      var success = false
      callback.start
      try {
        val mediaPath = BookContainerHelper.containerToPath(media.container)
        val cacheId = CacheId.of(localManager.bookDir, mediaPath)

        success = accessDevice(externalBookManager, callback) {
          for {
            path <- externalBookManager.findMediaOnDevice(cacheId)
          } {
            path.delete

            for (path <- externalBookManager.findCachePathsOnDevice(cacheId)) {
              path.delete
            }
          }

          // Returns true even when the media was not found, so a book already absent counts as
          // deleted.
          true
        }
      } finally {
        callback.done(success)
      }
    }
  }

  def transfert(localManager: BookManager, media: BookFile, externalBookManager: ExternalBookManager, callback: TransfertCallback): Unit = {
    MtpAsync.submit {
      // When the book is already on the device, no callback method is called at all.
      if (!externalBookManager.isOnDevice(media, localManager)) {
        var success = false
        callback.start
        // Filled by the prepare steps and emptied only after done has been reported.
        val tmpDirs = ListBuffer.empty[DrivePath]
        try {
          val mediaPath = BookContainerHelper.containerToPath(media.container)
          // An empty result means preparation failed and already reported its error, so success
          // stays false.
          for (path <- prepareTransfert(mediaPath, media.name, tmpDirs, callback)) {
            // The device folder mirrors the book's parent relative to the local book folder.
            val relDir = CacheId.of(localManager.bookDir, mediaPath.parent).id
            val infoPath = localManager.getMediaInfoPath(media)
            val readPath = localManager.getReadingProgressPath(media)

            success = accessDevice(externalBookManager, callback) {
              // The overall result is only the main file's; the info and progress copies run after
              // it succeeds and their results are ignored.
              val success = doTransfert(externalBookManager, path, relDir, true, callback)
              if (success) {
                for (path <- infoPath if path.exists) {
                  val dir = CacheId.of(localManager.bookDir, path.parent).id
                  doTransfert(externalBookManager, path, dir, true, SilentTransfert)
                }
                for (path <- readPath) {
                  val dir = CacheId.of(localManager.bookDir, path.parent).id
                  doTransfert(externalBookManager, path, dir, true, SilentTransfert)
                }
              }
              success
            }
          }
        } catch { case t: Throwable => callback.onError(t.getMessage) } finally {
          callback.done(success)
        }
        for (tmpDir <- tmpDirs) {
          tmpDir.emptyDir
        }
      }
    }
  }
  
  // Folders and non-zip archives are repacked as .cbz; zip files are sent as they are
  private def prepareTransfert(mediaPath: FsPath, mediaName: String, tmpDirs: mutable.Buffer[DrivePath], callback: TransfertCallback): Option[DrivePath] = {
    // The extension test is case-insensitive: "Book.CBZ" is sent directly, "Book.rar" is repacked.
    if (mediaPath.isDir) prepareFolder(mediaPath, mediaName, tmpDirs, callback)
    else if (!mediaPath.name.toLowerCase.endsWith(".cbz") && !mediaPath.name.toLowerCase.endsWith(".zip")) prepareArchive(mediaPath, mediaName, tmpDirs, callback)
    else Some(prepareFile(mediaPath, tmpDirs))
  }

  private def prepareFolder(mediaPath: FsPath, mediaName: String, tmpDirs: mutable.Buffer[DrivePath], callback: TransfertCallback): Option[DrivePath] = {
    val zipDir = DrivePath.tmpDir("mtp-transfert-pack")
    val zip = zipDir.resolve(s"$mediaName.cbz")

    // A folder that is not a DrivePath is copied flat into zipDir/dir: only its direct files, with
    // subfolders skipped.
    val mediaDir = mediaPath match {
      case mediaPath: DrivePath => mediaPath
      case _ =>
        val dir = zipDir.resolve("dir")

        for (child <- mediaPath.childNodes if !child.isDir) {
          dir.resolve(child.name).write(child.readBytes)
        }
        dir
    }
    val success = Compress.compressZip(mediaDir.toFile, zip.toFile, false, BookManager.AllImages.extensions).apply()
    // On failure the pack folder is emptied at once and never added to tmpDirs.
    if (!success) {
      callback.onError(s"Error while transfering folder:\n$mediaPath")
      zipDir.emptyDir
      None
    } else {
      tmpDirs += zipDir
      Some(zip)
    }
  }

  private def prepareArchive(mediaPath: FsPath, mediaName: String, tmpDirs: mutable.Buffer[DrivePath], callback: TransfertCallback): Option[DrivePath] = {
    val extractDir = DrivePath.tmpDir("mtp-transfert-extract")

    ResourceUtil.autoClosable(Decompress.decompress(mediaPath)) { decompress =>
      // Every entry is accepted, but one whose path escapes extractDir, such as "../x.jpg", is not
      // written.
      decompress.inspect(_ => true, { (name, bytes) =>
        val file = extractDir.resolve(name)
        if (isWithin(extractDir, file)) {
          file.parent.mkDirs
          file.write(bytes)
        }
      })
    }

    val zipDir = DrivePath.tmpDir("mtp-transfert-pack")
    val zip = zipDir.resolve(s"$mediaName.cbz")
    val success = Compress.compressZip(extractDir.toFile, zip.toFile, true, BookManager.AllImages.extensions).apply()
    // The extracted files are removed right after packing, whether or not packing succeeded.
    extractDir.emptyDir

    if (!success) {
      callback.onError(s"Error while transfering archive:\n$mediaPath")
      zipDir.emptyDir
      None
    } else {
      tmpDirs += zipDir
      Some(zip)
    }
  }

  /**
   * Canonical paths resolve ".." and symlinks; Path.startsWith compares whole components, so
   * "/tmp/a/b" is inside "/tmp/a" but "/tmp/ab" and "/tmp/a" itself are not.
   */
  private def isWithin(dir: DrivePath, file: DrivePath): Boolean = {
    val base = dir.toFile.getCanonicalFile.toPath
    val target = file.toFile.getCanonicalFile.toPath
    target != base && target.startsWith(base)
  }

  private def prepareFile(mediaPath: FsPath, tmpDirs: mutable.Buffer[DrivePath]): DrivePath = {
    mediaPath match {
      // A DrivePath is sent in place and not added to tmpDirs, so the original file is never
      // emptied.
      case mediaPath: DrivePath => mediaPath
      case _ =>
        val extractDir = DrivePath.tmpDir("mtp-transfert-file")
        val file = extractDir.resolve(mediaPath.name)
        file.write(mediaPath.readBytes)
        tmpDirs += extractDir
        file
    }
  }

  /**
   * Creates the target folder under the device book folder if needed, optionally deletes a file of
   * the same name, then writes; each failure is reported to the callback and yields false.
   */
  private def doTransfert(deviceManager: ExternalBookManager, path: DrivePath, relDir: String, deleteOnExist: Boolean, callback: TransfertCallback): Boolean = {
    val parent = deviceManager.bookDir.resolve(relDir)

    if (!parent.exists && !parent.mkDirs) {
      callback.onError(s"Could not create parent folder on device:\n$parent")
      false
    } else {
      if (deleteOnExist) {
        val current = parent.resolve(path.name)
        if (current.exists) current.delete
      }
      val success = parent.write(path)
      if (!success) callback.onError("Fail to write file on device")
      success
    }
  }

  /**
   * func is by-name, so it runs only when the device book folder exists.
   */
  private def accessDevice(externalBookManager: ExternalBookManager, callback: TransfertCallback)(func: => Boolean): Boolean = {
    if (!externalBookManager.bookDir.exists) {
      callback.onError("Device not connected")
      false
    } else {
      externalBookManager.bookDir.access(func)
    }
  }
}

/**
 * start precedes the work, onError may fire any number of times, and done is called once in a
 * finally block with the overall outcome.
 */
trait TransfertCallback {
  def start: Unit
  def onError(error: String): Unit
  def done(success: Boolean): Unit
}
