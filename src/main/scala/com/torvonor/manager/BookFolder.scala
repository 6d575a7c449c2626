package com.torvonor.manager

import com.torvonor.book.BookId
import com.torvonor.reader.BookContainer
import com.torvonor.util.{Cache, Cached, Extension}
import com.torvonor.util.async.Threading
import com.torvonor.util.io.FsPath

import scala.concurrent.Future

/**
 * A folder of the library. Its listing is read once, in the background, until refresh.
 */
final class BookFolder private (val dir: FsPath) extends BookMedia {

  override def name: String = dir.name

  def parent: Option[BookFolder] = Option(dir.parent).map(BookFolder.of)

  /**
   * Books (archives and folders with images) and the other folders, in book order; names starting
   * with "." are left out.
   */
  private val listing = Cached(Future {
    dir.childNodes
      .filter(!_.name.startsWith(BookManager.IgnorePrefix))
      .sorted(BookId.BookOrderFromPath)
      .flatMap { p =>
        BookContainer.of(p).map(new BookFile(_)) orElse (if (p.isDir) Some(BookFolder.of(p)) else None)
      }
      .toList
  }(Threading.global))

  def subMedias: Future[scala.List[BookMedia]] = listing.get

  def subMediaFiles: Future[Seq[BookFile]] =
    subMedias.map(_.collect { case book: BookFile => book })(Threading.global)

  /** name is a book name as cache ids hold it: a file name without its extension. */
  def findFile(name: String): Future[Option[BookFile]] =
    subMediaFiles.map(_.find { book =>
      val p = book.toPathInManager
      (if (p.isDir) p.name else Extension.removeExt(p.name)) == name
    })(Threading.global)

  def refresh: Unit = {
    dir.refresh()
    listing.invalidate()
  }

  override def hashCode: Int = dir.hashCode

  override def equals(other: Any): Boolean = other match {
    case that: BookFolder => dir == that.dir
    case _ => false
  }

  override def toString: String = name
}

/** One BookFolder per folder, so its listing is shared. */
object BookFolder extends Cache[FsPath, BookFolder] {
  override protected[this] def keyToValue(dir: FsPath): BookFolder = new BookFolder(dir)
}
