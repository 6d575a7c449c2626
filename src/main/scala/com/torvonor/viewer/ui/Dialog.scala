/*
 * Provides modal overlay dialogs. BlockingDialog wraps an inner contents panel in an
 * overlay-styled grid panel and redirects add and setLayout to that inner panel. InputDialog adds
 * an optional button row and, on every update, enables or disables OK from isOk. onOk and onCancel
 * are left to subclasses. MessageDialog adds one label and then calls autoInit, so its buttons
 * come after the message.
 */
package com.torvonor.viewer.ui

import com.torvonor.viewer.Text
import com.ixledex.font.Anchor
import com.ixledex.io.event.ActionEvent
import com.ixledex.ui.widget.{Constraint, Widget, Label, Orientation, LinearLayout, GridLayout, Panel}

class BlockingDialog extends Panel {
  val contents = new Panel
  contents.setStyle("panelWithBackground-default")
  contents.setLayout(new LinearLayout(Orientation.verticalDown))
  contents.getConstraint.setWeight(1.0f, 1.0f).setAnchor(Anchor.Center)
  setStyle(UiStyle.StyleOverlayPanel)
  // Calls the superclass versions because the overrides below would place contents inside itself.
  super.setLayout(new GridLayout)
  super.add(contents)

  override def add(widget: Widget): Boolean = contents.add(widget)

  override def setLayout(layout: com.ixledex.ui.widget.ILayout) = contents.setLayout(layout)

  def fillWidth: Constraint = contents.getConstraint.setFillWidth(true)
}

object InputDialogType extends Enumeration {
  val Ok, OkCancel, NoInput = Value
}

abstract class InputDialog(inputType: InputDialogType.Value) extends BlockingDialog {
  private val ok = new Label
  private val cancel = new Label

  /**
   * Subclasses call this after adding their own widgets. NoInput adds no buttons, Ok adds only OK,
   * and OkCancel adds Cancel anchored left with OK anchored right in the next column.
   */
  def autoInit = {
    if (inputType != InputDialogType.NoInput) {
      val panel = new Panel
      panel.setLayout(new GridLayout)
      panel.setInsets(0, 0, 0, 0)
      panel.getConstraint.setGrid(0, -99).setGridWidth(99).setFill(true, true)
      add(panel)
      if (inputType == InputDialogType.OkCancel) {
        cancel.setTextObject(Text.Cancel)
        cancel.addActionListener((e: ActionEvent) => onCancel)
        cancel.getConstraint.setWeightX(1.0f).setAnchor(Anchor.Left)
        cancel.setStyle(UiStyle.StyleLabelButton)
        cancel.setSize(80, -1)
        panel.add(cancel)
      }
      ok.setTextObject(Text.Ok)
      ok.addActionListener((e: ActionEvent) => onOk)
      ok.getConstraint.setGrid(1, 0).setWeightX(1.0f).setAnchor(Anchor.Right)
      ok.setStyle(UiStyle.StyleLabelButton)
      ok.setSize(80, -1)
      panel.add(ok)
    }
  }

  override def update(ui: com.ixledex.ui.UI, timePassedMS: Long) = {
    super.update(ui, timePassedMS)
    ok.setEnabled(isOk)
  }

  def isOk: Boolean

  def onOk: Unit

  def onCancel: Unit
}

abstract class MessageDialog(message: AnyRef, inputType: InputDialogType.Value) extends InputDialog(inputType) {
  private val label = new Label
  label.setTextObject(message)
  label.setStyle(UiStyle.StyleLabel)
  add(label)
  autoInit
}
