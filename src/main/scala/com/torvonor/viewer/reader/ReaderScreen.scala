/*
 * Shows an open book page by page. It resumes at the saved read position and keeps the selected
 * page, window title, page textures and stored reading progress in step. ReaderScreen owns the
 * book and its textures, ReaderUi binds the widgets read from a JSON layout and runs the
 * thumbnail/edit panel, and ReaderAction turns user input into scrolling, page changes, config
 * changes and book edits. A page change does not move the view directly: selectPage stores a
 * SyncView, and the next update call hands it to the reading pages with the GL context. closeBook
 * resets the shared book state before another book is opened.
 */
package com.torvonor.viewer.reader

import com.torvonor.manager.edit.{BookEditorCallback, BookEditorManager}
import com.torvonor.manager.{BookFile, ReadAt, ReadAtEnd, ReadAtStart}
import com.torvonor.reader.{BookReader, Page}
import com.torvonor.util.async.{Blocker, Threading}
import com.torvonor.viewer.reader.ReaderAction.{ZoomDefault, ZoomIncrement, ZoomMax, ZoomMin}
import com.torvonor.viewer.reader.ViewMode.FullSize
import com.torvonor.viewer.ui.{GLAsync, ImageManager, UIAsync}
import com.torvonor.viewer.{TorvoNorView, DialogScreen, IScreen, IScreenUi, ScreenManager, ScreenUi, Text}
import com.ixledex.math.MathFunc
import com.ixledex.opengl.{IGL, IGLApi}
import com.ixledex.scene.SceneView
import com.ixledex.texture.{TextureList, TextureLoader, TextureParam}
import com.ixledex.ui.anim.Fader
import com.ixledex.ui.widget.bind.BindToName
import com.ixledex.ui.widget._
import com.ixledex.math.Point

/** Action run once the view has been synchronized with the current page. */
class SyncView(val action : () => Unit)
/**
 * An action that does nothing, for when the view position only has to be synchronized again.
 */
object SyncView {
  def apply(): SyncView = new SyncView(() => {}) }

/**
 * Holds the texture parameters given as the default to the screen's page TextureList.
 */
object ReaderScreen {
  // GL_LINEAR_MIPMAP_LINEAR, GL_LINEAR, GL_CLAMP_TO_EDGE
  val TextureQuality = new TextureParam().setMipmap(true).setMinFilter(9987).setMagFilter(9729).setWrapS(33071).setWrapT(33071)
}

/**
 * Reading screen of a book.
 * The pages are displayed by the [[ReaderWidget]].
 */
final class ReaderScreen(override val screenManager: ScreenManager) extends IScreen {
  private[reader] val manager = screenManager.torvoNor.manager
  private[reader] val images = new ImageManager(screenManager.ui)
  private[reader] val action = new ReaderAction(this)
  private[reader] val controller = new ReaderController(this)
  private[reader] val readerUi = new ReaderUi(this)
  private[reader] val statistics = new ReadingStatistics()
  override val screenUi: IScreenUi = readerUi

  /**
   * Both stay null while no book is open, and closeBook resets them; most methods below
   * dereference book without checking, so they need an open book.
   */
  private[reader] var bookMedia : BookFile = _
  private[reader] var book : BookReader = _

  /**
   * Pending view synchronization; update consumes it and clears it on the next frame.
   */
  private[reader] var syncView : Option[SyncView] = Option.empty
  /**
   * Lazy, so the error image is only requested from the assets on first use.
   */
  private[reader] lazy val errorTex = staticTexture("/com/torvonor/viewer/ui/error.png")

  private val pages = new TextureList(new TextureLoader()).setDefaultTextureParam(ReaderScreen.TextureQuality)
  private val readingPages = new ReadingPages(pages, onExternalPageChange)

  /**
   * Accepts indices from 0 until numPages and returns false for anything else without touching the
   * book; with 10 pages, 10 is rejected.
   */
  private def onExternalPageChange(page : Int): Boolean = {
    if (page < 0 || page >= book.numPages) {
      false
    } else {
      book.currentPage = book.page(page)
      syncTitle
      true
    }
  }

