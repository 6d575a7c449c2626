package com.torvonor.manager

import com.torvonor.reader.BookContainer
import com.torvonor.util.async.Threading
import com.torvonor.util.io.FsPath

import scala.concurrent.Future

/**
 * A book. Its neighbours are the books of its folder, in BookFolder order; equal books share one
 * container path.
 */
final class BookFile(val container: BookContainer) extends BookMedia {

  override def name: String = container.name

  def toPathInManager: FsPath = BookMedia.containerToPathInManager(container)

  def parent: BookFolder = BookFolder.of(toPathInManager.parent)

  /** The first unread book from this one on, this one included. */
  def findNextUnread(manager: BookManager): Future[Option[BookFile]] =
    inFolder(Option.empty[BookFile])((books, i) => books.drop(i).find(!manager.isRead(_)))

  def findNext: Future[Option[BookFile]] = inFolder(Option.empty[BookFile])((books, i) => books.lift(i + 1))

  def findPrev: Future[Option[BookFile]] = inFolder(Option.empty[BookFile])((books, i) => books.lift(i - 1))

  /** The books of the folder up to this one, included. */
  def findUntil: Future[Seq[BookFile]] = inFolder(Seq.empty[BookFile])((books, i) => books.take(i + 1))

  /** The books of the folder from this one on, included. */
  def findFrom: Future[Seq[BookFile]] = inFolder(Seq.empty[BookFile])((books, i) => books.drop(i))

  /** Applies func to the folder's books and the index of this one; notFound when it is not there. */
  private def inFolder[T](notFound: T)(func: (Seq[BookFile], Int) => T): Future[T] =
    parent.subMediaFiles.map { books =>
      val index = books.indexOf(this)
      if (index < 0) notFound else func(books, index)
    }(Threading.global)

  override def hashCode: Int = container.hashCode

  override def equals(other: Any): Boolean = other match {
    case that: BookFile => container == that.container
    case _ => false
  }

  override def toString: String = name
}
