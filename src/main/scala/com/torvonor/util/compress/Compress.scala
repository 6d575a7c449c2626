/*
 * Picks the archive format, "zip" or "7z", and passes the rest to SevenZipA.compress, returning
 * its deferred Boolean job unchanged.
 */
package com.torvonor.util.compress

import java.io.File

object Compress {

  def compressZip(dir: File, dstFile: File, recursive: Boolean, extFilters: Array[String]): () => Boolean =
    SevenZipA.compress("zip", dir, dstFile, recursive, extFilters)

  def compress7z(dir: File, dstFile: File, recursive: Boolean, extFilters: Array[String]): () => Boolean =
    SevenZipA.compress("7z", dir, dstFile, recursive, extFilters)

}
