package com.torvonor.viewer.browser

import com.ixledex.ui.widget.{Label, TextField}
import com.torvonor.util.io.FsPath
import com.ixledex.ui.widget.bind.BindAutoInit
import com.torvonor.viewer.{DialogScreen, ScreenManager, Text}
import com.torvonor.viewer.ui.{InputDialog, InputDialogType}

/** A open form to open a book: just a path. */
final case class OpenForm(val pathString: String) {
  /**
   * Lazy, so isValid never builds a path for an empty string: the && stops first.
   */
  lazy val path = FsPath.of(pathString)

  /** Returns true if this form is valid */
  def isValid = !pathString.isEmpty && path.exists
}

object OpenDialog {

  /** Shows the open dialog */
  def show(screenManager: ScreenManager,
           form: OpenForm = OpenForm(""))(
             onValidate: (OpenForm => Unit)): Unit =
    screenManager.readUi[OpenDialog]("/com/torvonor/viewer/browser/open-dialog.ui.json") { dialog =>
      // The dialog is shown before init fills the text field from the form.
      val screen = screenManager.showDialog(dialog)
      dialog.init(screen, form, onValidate)
    }
}

/**
  * The open dialog to open a new book. It takes a path as parameter.
  */
@BindAutoInit("autoInit")
private final class OpenDialog() extends InputDialog(InputDialogType.OkCancel) {
  private var pathText: Label = _
  private var path: TextField = _
  private var pathButton: Label = _
  var screen: DialogScreen = _
  var callback: (OpenForm => Unit) = _
  var form: OpenForm = _

  override def autoInit: Unit = {
    super.autoInit
    this.fillWidth

    // The found widgets must be of these types, or the casts throw.
    this.pathText = find("open-pathText").asInstanceOf[Label]
    pathText.setTextObject(Text.DevicePath)
    this.path = find("open-path").asInstanceOf[TextField]
    this.pathButton = find("open-pathButton").asInstanceOf[Label]
    pathButton.addActionListener(_ => openBrowser)
  }

  /** Inits this dialog */
  def init(screen: DialogScreen,
           form: OpenForm,
           onValidate: (OpenForm => Unit)): Unit = {
    this.screen = screen
    this.callback = onValidate
    this.form = form
    this.path.setText( form.pathString )
  }

  /** Returns the current open form */
  private def getForm = {
    // Whitespace is trimmed, and the form is replaced only when the text changed: " a.cbz " keeps
    // form "a.cbz" and its cached path.
    val input = path.getText.trim
    if (form.pathString != input) {
      form = OpenForm( input )
    }

    form
  }

  /** Shows up the current path browser */
  private def openBrowser =
    screen.screenManager.openFolder { folder =>
      // An empty folder result leaves the typed path unchanged.
      folder.foreach { folder =>
        path.setText(folder.path)
      }
    }

  // Implements the InputDialog abstract methods
  override def isOk = getForm.isValid
  override def onOk = {
    // The screen exits first; the form is still read from the text field afterwards.
    screen.exit
    callback( getForm )
  }
  override def onCancel = screen.exit
}
