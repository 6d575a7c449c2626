package com.torvonor.util.compress

import java.io.{EOFException, File}
import java.lang.reflect.{Field, Method}

import org.apache.commons.compress.archivers.sevenz.{SevenZArchiveEntry, SevenZFile}

import scala.collection.JavaConverters._

/**
  * Wrapper class for `SevenZFile` that reads single entries by seeking to them.
  */
private final class SevenZipDecompress private(resource: SevenZipDecompress.SevenZFileHelper) extends Decompress {
  def this(file: File) = this(new SevenZipDecompress.SevenZFileHelper(file))

  override def close(): Unit = resource.close()

  override def inspect(entryCallback: String => Boolean, dataCallback: (String, Array[Byte]) => Unit): Unit = {
    for {
      entry <- resource.getEntries.asScala
      if !entry.isDirectory && entryCallback(entry.getName)
    }
      dataCallback(entry.getName, extract(entry))
  }

  override def extract(entryName: String): Option[Array[Byte]] = {
    resource.getEntries.asScala find (_.getName == entryName) map extract
  }

  override def extract(entryNames: Seq[String], onExtract: (String, Array[Byte]) => Unit): Unit = {
    for {
      entry <- resource.getEntries.asScala
      if entryNames.contains(entry.getName)
    }
      onExtract(entry.getName, extract(entry))
  }

  /**
   * Locked on the shared archive because seeking moves its single read position, so concurrent
   * extracts would interleave data.
   */
  private def extract(entry: SevenZArchiveEntry) = resource.synchronized {
    entry.setHasCrc(false) // disabling crc check
    resource.seekToEntry(entry)
    // The whole entry goes into one array, so entries over Int.MaxValue bytes fail here.
    require(entry.getSize <= Int.MaxValue)
    val out = new Array[Byte](entry.getSize.toInt)
    var offset = 0
    // A short or zero-length read just loops again; only a negative count means the data ended
    // before getSize bytes.
    while (offset < out.length) {
      val r = resource.read(out, offset, out.length - offset)
      if (r > 0) {
        offset += r
      } else if (r < 0) {
        throw new EOFException(s"Unexpected end of data for entry ${entry.getName}")
      }
    }
    out
  }
}

object SevenZipDecompress {
  // Seeks to an arbitrary entry through the private members of SevenZFile
  private final class SevenZFileHelper(file: File) extends SevenZFile(file) {
    /**
     * These reflective lookups run on construction and throw if SevenZFile lacks these private
     * members.
     */
    private val currentEntryIndexField: Field = classOf[SevenZFile].getDeclaredField("currentEntryIndex")
    private val buildDecodingStreamMethod: Method = classOf[SevenZFile].getDeclaredMethod("buildDecodingStream")

    currentEntryIndexField.setAccessible(true)
    buildDecodingStreamMethod.setAccessible(true)

    private val currentFolderIndexField: Field = classOf[SevenZFile].getDeclaredField("currentFolderIndex")
    currentFolderIndexField.setAccessible(true)
    // First entry whose data the open folder stream has not passed yet.
    private var next = 0

    /**
     * In a solid archive an entry is decoded after the earlier ones of its folder, so the entries
     * from the stream position (or, going back, from the start with the folder reopened) up to this
     * one are queued; the queued earlier ones are skipped when reading.
     */
    def seekToEntry(entry: SevenZArchiveEntry): Unit = {
      // The entry must come from this file's getEntries; any other entry gives index -1.
      val entries = getEntries.asInstanceOf[java.util.List[SevenZArchiveEntry]]
      val index = entries.indexOf(entry)
      val from = if (index >= next) next else { currentFolderIndexField.setInt(this, -1); 0 }
      for (i <- from to index if i == index || entries.get(i).hasStream) {
        currentEntryIndexField.setInt(this, i)
        // Must follow setting the index, since the decoding stream is built for the current entry.
        buildDecodingStreamMethod.invoke(this)
      }
      next = index + 1
    }
  }
}
