package com.torvonor.manager

import com.torvonor.reader.{BookContainer, BookContainerHelper}
import com.torvonor.util.io.FsPath

/**
 * An entry of the library: a book (BookFile) or a folder of entries (BookFolder).
 */
trait BookMedia {
  def name: String
}

object BookMedia {
  /** The archive or the image folder of the book. */
  def containerToPathInManager(container: BookContainer): FsPath = BookContainerHelper.containerToPath(container)

  def mediaToContainer(book: BookFile): BookContainer = book.container
}