  /**
   * Fields are set at once, but the saved read state is awaited on the UI loader thread, so page
   * callbacks run after this method returns.
   */
  def openBook(media : BookFile) : Unit = {
    closeBook
    val book = new BookReader(media)
    bookMedia = media
    this.book = book
    statistics.onOpen(media)

    UIAsync.UiLoader.submit {
      // ReadAtEnd becomes -1, which onInit turns into the last page once the page count is known.
      val resumePage = manager.getReadState(book.media).getOrWait.get match {
        case ReadAtEnd => -1
        case ReadAt(page) => page
        case ReadAtStart => 0
      }
      // Pages are discovered one by one, so the resume page is selected once it exists: with
      // resumePage 5, indices 0 to 4 only refresh the title (numPages is still at most 5), index 5
      // selects page 5, and index 6 and later only refresh the title.
      book.onPageDiscover{(_, index) =>
        if (index > resumePage || book.numPages <= resumePage) {
          syncTitle
        } else {
          selectPage(resumePage)
          // the first selected page can take time to be loaded,
          // so the view position is synchronized again on the next update
          syncView = Some(SyncView())
        }
      }
      // An empty book shows a message and leaves the screen once it is dismissed.
      book.onInit{_ =>
        if (book.isEmpty) {
          ScreenUi.message(Text.EmptyBook.get(book), screenManager)(exit)
        } else {
          if (resumePage < 0) {
            selectPage(book.numPages - 1)
          }
          syncTitle
        }
      }
      // Both callbacks are registered before preloading starts.
      book.preloadStart(screenManager.torvoNor.bookLoaderProfile)
    }
  }

  /**
   * Progress is saved before book.close because syncReadingProgress reads the book's current page;
   * texture unloading is deferred to the GL thread.
   */
  def closeBook : Unit = {
    if (book != null) {
      // close resources
      book.preloadStop()
      syncReadingProgress
      book.close()
      book = null
      bookMedia = null

      syncView = None
      statistics.onClose

      readerUi.hideThumbnail
      setTitle(None)
      GLAsync.runInGLThread{(glApi : IGLApi) =>
        val gl = glApi.getGL()
        pages.unloadAll(gl)
        readingPages.unload(gl)
      }
    }
  }

  /**
   * The parent folder is read first because closeBook sets book to null.
   */
  def exit : Unit = {
    val dir = book.media.parent
    closeBook
    screenManager.browseFolder(dir)
  }

  // A book on its first page that is not at the end keeps the stored state, and the new state is
  // written only if it compares greater than the stored one, so reading back to an earlier page
  // does not lower the recorded progress.
  private [viewer] def syncReadingProgress: Any = {
    if (book.numPages > 0) {
      val prevReadState = manager.getReadState(book.media).getOrWait.get
      val readState = if (book.isAtEnd) {
        ReadAtEnd
      } else if (book.currentPage.index > 0) {
        ReadAt(book.currentPage.index)
      } else {
        prevReadState
      }
      if (readState > prevReadState) {
        manager.setReadState(book.media, readState)
      }
    }
  }

  /**
   * A move of more than one page is a jump: 3 to 7 jumps, 3 to 4 moves.
   */
  private[viewer] def selectPage(p : Int) : Unit = {
    val prev = book.currentPage.index
    val jump = MathFunc.abs(p - prev) > 1
    val moveToPrev = p < prev
    book.currentPage = book.page(p)

    // an unchanged page past the last one means the end of the book
    if (book.currentPage.index != prev || readingPages.isEmpty) {
      syncView = Some(new SyncView(() => action.moveOrJump(jump, moveToPrev)))
      syncTitle
    } else if (p == book.numPages) {
      action.bookEnd
    }
  }

  /**
   * The shown number is 1-based and an index of -1 shows as 1; e.g. "Book @ 3 / 10+" while pages
   * are still loading, "Book @ 3 / 10" otherwise, and "Book @ 10 (…)" with Text.End on the last
   * page.
   */
  private[viewer] def syncTitle : Unit = {
    val p = MathFunc.max(book.currentPage.index, 0) + 1
    val last = book.numPages
    val end = Text.End
    val title = if (book.isPageLoading) {
      s"$book @ $p / $last+"
    } else if (p != last) {
      s"$book @ $p / $last"
    } else {
      s"$book @ $p ($end)"
    }

    setTitle(Some(title))
  }

  /**
   * None clears the screen manager's title and leaves the label empty.
   */
  private[viewer] def setTitle(title: Option[String]): Unit = {
    screenManager.updateTitle(title)
    readerUi.title.setText(title.getOrElse(""))
  }

