/*
 * Shows one library folder as a thumbnail grid, plus a strip of recently read books, and lets the
 * user filter, navigate, open books and copy them to or remove them from a device. BrowserScreen
 * holds the current folder and the two image managers, BrowserAction turns user intents into
 * screen, manager or dialog calls, and BrowserUi binds the loaded widget tree and fills its lists.
 * The widget tree loads asynchronously, and its load callback calls syncMedia. syncMedia empties
 * the grid at once and refills it when the folder's sub-medias future completes on the UI loader.
 * Device transfer callbacks move to the GL thread before touching widgets.
 */
package com.torvonor.viewer.browser

import com.ixledex.math.{ Color4, MathFunc }
import com.ixledex.opengl.{ GLc, IGL, IGLApi }
import com.ixledex.scene.SceneView
import com.ixledex.ui.UI
import com.ixledex.ui.anim.Fader
import com.ixledex.ui.widget._
import com.ixledex.ui.widget.bind.BindToName
import com.torvonor.manager.{ BookFile, BookFolder, BookManager, BookMedia, ReadAtEnd, ReadAtStart }
import com.torvonor.manager.device.{ DeviceManager, DeviceStatus, TransfertCallback }
import com.torvonor.util.async.Threading
import com.torvonor.util.widget.ActivableWidget
import com.torvonor.viewer.ui.{ GLAsync, ImageManager, ProgressState, UIAsync }
import com.torvonor.viewer.{ IScreenUi, ScreenManager, ScreenUi, ScreenWithShowState, Text }
import scala.concurrent.Future
import BrowserOptions.BrowserOption

/**
 * The completion list is shown only while it has fewer than MAX_NUM_AUTO_COMPLETE_ELEMENTS
 * matches, and AUTO_COMPLETE_SHOW_DURATION is passed as both arguments of the Fader that hides it.
 */
private object BrowserUi {
  val MAX_NUM_AUTO_COMPLETE_ELEMENTS = 20
  val AUTO_COMPLETE_SHOW_DURATION = 3000
}

/**
 * Show the books and folders of the library and manage what is show on screen
 */
final class BrowserScreen(override val screenManager: ScreenManager) extends ScreenWithShowState {

  private[browser] val manager = screenManager.torvoNor.manager
  private[browser] val deviceManager = screenManager.torvoNor.deviceManager
  /**
   * The folder currently browsed; it starts at the library home and is replaced through
   * browseMedia.
   */
  private[browser] var media = manager.medias
  private[browser] val images = new ImageManager(screenManager.ui)
  private[browser] val imagesLastRead = new ImageManager(screenManager.ui)

  private[browser] val action = new BrowserAction(this)
  private[browser] val controller = new BrowserController(action)
  private[browser] val browserUi = new BrowserUi(this)
  override val screenUi: IScreenUi = browserUi
  /**
   * Cleared at each syncMedia and set again only when the sub-medias list for the still-current
   * folder has arrived, so onVisible knows whether a reload is needed.
   */
  @volatile private var dataLoaded = false

  def exit: Unit = screenManager.exitScreen(this)

  /**
   * Selecting the folder already shown does nothing, so its grid, scroll position and filter are
   * kept.
   */
  def browseMedia(media: BookFolder): Unit = {
    if (this.media != media) {
      this.media = media
      syncMedia
    }
  }

  def dir = media.dir

  /**
   * The folder is refreshed and the manager cache cleared before syncMedia, so the next sub-medias
   * read sees current contents.
   */
  private[browser] def refreshMedia: Unit = {
    media.refresh
    manager.clearCache
    syncMedia
  }

