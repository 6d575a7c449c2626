/*
 * Holds a book's pages as its container lists them, and tracks which page is current. The lazy
 * loadPages runs only on the first preloadStart call. For each listed element it adds a Page,
 * re-sorts the pages, updates the page loader and fires the discover callback. Moving to another
 * page also updates the loader, which takes its order from pagesByPriority.
 */
package com.torvonor.reader

import java.io.Closeable

import scala.collection._

import com.torvonor.manager.BookFile
import com.ixledex.io.log.Log
import com.ixledex.math.MathFunc
import com.torvonor.util.{ErrorUtil, Size}

final class BookReader(val media:BookFile) extends Closeable{

  val container= media.container
  def this(container:BookContainer) = this(new BookFile(container))

  @volatile private var _currentPage :Page = null
  @volatile private var _pages = immutable.IndexedSeq[Page]()
  @volatile private var _pageLoading :Boolean = false

  private[reader] val loader = new PageLoader(this)

  private var onPageDiscoverFunc: Option[(BookReader,Int)=>Unit] = None
  private var onInitFunc: Option[(BookReader)=>Unit] = None
  private var onPageChangeFunc:Option[(BookReader)=>Unit] = None

  lazy val loadPages:Boolean = {
    _pageLoading =true

    container.listElements{ element =>
      val page = new Page(this, element)
      // Re-sorting after every append keeps the pages in case-insensitive name order, whatever
      // order the elements arrive in.
      _pages= (_pages :+ page).sortBy(_.name.toLowerCase)
      val pageIndex = page.index
      loader.update
      onPageDiscoverFunc.foreach(_ (this,pageIndex))
    }
    _pageLoading = false
    onInitFunc.foreach(_(this))
    onInitFunc = null;
    true
  }

  def preloadStart(profile:BookLoader.Profile): Boolean = {
    loader start profile
    //We load all the resources sequentially waiting that all have been discovered
    return loadPages
  }

  def preloadStop(): Unit = {
    loader.stop
  }

  override def close(): Unit = {
    ErrorUtil.errorCatch(
      container close()
    )
  }

  def currentPage_= (page:Page):Unit ={
    if(_currentPage == page ){
      return
    }
    _currentPage = page
    onPageChanged
  }
  def currentPage : Page = {
    // With no page chosen yet, the first page is set through the setter, so the page-change
    // handling runs; an empty book leaves the current page null.
    if(_currentPage == null) currentPage = (pages lift 0 getOrElse null)
    _currentPage
  }

  private def checkPageIndex(index:Int): Int = MathFunc.clamp(index, 0, pages.length-1)

  private def onPageChanged:Unit={
    Log println s"Move to page $currentPage"
    loader.update

    onPageChangeFunc.foreach(_(this))
  }

  def onPageDiscover(func: (BookReader,Int) => Unit):Unit={
    onPageDiscoverFunc = Some(func)
  }
  def onInit(func: (BookReader) => Unit):Unit ={
    onInitFunc = Some(func)
  }

  def onPageChange(func: (BookReader) => Unit):Unit ={
    onPageChangeFunc = Some(func)
  }

  private[reader] def pagesByPriority :Iterator[Page]={
    // Pages after the current one come first; pages before it get a lower priority
    import Ordering.Implicits._
    _pages sortBy{ p  =>
      val delta = p.index - currentPage.index
      // Example with current page 5: page 6 gets key 1, page 4 gets 3 and page 3 gets 5.
      if(delta >= 0)delta else -delta*2+1
    } iterator
  }

  // --- GETTERS / SETTERS---

  def isPageLoading = _pageLoading

  def pages: Seq[Page] = _pages

  /**
   * Out-of-range indexes are clamped, so page(-3) returns the first page and a too-large index
   * returns the last.
   */
  def page(index:Int) = _pages(checkPageIndex(index))

  def numPages:Int = _pages.length

  def isEmpty: Boolean = _pages.isEmpty

  /**
   * Compares the last page with the current one; last throws when there are no pages.
   */
  def isAtEnd: Boolean = (_pages last) == currentPage

  def memoryUsage:Size ={
    import com.torvonor.util.Size._
    // Adds up each page's size, starting from zero octets.
    _pages.foldLeft(0 octet)(_ + _.sizeInBytes)
  }

  // --- PRINT ---

  override def toString(): String = container name
}
