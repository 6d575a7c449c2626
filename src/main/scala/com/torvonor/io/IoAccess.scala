/*
 * Groups the java.io and java.nio file, stream and zip helpers in one object; each method is a
 * single call or a small wrapper around one.
 */
package com.torvonor.io

import java.io._
import java.nio.charset.Charset
import java.nio.file.Files
import java.util.zip.{ZipFile, ZipInputStream}

import scala.collection.JavaConverters._

object IoAccess {
  def list(f: File): Iterator[File] = {
    val s = Files.list(f.toPath)
    // The entries are copied into a Vector before the stream is closed, so the returned iterator
    // can still be used afterwards.
    try s.iterator.asScala.map(_.toFile).toVector.iterator
    finally s.close()
  }
  def delete(f: File): Boolean = f.delete()
  def mkdirs(f: File): Boolean = f.mkdirs()
  def open(f: File): InputStream = new FileInputStream(f)
  def write(f: File): OutputStream = new FileOutputStream(f)
  /**
   * Any failure is ignored, for example on file systems without DOS attributes.
   */
  def hidden(f: File) = try {
    Files.setAttribute(f.toPath, "dos:hidden", true)
  } catch { case ign: Throwable => }

  def zipFile(f: File, charset: Charset) = new ZipFile(f, charset)
  def zipStream(is: InputStream, charset: Charset) = new ZipInputStream(is, charset)
}