  /**
   * Does nothing until the UI is loaded, and the load callback calls it again. The folder is
   * captured in a local so a late result can be checked: if the user goes from A to B before A's
   * list arrives, A's list is dropped. When the screen is hidden nothing is fetched, dataLoaded
   * stays false and onVisible retries.
   */
  private[browser] def syncMedia: Unit = {
    dataLoaded = false
    if (isLoaded) {
      val media = this.media
      // The grid is emptied first so the previous folder's items disappear and the path bar
      // updates before the list arrives.
      browserUi.setMedias(media, Nil)
      if (isShowing) {
        // TODO: loading indicator
        media.subMedias.onSuccess {
          case list ⇒
            if (media == this.media) {
              dataLoaded = true
              browserUi.setMedias(media, list)
            }
            manager.lastRead.init
        }(UIAsync.UiLoader)
      }
      syncTitle
    }
  }

  private[browser] def syncTitle: Unit = screenManager.updateTitle(Some(media.name))

  override def isLoaded: Boolean = {
    browserUi.isLoaded
  }

  override def isDataLoaded: Boolean = dataLoaded

  /**
   * Runs every frame: recomputes the grid columns, ticks widgets, then frees images no longer
   * referenced.
   */
  override def update(glApi: IGLApi, sceneView: SceneView) {
    browserUi.update
    unloadUnusedImages(glApi.getGL())
  }

  /**
   * A screen shown again refetches only when its data never arrived; otherwise it just refreshes
   * read states, which may have changed while it was hidden.
   */
  override def onVisible: Unit = {
    super.onVisible
    if (isLoaded) {
      if (!dataLoaded) {
        syncMedia
      } else {
        browserUi.updateMediaStatuses
      }
    }
    syncTitle
  }

  /**
   * Dropping every reference first lets the following unload free all images of both managers.
   */
  override def destroy(gl: IGL) {
    images.unreferenceAll
    imagesLastRead.unreferenceAll
    unloadUnusedImages(gl)
    browserUi.destroy(gl)
  }

  private def unloadUnusedImages(gl: IGL): Unit = {
    images.unloadUnreferenced(gl)
    imagesLastRead.unloadUnreferenced(gl)
  }

}

private final class BrowserAction(screen: BrowserScreen) {

  def refresh: Unit = screen.refreshMedia

  def open(m: BookMedia): Unit = m match {
    case f: BookFolder ⇒ browseMedia(f)
    case f: BookFile ⇒ openMedia(f)
  }

  /**
   * Never leaves the home folder, and does not climb when the current directory is not under the
   * home directory, as with a folder opened through the open dialog.
   */
  def moveUp: Unit = {
    val home = screen.manager.medias
    if (screen.media != home) {
      for { parent ← screen.media.parent if screen.media.dir.isChildOf(home.dir) } {
        browseMedia(parent)
      }
    }
  }

  def browseMedia(media: BookFolder): Unit = {
    screen.browseMedia(media)
  }

  def openMedia(media: BookFile): Unit = {
    screen.screenManager.openBook(media)
  }

  def markAsRead(media: BookFile): Unit = {
    screen.manager.setReadState(media, ReadAtEnd)
    screen.browserUi.updateMediaStatus(media)
  }

  def markAsUnread(media: BookFile): Unit = {
    screen.manager.setReadState(media, ReadAtStart)
    screen.browserUi.updateMediaStatus(media)
  }

  /**
   * The callback runs on the UI loader with the first file whose read state is not read; it is not
   * called when every file is read.
   */
  def findUnread(media: BookFolder)(func: BookFile ⇒ Unit): Unit = {
    media.subMediaFiles.onSuccess {
      case files ⇒ files.find(!screen.manager.isRead(_)) foreach func
    }(UIAsync.UiLoader)
  }

  def findNextUnread(media: BookFile) = media.findNextUnread(screen.manager)

  /**
   * Compares directories rather than folder objects, so a separately built folder for the home
   * path still counts as home.
   */
  def isAtHome = screen.dir == screen.manager.medias.dir

  def openHomeFolder = open(screen.manager.medias)

  def openFolder: Unit = {
    OpenDialog.show(screen.screenManager) { form ⇒ open(BookFolder.of(form.path)) }
  }