  /**
   * Runs each frame with the GL context; pending texture loads are handed to the GL loader thread.
   */
  override def update(glApi: IGLApi, sceneView: SceneView): Unit = {
    if (screenManager.ui.getFocus() == null) {
      screenManager.ui.setFocus(readerUi.page)
    }

    val gl : IGL = glApi.getGL()
    images.unloadUnreferenced(gl)
    if (pages.hasPendingLoading()) {
      GLAsync.runInGLLoaderThread(gl)(pages.load(_))
    }
    // syncView is cleared before setPage, so a SyncView stored during setPage is kept for the next
    // frame.
    syncView.foreach{sv =>
      syncView = None
      readingPages.setPage(gl, this, book.currentPage.index, sv.action)
    }
    readingPages.update(gl, this)
  }

  override def isMenuBarVisible: Boolean = {
    // menu should be visible when loading
    !readerUi.isLoaded || readerUi.menuBar.isVisible()
  }

  /** The reader can be considered loaded when the book structure is loaded. */
  override def isLoaded: Boolean = readerUi.isLoaded && book != null

  /** The data/textures are considered loaded when images are displayed. */
  override def isDataLoaded: Boolean = !readingPages.isLoading

  override def onVisible: Unit = {}

  override def onHide(gl: IGL): Unit = {}

  /**
   * Releases the book, the reading pages, the UI, all page textures and every image held by the
   * image manager.
   */
  override def destroy(gl: IGL): Unit = {
    closeBook
    readingPages.unload(gl)
    readerUi.destroy(gl)
    pages.unloadAll(gl)
    images.unreferenceAll
    images.unloadUnreferenced(gl)
  }

  /**
   * The texture is read asynchronously and the wrapper is returned at once, so it may not hold
   * image data yet.
   */
  private def staticTexture(name : String) = {
    val tex = screenManager.ui.getAssets().textures.get(name)
    screenManager.ui.getAssets().readTextureAsync(tex, null)
    new SimpleTexture(tex)
  }
}

/**
 * The screen's widgets, created by reading the layout in the constructor; isLoaded stays false
 * until the layout callback has set uiPanel.
 */
final private class ReaderUi(screen : ReaderScreen) extends IScreenUi {
  var uiPanel : Panel = _
  /**
   * Each thumbnail widget also gets a popup tied to its page.
   */
  private val thumbnailElements = new ThumbnailListElements(screen.action, screen.images) {
    override def createWidgetFromElement(list: List[Page], index: Int, page: Page) = {
      val w = super.createWidgetFromElement(list, index, page)
      ThumbnailPopup.register(w, screen, page)
      w
    }
  }
  val menuBarAnimator = new Fader(0, 500)

  /**
   * Filled by bindTo in init from the widget names in the layout; null before that.
   */
  @BindToName("reader-page") var page : ReaderWidget = _
  @BindToName("reader-menubar") var menuBar : Panel = _
  @BindToName("reader-menu") private var menu : Menu = _
  @BindToName("reader-title") var title : Label = _
  @BindToName("reader-thumbnailPanel") private var thumbnailPanel : Panel = _
  @BindToName("reader-thumbnailScroll") private var thumbnailScroll : ScrollPane = _
  @BindToName("reader-thumbnail") private var thumbnailList : List[Page] = _
  @BindToName("reader-thumbnailClose") private var thumbnailHide : Label = _
  @BindToName("reader-editSave") private var editSave : Label = _
  @BindToName("reader-popup") private var popup : ReaderPopup = _

  override def contents: Panel = uiPanel

  /**
   * Controller registration waits for the layout because it needs the bound page widget.
   */
  def loadUi: Unit = {
    screen.screenManager.readUi[Panel]("/com/torvonor/viewer/reader/reader.ui.json") { (widget : Panel) =>
      init(widget)
      screen.controller.register(page)
    }
  }

  /**
   * bindTo must run first, since every step below uses the bound fields.
   */
  private def init(widget : Panel): Unit = {
    widget.bindTo(this)
    menuBar.setVisible(false)
    menuBar.addAnimator(menuBarAnimator)
    menu.addActionListener(_ => showPopupFromMenu)
    page.setFocusable(true)
    screen.config.addPropertyChange(page)

    thumbnailPanel.setVisible(false)
    thumbnailList.setElementWidget(thumbnailElements)
    thumbnailHide.addActionListener(_ => hideThumbnail)

    editSave.setTextObject(Text.EditSave)
    editSave.setVisible(false)
    editSave.addActionListener(_ => saveEdit)

    popup.init(screen)
    uiPanel = widget
    hideThumbnail
    menu.setMenuPopup(popup)
  }

  private def showPopupFromMenu: Boolean = {
    popup.showPopup(screen.screenManager.ui, menu.getLocationOnScreen(new Point()))
  }

