package com.torvonor.viewer.browser

import com.ixledex.font.Anchor
import com.ixledex.io.event.{InputEvent, MouseEvent}
import com.ixledex.ui.UI
import com.ixledex.ui.widget.{Label, Panel, Widget}
import com.ixledex.ui.widget.List.ElementState
import com.torvonor.manager.{BookFile, BookFolder, BookManager, BookMedia, ReadAtEnd, ReadAtStart}
import com.torvonor.manager.device.DeviceManager
import com.torvonor.viewer.Text
import com.torvonor.viewer.ui.{GLAsync, ImageManager, Progress, ProgressState, UIAsync, UiStyle}

import scala.concurrent.ExecutionContext

object BookMediaWidget {

  /**
   * What the browser filters look at. A folder counts as read when it holds books and all are read,
   * and as not started when none is read. onDevice is None while no device is connected, and for
   * folders and widgets that are only used for reading.
   */
  final case class State(name: String, isReadComplete: Boolean, isReadNotStarted: Boolean, onDevice: Option[Boolean]) {
    def isReading: Boolean = !isReadComplete && !isReadNotStarted
  }

  private val IndicatorSize = 16
}

/**
 * The grid cell of a book or a folder: its cover, its title, its read and device indicators and the
 * progress of a transfer to the device. A left click goes to onAction.
 *
 * @param readingOnly The widget shows the read state only, never the device state.
 */
final class BookMediaWidget[Media <: BookMedia](manager: BookManager,
                                                deviceManager: DeviceManager,
                                                images: ImageManager,
                                                val media: Media,
                                                readingOnly: Boolean,
                                                onAction: (UI, InputEvent) => Unit) extends Panel {
  import BookMediaWidget._

  /** Written from loader threads, read by the filters. */
  @volatile private var _state = State(media.name, isReadComplete = false, isReadNotStarted = true, onDevice = None)
  private var predicate: State => Boolean = (_: State) => true

  private val parts = BookMediaWidgetLayout.create(manager, deviceManager, images)(this, media.name)
  // The title takes the spare width, which pushes the indicators to the right edge.
  parts.title.getConstraint.setWeightX(1)

  private val readIndicator = indicator(1)
  private val deviceIndicator = indicator(2)

  /** The read count of a folder, under its title. */
  private val subTitle: Label = BookMediaWidgetLayout.createSubTitle
  subTitle.getConstraint.setGrid(0, -1).setGridWidth(3)
  subTitle.setVisible(false)
  parts.overlayPanel.add(subTitle)

  private val progress = new Progress
  progress.setSize(-1, UI.scale(4))
  progress.getConstraint.setGrid(0, -2).setGridWidth(3).setFillWidth(true)
  progress.setVisible(false)
  parts.overlayPanel.add(progress)

  updateState(ElementState.unselected)
  media match {
    // Not on Threading.global: the thumbnail waits there for the cover page, which loads on it.
    case book: BookFile => parts.preview.preview(manager.getMediaInfo(book)(UIAsync.UiHeavyLoader), images)
    case _ =>
  }
  updateMediaStatus

  def state: State = _state

  def updateState(elementState: ElementState): Unit = setStyle(elementState match {
    case ElementState.selected => UiStyle.StyleSelected
    case ElementState.preSelected => UiStyle.StylePreSelected
    case _ => UiStyle.StyleUnselected
  })

  /** Reads the read state again, from the book or from the books of the folder. */
  def updateMediaStatus: Unit = {
    implicit val ec: ExecutionContext = UIAsync.UiLoader
    media match {
      case book: BookFile =>
        manager.getReadState(book).foreach { s =>
          syncState(_state.copy(isReadComplete = s == ReadAtEnd, isReadNotStarted = s == ReadAtStart), None)
        }
      case folder: BookFolder =>
        folder.subMediaFiles.foreach { books =>
          val read = books.count(manager.isRead)
          syncState(_state.copy(isReadComplete = read > 0 && read == books.size, isReadNotStarted = read == 0),
            Some((read, books.size)))
        }
      case _ =>
    }
  }

  def updateDeviceStatus(isOnDevice: Boolean): Unit = {
    val onDevice = media match {
      case _: BookFile if !readingOnly && deviceManager.isConnected => Some(isOnDevice)
      case _ => None
    }
    syncState(_state.copy(onDevice = onDevice), None)
  }

  /** Shows the transfer bar: moving while active, else full in the color of the result. */
  def onDeviceTransfert(progressState: ProgressState): Unit = {
    progress.setProgressState(progressState)
    progress.setVisible(true)
  }

  /** Shows the widget only while its state matches; applied again on each state change. */
  def filter(predicate: State => Boolean): Unit = {
    this.predicate = predicate
    setVisible(predicate(_state))
  }

  override protected def onMouseClicked(ui: UI, e: MouseEvent): Boolean =
    if (e.getButton != 1) false
    else {
      onAction(ui, e)
      true
    }

  /** folderCount (read, books) updates the sub-title of a folder. */
  private def syncState(newState: State, folderCount: Option[(Int, Int)]): Unit = {
    _state = newState
    GLAsync.runInGLThread {
      val s = _state
      readIndicator.setStyle(
        if (s.isReadComplete) UiStyle.StyleIndicatorRead
        else if (s.isReading) UiStyle.StyleIndicatorReading
        else UiStyle.StyleIndicatorClear)
      tooltip(readIndicator, if (s.isReadComplete) Some(Text.Readed) else if (s.isReading) Some(Text.Reading) else None)
      val onDevice = s.onDevice.contains(true)
      deviceIndicator.setStyle(if (onDevice) UiStyle.StyleOnDevice else UiStyle.StyleIndicatorClear)
      tooltip(deviceIndicator, if (onDevice) Some(Text.OnDevice) else None)
      for ((read, books) <- folderCount) {
        subTitle.setVisible(books > 0)
        if (read == books) {
          subTitle.setTextObject(Text.AllRead)
          subTitle.setStyle(UiStyle.StyleLabelOnlyRead)
        } else if (read == 0) {
          subTitle.setTextObject(s"$books ${Text.BooksUnread}")
          subTitle.setStyle(UiStyle.StyleLabelOnlyUnread)
        } else {
          subTitle.setTextObject(s"$read / $books ${Text.BooksRead}")
          subTitle.setStyle(UiStyle.StyleLabelRead)
        }
      }
      setVisible(predicate(s))
    }
  }

  private def tooltip(widget: Widget, text: Option[AnyRef]): Unit = text match {
    case Some(t) => BookMediaWidgetLayout.registerTooltip(widget, t)
    case None => widget.setTooltip(null)
  }

  /** An indicator in the given column of the title row, right of the title. */
  private def indicator(column: Int): Widget = {
    val w = new Widget
    w.setStyle(UiStyle.StyleIndicatorClear)
    w.setSize(UI.scale(IndicatorSize), UI.scale(IndicatorSize))
    w.getConstraint.setGrid(column, 0).setAnchor(Anchor.TopRight)
    parts.overlayPanel.add(w)
    w
  }
}
