/*
 * Reads zip, rar and 7z archives with the native 7-Zip-JBinding library, from a file or any
 * InputStream, and gives each entry's contents as a whole byte array. The archive is opened once,
 * when the object is built. Extraction passes an array of item indices to IInArchive.extract
 * together with an ExtractCallback. Its getStream gives one ExtractItem buffer per extracted
 * entry, and its setOperationResult hands the buffer on only when the result is OK.
 */
package com.torvonor.util.compress

import java.io.{ByteArrayOutputStream, File, InputStream, RandomAccessFile}

import com.torvonor.util.ErrorUtil._
import com.torvonor.util.compress.sevenzip.RandomAccessInStream
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream
import net.sf.sevenzipjbinding.{ArchiveFormat, ExtractAskMode, ExtractOperationResult, IArchiveExtractCallback, IInArchive, IInStream, ISequentialOutStream, PropID, SevenZip}

/**
  * Decompression through the native 7-Zip-JBinding library.
  */
private final class SevenZipDecompressNatif private(is: IInStream, format: ArchiveFormat) extends Decompress {
  private def this(file: File, format: ArchiveFormat) = this(new RandomAccessFileInStream(new RandomAccessFile(file, "r")), format)

  private def this(is: InputStream, format: ArchiveFormat) = this(new RandomAccessInStream(is), format)

  /**
   * If opening fails, close still releases the input stream before the error is rethrown; resource
   * is still null at that point, which is why close checks it.
   */
  val resource: IInArchive = try {
    SevenZip.openInArchive(format, is)
  } catch {
    case t: Throwable => close(); throw t
  }

  override def close(): Unit = {
    try {
      if (resource != null) resource.close()
    } finally is.close()
  }

  override def inspect(entryCallback: String => Boolean, dataCallback: (String, Array[Byte]) => Unit): Unit = {
    for {
      index <- 0 until resource.getNumberOfItems
      name = nameOfEntry(index)
      if !entryIsFolder(index) && entryCallback(name)
    }
      // An entry whose extraction did not end OK leaves a null result and is skipped.
      Option(extract(index)).foreach(bytes => dataCallback(name, bytes))
  }

  override def extract(entryName: String): Option[Array[Byte]] = {
    (0 until resource.getNumberOfItems).find(nameOfEntry(_) == entryName).flatMap(index => Option(extract(index)))
  }

  /**
   * The callback sets res only on an OK result, so any other outcome returns null.
   */
  private def extract(entryIndex: Int) = {
    val toExtract = Array(entryIndex)
    var res: Array[Byte] = null
    val callback = new ExtractCallback((name, bytes) => res = bytes)
    resource.extract(toExtract, false, callback)
    res
  }

  /**
   * Every item whose path is in entryNames is extracted in a single native call; items that do not
   * end OK never reach onExtract.
   */
  override def extract(entryNames: Seq[String], onExtract: (String, Array[Byte]) => Unit): Unit = {
    val toExtract = (
      for {
        index <- 0 until resource.getNumberOfItems
        if entryNames contains nameOfEntry(index)
      } yield index
      ).toArray
    val callback = new ExtractCallback(onExtract)
    resource.extract(toExtract, false, callback)
  }

  private[compress] def nameOfEntry(index: Int) = resource.getProperty(index, PropID.PATH).asInstanceOf[String]

  private[compress] def entryIsFolder(index: Int) = resource.getProperty(index, PropID.IS_FOLDER).asInstanceOf[Boolean]

  private final class ExtractCallback(onExtract: (String, Array[Byte]) => Unit) extends IArchiveExtractCallback {
    var curItem: ExtractItem = _

    override def getStream(index: Int, extractAskMode: ExtractAskMode): ISequentialOutStream = {
      // Test and skip modes get no stream, so nothing is buffered for them.
      if (extractAskMode != ExtractAskMode.EXTRACT) null
      else {
        val name = nameOfEntry(index)
        // Entries are buffered one at a time: setOperationResult must have cleared the previous
        // item.
        require(curItem == null)
        curItem = new ExtractItem(name)
        curItem
      }
    }

    override def setOperationResult(extractOperationResult: ExtractOperationResult): Unit = {
      if (extractOperationResult == ExtractOperationResult.OK && curItem != null) {
        onExtract(curItem.name, curItem.bytes.toByteArray)
      }
      // The item is cleared on every result, OK or not, so the next getStream passes its require.
      curItem = null
    }

    override def prepareOperation(extractAskMode: ExtractAskMode): Unit = {}

    override def setCompleted(completeValue: Long): Unit = {}

    override def setTotal(total: Long): Unit = {}
  }

  private final class ExtractItem(val name: String) extends ISequentialOutStream {
    val bytes = new ByteArrayOutputStream

    override def write(data: Array[Byte]): Int = {
      bytes.write(data, 0, data.length)
      // Reporting every byte as consumed means the whole chunk counts as written.
      data.length // Return amount of consumed data
    }
  }

}

private object SevenZipDecompressNatif {
  /**
   * Any exception while loading counts as unavailable; lazy, so the native library is loaded at
   * the first query only.
   */
  lazy val isAvailable: Boolean = tryOption {
    SevenZip.initSevenZipFromPlatformJAR()
    SevenZip.isInitializedSuccessfully
  } getOrElse false

  /**
   * Only these three names are mapped; any other format string throws a MatchError.
   */
  private def toFormat(format: String) = format match {
    case "zip" => ArchiveFormat.ZIP
    case "rar" => ArchiveFormat.RAR
    case "7z" => ArchiveFormat.SEVEN_ZIP
  }

  def of(file: File, format: String): Decompress = new SevenZipDecompressNatif(file, toFormat(format))

  def of(is: InputStream, format: String): Decompress = new SevenZipDecompressNatif(is, toFormat(format))
}