  /**
   * A new BookEditContext is made on each call and shared through the action object, which uses it
   * for editing and saving.
   */
  def showThumbnail(pages : Seq[Page]): Unit = {
    val bookEditContext = new BookEditContext(pages, thumbnailList)
    screen.action.bookEditContext = bookEditContext
    thumbnailElements.images.unreferenceAll
    thumbnailList.setElements(bookEditContext.pages.toArray: _*)
    thumbnailScroll.setHorizontalScrollPercent(0)
    thumbnailPanel.setVisible(true)
    thumbnailHide.setVisible(true)
  }

  /**
   * Clearing the edit context makes isBookEditing false; the list is emptied and its thumbnail
   * images released.
   */
  def hideThumbnail: Unit = {
    screen.action.bookEditContext = null
    editSave.setVisible(false)
    thumbnailPanel.setVisible(false)
    thumbnailHide.setVisible(false)
    thumbnailList.setElements(new Array[Page](0): _*)
    thumbnailElements.images.unreferenceAll
  }

  private[reader] def onEditStart: Unit = {
    editSave.setVisible(true)
  }

  /**
   * The pages are read before hideThumbnail sets the edit context to null.
   */
  private[reader] def saveEdit: Unit = {
    val pages = screen.action.bookEditContext.pages
    hideThumbnail
    screen.action.saveEdit(pages)
  }

  def isThumbnailVisible: Boolean = thumbnailPanel.isVisible()

  override def isLoaded: Boolean = contents != null

  override def destroy(gl: IGL): Unit = {
    hideThumbnail
  }

  // constructor
  loadUi
}

