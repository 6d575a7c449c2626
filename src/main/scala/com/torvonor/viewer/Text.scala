/*
 * Defines the viewer's user-interface strings as enumeration values that also act as LangString.
 * Each value's key is the name of the val it is assigned to, and printing a value gives its
 * localized text instead of that name.
 */
package com.torvonor.viewer

import com.torvonor.util.i18n.LangString

object Text extends Enumeration {
  /**
   * The cast holds because every value is built by text, so every Val here is also a LangString.
   */
  def texts: List[LangString] = Text.values.toList.asInstanceOf[List[LangString]]

  private def text = new Val with LangString {
    // Lazy so the val name is looked up on first use, after the object's vals exist. It uses
    // super.toString because this value's own toString returns the translation.
    lazy val key: String = super.toString()

    // String interpolation of a value such as Ok yields its localized text, not the key.
    override def toString: String = get
  }

  val Ok = text
  val Cancel = text
  val Open = text
  val OpenHome = text
  val Loading = text
  val End = text
  val ClearMarker = text
  val BrowseFolder = text
  val OpenUnread = text
  val EmptyBook = text
  val Readed = text
  val Reading = text
  val ReadBook = text
  val MarkAsRead = text
  val MarkAsUnRead = text
  val ReadNextUnread = text
  val SearchTip = text
  val ClearFilter = text
  val ReturnToReading = text
  val EndOfBook = text
  val ReadOverlay = text
  val DeviceSelect = text
  val DeviceId = text
  val DevicePath = text
  val DeviceConnect = text
  val DeviceDisconnect = text
  val DeviceConnected = text
  val DeviceConnecting = text
  val DeviceSynchronize = text
  val DeviceSynchronizeAt = text
  val Done = text
  val NoDevice = text
  val Connecting = text
  val Connected = text
  val Disconnected = text
  val RemoveFromDevice = text
  val RemoveReadFromDevice = text
  val RemoveUntilFromDevice = text
  val CopyOnDevice = text
  val CopyUnreadOnDevice = text
  val CopyFromOnDevice = text
  val OnDevice = text
  val PleaseWaitDelete = text
  val PleaseWaitCopy = text
  val Collections = text
  val Books = text
  val BooksRead = text
  val BooksUnread = text
  val AllRead = text
  val LeftToRight = text
  val RightToLeft = text
  val Webtoons = text
  val DetectDoublePage = text
  val FullSize = text
  val FitWidth = text
  val FitHeight = text
  val Fit = text
  val ShowThumbnail = text
  val HideThumbnail = text
  val EditBook = text
  val EditSave = text
  val EditSaveNothingChanged = text
  val EditSaveEmpty = text
  val PleaseWaitBookUpdate = text
  val MoveTo = text
  val Delete = text
  val RefreshFs = text
  val ReadOption = text
  val UnreadOption = text
  val ReadingOption = text
  val OnDeviceOption = text
  val NotOnDeviceOption = text
}
