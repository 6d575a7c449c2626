/*
 * Builds the context menu for a page thumbnail in the reader, with entries to open, move and
 * delete that page. register loads the popup layout and passes it to init, which binds the screen
 * and page, looks up the three entries and wires their handlers. init must run before showPopup,
 * which reads those fields. Each time the popup opens it shows the page's current position and
 * hides move and delete unless the book is being edited. Moves and deletes go through the screen's
 * bookEditContext and then close the popup.
 */
package com.torvonor.viewer.reader

import com.ixledex.io.event.ActionEvent
import com.ixledex.math.{Point, MathFunc}
import com.ixledex.ui.UI
import com.ixledex.ui.widget.{Widget, MenuPopup, Label}
import com.torvonor.reader.Page
import com.torvonor.viewer.Text
import com.torvonor.viewer.ui.IncrementAndValidateWidget

final class ThumbnailPopup extends MenuPopup {
  private var screen: ReaderScreen = _
  private var page: Page = _

  private var open: Label = _
  private var move: IncrementAndValidateWidget = _
  private var delete: Label = _

  def init(screen: ReaderScreen, page: Page) {
    this.screen = screen
    this.page = page
    open = find("thumbnail-menu-open")
    open.setTextObject(Text.Open)
    open.addActionListener((e: ActionEvent) => onOpenAction)
    move = find("thumbnail-menu-move")
    move.setTextObject(Text.MoveTo)
    move.onIncrementAction((increment: Int) => onMoveIncrementAction(increment))
    move.addValueChangedListener((toPage: Int) => onMoveAction(toPage))
    delete = find("thumbnail-menu-delete")
    delete.setTextObject(Text.Delete)
    delete.addActionListener((e: ActionEvent) => onDeleteAction)
  }

  override def showPopup(ui: UI, point: Point): Boolean = {
    // Positions are shown 1-based, so a page at index 0 appears as 1.
    move.value = currentPageIndex + 1
    move.setVisible(screen.action.isBookEditing)
    delete.setVisible(screen.action.isBookEditing)
    super.showPopup(ui, point)
  }

  private def onOpenAction {
    screen.action.readPage(page.index)
    hidePopup
  }

  private def onMoveIncrementAction(increment: Int): Int = {
    val bookEditContext = screen.action.bookEditContext
    // Keeps the stepped value within 1 to numPages; for example, value 3 with increment -5 gives
    // 1.
    MathFunc.clamp(move.value[Int] + increment, 1, bookEditContext.numPages)
  }

  private def onMoveAction(toPage: Int) {
    val toIndex = toPage - 1
    // If the chosen position is the page's current one, nothing is moved and the popup stays open.
    if (currentPageIndex != toIndex) {
      screen.action.bookEditContext.move(page, toIndex)
      hidePopup
    }
  }

  private def onDeleteAction {
    screen.action.bookEditContext.delete(page)
    hidePopup
  }

  private def currentPageIndex: Int = screen.action.bookEditContext.indexOf(page)
}

object ThumbnailPopup {
  def register(w: Widget, screen: ReaderScreen, page: Page) {
    screen.screenManager.readUi("/com/torvonor/viewer/reader/thumbnail-popup.ui.json")((popup: ThumbnailPopup) => {
      popup.init(screen, page)
      w.setMenuPopup(popup)
    })
  }
}
