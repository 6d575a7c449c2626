/*
 * Builds the browser's dropdown menu from widgets looked up by id and binds them to screen actions
 * and device-manager state. init must run before the popup opens, because every field starts null
 * and showMenuPopup reads them. Both the status listener and each popup opening call
 * onStatusChanged, which sets the connected flag and refreshes the connect label, the status row
 * and the sync entry. ConnectStatusMenu styles its icon per device state, and SynchronizeMenu
 * sends clicks on its icon or its text to one listener.
 */
package com.torvonor.viewer.browser

import com.ixledex.io.event.ActionListener
import com.ixledex.opengl.GLc
import com.ixledex.ui.widget.{Label, Menu}
import com.torvonor.manager.device.{DeviceManager, DeviceStatus}
import com.torvonor.viewer.Text
import com.torvonor.viewer.ui.{IconTextWidget, UiStyle}

private final class BrowserMenu extends Menu {

  private var devices: DeviceManager = null
  private var screen: BrowserScreen = null

  private var openHome: Label = null
  private var open: Label = null
  private var refresh: Label = null
  private var menuDeviceConnect: Label = null
  private var menuDeviceStatus: ConnectStatusMenu = null
  private var menuDeviceSync: SynchronizeMenu = null
  private var connected = false

  /**
   * The ids must match widgets already in this menu; the connect entry is hidden whenever
   * GLc.android is set.
   */
  def init(screen: BrowserScreen): Unit = {
    this.screen = screen
    devices = screen.screenManager.torvoNor.deviceManager

    openHome = find("browser-menu-openhome")
    openHome.setTextObject(Text.OpenHome)
    openHome.addActionListener(_ => onOpenHome)

    open = find("browser-menu-open")
    open.setTextObject(Text.Open)
    open.addActionListener(_ => onOpen)

    refresh = find("browser-menu-refresh")
    refresh.setTextObject(Text.RefreshFs)
    refresh.addActionListener(_ => onRefresh)

    menuDeviceConnect = find("browser-menu-deviceConnect")
    menuDeviceConnect = find("browser-menu-deviceConnect")
    menuDeviceConnect.addActionListener(_ => onConnectAction)
    menuDeviceConnect.setVisible(!GLc.android)

    menuDeviceStatus = find("browser-menu-deviceStatus")

    menuDeviceSync = find("browser-menu-deviceSync")
    menuDeviceSync.addActionListener(_ => doSync)

    // The listener is added last, once every field it writes to has been assigned.
    devices.addStatusListener(onStatusChanged)
  }

  private def onOpen: Unit = {
    screen.action.openFolder
  }

  private def onOpenHome: Unit = {
    screen.action.openHomeFolder
    hideMenuPopup()
  }

  private def onRefresh: Unit = {
    screen.action.refresh
    hideMenuPopup()
  }

  /**
   * connected reflects the last onStatusChanged call, so a click while a device is known
   * unregisters it, and otherwise asks the screen to connect one.
   */
  private def onConnectAction: Unit = {
    if (connected)
      devices.unregister
    else
      screen.action.connectDevice
  }

  /**
   * The parameter is shadowed and devices.status is read again. Any state other than NoDevice
   * counts as connected, but the sync entry shows only when the state is Connected.
   */
  private def onStatusChanged(status: DeviceStatus.Value): Unit = {
    val status = devices.status
    connected = status != DeviceStatus.NoDevice

    menuDeviceConnect.setTextObject(if (connected) Text.DeviceDisconnect.get(devices.deviceName) else Text.DeviceConnect)
    menuDeviceStatus.setStatus(status)
    menuDeviceSync.setTextObject(Text.DeviceSynchronize)
    menuDeviceSync.setVisible(status == DeviceStatus.Connected)
  }

  private def doSync: Unit = {
    devices.synchronizeReadState(
      screen.manager,
      progress => {
        // A progress of exactly 1 shows Done; otherwise the fraction is scaled and truncated, so
        // 0.456 shows as 45%.
        val progression = if (progress.progress == 1) Text.Done else (progress.progress * 100).toInt + "%"
        menuDeviceSync.setTextObject(Text.DeviceSynchronizeAt.get(progression))
      }
    )
  }

  override def showMenuPopup(): Boolean = {
    openHome.setVisible(!screen.action.isAtHome)
    onStatusChanged(devices.status)
    super.showMenuPopup()
  }
}

private final class ConnectStatusMenu extends IconTextWidget {
  setEnabled(false)
  text.setDisableFade(UiStyle.DisableFade)
  icon.setDisableFade(UiStyle.DisableFade)

  def setStatus(status: DeviceStatus.Value): Unit = {
    setVisible(status != DeviceStatus.NoDevice)
    text.setTextObject(status)
    icon.setStyle {
      if (DeviceStatus.Connecting == status) UiStyle.StyleConnecting
      else if (DeviceStatus.Connected == status) UiStyle.StyleConnected
      else UiStyle.StyleDisconnected
    }
  }
}

private final class SynchronizeMenu extends IconTextWidget {
  icon.setStyle(UiStyle.StyleSynchronize)
  text.setTextObject(Text.DeviceSynchronize)
  
  def setTextObject(s: Any): Unit = {
    text.setTextObject(s)
  }
  
  override def addActionListener(listener: ActionListener): Boolean = {
    icon.addActionListener(listener)
    text.addActionListener(listener)
  }
}
