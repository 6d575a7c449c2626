/*
 * Activates a widget the first time its viewport overlaps the viewport of its nearest ScrollPane
 * ancestor, or of its top-level ancestor if there is no ScrollPane. A lock shared by all instances
 * allows one activation at a time, and a new activation only after tick has run. On Android, a
 * widget that scrolls out of view is deactivated unless onDeactivate returns false.
 */
package com.torvonor.util.widget

import com.ixledex.opengl.GLc
import com.ixledex.ui.UI
import com.ixledex.ui.widget.{Panel, ScrollPane, Widget}

object ActivableWidget {
  /**
   * Shared by every instance, so activations across all widgets go through one slot.
   */
  private val activationLock = new ActivableWidgetLock()

  /**
   * Reopens the slot only if the last activation has already unlocked.
   */
  def tick = activationLock.tick
}

trait ActivableWidget extends Widget {
  private var viewContainer: Widget = null
  private var activated = false

  def invalidate = activated = false

  override def update(ui: UI, timePassedMS: Long) {
    // Panels test their own viewport; other widgets use their parent's.
    val element = if (this.isInstanceOf[Panel]) this else getParent

    // Only activate this widget if it is currently visible
    val container = getViewContainer(element)
    val inContainer = container != null && element.getViewport.intersectWith(container.getViewport)

    if (inContainer) {
      // lock fails while an activation still holds the slot or before the next tick, so the widget
      // retries on a later update.
      if ((!activated) & isActivable && ActivableWidget.activationLock.lock) {
        activated = true
        onActivate
      }
    }
    else if (activated && GLc.android) {
      // Sometimes we have to prevent deactivation to prevent flickering.
      activated = !onDeactivate
    }

    super.update(ui, timePassedMS)
  }

  /**
   * The result is cached in viewContainer once found, so the ancestor chain is walked only once.
   */
  private def getViewContainer(w: Widget): Widget = {
    if (viewContainer == null && w != null) {
      var ww = w.getParent
      while (ww != null && !ww.isInstanceOf[ScrollPane]) {
        ww = ww.getParent
      }

      // In case we did not find a ScrollPane, just return the view of the owner window
      if (ww == null) {
        ww = w.getParent
        while (ww != null && ww.getParent != null) {
          ww = ww.getParent
        }
      }

      viewContainer = ww
    }

    viewContainer
  }

  def isActivable = true

  /**
   * An override that never calls this keeps the lock held, which blocks activation of every other
   * widget.
   */
  def onActivate: Unit = ActivableWidget.activationLock.unlock

  /**
   * Returning false keeps the widget activated.
   */
  def onDeactivate: Boolean = true
}

class ActivableWidgetLock {
  @volatile private var locked = false
  @volatile private var available = true

  def lock = {
    if (available && !locked) {
      locked = true
      available = false

      true
    }
    else {
      false
    }
  }

  def unlock = {
    locked = false
  }

  def tick {
    if (!locked)
      available = true
  }
}
