/*
 * An FsPath that can also be opened for reading as a stream.
 */
package com.torvonor.util.io

import java.io._

trait FsPathWithInputStream extends FsPath {
  def open(): InputStream
}
