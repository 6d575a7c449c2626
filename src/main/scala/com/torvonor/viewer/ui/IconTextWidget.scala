/*
 * Lays out an icon button with a left-anchored label beside it in column 1, using no insets.
 */
package com.torvonor.viewer.ui

import com.ixledex.font.Anchor
import com.ixledex.ui.widget.{Button, Label, GridLayout, Panel}

class IconTextWidget extends Panel {
  setLayout(new GridLayout)
  setInsets(0, 0, 0, 0)

  val icon = new Button
  add(icon)
  val text = new Label
  text.setStyle(UiStyle.StyleLabel)
  text.getConstraint.setGrid(1, 0).setAnchor(Anchor.Left)
  add(text)
}
