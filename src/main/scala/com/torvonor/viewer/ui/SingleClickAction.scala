package com.torvonor.viewer.ui

import com.ixledex.ui.anim.WidgetAnimator
import com.ixledex.ui.widget.Widget
import com.ixledex.io.event.MouseEvent

import scala.collection.mutable

final class SingleClickAction extends WidgetAnimator[Widget] {
    private val actions = mutable.ArrayBuffer.empty[Runnable]
    private var delay = 0L

    /** Counts down the delay and runs the pending actions once it expires. */
    override def update(widget: Widget, timePassedMS: Long): Unit = {
        if (delay > 0) {
            delay -= timePassedMS
            // Runs once as the delay crosses zero; it stays at or below zero until another action
            // is added.
            if (delay <= 0) runActions
        }
    }

    /** Called whenever the widget, or any of its children receives a mouse
      * event.
      *
      * @param e
      * The event.
      */
    def onEvent(e: MouseEvent): Unit = {
        // A double click drops the pending single-click actions; a lone click runs them at once
        // without waiting.
        if (e.getClickCount >= 2) actions.clear()
        else runActions
    }

    /** Adds an action to run on a single click.
      *
      * @param action
      * Should be a lambda expression.
      */
    def action(action: => Unit): Unit = {
        val r = (() => action): Runnable
        actions += r
        // Each added action restarts the 250 ms window.
        delay = SingleClickAction.SingleClickTimeout
    }

    private def runActions: Unit = {
        actions.foreach {
            action =>
                action.run()
        }
        actions.clear()
    }
}


object SingleClickAction {
    val SingleClickTimeout = 250
}
