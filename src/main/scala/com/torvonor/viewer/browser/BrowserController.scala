/*
 * Routes a widget's keyboard and mouse events to a BrowserAction: escape moves up, F5 refreshes,
 * and any mouse press hides auto-completion, while all other events are left alone.
 */
package com.torvonor.viewer.browser

import com.ixledex.io.event.{KeyListener, MouseListener, KeyEvent => KE, MouseEvent => ME}
import com.ixledex.ui.widget.Widget

private final class BrowserController(action: BrowserAction) {

  val keyHandling = new KeyboardInput(action)
  val mouseHandling = new MouseInput(action)

  def register(widget: Widget): Unit = {
    widget.addKeyListener(keyHandling)
    widget.addMouseListener(mouseHandling)
  }
}

private final class KeyboardInput(action: BrowserAction) extends KeyListener {
  /**
   * Matches raw key codes, 27 for escape and 116 for F5, and returns true only for those two keys,
   * false for every other key.
   */
  override def keyPressed(e: KE): Boolean = e.getKeyCode match {
    case 27 => // escape
      action.moveUp
      true
    case 116 => // F5
      action.refresh
      true
    case _ => false
  }
  override def keyReleased(e: KE) = false
  override def keyTyped(e: KE)    = false
}

private final class MouseInput(action: BrowserAction) extends MouseListener {
  override def mouseClicked(e: ME) = false
  override def mousePressed(e: ME) = action.hideAutoCompletion
  override def mouseReleased(e: ME) = false
  override def mouseEntered(e: ME): Unit = ()
  override def mouseExited(e: ME): Unit = ()
}
