package com.torvonor.viewer.readend

import com.ixledex.opengl.{IGL, IGLApi}
import com.ixledex.scene.SceneView
import com.ixledex.ui.widget.{Label, Panel}
import com.ixledex.ui.widget.bind.BindToName
import com.torvonor.manager.BookFile
import com.torvonor.viewer.{IScreenUi, ScreenManager, ScreenWithShowState, Text}
import com.torvonor.viewer.ui.{GLAsync, UIAsync}

/**
 * Shown above the reader once the last page is passed: back to the book, on to the next unread
 * book of the folder, or to the folder in the browser.
 */
final class ReaderEndScreen(override val screenManager: ScreenManager) extends ScreenWithShowState {
  private[readend] val manager = screenManager.torvoNor.manager
  private[readend] val endUi = new ReaderEndUi(this)
  override val screenUi: IScreenUi = endUi

  /** Set on the GL thread, read by the loader callbacks. */
  @volatile private[readend] var media: BookFile = _
  /** None until known, then Some(None) when every other book of the folder is read. */
  @volatile private[readend] var nextUnread: Option[Option[BookFile]] = None

  def setMedia(media: BookFile): Unit = {
    this.media = media
    nextUnread = None
    endUi.sync
    // The books after this one, so a finished book not yet marked read doesn't find itself.
    media.findFrom.map(_.drop(1).find(!manager.isRead(_)))(UIAsync.UiLoader).foreach { next =>
      // A result for a book that is no longer shown is dropped.
      if (this.media == media) {
        nextUnread = Some(next)
        GLAsync.runInGLThread(endUi.sync)
      }
    }(UIAsync.UiLoader)
  }

  /** The reader lies below this screen, with the book still open. */
  private[readend] def returnToReading: Unit = screenManager.exitScreen(this)

  private[readend] def readNextUnread: Unit = nextUnread.flatten.foreach(screenManager.openBook)

  private[readend] def browseFolder: Unit = screenManager.browseFolder(media.parent)

  override def onVisible: Unit = {
    super.onVisible
    screenManager.updateTitle(Option(media).map(_.name))
  }

  override def update(glApi: IGLApi, sceneView: SceneView): Unit = ()
}

private final class ReaderEndUi(screen: ReaderEndScreen) extends IScreenUi {
  private var uiPanel: Panel = _

  @BindToName("readend-title") private var title: Label = _
  @BindToName("readend-book") private var book: Label = _
  @BindToName("readend-return") private var returnToReading: Label = _
  @BindToName("readend-next") private var next: Label = _
  @BindToName("readend-folder") private var folder: Label = _

  screen.screenManager.readUi[Panel]("/com/torvonor/viewer/readend/reader-end.ui.json") { widget =>
    widget.bindTo(this)
    title.setTextObject(Text.EndOfBook)
    returnToReading.setTextObject(Text.ReturnToReading)
    returnToReading.addActionListener(_ => screen.returnToReading)
    next.addActionListener(_ => screen.readNextUnread)
    folder.addActionListener(_ => screen.browseFolder)
    uiPanel = widget
    GLAsync.runInGLThread(sync)
  }

  /** Shows the book and its folder, and the next unread book once found. */
  def sync: Unit = {
    val media = screen.media
    if (isLoaded && media != null) {
      book.setText(media.name)
      folder.setTextObject(Text.BrowseFolder.get(media.parent.name))
      screen.nextUnread match {
        case None =>
          next.setTextObject(Text.Loading)
          next.setEnabled(false)
        case Some(None) =>
          next.setTextObject(Text.AllRead)
          next.setEnabled(false)
        case Some(Some(unread)) =>
          next.setTextObject(Text.ReadNextUnread.get(unread.name))
          next.setEnabled(true)
      }
    }
  }

  override def contents: Panel = uiPanel

  override def isLoaded: Boolean = contents != null

  override def destroy(gl: IGL): Unit = ()
}
