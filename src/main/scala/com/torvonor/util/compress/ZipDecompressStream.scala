/*
 * Reads a zip archive from any input stream, which is wrapped once in a RandomAccessInputStream.
 * Each inspect or extract call opens its own zip stream over a new view of that wrapper, reads the
 * entries in sequence and closes that zip stream when done.
 */
package com.torvonor.util.compress

import java.io.InputStream

import com.ixledex.io.{ByteInputStream, RandomAccessInputStream}
import com.torvonor.io.IoAccess
import com.torvonor.util.{Generator, ResourceUtil}

/**
 *
 * @param is data
 */
private final class ZipDecompressStream(is: InputStream) extends Decompress {
    private val ris = new RandomAccessInputStream(is)

    /**
     * Closes the stream given to the constructor, since each call has already closed its own zip
     * stream.
     */
    override def close(): Unit = is.close()

    override def inspect(entryCallback: String => Boolean, dataCallback: (String, Array[Byte]) => Unit): Unit = {
        ResourceUtil.autoClosable(IoAccess.zipStream(ris.view(), ZipDecompress.ZipCharset)) { zis =>
            for (entry <- Generator.onFunction(zis.getNextEntry); if !entry.isDirectory && entryCallback(entry.getName))
                dataCallback(entry.getName, ByteInputStream.readFully(zis))
        }
    }

    override def extract(entryName: String): Option[Array[Byte]] = {
        ResourceUtil.autoClosable(IoAccess.zipStream(ris.view(), ZipDecompress.ZipCharset)) { zis =>
            val entryOpt = Generator.onFunction(zis.getNextEntry).find(_.getName == entryName)
            for (entry <- entryOpt) yield ByteInputStream.readFully(zis)
        }
    }
}
