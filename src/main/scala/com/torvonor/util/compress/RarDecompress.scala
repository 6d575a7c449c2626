/*
 * Reads RAR archives through junrar, either from a file or from a stream wrapped in a volume
 * manager.
 */
package com.torvonor.util.compress

import java.io._

import com.torvonor.util.compress.rar.InputStreamVolumeManager
import junrar.Archive
import junrar.rarfile.FileHeader

import scala.collection.JavaConversions._

private final class RarDecompress private (
    archive: Archive
) extends Decompress {
  def this(file: File) = this(new Archive(file))

  def this(is: InputStream) = this(new Archive(new InputStreamVolumeManager(is)))

  override def close(): Unit = archive.close()

  override def inspect(
      entryCallback: String ⇒ Boolean,
      dataCallback: (String, Array[Byte]) ⇒ Unit
  ): Unit = {
    // Directory headers are skipped, and an entry is extracted only if entryCallback accepts its
    // name.
    archive.getAsyncFileHeaders { entry: FileHeader ⇒
      val name = entry.getFileNameString
      if (!entry.isDirectory)
        if (entryCallback(name))
          dataCallback(name, extract(entry))
    }
  }

  override def extract(entryName: String): Option[Array[Byte]] =
    // Takes the first header with exactly that name, giving None when no header matches.
    archive.getFileHeaders.find(_.getFileNameString == entryName).map(extract(_))

  private def extract(entry: FileHeader): Array[Byte] = {
    // The whole entry is buffered in memory before it is returned.
    val baos = new ByteArrayOutputStream()
    archive.extractFile(entry, baos)
    baos.toByteArray
  }
}
