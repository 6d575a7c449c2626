/*
 * Keeps an editable copy of a book's page list and mirrors every move or deletion onto the panel's
 * child widget at the same index, so list position and widget position stay aligned. After each
 * change, each child widget's pageIndex is rewritten to its current position, which requires every
 * child to be a PageWidget. The editing flag is only stored and reported.
 */
package com.torvonor.viewer.reader

import com.ixledex.ui.widget.Panel
import com.torvonor.reader.Page

import scala.collection.mutable.ArrayBuffer

/**
  * Tracks edits (moves and deletions) of a book's pages and keeps the page widgets of the given panel in sync.
  */
final class BookEditContext(pageList: Seq[Page], widget: Panel) {
  private var pages_ : ArrayBuffer[Page] = ArrayBuffer(pageList: _*)
  private var editing: Boolean = false

  def pages: Seq[Page] = pages_

  def numPages: Int = pages_.size

  def isEditing: Boolean = editing

  def edit(edit: Boolean): Unit = editing = edit

  def indexOf(page: Page): Int = pages.indexOf(page)

  /**
   * The page is removed before it is reinserted, so toIndex counts positions in the list without
   * the page; the widget is moved the same way so both orders match.
   */
  def move(page: Page, toIndex: Int): Unit = {
    val fromIndex = indexOf(page)
    pages_.remove(fromIndex)
    pages_.insert(toIndex, page)

    val toInsert = widget.getWidget(fromIndex)
    widget.remove(toInsert)
    widget.insert(toInsert, toIndex)

    refreshIndices
  }

  def delete(page: Page): Unit = {
    val pageIndex = indexOf(page)
    pages_.remove(pageIndex)
    widget.remove(widget.getWidget(pageIndex))

    refreshIndices
  }

  private def refreshIndices: Unit = {
    for (i <- 0 until widget.getNumWidgets) {
      val w = widget.getWidget(i).asInstanceOf[PageWidget]
      w.pageIndex = i
    }
  }
}
