package com.torvonor.viewer.ui

import com.ixledex.font.Anchor
import com.ixledex.io.event.{ActionEvent, ActionListener, KeyEvent}
import com.ixledex.ui.UI
import com.ixledex.ui.widget.{GridLayout, Label, Panel}
import com.torvonor.viewer.ui.UiStyle._

/** A widget to increase a value.
  */
class IncrementWidget extends Panel {
    /**
     * Starts as null, so reading value before any assignment yields null.
     */
    private var v: Any = _
    private var vFormat = "%s"

    setLayout(new GridLayout())
    setInsets(0, 0, 0, 0)
    private val less = new Label()

    less.setStyle(StyleLabelButton)
    less.setActionOnPress(true)
    less.setTextObject("-")
    add(less)
    private val valueLabel = new Label()
    valueLabel.setStyle(StyleLabel)
    valueLabel.getConstraint.setGrid(1, 0).setWeightX(1f).setAnchor(Anchor.Center)
    add(valueLabel)
    private val more = new Label()
    more.setStyle(StyleLabelButton)
    more.setTextObject("+")
    more.setActionOnPress(true)
    more.getConstraint.setGrid(2, 0)
    add(more)

    /** Forwards left and right cursor to
      * {@link IncrementWidget#less} and {@link
           * IncrementWidget#more} */
    override def onKeyTyped(ui: UI, e: KeyEvent): Boolean = {
        // The parent handler always runs first; its result is returned only for keys other than
        // left and right.
        val res = super.onKeyTyped(ui, e)
        e.getKeyCode match {
            // left cursor
            case 37 =>
                ui.performAction(less, e, "")
                return true

            // right cursor
            case 39 =>
                ui.performAction(more, e, "")
                return true

            case _ =>

        }
        res
    }

    /** Specifies the actual value.
      *
      * @param v
      * Will be converted to string for the widget.
      * @tparam T value type.
      */
    def value_=[T](v: T): Unit = {
        // An equal value leaves the label as it is, so a new valueFormat shows only once a
        // different value arrives.
        if (!(this.v == v)) {
            this.v = v
            valueLabel.setText(vFormat.format(v))
        }
    }

    /**
     * The cast is unchecked, so a wrong T fails where the result is used, not here.
     */
    def value[T]: T = v.asInstanceOf[T]

    /** The format to use to generate the text out of {@link
             * IncrementWidget#value}*/
    def valueFormat_=(format: String): Unit = {
        vFormat = format
    }

    def valueFormat: String = vFormat


    /** Sets the action listener to trigger when someone wants to increment
      * or decrement {@link IncrementWidget#value}.
      */
    def onIncrementAction[T](l: IncrementListener[T]): Boolean = {
        less.addActionListener(new ActionListener {
            override def onAction(event: ActionEvent): Unit =
                // Whatever the listener returns becomes the displayed value, so it must return the
                // new value, not the step.
                value_=(l.onIncrementAction(-1))
        })
        more.addActionListener(new ActionListener {
            override def onAction(event: ActionEvent): Unit =
                value_=(l.onIncrementAction(1))
        })
    }

}
