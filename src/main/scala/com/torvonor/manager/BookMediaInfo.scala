/*
 * Computes and caches media info for each book: a page count and a lazily loaded cover thumbnail.
 * BookMediaInfoCache keeps one future per book in a concurrent map. BookMediaInfo.get runs on the
 * single io thread and either reads a valid info file or opens the book with BookReader to count
 * pages and build the thumbnail. The info file holds a version, the page count, the thumbnail's
 * size and channel count, and its raw bytes; once written, it takes the book's timestamp, which
 * later reads compare to detect a stale file.
 */
package com.torvonor.manager

import java.util.concurrent.ConcurrentHashMap

import com.torvonor.manager.BookManager._
import com.ixledex.io.ByteInputStream
import com.ixledex.io.ByteOutputStream
import com.ixledex.io.log.Log
import com.ixledex.opengl.GLc
import com.ixledex.texture.format.TextureByte
import com.ixledex.texture.ITexture
import com.ixledex.texture.TextureUtils
import com.torvonor.reader.BookReader
import com.torvonor.util._
import com.torvonor.util.async.SoftFuture
import com.torvonor.util.async.Threading
import com.torvonor.util.io.DrivePath
import com.torvonor.util.ResourceUtil

import scala.collection.convert.decorateAsScala.mapAsScalaConcurrentMapConverter
import scala.collection.concurrent
import scala.concurrent.ExecutionContext
import scala.concurrent.Future

class BookMediaInfoCache(thumbnailSize: Int) {
  /**
   * Holds one future per book, shared by every caller until clear empties the map; a failed future
   * stays stored as well.
   */
  private val cache: concurrent.Map[BookFile, Future[BookMediaInfo]] =
    new ConcurrentHashMap[BookFile, Future[BookMediaInfo]]().asScala

  def get(media: BookFile, cachePath: Option[DrivePath])
         (implicit ec: ExecutionContext): Future[BookMediaInfo] = {
    // The default is evaluated only when no future is stored for this book yet.
    cache.getOrElseUpdate(media, BookMediaInfo.get(media, cachePath, thumbnailSize))
  }
  def clear = cache.clear()
}

final class BookMediaInfo(val numPages: Int, val thumbnail: SoftFuture[ITexture])

private object BookMediaInfo {
  private[manager] val InfoSuffix = ".info"
  private val FileVersion = 1

  /** Get the media info of the corresponding media.
   *  @param cache if existing this file will be used
   *  @param size max width or height */
  def get(media: BookFile, cache: Option[DrivePath], size: Int)
         (implicit ec: ExecutionContext): Future[BookMediaInfo] = {
    // The lookup runs on IoAsync; the caller's ec is used only by the thumbnail future created
    // during extraction.
    Future {
      // A missing file, a stale timestamp or an unreadable file all fall through to extractInfo.
      cache
        .filter(_.exists)
        .filter(isValidTimestamp(media, _))
        .flatMap(read(_)) getOrElse {
        extractInfo(media, cache, size)
      }
    } (Threading toExecutionContext IoAsync)
  }

  private def isValidTimestamp(media: BookFile, cache: DrivePath): Boolean = {
    // On Android the check is skipped and any existing info file is accepted.
    if (GLc.android) return true

    // write gives the info file the book's timestamp, so equal values mean the file was made from
    // the current book.
    val valid = media.toPathInManager.timestamp == cache.timestamp
    if (!valid) {
      Log println s"Invalid timestamp for ${media.name}"
      // The stale file is removed, so the extraction that follows writes a fresh one.
      cache.delete
    }
    valid
  }

  private def extractInfo(media: BookFile, cache: Option[DrivePath], size: Int)(implicit ec: ExecutionContext): BookMediaInfo = {
    Logger.log(s"Extracting info: ${media.name}")

    val reader = new BookReader(media)
    // The reader is closed even if loading fails; the thumbnail later opens its own reader.
    val numPages = try {
      reader.loadPages
      reader.numPages
    } finally reader.close()

    // A book with zero pages gets a failed future instead of a thumbnail.
    val image = SoftFuture.softFuture {
      if (numPages <= 0) Future.failed(new IllegalArgumentException("No page found"))
      else Future {
        // Prefers the thumbnail stored in an existing info file, and only otherwise decodes the
        // cover page.
        if (cache.isDefined && cache.get.exists) readThumbnail(cache.get)
        else {
          Logger.log(s"Loading thumbnail: ${media.name}")
          loadThumbnail(media, size)
        }
      }
    }

    val mediaInfo = new BookMediaInfo(numPages, image)
    // Writing waits until the thumbnail has loaded, through onLoad in write.
    cache.foreach(write(media, mediaInfo, _))
    mediaInfo
  }

