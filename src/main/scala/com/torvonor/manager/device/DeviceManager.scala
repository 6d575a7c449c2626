/*
 * Tracks one external device, registered by a name and path kept in configuration, and reports its
 * status to listeners. register stores both values and starts a timer poll on MtpAsync; each poll
 * reschedules the next with a growing delay for as long as the configured path still matches. Each
 * poll installs a fresh ExternalBookManager for the node. The copy, delete, on-device and
 * read-state methods go through that manager and do nothing while none is set. shutdown cancels
 * the timer, which ends polling.
 */
package com.torvonor.manager.device

import java.util.{Timer, TimerTask}

import com.torvonor.manager._
import com.torvonor.util.async.Threading
import com.torvonor.util.config.Configuration
import com.torvonor.util.io.FsPath

import scala.collection.mutable.ListBuffer
import scala.concurrent.duration.DurationInt

final class DeviceManager(config: Configuration) {

  import DeviceManager._

  @volatile
  private var _status: DeviceStatus.Value = DeviceStatus.NoDevice

  @volatile
  private var _deviceBookManager: Option[ExternalBookManager] = Option.empty

  private val statusListener = ListBuffer[DeviceStatus.Value => Unit]()
  private val timer = new Timer()
  private val transfertQueue = new TransfertQueue()

  def deviceName: String = config.getString(PropertyDeviceName)

  def devicePath: String = config.getString(PropertyDevicePath)

  def status: DeviceStatus.Value = _status

  private def status_=(status: DeviceStatus.Value): Unit = _status = status

  def register(_deviceName: String, _devicePath: String): Unit = {
    config.setString(PropertyDeviceName, _deviceName)
    config.setString(PropertyDevicePath, _devicePath)
    statusChanged(DeviceStatus.Connecting)
    deviceTick(_devicePath, 0)
  }

  /**
   * Polls run after 0, 1000, 2000 ms and so on, capped at 60000 ms. Once unregister or a new
   * register changes the configured path, the old chain's next poll clears the manager and stops
   * rescheduling.
   */
  private def deviceTick(_devicePath: String, delay: Long): Unit = {
    timer.schedule(new TimerTask {
      override def run(): Unit = {
        MtpAsync.submit {
          val node = FsPath.of(_devicePath)
          val exist = node.exists
          if (devicePath == _devicePath) {
            // Only update status if the registered device path is still the one being polled
            _deviceBookManager = Some(new ExternalBookManager(node))
            statusChanged(if (exist) DeviceStatus.Connected else DeviceStatus.Disconnected)
            deviceTick(_devicePath, incrementTickDelay(delay))
          } else {
            _deviceBookManager = None
          }
        }
      }
    }, delay)
  }

  /**
   * Adds one second per poll and caps at sixty: 0 becomes 1000, and 59500 becomes 60000.
   */
  private def incrementTickDelay(delay: Long): Long = math.min(delay + 1.seconds.toMillis, 60.seconds.toMillis)

  def unregister: Unit = {
    config.setString(PropertyDeviceName, null)
    config.setString(PropertyDevicePath, null)
    statusChanged(DeviceStatus.NoDevice)
  }

  def shutdown: Unit = timer.cancel()

  /**
   * Unlike status, this checks the device's book directory on disk at each call, and it is false
   * while no manager is set.
   */
  def isConnected: Boolean = {
    _deviceBookManager.exists(_.bookDir.exists)
  }

  def isOnDevice[Media <: BookMedia](localManager: BookManager, medias: Iterable[Media])
                                    (onDeviceFunc: OnDeviceCallback[Media]): Unit = {
    _deviceBookManager.foreach { deviceBookManager =>
      transfertQueue.isOnDevice(localManager, medias, deviceBookManager)(onDeviceFunc)
    }
  }

  def removeFromDevice(localManager: BookManager, media: BookFile, callback: TransfertCallback): Unit = {
    _deviceBookManager.foreach { deviceBookManager =>
      transfertQueue.delete(localManager, media, deviceBookManager, callback)
    }
  }

  def copyToDevice(localManager: BookManager, media: BookFile, callback: TransfertCallback): Unit = {
    _deviceBookManager.foreach { deviceBookManager =>
      transfertQueue.transfert(localManager, media, deviceBookManager, callback)
    }
  }

  def synchronizeReadState(manager: BookManager, progressCallback: ReadStateUpdater => Unit): Unit = {
    _deviceBookManager.foreach { deviceBookManager =>
      new ReadStateUpdater(deviceBookManager, manager, progressCallback)
    }
  }

  def addStatusListener(listener: DeviceStatus.Value => Unit): ListBuffer[DeviceStatus.Value => Unit] = statusListener += listener

  /**
   * Listeners fire only on a real change, on the caller's thread, so notifications from polls run
   * inside MtpAsync tasks.
   */
  private def statusChanged(status: DeviceStatus.Value): Unit = {
    if (this.status != status) {
      this.status = status
      statusListener.foreach(listener => listener(status))
    }
  }

}

object DeviceManager {

  private val PropertyDevicePath = "DevicePath"
  private val PropertyDeviceName = "DeviceName"

  val MtpAsync = new Threading("io-mtp", 1, false)

  type OnDeviceCallback[Media] = (Media, Boolean) => Unit

}
