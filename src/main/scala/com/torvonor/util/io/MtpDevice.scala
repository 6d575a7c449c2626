package com.torvonor.util.io

import jmtp.{PortableDevice, PortableDeviceManager, PortableDeviceObject, PortableDeviceTransfert}

import com.ixledex.io.log
import jmtp.exception.DeviceAlreadyOpenedException
import jmtp.PortableDeviceContainer
import com.ixledex.opengl.GLc
import com.torvonor.util.{Cached, ErrorUtil, ResourceUtil}

import scala.annotation.tailrec
import scala.collection.JavaConversions._

/**
 * Wrapps a MTP device, to access the device from multiple thread synchronized.
 *
 * @param portableDevice The raw JMTP device.
 */
private final class MtpDevice (
  private val portableDevice: PortableDevice
) {
  /**
   * Weather or not the device is open.
   */
  @volatile var opened = false

  /**
   * Executes an action on the mtp-device in a sync block.
   *
   * @param action The action to perform.
   * @return The returned value of the action.
   */
  def access [T] (action: (PortableDevice) => T): T = synchronized {
    // Nested calls from the same thread re-enter this lock and see opened set, so they reuse the
    // open session instead of opening and closing the device again.
    if (opened) action (portableDevice)
    else try {
        // open device
      portableDevice open; opened = true;
        // perform action on opened device
      try ResourceUtil.autoClosable (portableDevice) (t => action (portableDevice))
      finally opened = false
    } catch {
      // The device was already open. It is used as is and opened stays true, so later calls skip
      // opening and never close it here.
      case _: DeviceAlreadyOpenedException =>
          // prevent double-open
        opened = true
        action (portableDevice)
    }
  }
}

private object MtpDevice {
  /**
   * MTP-device type.
   */
  type Device = MtpDevice

  /**
   * The MTP-device object type.
   */
  type DeviceObject = PortableDeviceObject

  /**
   * MTP path protocol.
   */
  private val MtpProtocol = "device:"

  /**
   * MTP file separator.
   */
  private val MtpSeparator = "/"

  /**
   * The MTP device manager.
   */
  private lazy val MtpOpt = ErrorUtil tryOption new PortableDeviceManager

  /**
   * The connected MTP-devices.
   */
  private val deviceList: Cached[List[MtpDeviceRoot]] = Cached (
    try MtpOpt.toList flatMap { mtp =>
      // Refresh first so devices attached since the last call appear in getDevices.
      mtp.refreshDeviceList
      mtp.getDevices map { device =>
        val mtpDevice = new MtpDevice (device)
        // The friendly name is read while the device is open.
        mtpDevice access { device =>
            // note: device.getFriendlyName is called inside MtpDevice.access
          new MtpDeviceRoot (mtpDevice, device.getFriendlyName)
        }
      }
    } catch { case t: Throwable =>
      // Any failure, including a missing device manager, yields no devices instead of propagating.
      log.Log printStack t
      Nil
    }
  )

  /**
   * Transfers MTP file to local system for read and write operations.
   */
  private lazy val MtpTransferDir = DrivePath tmpDir "mtp-transfert"

  /**
   * Detected MTP devices.
   */
  @inline def devices: List[MtpPath] = synchronized { deviceList.invalidate; deviceList.get }

  /**
   * Test, weather the path is a mtp-path.
   *
   * @param mtpPath The path to test.
   * @return True, iff. mtp-path.
   */
  @inline def isMtpPath (mtpPath: String) =
    mtpPath.startsWith (MtpProtocol)

  /**
   * Converts an mtp-path string to mtp-path.
   *
   * @param mtpPath The mtp-path string.
   * @return The mtp-path.
   */
  def toMtpPath (mtpPath: String) = {
    // Fails with IllegalArgumentException on Android or for strings without the device: prefix.
    require (!GLc.android && isMtpPath (mtpPath))
      // process string path. Devices contains all connected mtp-device root.
    val path = mtpPath substring MtpProtocol.length
    // For example, "device:Phone/DCIM/a.jpg" gives List("Phone", "DCIM", "a.jpg"). The first name
    // is matched against the device roots.
    val names = path split MtpSeparator toList;
    // Device roots have no parent, hence null.
    find (names, null, deviceList.get)
  }

