/*
 * Keeps the last-read book of each folder, newest first, and passes the list to registered
 * listeners whenever it changes. Construction starts an asynchronous scan of read-state files;
 * books found are registered oldest first, so later ones end up at the head.
 */
package com.torvonor.manager

import com.torvonor.book.BookId
import com.torvonor.util.async.Threading

import scala.concurrent.{ExecutionContext, Future}

final class LastRead(manager: BookManager) {
  type LastReadListener = Seq[BookFile] => Unit

  @volatile private var lastRead: List[BookFile] = Nil
  @volatile private var listeners: List[LastReadListener] = Nil

  private val initFuture: Future[Unit] = {
    implicit def ec: ExecutionContext = Threading.global

    // last book of each folder with a read state, oldest first
    val lastReadListFuture = Future {
      ReadStateHelper.findReadStateFiles(manager.cacheDir)
        .groupBy(_.parent)
        .mapValues(files => files.toList.sorted(BookId.BookOrderFromPath.reverse).iterator.next())
        .map(_._2).toList
        .sortBy(_.timestamp)
        .map(manager.cacheToMedia)
    }(Threading.toExecutionContext(BookManager.IoAsync))

    lastReadListFuture
      .flatMap(lastRead => Future.sequence(lastRead))
      .map { lastReadList =>
        lastReadList.foreach(_.foreach(register))
        notifyListener
      }
  }

  def init: Unit = {
    initFuture.value
  }

  private def register(book: BookFile): Unit = this.synchronized {
    val dir = book.parent.dir
    // Drops the folder's previous entry, so the list holds at most one book per folder.
    this.lastRead = book :: this.lastRead.filter(_.parent.dir != dir)
  }

  private def notifyListener: Unit = {
    for {
      l <- listeners
    } l(lastRead)
  }

  def collections: scala.collection.immutable.Seq[BookFile] = lastRead.toSeq

  def onReadOrReading(book: BookFile): Unit = {
    register(book)
    notifyListener
  }

  def onChanged(listener: LastReadListener): Unit = synchronized {
    if (!listeners.contains(listener))
      listeners = listener :: listeners
  }
}
