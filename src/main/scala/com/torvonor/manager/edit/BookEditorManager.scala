/*
 * Rebuilds a book from an ordered page list: each page's bytes are written into a temporary
 * extract folder under a sequence name, that folder is packed into a .cbz, and the result replaces
 * the book's file or folder on disk. The callback hears beforeReplace just before the swap, or
 * onError if packing fails. The temporary folder is emptied either way, and the Boolean result
 * reports success.
 */
package com.torvonor.manager.edit

import java.nio.file.{Files, Paths}

import com.torvonor.manager.BookFile
import com.torvonor.manager.BookManager
import com.torvonor.reader.BookContainerHelper
import com.torvonor.reader.Page
import com.torvonor.util.async.Threading
import com.torvonor.util.compress.Compress
import com.torvonor.util.io.DrivePath
import com.torvonor.util.Extension

object BookEditorManager {

  val EditExecutor: Threading = BookManager.IoAsync

  def update(media: BookFile, pages: Seq[Page], callback: BookEditorCallback) = {
    // re-create book
    val tmpDir = DrivePath.tmpDir("book-edit")
    val extractDir = tmpDir.resolve("extract")
    for ((page, index) <- pages.zipWithIndex) {
      val element = page.ref
      val newName =
        // A page moved from its original position keeps that old position in brackets: media vol,
        // new index 1 and old index 4 give vol-002(5) plus the detected extension, while an
        // unmoved page gets just vol-002.
        if (index != page.index) {
          f"${media.name}%s-${index + 1}%03d(${page.index + 1}%d).${Extension.detectExt(element.name)}%s"
        } else {
          f"${media.name}%s-${index + 1}%03d.${Extension.detectExt(element.name)}%s"
        }
      val file = extractDir.resolve(newName)
      file.parent.mkDirs
      file.write(element.read)
    }

    // compress
    val zipDir = tmpDir.resolve("extract")
    val zip = zipDir.resolve(media.name + ".cbz")
    val success = Compress.compressZip(
      extractDir.toFile
      , zip.toFile
      , true
      , BookManager.AllImages.extensions
    )()

    if (success) {
      callback.beforeReplace

      // replace old with new
      val bookPath = BookContainerHelper.containerToPath(media.container)
      val mediaPathOld = bookPath.parent.resolve(bookPath.name + ".old")
      // An image folder is kept whole as .old, and the packed book takes its place as <name>.cbz.
      val mediaPath = if (!bookPath.isDir) bookPath else {
        Files.move(Paths.get(bookPath.path), Paths.get(mediaPathOld.path))
        bookPath.parent.resolve(zip.name)
      }
      // The first backup is kept: an existing .old is never overwritten, so repeated edits leave
      // the oldest copy in place.
      if (!mediaPathOld.exists) {
        mediaPathOld.write(mediaPath)
      }
      mediaPath.delete
      mediaPath.write(zip)

      tmpDir.emptyDir
      true
    } else {
      callback.onError(s"Error while updating archive:\n$media")
      tmpDir.emptyDir
      false
    }

  }

}

trait BookEditorCallback {
  def onError(error: String)
  def beforeReplace
}
