/*
 * Reads a zip archive from a file, opened once at construction with the CP437 charset for entry
 * names and held open until close. inspect walks every entry, skips directories and names the
 * entry callback rejects, and passes each remaining entry's full bytes to the data callback.
 */
package com.torvonor.util.compress

import java.io.File
import java.util.zip.{ZipEntry, ZipFile}

import com.ixledex.io.ByteInputStream
import com.torvonor.io.IoAccess

/**
 *
 * @param file zip file
 */
private final class ZipDecompress(file: File) extends Decompress {
    import scala.collection.JavaConversions.enumerationAsScalaIterator

    val resource = IoAccess.zipFile(file, ZipDecompress.ZipCharset)

    override def close(): Unit = resource.close()

    override def inspect(entryCallback: String => Boolean, dataCallback: (String, Array[Byte]) => Unit): Unit = {
        for (entry <- resource.entries(); if !entry.isDirectory && entryCallback(entry.getName)) dataCallback(entry.getName, extract(entry))
    }

    override def extract(entryName: String): Option[Array[Byte]] = {
        // The first entry with an exactly equal name is read, and no match gives None.
        for (entry <- resource.entries.find(_.getName == entryName)) yield extract(entry)
    }

    private def extract(entry: ZipEntry): Array[Byte] = {
        ByteInputStream.readFully(resource.getInputStream(entry))
    }
}

private object ZipDecompress {
    val ZipCharset = java.nio.charset.Charset.forName("CP437")
}
