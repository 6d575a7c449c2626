/*
 * Routes keyboard, mouse and wheel input from a widget to the reader screen's action object.
 * ReaderController builds one KeyboardInput and one MouseInput, and register attaches them to a
 * widget, together with the mouse input's single-click action as an animator. MouseInput turns
 * GestureDetector callbacks into reading, dragging, menu and read-mode actions. KeyboardInput maps
 * key codes to the same actions. Handlers return true when they consume an event and false
 * otherwise.
 */
package com.torvonor.viewer.reader

import com.ixledex.io.event.{KeyEvent, KeyListener, MouseEvent, MouseWheelEvent}
import com.ixledex.math.MathFunc
import com.ixledex.ui.widget._
import com.torvonor.manager.BookFile
import com.torvonor.util.async.Threading._
import com.torvonor.viewer.ui.GLAsync.runInGLThread

final private class ReaderController(screen: ReaderScreen) {
  val keyHandling = new KeyboardInput(screen.action)

  val mouseHandling = new MouseInput(screen)

  def register(widget: Widget): Unit = {
    widget.addKeyListener(keyHandling)
    widget.addMouseListener(mouseHandling)
    widget.addMouseMotionListener(mouseHandling)
    widget.addMouseWheelListener(mouseHandling)
    // The single-click action is registered as an animator so the widget drives it over time,
    // because onTouch hands the menu toggle to this action rather than calling it directly.
    widget.addAnimator(mouseHandling.singleClickAction)
  }
}

final private class MouseInput(screen: ReaderScreen) extends GestureDetector {
  override def dirScale(e: MouseEvent): Float =
    screen.readerUi.page.dirScaleAt(e.getX, e.getY)

  override def onTouch: Unit = singleClickAction.action(screen.action.showHideMenu)

  override def onDoubleTouch: Unit = screen.action.changeReadMode

  override def onWheel(dir: Int): Unit = screen.action.read(dir)

  override def onDrag(dx: Int, dy: Int): Unit = screen.action.move(dx, dy)

  override def onSwipeX(dir: Int): Unit = screen.action.read(dir)

  override def onSwipeY(dir: Int): Unit = screen.action.read(dir, verticalDir = true)

  override def mouseWheelMoved(e: MouseWheelEvent): Boolean = {
    val ctrl = e.isControlDown
    // The step keeps only the sign of the rotation and doubles it with Ctrl: a rotation of 3 with
    // Ctrl gives 2, and -1 without Ctrl gives -1; every wheel event is consumed.
    val dir = MathFunc.sign(e.getWheelRotation) * (if (ctrl) 2 else 1)
    onWheel(dir)
    true
  }
}

final private class KeyboardInput(action: ReaderAction) extends KeyListener {

  override def keyPressed(e: KeyEvent): Boolean = {
    val ctrl = e.isControlDown
    val shift = e.isShiftDown

    // The match takes the first case that fits, so the Shift arrow cases must stay above the plain
    // arrow cases; Escape with Ctrl matches no case and is reported as unhandled.
    e.getKeyCode match {
      // escape
      case 27 if !ctrl  => action.exit
      // left, up
      case 37 | 38 if shift =>
        action.readPage(action.currentPage.index - 1)
      // down, right
      case 40 | 39 if shift =>
        action.readPage(action.currentPage.index + 1)
      case 37      => action.read(-1)
      case 38      => action.read(-1, verticalDir = true)
      case 40      => action.read(1, verticalDir = true)
      case 39      => action.read(1)
      // space
      case 32      => action.read(1)
      // page down
      case 34      => action.readPage(action.numPages - 1)
      // page up
      case 33      => action.readPage(0)
      // numpad plus
      case 107     => action.incrementZoom(1)
      // numpad minus
      case 109     => action.incrementZoom(-1)
      // N: next book
      case 78 =>
        // N opens the next book only at the end, when the book is read, or with Shift, and it
        // consumes the key even when nothing opens; a None result is ignored, and a found book is
        // opened through runInGLThread because the callback runs on the global context.
        if (action.isAtEnd || action.isBookRead || shift)
          new BookFile(action.container).findNext.onSuccess {
            case Some(next) =>
              runInGLThread(action.open(next))
          }(global)
      // P: previous book
      case 80 =>
        new BookFile(action.container).findPrev.onSuccess {
          case Some(prev) =>
            runInGLThread(action.open(prev))
        }(global)
      // V
      case 86 =>
        action.changeReadMode
      // W
      case 87 =>
        action.webtoons = !action.webtoons
      case _ =>
        // Unhandled keys return false here, so only matched keys reach the true below.
        return false
    }

    true
  }

  /**
   * Key release and typed events are never consumed.
   */
  override def keyReleased(e: KeyEvent): Boolean = false

  override def keyTyped(e: KeyEvent): Boolean = false
}
