/*
 * Matches file names against a comma-separated list of extensions and strips extensions from
 * names.
 */
package com.torvonor.util

import com.torvonor.util.io.FsPath

case class Extension(list: String) {
  val extensions: Array[String] = list.split(",")

  def is(p: FsPath): Boolean = is(p.name)

  def is(fileName: String): Boolean = extensions.contains(Extension.detectExt(fileName))

  override def toString: String = extensions.mkString(",")
}

object Extension {
  @inline implicit def toSeq(e: Extension): Seq[String] = e.extensions

  /**
   * Takes everything after the last dot and lowercases it, so a name without a dot comes back
   * whole: "README" yields "readme".
   */
  def detectExt(s: String): String = s.substring(s.lastIndexOf(".") + 1).toLowerCase()

  def removeExt(s: String): String = {
    val index = s lastIndexOf "."
    // Requiring an index above 0 keeps dot-files such as ".bashrc" intact.
    if (index > 0) {
      s.substring(0, index)
    } else {
      s
    }
  }

  def removeExt(string: String, exts: Seq[String]): String = {
    var s = string
    for (ext <- exts if s.endsWith("." + ext)) {
      s = s.substring(0, s.length - 1 - ext.length)
    }
    s
  }
}