  /**
   * Converts a path string, relative to the mptPath, to mtp-path.
   *
   * @param path The parent mtp-path.
   * @param _relPath The relative path string.
   * @return The relative mtp-path.
   */
  def resolve (path: MtpPath, _relPath: String) = {
      // prepare string path
    val relPath = _relPath replace ("\\", MtpSeparator)
    val names = relPath split MtpSeparator toList;
      // process string path
    find (names, path, path.childNodes.asInstanceOf[Iterable[MtpPath]])
  }

  /**
   * Named mtp-path to mtp-path.
   *
   * @param names The mtp path names.
   * @param parent The current parent.
   * @param childs The childs to check for names head.
   * @return The mtp-path requested by names.
   */
  private def find (names: List[String], parent: MtpPath, childs: Iterable[MtpPath]): MtpPath = names match {
    // String.split always returns at least one element, so names is never empty here.
    case head :: tail =>
      childs find { x => x.name == head } match {
        case Some(path: MtpPath) =>
          // The rest of the lookup runs inside one access block, so the device is opened once for
          // the whole descent.
          if (!tail.isEmpty) path.device access { device => findDeep (tail, path) }
          else path
        case _ =>
          // No child has this name, so the result is a path without an object id, as are the
          // paths of the names that follow.
          findDeep (tail, new MtpDevicePath (parent, null, false, head))
      }
  }

  /**
   * Named mtp-path to mtp-path (deep recursive part). Avoids unnecessary native mtp-device roundtrips.
   *
   * @param names The mtp path names.
   * @param inPath The current path to scan in.
   * @return The mtp-path requested by names.
   */
  @tailrec
  private def findDeep (names: List[String], inPath: MtpPath): MtpPath = names match {
    case Nil => inPath
    case head :: tail =>
      inPath.childNodes find { x => x.name == head } match {
        case Some(path: MtpPath) =>
          if (!tail.isEmpty) findDeep (tail, path)
          else path
        case _ =>
          findDeep (tail, new MtpDevicePath (inPath, null, false, head))
      }
  }

  /**
   * Gets the parent of the mtp-path.
   *
   * @param mtpPath The mtp-path URL.
   * @return The parent.
   */
  def parent (mtpPath: String) = {
    require (isMtpPath (mtpPath))
    // For example, "device:Phone/DCIM" has its last separator at 12 and gives
    // toMtpPath("device:Phone"). A device root has no separator, so its parent is null.
    val index = mtpPath lastIndexOf MtpSeparator
    if (index > 0) toMtpPath (mtpPath substring (0, index))
    else null
  }

  /**
   * Gets the name of the mtp-path.
   *
   * @param mtpPath The mtp-path URL.
   * @return The name.
   */
  def name (mtpPath: String) = {
    require (isMtpPath (mtpPath))
    val path = mtpPath substring MtpProtocol.length
    val index = path lastIndexOf MtpSeparator
    // "device:Phone/DCIM" gives "DCIM", and a device root gives its own name, e.g. "Phone".
    if (index >= 0) path substring (index + 1)
    else path
  }

  /**
   * Resolved mtp-path.
   *
   * @param parent The mtp-path parent to resolve in.
   * @param name The name to resolve.
   * @return The resolved mtp-path.
   */
  @inline def path (parent: MtpPath, name: String) =
    if (parent != null) parent.path + MtpSeparator + name
    else MtpProtocol + name

  /**
   * Make relative path.
   *
   * @param base The base mtp-path.
   * @param other The other path, which will be relative to the base.
   * @return The relative path from base to old.
   */
  def relativize (base :FsPath, other :FsPath) = {
    val basePath = base.path
    val otherPath = other.path
    // other must lie strictly below base. The +1 skips the separator, so base "device:Phone" and
    // other "device:Phone/DCIM/a.jpg" give "DCIM/a.jpg".
    require (otherPath.startsWith (basePath + MtpSeparator))
    FsPath of (otherPath substring (basePath.length + 1))
  }

  /**
   * Reads the content of an mtp-file.
   *
   * @param mtpPath The MTP-file to read.
   * @return The mtp-files binary.
   */
  def readBytes (mtpPath: MtpDevicePath) = {
    // The file is staged in a local temp dir under the object's name.
    val tmp = MtpTransferDir resolve mtpPath.name
    val ok = mtpPath.device access { device =>
      PortableDeviceTransfert.transfertToHost (mtpPath.objectId.getID, tmp.p, device)
    }
    // The temp file is deleted on both outcomes, and a failed transfer returns null.
    if (ok) {
      val bytes = tmp readBytes;
      tmp delete; bytes
    } else {
      tmp delete; null
    }
  }

