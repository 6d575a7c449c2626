/*
 * Holds the extension sets for comic archives and images, and strips archive or image extensions
 * from file names by checking each listed extension in turn.
 */
package config

import com.torvonor.util.Extension

object BookExtension {

  val BOOKS = Extension("cbz,cbr,cb7")

  val ZIP = Extension("zip,cbz")
  val RAR = Extension("rar,cbr")
  val SEVEN_ZIP = Extension("7z,cb7")

  val IMAGES = Extension("jpg,jpeg,png")

  val JPG = Extension("jpg")
  val PNG = Extension("png")
  val JPG_JPEG = Extension("jpg,jpeg")
  val PNG_JPG = Extension("png,jpg")

  /**
   * Lets an Extension be passed wherever a Seq[String] is expected.
   */
  @inline implicit def toSeq(e: Extension): Seq[String] = e.extensions

  def removeArchiveExt(s: String): String = removeExt(s, ZIP.extensions ++ RAR.extensions ++ SEVEN_ZIP.extensions)

  def removeImageExt(s: String): String = removeExt(s, IMAGES.extensions)

  // Strips every listed extension that the string ends with, in the order given
  private def removeExt(string: String, exts: Array[String]): String = {
    var s = string
    for (ext <- exts if s.endsWith("." + ext)) {
      // The extra one removes the dot. With exts zip then cbz, a.cbz.zip becomes a.cbz and then a,
      // but a.zip.cbz loses only .cbz.
      s = s.substring(0, s.length - 1 - ext.length)
    }
    s
  }
}
