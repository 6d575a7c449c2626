/*
 * Builds a 7-Zip "a" command that adds the files with the given extensions under dir into dstFile
 * at level 9, and returns the function that executing it in dir yields.
 */
package com.torvonor.util.compress

import java.io.File

import com.torvonor.util.io.DrivePath._
import config.Config

private object SevenZipA {
  def compress(format: String, dir: File, dstFile: File, recursive: Boolean, extFilters: Array[String]): () => Boolean = {
    val extPrefix = s"${removeLastSeparator(dir.getAbsolutePath)}//*."
    val command = Command.builder(Config.SEVEN_ZIP_A_EXE.get, "a", s"-t$format", "-ssw", "-mx=9", dstFile.getAbsolutePath)
    command ++= extFilters.map(ext => s"$extPrefix$ext")
    if (recursive)
      command += "-r"
    command.build execute dir
  }
}
