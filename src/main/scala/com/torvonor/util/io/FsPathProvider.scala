/*
 * create turns a string it handles into an FsPath, else None; roots lists top-level paths.
 */
package com.torvonor.util.io

import org.apache.commons.vfs2.FileSystemException

trait FsPathProvider {
  @throws[FileSystemException]
  def create(p: String): Option[FsPath]

  def roots: List[FsPath]
}