  def connectDevice: Unit = {
    val devices = screen.deviceManager
    val form = new ConnectDeviceForm(devices.deviceName, devices.devicePath)
    ConnectDeviceDialog.show(screen.screenManager, form) { form ⇒ devices.register(form.id, form.path) }
  }

  def removeFromDevice(media: BookFile): Unit = {
    screen.deviceManager.removeFromDevice(screen.manager, media, new MediaTransfert(media))
  }

  def copyOnDevice(media: BookFile): Unit = {
    screen.deviceManager.copyToDevice(screen.manager, media, new MediaTransfert(media))
  }

  def hideAutoCompletion = screen.browserUi.hideAutoCompletion

  /**
   * Each callback reposts its work to the GL thread. start shows an in-progress green state, and
   * done shows a finished state that is green on success or red on failure, then reloads that
   * book's device status.
   */
  private final class MediaTransfert(media: BookFile) extends TransfertCallback {
    override def start: Unit = GLAsync.runInGLThread(screen.browserUi.onDeviceTransfert(media, new ProgressState(true, Color4.green)))
    override def done(success: Boolean): Unit = GLAsync.runInGLThread {
      val color = if (success) Color4.green else Color4.red
      screen.browserUi.onDeviceTransfert(media, new ProgressState(false, color))
      screen.browserUi.updateDeviceStatus(media)
    }
    override def onError(error: String): Unit = GLAsync.runInGLThread {
      ScreenUi.message(error, screen.screenManager) {}
    }
  }

}

private final class BrowserUi(screen: BrowserScreen) extends IScreenUi {
  import BrowserUi._

  /**
   * The last argument is true only for the recently read strip.
   */
  private val listElements = new BookMediaListElementWithPopup[BookMedia](screen.manager, screen.deviceManager, screen.images, false)
  private val listElementsLastRead = new BookMediaListElementWithPopup[BookFile](screen.manager, screen.deviceManager, screen.imagesLastRead, true)

  var uiPanel: Panel = _

  /**
   * Filled by bindTo from the widgets with these names, and null until init runs.
   */
  @BindToName("browser-menu") private var menu: BrowserMenu = _
  @BindToName("browser-list") private var list: List[BookMedia] = _
  @BindToName("browser-listScroll") private var listScroll: ScrollPane = _
  @BindToName("browser-lastRead") private var lastRead: List[BookFile] = _
  @BindToName("browser-lastReadScroll") private var lastReadScroll: ScrollPane = _
  @BindToName("browser-lastReadHide") private var lastReadHide: Button = _
  @BindToName("browser-bar") private var bar: NavigationBar[BookFolder] = _
  @BindToName("browser-filter") private var filter: TextField = _
  @BindToName("browser-filterClear") private var filterClear: Label = _
  @BindToName("browser-filterClearTip") private var filterClearTip: Label = _
  @BindToName("browser-helpListScroll") private var helpListScroll: ScrollPane = _
  @BindToName("browser-helpList") private var helpList: List[Any] = _

  /**
   * Restarts itself while the completion list has focus or the mouse over it, so the list does not
   * fade while in use.
   */
  private var helpListAnimator = new Fader(AUTO_COMPLETE_SHOW_DURATION, AUTO_COMPLETE_SHOW_DURATION) {
    override def update(widget: Widget, timePassedMS: Long): Unit = {
      if (helpList.hasFocus() || helpList.isMouseOver()) {
        restart(widget)
      } else {
        super.update(widget, timePassedMS)
      }
    }
  }

  /**
   * Filterable wrappers of the current folder's items, used only as completion candidates and
   * rebuilt by setMedias.
   */
  private var listElementsCache: scala.List[BookMediaFilterable] = Nil

  // Runs during construction, after every field that init and its callbacks use, since Scala
  // initialises fields in declaration order.
  loadUi

  def loadUi: Unit = {
    screen.screenManager.readUi[Panel]("/com/torvonor/viewer/browser/browser.ui.json") { widget ⇒
      init(widget)
      screen.controller.register(widget)
      screen.syncMedia
    }
  }

