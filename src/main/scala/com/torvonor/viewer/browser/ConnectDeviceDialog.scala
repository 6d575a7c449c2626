/*
 * An OK/Cancel dialog that asks for a device id and a folder path. show loads the UI description,
 * opens it as a dialog screen, then calls init to fill the fields and keep the callback. The
 * widgets are bound in autoInit, so init has to run after it. On OK the screen closes and the
 * callback gets the trimmed form.
 */
package com.torvonor.viewer.browser

import com.ixledex.ui.widget.bind.BindAutoInit
import com.ixledex.ui.widget.{Label, TextField}
import com.torvonor.viewer.{DialogScreen, ScreenManager, Text}
import com.torvonor.viewer.ui.{InputDialog, InputDialogType}

final case class ConnectDeviceForm(id: String, path: String) {
  /**
   * A null or empty field makes the form invalid, and because getForm trims, a field of only
   * spaces fails as well.
   */
  def isValid: Boolean = id != null && !id.isEmpty && path != null && !path.isEmpty
}

@BindAutoInit("autoInit")
private final class ConnectDeviceDialog extends InputDialog(InputDialogType.OkCancel) {
  private var text: Label = null
  private var idText: Label = null
  private var id: TextField = null
  private var pathText: Label = null
  private var path: TextField = null
  private var pathButton: Label = null

  var screen: DialogScreen = null
  /**
   * Both stay null until init runs, and onOk and openBrowser use them.
   */
  var callback: (ConnectDeviceForm => Unit) = null

  override def autoInit: Unit = {
    super.autoInit
    fillWidth

    text = find[Label]("connect-device-text")
    text.setTextObject(Text.DeviceSelect)
    idText = find[Label]("connect-device-idText")
    idText.setTextObject(Text.DeviceId)
    id = find[TextField]("connect-device-id")
    pathText = find[Label]("connect-device-pathText")
    pathText.setTextObject(Text.DevicePath)
    path = find[TextField]("connect-device-path")
    pathButton = find[Label]("connect-device-pathButton")
    pathButton.addActionListener(_ => openBrowser)
  }

  def init(screen: DialogScreen, form: ConnectDeviceForm, onValidate: (ConnectDeviceForm => Unit)): Unit = {
    this.screen = screen
    this.callback = onValidate
    id.setText(form.id)
    path.setText(form.path)
  }

  private def getForm: ConnectDeviceForm = ConnectDeviceForm(
    id.getText.trim(),
    path.getText.trim()
  )

  private def openBrowser: Unit = {
    // The picker's result is used only if a folder was chosen. The id takes the folder's root name
    // only when it is still empty, so an id the user typed is kept.
    screen.screenManager.openFolder(_.foreach { folder =>
      path.setText(folder.path)
      if (id.getText.isEmpty) {
        id.setText(folder.root.name)
      }
    })
  }

  /**
   * getForm is read again each time, so the check follows the fields' current text.
   */
  override def isOk: Boolean = getForm.isValid

  override def onOk: Unit = {
    screen.exit
    callback(getForm)
  }

  override def onCancel: Unit = {
    screen.exit
  }
}

object ConnectDeviceDialog {
  def show(screenManager: ScreenManager, form: ConnectDeviceForm = ConnectDeviceForm("", ""))(onValidate: (ConnectDeviceForm => Unit)): Unit = {
    // init runs after showDialog because it needs the screen that showDialog returns.
    screenManager.readUi[ConnectDeviceDialog]("/com/torvonor/viewer/browser/connect-device.ui.json")((dialog: ConnectDeviceDialog) => {
      val screen = screenManager.showDialog(dialog)
      dialog.init(screen, form, onValidate)
    })
  }
}
