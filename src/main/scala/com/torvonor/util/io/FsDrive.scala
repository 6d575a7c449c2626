/*
 * Lists the filesystem roots as DrivePaths labelled for display: the root name cut at its first
 * separator, then the system type description in brackets, as in C: [description].
 */
package com.torvonor.util.io

import java.io._

import javax.swing.filechooser.FileSystemView

object FsDrive {
  private val systemView = FileSystemView.getFileSystemView

  def drives: Stream[FsPath] = {
    for (file <- File.listRoots.toStream;
         path = DrivePath.of(file);
         name = systemView.getSystemTypeDescription(file);
         drive = fsDriveLetter(path))
      yield path withDisplayName (s"$drive [$name]")
  }

  private def fsDriveLetter(path: DrivePath): String = {
    val s = path.name
    val index = s.indexOf(File.separator)
    if (index > 0) s.substring(0, index) else s
  }
}