  private def init(widget: Panel): Unit = {
    widget.bindTo(this)
    menu.init(screen)
    bar.pathCallback = {
      screen.action.browseMedia
    }
    filter.setDefaultDisplay(Text.SearchTip)
    filter.addChangeListener(_ ⇒ applyFilter)
    filterClear.addActionListener { _ ⇒ clearFilter }
    filterClearTip.setTextObject(Text.ClearFilter)
    list.setElementWidget(listElements)
    // Acts only while the list reports its value as adjusting.
    list.addActionListener { _ ⇒
      if (list.isValueAdjusting) {
        screen.action.open(list.getSelectedElement)
      }
    }
    lastRead.setElementWidget(listElementsLastRead)
    // A book already read opens the next one: findNext runs on the global pool, then the open is
    // posted to the GL thread, falling back to the selected book when there is no next one.
    lastRead.addActionListener { _ ⇒
      if (lastRead.isValueAdjusting) {
        // open the next book when the selected one is already read
        val media = lastRead.getSelectedElement
        val toOpen =
          if (screen.manager.isRead(media)) media.findNext
          else Future.successful(None)
        toOpen.onSuccess { case toOpen ⇒ GLAsync.runInGLThread(screen.action.open(toOpen getOrElse media)) }(Threading.global)
      }
    }
    lastReadScroll.setVisible(false)
    // One thumbnail plus 4 and 22 extra units, scaled to the screen.
    lastReadScroll.setSize(-1, UI.scale(screen.manager.thumbnailSize + 4 + 22))
    // The button style holds the strip state: "buttonDown-default" means shown. Android in
    // landscape starts hidden, every other case starts shown.
    lastReadHide.setStyle(if (GLc.android && screen.landscape) "buttonUp-default" else "buttonDown-default")
    lastReadHide.addActionListener { _ ⇒
      showHideLastRead
    }
    helpListScroll.addAnimator(helpListAnimator)
    helpListScroll.setVisible(false)
    helpList.addActionListener { e ⇒ setFilter(helpList.getSelectedElement) }
    clearFilter
    uiPanel = widget

    // These listeners keep grid statuses and the last-read strip in step with the manager.
    screen.manager.readState.onChanged { (book, state) ⇒ updateMediaStatus(book) }
    screen.manager.lastRead.onChanged { syncLastRead(_) }
    syncLastRead(screen.manager.lastRead.collections)
    screen.deviceManager.addStatusListener { onDeviceStatusChanged(_) }
  }

  override def contents: Panel = uiPanel

  override def isLoaded = contents != null

  /**
   * Resets scroll to the top and clears the filter, so each folder opens unfiltered.
   */
  def setMedias(media: BookFolder, medias: scala.List[BookMedia]): Unit = {
    listElements.images.unreferenceAll
    listElementsCache = medias.map(new BookMediaFilterable(_))
    list.setElements(medias.toArray)
    listScroll.setVerticalScrollPercent(0)
    bar.path = media
    clearFilter
    listElements.updateDeviceStatuses(list)
  }

  def updateMediaStatus(media: BookMedia): Unit = {
    listElements.updateMediaStatus(list, media)
  }

  def updateMediaStatuses: Unit = {
    listElements.updateMediaStatuses(list)
  }

  def updateDeviceStatus(media: BookMedia): Unit = {
    listElements.updateDeviceStatus(list, media)
  }

  def onDeviceStatusChanged(status: DeviceStatus.Value): Unit = {
    listElements.updateDeviceStatuses(list)
  }

  def onDeviceTransfert(media: BookMedia, state: ProgressState) = {
    listElements.onDeviceTransfert(list, media, state)
  }

  private def clearFilter: Unit = {
    filter.setText("")
    filterClear.setVisible(false)
  }

  /**
   * An option puts its first filter key in the field, and a media item its string form, which
   * triggers applyFilter again.
   */
  private def setFilter(f: Any): Unit = f match {
    case f: BrowserOption ⇒ filter.setText(f.filterKeys.apply(0))
    case f: BookMediaFilterable ⇒ filter.setText(f.toString)
  }