  private def loadThumbnail(media: BookFile, size: Int): ITexture = {
    ResourceUtil.autoClosable(new BookReader(media))(reader => {
      reader.loadPages
      // Page 0 is the cover; getOrWaitLoad waits for it, and thumbnail.get fails if it produced no
      // texture.
      val coverPage = reader.page(0)
      val thumbnail = coverPage.getOrWaitLoad
        .map(createThumbnail(_, size, media.name))

      thumbnail.get
    })
  }

  private def createThumbnail(texture: ITexture, size: Int, name: String): ITexture = {
    // The alpha channel is dropped, so an RGBA cover gives a 3-channel thumbnail; write requires a
    // texture without alpha.
    val channels = if (texture.hasAlpha) texture.getNumChannels - 1 else texture.getNumChannels
    val ratio = texture.getWidth.toFloat / texture.getHeight.toFloat
    // The longer side becomes size: with size 256, a 1000x1500 cover has a ratio of 0.667, giving
    // width (256*0.667).toInt = 170 and height 256, while a 1500x1000 cover gives width 256 and
    // height 170.
    val texture2 = if (ratio >= 1) {
      val h = (size / ratio).toInt
      TextureUtils.resize(new TextureByte(channels, size, h, 1), 0, 0, texture, 0, 0)
    }
    else {
      val w = (size * ratio).toInt
      TextureUtils.resize(new TextureByte(channels, w, size, 1), 0, 0, texture, 0, 0)
    }
    texture2
  }

  private def write(media: BookFile, info: BookMediaInfo, path: DrivePath): Unit = {
    info.thumbnail.onLoad(thumbnail => {
      // Only a single-depth, single-texture, single-level texture without alpha fits the file
      // layout; anything else fails inside the callback.
      require(thumbnail.getDepth == 1 && thumbnail.getNumTextures == 1 &&
        thumbnail.getNumLevels == 1 && !thumbnail.hasAlpha)

      path.parent.mkDirs
      ResourceUtil.autoClosable(new ByteOutputStream(path.openOut)) { os =>
        // Layout: version, page count, width, height, channel count and byte count as ints, then
        // the raw bytes; read and readThumbnail parse them in this order.
        os.writeInt(FileVersion)
        os.writeInt(info.numPages)
        os.writeInt(thumbnail.getWidth)
        os.writeInt(thumbnail.getHeight)
        os.writeInt(thumbnail.getNumChannels)

        val raw = thumbnail.getRaw
        os.writeInt(raw.length)
        os.writeBytes(raw, 0, raw.length)
      }
      // This is set after the stream is closed, so the write itself cannot replace the timestamp
      // that isValidTimestamp compares.
      path.timestamp(media.toPathInManager.timestamp)
    }) (Threading toExecutionContext IoAsync)
  }

  private def read(path: DrivePath): Option[BookMediaInfo] = {
    ErrorUtil.tryOption {
      ResourceUtil.autoClosable(new ByteInputStream(path.open, false))(is => {
        val version = is.readInt()
        // A mismatch throws, tryOption turns it into None, and get then extracts again.
        require(version == FileVersion)

        val numPages = is.readInt()
        // Only the header is read now; the thumbnail is read again from the same file later, on
        // the io thread.
        new BookMediaInfo(numPages, SoftFuture.softFuture(Future {
          readThumbnail(path)
        } (Threading toExecutionContext IoAsync)))
      })
    }
  }

  private def readThumbnail(path: DrivePath): ITexture = {
    ResourceUtil.autoClosable(new ByteInputStream(path.open, false))(is => {
      val version = is.readInt()
      require(version == FileVersion)

      // The page count is read and discarded to reach the thumbnail fields.
      is.readInt() // numPages
      val width = is.readInt()
      val height = is.readInt()
      val numChannels = is.readInt()
      val numBytes = is.readInt()
      val raw = new Array[Byte](numBytes)
      is.readBytes(raw, 0, numBytes)
      new TextureByte(numChannels, width, height, 1, raw)
    })
  }
}