// GUI-> Action functions
final private[reader] class ReaderAction(screen : ReaderScreen) {
  /**
   * Null whenever the thumbnail panel is hidden.
   */
  private[reader] var bookEditContext : BookEditContext = _

  // user request move
  def moveOrJump(jump : Boolean, toPrev : Boolean) : Unit = {
    // A jump backwards shows the top of the page and a jump forwards the bottom; a single step
    // backwards shows the bottom so reading goes on from the end of the previous page.
    if (jump) {
      if (toPrev) {
        readerUi.page.moveToTop
      } else {
        readerUi.page.moveToBottom
      }
    } else /* move */ {
      if (toPrev) {
        readerUi.page.moveToBottom
      } else {
        readerUi.page.moveToTop
      }
    }
  }

  def move(dx : Int, dy : Int) : Unit = {
    readerUi.page.move(dx, dy)
  }

  /**
   * The sign of dir gives the direction; the page changes only when the widget cannot scroll
   * further and is at the matching edge.
   */
  def read(dir : Int, verticalDir : Boolean = false):Unit = {
    if (dir >= 0) {
      if (!readerUi.page.scroll(dir, verticalDir) && readerUi.page.atEnd) {
        // On the last page this asks for index numPages, which selectPage treats as the end of the
        // book.
        screen.selectPage(book.currentPage.index + 1)
      }
    } else {
      if (!readerUi.page.scroll(dir, verticalDir) && readerUi.page.atStart) {
        screen.selectPage(book.currentPage.index - 1)
      }
    }
  }

  def readPage(page : Int): Unit = screen.selectPage(page)

  def open(book: BookFile): Unit = screen.openBook(book)

  def bookEnd: Unit = {
    screen.syncReadingProgress
    screen.screenManager.bookEnd(screen.bookMedia)
  }

  def exit: Unit = screen.exit

  /**
   * Any mode other than FullSize sets zoom back to ZoomDefault, and zoom_= does not switch the
   * mode again for that value.
   */
  def readMode_=(mode : ViewMode.Value): Unit = {
    screen.config.setEnum(TorvoNorView.PropertyReaderMode, mode)
    if (mode != FullSize) {
      // resets the zoom value too
      zoom = ZoomDefault
    }
  }

  def readMode: ViewMode.Value = screen.config.getEnum[ViewMode.Value](TorvoNorView.PropertyReaderMode, ViewMode.values)

  /**
   * Cycles through ViewMode values in order, wrapping from the last back to the first.
   */
  def changeReadMode: Unit = {
    val id = (readerUi.page.state.viewMode.id + 1) % ViewMode.values.size
    readMode = ViewMode.values.toList(id)
  }

  /**
   * Flips the fade direction and restarts it, so each call fades the menu bar the other way.
   */
  def showHideMenu: Unit = {
    val animator = screen.readerUi.menuBarAnimator
    animator.setInvert(!animator.isInvert)
    animator.restart(screen.readerUi.menuBar)
  }

  def readerOverlay: Boolean = screen.config.getBool(TorvoNorView.PropertyReaderOverlay)
  def readerOverlay_=(readOverlay: Boolean): Unit = screen.config.setBool(TorvoNorView.PropertyReaderOverlay, readOverlay)

  def webtoons: Boolean = screen.config.getBool(TorvoNorView.PropertyWebtoons)
  def webtoons_=(webtoons: Boolean): Unit = screen.config.setBool(TorvoNorView.PropertyWebtoons, webtoons)

  def detectDoublePage: Boolean = screen.config.getBool(TorvoNorView.PropertyDetectDoublePage)
  def detectDoublePage_=(detectDoublePage: Boolean): Unit = screen.config.setBool(TorvoNorView.PropertyDetectDoublePage, detectDoublePage)

  def zoom: Int = screen.config.getInt(TorvoNorView.PropertyReaderZoom)
  /**
   * The check uses the requested value, not the clamped one: asking for 600 stores 500 and still
   * switches to FullSize.
   */
  def zoom_=(zoom : Int): Unit = {
    screen.config.setInt(TorvoNorView.PropertyReaderZoom,
      MathFunc.clamp(zoom, ZoomMin, ZoomMax))
    if (zoom != ZoomDefault) {
      readMode = FullSize
    }
  }
  /**
   * Returns the stored value: 100 with increment 2 gives 120, and 490 with increment 2 is clamped
   * to 500.
   */
  def incrementZoom(increment : Int): Int = {
    zoom = zoom + (increment * ZoomIncrement)
    zoom
  }

  /* book edition */
  def isBookEditing : Boolean = bookEditContext != null && bookEditContext.isEditing
  /**
   * Does nothing while the thumbnail panel is hidden.
   */
  def startBookEdition : Unit = if (bookEditContext != null) {
    screen.readerUi.onEditStart
    bookEditContext.edit(true)
  }
  /**
   * Saving unchanged or empty pages only shows a message; otherwise the update runs on the editor
   * executor behind a blocking dialog.
   */
  def saveEdit(pages : Seq[Page]) : Unit =
    if (pages == screen.book.pages || pages.isEmpty) { // nothing changed or invalid operation
    ScreenUi.message(Text.EditSaveNothingChanged, screen.screenManager) {}
  } else {
    ScreenUi.blocking(Text.PleaseWaitBookUpdate, screen.screenManager)((dialog : DialogScreen) => {
      val media = screen.bookMedia
      // book reference is now out of date, reload it
      val ok = BookEditorManager.update(media, pages, new BookEditorCallback {
        // The editor thread is paused until the error message is dismissed.
        override def onError(error : String): Unit = {
          val blocker = new Blocker()
          ScreenUi.message(error, screen.screenManager)(blocker.resume)
          blocker.pause
        }

        // The open book is closed before the editor replaces its file.
        override def beforeReplace: Unit = {
          screen.closeBook
        }
      })

      // Falls back to the old media if no file of that name is found after the refresh.
      if (ok) {
        // An edited image folder is now the .cbz of its name, so the book is looked up again.
        media.parent.refresh
        screen.openBook(Threading.now(media.parent.findFile(media.name)).getOrElse(media))
      }
    })(BookEditorManager.EditExecutor)
  }
  def isThumbnailVisible :Boolean = screen.readerUi.isThumbnailVisible

  /**
   * Opening the panel shows every page of the current book.
   */
  def switchThumbnail : Unit = {
    if (isThumbnailVisible) {
      screen.readerUi.hideThumbnail
    } else {
      screen.readerUi.showThumbnail(screen.book.pages)
    }
  }

  /* book navigation */
  def isReadRightToLeft: Boolean = screen.config.getBool(TorvoNorView.PropertyReaderRightToLeft)

  def switchReadDir: Unit = screen.config.setBool(TorvoNorView.PropertyReaderRightToLeft, !isReadRightToLeft)

  /* delegate */
  def numPages = book.numPages
  def currentPage = book.currentPage
  def container = book.container
  /**
   * True only when both the view is at its end and the book is at its last page.
   */
  def isAtEnd = readerUi.page.atEnd && book.isAtEnd
  def isBookRead = screen.manager.isRead(book.media)

  @inline private def book = screen.book
  @inline private def readerUi = screen.readerUi
}

/**
 * Zoom bounds and step; zoom_= clamps every value between ZoomMin and ZoomMax.
 */
private object ReaderAction {
  val ZoomDefault = 100
  val ZoomIncrement = 10
  val ZoomMin = 20
  val ZoomMax = 500
}
