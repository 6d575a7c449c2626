/*
 * Adds a caption label and an OK button to IncrementWidget, so the value is reported only when OK
 * is pressed, not on each step.
 */
package com.torvonor.viewer.ui

import com.torvonor.viewer.Text
import com.ixledex.font.Anchor
import com.ixledex.io.event.ActionEvent
import com.ixledex.ui.widget.Label

trait ValueChangedListener[T] {
  def onValueChanged(value: T)
}

class IncrementAndValidateWidget extends IncrementWidget {
  private val label = new Label
  label.setStyle(UiStyle.StyleLabel)
  label.getConstraint.setGrid(-1, 0).setAnchor(Anchor.Center)
  add(label)

  private val ok = new Label
  ok.setStyle(UiStyle.StyleLabelButton)
  ok.setTextObject(Text.Ok)
  ok.getConstraint.setGrid(3, 0)
  add(ok)

  def setTextObject(text: AnyRef) {
    label.setVisible(true)
    label.setTextObject(text)
  }

  /**
   * The listener receives the widget's value as it stands when OK is clicked.
   */
  def addValueChangedListener[T](listener: ValueChangedListener[T]): Boolean = ok.addActionListener((e: ActionEvent) => listener.onValueChanged(value))
}