  /**
   * Writes an mtp-file.
   *
   * @param mtpPath The mtp-file to write to.
   * @param bytes The data to write.
   * @return True, iff the write was successful.
   */
  def write (mtpPath: MtpDevicePath, bytes: Array[Byte]): Boolean = {
    val tmp = MtpTransferDir resolve mtpPath.name
    tmp write bytes
    val ok = write (mtpPath, tmp)
    tmp delete; ok
  }

  /**
   * Writes an mtp-file.
   *
   * @param mtpPath The mtp-file to write to.
   * @param path The local file to transfer to device.
   * @return True, iff the write was successful.
   */
  def write (mtpPath: MtpDevicePath, path: DrivePath): Boolean = {
    // The cached children are invalidated before the transfer, whether or not it succeeds.
    mtpPath.childs.invalidate
    mtpPath.device access { device =>
      PortableDeviceTransfert.transfertFromHost (mtpPath.objectId.getID, path.p, device)
    }
  }

  /**
   * Deletes the mtp-path object from mtp-device.
   *
   * @param mtpPath The mtp-path to delete.
   */
  def delete (mtpPath: MtpDevicePath) {
    val deleted = mtpPath.device access { device =>
      mtpPath.objectId.delete
    }
    if (deleted) {
      // Local state is updated only after the device reports the object deleted.
      mtpPath onDelete;
    }
  }

  /**
   * Creates a mtp-dir and missing parent dirs.
   *
   * @param mtpPath The mtp-path.
   * @return True, iff the mtp-dir was created.
   */
  def mkDirs (mtpPath: MtpDevicePath): Boolean = {
    // An existing dir returns true without contacting the device.
    if (!mtpPath.isDir) {
      val parent = mtpPath parent;
      // A device root cannot be created.
      require (parent != null, "Could not create root dir")
      if (!parent.exists) {
        val exist = parent match {
          case parent: MtpDevicePath => mkDirs (parent)
          case _ => false
        }
        // Success is judged by re-checking parent.exists after the recursion.
        if (!parent.exists) return false
      }
      parent match {
        case parent: MtpDevicePath =>
          val objectId = parent.device access { device =>
            parent.objectId.asInstanceOf[PortableDeviceContainer] createFolderObject mtpPath.name
          }
          val created = objectId != null
          // The path is bound to the new object only when the device returned one.
          if (created) mtpPath.onCreate (parent, objectId, true)
          created
        case _ => false
      }
    } else true
  }

  /**
   * List root mtp-device.
   *
   * @param node The root node.
   * @return All device childs.
   */
  @inline def list (node: MtpDeviceRoot): Array[FsPath] =
    // For a device root, the PortableDevice itself is the container to list.
    list (node, node.device.portableDevice)

  /**
   * List mtp-path.
   *
   * @param node The parent node.
   * @return All device childs.
   */
  @inline def list (node: MtpDevicePath): Array[FsPath] =
    list (node, node.objectId)

  /**
   * Inner list implementation.
   *
   * @param node The parent node.
   * @param from The device or device path.
   * @return All device childs.
   */
  private def list [T] (node: MtpPath, from: T): Array[FsPath] =
    // Missing or non-directory nodes give an empty array without opening the device.
    if (node.exists && node.isDir) node.device access { device =>
      from match {
        // A child counts as a directory exactly when it is a container.
        case from: PortableDeviceContainer => (from.getChildObjects () map { objectId =>
            new MtpDevicePath (
              node, objectId, objectId.isInstanceOf [PortableDeviceContainer],
              fileName (objectId)
            )
          }).toArray[FsPath]
        case _ => Array[FsPath] ()
      }
    }
    else Array[FsPath] ()

  /**
   * File name of a device object, the original file name if available, else the object name.
   *
   * @param objectId The device object.
   * @return The file name.
   */
  @inline private def fileName (objectId: PortableDeviceObject): String =
    // The object name is used when the original file name cannot be read.
    ErrorUtil tryOptionSilent (objectId getOriginalFileName) getOrElse objectId.getName
}