  private def applyFilter: Unit = {
    val input = filter.getText
    filterClear.setVisible(!input.isEmpty)
    val filterFunc = AutoCompletion.getBookMediaStateFilterForInput(input)
    listElements.filter(list, filterFunc)
    updateOptionCompletion(input)
  }

  /**
   * The list is hidden when nothing matches, when the input already matches one candidate exactly,
   * or at 20 or more matches; for example 25 matching books hide it. Otherwise it is refilled and
   * its fade timer restarted.
   */
  private def updateOptionCompletion(input: String): Unit = {
    if (input.isEmpty) {
      helpListScroll.setVisible(false)
    } else {
      val filterFunc = AutoCompletion.getAutoCompletionFilterForInput(input)
      val elements = (listElementsCache ++ BrowserOptions.options).filter(filterFunc)
      val optionsVisible = !elements.isEmpty &&
        !AutoCompletion.isInputMatchToAnAutoCompletionFilter(input, elements) &&
        elements.size < MAX_NUM_AUTO_COMPLETE_ELEMENTS
      helpListScroll.setVisible(optionsVisible)
      if (optionsVisible) {
        helpList.setElements(elements.toArray)
        helpListAnimator.restart(helpListScroll)
      } else {
        helpList.setElements(Array.empty)
      }
    }
  }

  /**
   * Returns true only when it actually hid a visible list. While the mouse is over or pressed on
   * the list it is left alone so a click can land.
   */
  def hideAutoCompletion: Boolean = {
    if (!helpListScroll.isMouseOverOrDown) {
      val wasVisible = helpListScroll.isVisible
      helpListScroll.setVisible(false)
      wasVisible
    } else {
      false
    }
  }

  /**
   * Toggles the strip: with style "buttonUp-default" and at least one book it becomes
   * "buttonDown-default" and is shown; any other case sets "buttonUp-default", hiding it.
   */
  private def showHideLastRead: Unit = {
    val collections = screen.manager.lastRead.collections
    val visible = lastReadHide.getStyle == "buttonUp-default" && !collections.isEmpty
    lastReadHide.setStyle(if (visible) "buttonDown-default" else "buttonUp-default")
    syncLastRead(collections)
  }

  /**
   * The strip shows only with books and the down style. The toggle button itself is hidden when
   * there are no books.
   */
  private def syncLastRead(books: Seq[BookFile]): Unit = {
    listElementsLastRead.images.unreferenceAll
    val visible = !books.isEmpty && lastReadHide.getStyle == "buttonDown-default"
    if (visible) {
      lastRead.setElements(books.toArray)
    } else {
      lastRead.setElements(Array.empty)
    }
    lastReadScroll.setVisible(visible)
    lastReadHide.setVisible(!books.isEmpty)
  }

  def update: Unit = {
    updateNumColumns
    ActivableWidget.tick
  }

  /**
   * For example, a 600 pixel wide pane with scaled thumbnail size plus 4 at 104 gives 5 per row; a
   * pane narrower than one thumbnail still gets 1.
   */
  private def updateNumColumns: Unit = {
    val num = MathFunc.max(listScroll.getWidthOnScreen / UI.scale(screen.manager.thumbnailSize + 4), 1)
    list.setNumElementsPerRow(num)
  }

  def isEmpty = list.getNumElements == 0

  override def destroy(gl: IGL) {}

  /**
   * Every widget it creates also gets the book popup, bound to this screen.
   */
  final private class BookMediaListElementWithPopup[Media <: BookMedia](manager: BookManager, deviceManager: DeviceManager, images: ImageManager, readingOnly: Boolean)
    extends BookMediaListElement[Media](manager, deviceManager, images, readingOnly) {

    override def createWidgetFromElement(list: List[Media], index: Int, media: Media): BookMediaWidget[Media] = {
      val w = super.createWidgetFromElement(list, index, media)
      BookMediaPopup.register(w, media, screen)
      w
    }

  }

}
