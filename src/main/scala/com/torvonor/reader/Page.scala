/*
 * Each page wraps one container element and loads its image lazily through the reader's loader,
 * held in a soft future that logs the result and can be cancelled to unload. Methods that peek
 * read the current result without asking for a load, while get and state go through getOrRequest,
 * and both map a missing result to EmptyData. PageData has three cases: loaded image, error and
 * empty. Thumbnails are scaled down to a fixed height.
 */
package com.torvonor.reader

import scala.concurrent.{Await, ExecutionContext, Future}
import com.ixledex.io.log.Log
import com.ixledex.texture.format.TextureByte
import com.ixledex.texture.{ITexture, TextureUtils}
import com.torvonor.util.Size._
import com.torvonor.util.async.{SoftFuture, Threading}
import com.torvonor.util.{Logger, Size}

import scala.concurrent.duration.Duration
import scala.math.Ordered

object LoadingState extends Enumeration {
  val NotLoaded, Loaded, Error = Value
}

/**
  * Represents a page of a manga (correspond to an image)
  * Do not instantiate this class
  **/
final class Page(reader: BookReader, val ref: ContainerElement) extends Ordered[Page] {
  val name: String = ref.name

  /**
   * Linear search through reader.pages, giving -1 when this page is not in the list.
   */
  def index: Int = reader.pages.indexOf(this)

  private val loader: SoftFuture[PageData] = SoftFuture.softFuture {

    val loader = reader.loader.loaderFuture(this, None)

    loader.onSuccess {
      case data: ImageData =>
        val ko = data.sizeInBytes.toKo
        Logger.log(s"Loaded $this ($ko)")
      // Any other result, such as EmptyData, throws inside this callback rather than at the
      // caller.
      case ErrorData =>
        Log println s"Error while loading $this"
      case _ =>
        throw new IllegalStateException
    }(Threading.global)

    loader
  }

  private def imagePeek: PageData = loader.get.getOrElse(EmptyData)

  private def imageRequest: PageData = loader.getOrRequest.getOrElse(EmptyData)

  /** Return the buffered image immediately if available
    * Requests the loading of the image if not loaded */
  def get: Option[ITexture] = imageRequest.image

  /**
   * Fails with a RuntimeException when the loaded data carries no image, as ErrorData does.
   */
  def getFuture(implicit executor: ExecutionContext): Future[ITexture] = loader flatMap { _.image match {
      case Some(image) => Future.successful(image)
      case None => Future.failed(new RuntimeException)
    }
  }

  /** Try to return the buffered image, will block until the image has been loaded */
  def getOrWaitLoad: Option[ITexture] = {
    // The awaited value is discarded; get then reads the completed result.
    Await.result(loader, Duration.Inf)
    get
  }

  def unload: Unit = {
    imagePeek match {
      case data: ImageData =>
        val ko = data.sizeInBytes.toKo
        Log println s"Unloading $this ($ko)"
      case _ =>
    }
    loader.cancel
  }

  /**
   * Peeks so it never starts a load, and ErrorData counts as loaded here.
   */
  def isNotLoaded: Boolean = imagePeek == EmptyData

  /**
   * Goes through imageRequest, so asking for the state can start a load and reports NotLoaded
   * until it finishes.
   */
  def state: LoadingState.Value = imageRequest match {
    case EmptyData => LoadingState.NotLoaded
    case ImageData(_) => LoadingState.Loaded
    case ErrorData => LoadingState.Error
  }

  def sizeInBytes: Size = imagePeek.sizeInBytes

  def getThumbnailAsync(implicit ec: ExecutionContext): Future[Option[ITexture]] = {

    val pageData = imagePeek

    // Data already present, including ErrorData, is reused; otherwise a separate loader call
    // builds the thumbnail without filling this page's future.
    if (pageData != EmptyData) {
      Future { pageData.image map createThumbnail }
    } else {
      reader.loader.loaderFuture(this, Some(createThumbnail _)) map { pageData =>
        pageData.image
      }
    }
  }

  private def createThumbnail(texture: ITexture): ITexture = {
    val maxH: Int = Page.ThumbnailHeight
    // Alpha is dropped, so a 4-channel texture yields a 3-channel thumbnail.
    val channels = if (texture.hasAlpha) texture.getNumChannels - 1 else texture.getNumChannels
    val texW: Float = texture.getWidth
    val texH = texture.getHeight
    // A 1000x2000 texture gives a ratio of 0.5 and a 128x256 thumbnail, while textures at most 256
    // high are returned unchanged.
    val ratio = texW / texture.getHeight
    if (texH <= maxH) texture
    else {
      val w: Int = (maxH * ratio).toInt
      TextureUtils.resize(new TextureByte(channels, w, maxH, 1), 0, 0, texture, 0, 0)
    }
  }

  override def toString(): String = name

  /**
   * Plain string order, so "10" sorts before "2".
   */
  override def compare(other: Page): Int = name compare other.name
}

/** Conversion from Page to ContainerElement */
private[reader] object Page {
  private val ThumbnailHeight: Int = 256

  @inline implicit def pageToContainerElement(page: Page): ContainerElement = page.ref
}

sealed private[reader] trait PageData {
  def image: Option[ITexture]
  def sizeInBytes: Size
}

private[reader] case class ImageData(img: ITexture) extends PageData {
  override def image: Some[ITexture] = Some(img)
  override def sizeInBytes: Size = img.getSizeInBytes(0).octet
}

private[reader] case object ErrorData extends PageData {
  override def image = None
  override def sizeInBytes: Size = 0.0f.octet
}

private[reader] case object EmptyData extends PageData {
  override def image = None
  override def sizeInBytes: Size = 0.0f.octet
}
