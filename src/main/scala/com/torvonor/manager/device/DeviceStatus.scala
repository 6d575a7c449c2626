/*
 * Defines the four device states; each value's toString returns its localized string from Text, so
 * a status can be shown to the user directly.
 */
package com.torvonor.manager.device

import com.torvonor.util.i18n.LangString
import com.torvonor.viewer.Text

object DeviceStatus extends Enumeration {

  // Enumeration value whose display text is the localized string
  sealed private class DeviceStatus(lang: LangString) extends super.Val {
    override def toString(): String = {
      lang.toString()
    }
  }

  private def status(lang: LangString): Value = new DeviceStatus(lang)

  val NoDevice: Value = status(Text.NoDevice)
  val Connecting: Value = status(Text.Connecting)
  val Connected: Value = status(Text.Connected)
  val Disconnected: Value = status(Text.Disconnected)
}
