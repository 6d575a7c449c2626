/*
 * Presents files and folders on devices reached through MtpDevice as FsPath nodes, with equality
 * based only on the path string. The provider object accepts strings that MtpDevice recognises and
 * lists the device roots. Path arithmetic, listing and I/O are all handed to MtpDevice; nodes only
 * keep a cached child listing and their own attachment state. A node's existence is not fixed:
 * onCreate binds it to a device object in place and onDelete detaches it, clearing cached listings
 * on the node and its parent.
 */
package com.torvonor.util.io

import com.torvonor.util.Cached
import java.io.FileNotFoundException
import MtpDevice.{Device, DeviceObject}

sealed trait MtpPath extends FsPath {
  private[io] def device: Device
  def parent: MtpPath
  override def relativize(other: FsPath) = MtpDevice.relativize(this, other)
  /**
   * MtpDevice's result is cast so callers keep the receiver's static type.
   */
  override def resolve(other: FsPath): this.type = MtpDevice.resolve(this, other.path).asInstanceOf[this.type]
  @inline final override def hashCode() = path.hashCode
  /**
   * Only the path string counts, so a detached node and a freshly listed node for the same path
   * are equal; name, device object and directory flag are ignored.
   */
  @inline final override def equals(other: Any): Boolean = other match {
    case mtpPath: MtpPath =>
      path == mtpPath.path
    case _ => false
  }
}

object MtpPath extends FsPathProvider {
  override def roots: List[MtpPath] = MtpDevice.devices
  /**
   * Strings MtpDevice.isMtpPath rejects give None, leaving them to other providers.
   */
  override def create(s: String): Option[FsPath] = if (!MtpDevice.isMtpPath(s)) None else Some(MtpDevice.toMtpPath(s))
}

/**
 * A null objectId marks a node that is not currently on the device; parentPath, objectId and dir
 * are rewritten in place by onCreate and onDelete.
 */
private final class MtpDevicePath private[io] (private[io] var parentPath: MtpPath,
                                   private[io] var objectId: MtpDevice.DeviceObject,
                                   private[io] var dir: Boolean,
                                   override val name: String,
                                   override val path: String) extends MtpPath {

  private[io] def this(parent: MtpPath, objectId: DeviceObject, dir: Boolean, name: String) =
    this(parent, objectId, dir, name, MtpDevice.path(parent, name))

   override def exists: Boolean = objectId != null
   override def isDir: Boolean = dir
   override def timestamp: Long = if (!exists) throw new FileNotFoundException() else objectId.getDateModified.getTime
   // After onDelete clears parentPath, the parent is recomputed from the path string instead.
   override def parent: MtpPath = if (exists) parentPath else MtpDevice.parent(path)
   override def childNodes: Stream[FsPath] = childs.get.toStream
   // An existing node succeeds only if it is already a directory; a missing one is created by
   // MtpDevice.
   override def mkDirs: Boolean = if (exists) isDir else MtpDevice.mkDirs(this)
   override def delete: Unit = if (exists) MtpDevice.delete(this)
   override def readBytes: Array[Byte] =
    if (!exists) throw new FileNotFoundException()
    else MtpDevice.readBytes(this)
   // DrivePath sources go straight to MtpDevice; any other source is first read fully into memory.
   override def write(path: FsPath): Boolean =
    if (!exists) throw new FileNotFoundException()
    else path match {
      case drivePath: DrivePath => MtpDevice.write(this, drivePath)
      case _ => MtpDevice.write(this, path.readBytes)
    }
   override def write(bytes: Array[Byte]): Boolean =
    if (!exists) throw new FileNotFoundException()
    else MtpDevice.write(this, bytes)
   override def access[T](func: => T): T =
    if (!exists) throw new FileNotFoundException()
    else device.access(_ => func)
   // Follows the parentPath chain up to the MtpDeviceRoot that holds the device; detached nodes
   // yield null.
   override def device: Device = if (exists) parentPath.device else null
   override def refresh: Unit = childs.invalidate()

  /**
   * Listing from MtpDevice.list is reused until refresh, onCreate or onDelete invalidates it.
   */
  private[io] val childs = Cached(MtpDevice.list(this))
  /**
   * The parent's listing is cleared first, while parentPath is still set, so the real parent node
   * is reached rather than one rebuilt from the path.
   */
  private[io] def onDelete: Unit = {
    parent match {
      case dp: MtpDevicePath => dp.childs.invalidate()
      case _ =>
    }
    parentPath = null
    objectId = null
    dir = false
    childs.invalidate()
  }
  /**
   * The parameter shadows the parent method, so the listing cleared here is the new parent's.
   */
  private[io] def onCreate(parent: MtpPath, objectId: DeviceObject, isDir: Boolean): Unit = {
    parent match {
      case dp: MtpDevicePath => dp.childs.invalidate()
      case _ =>
    }
    parentPath = parent
    this.objectId = objectId
    this.dir = isDir
    childs.invalidate()
  }
}

// Top-level node of a connected device; it has no parent and holds no content itself.
private final class MtpDeviceRoot private[io] (override private[io] val device: MtpDevice.Device, override val name: String) extends MtpPath {
   /**
    * Fixed at construction: true only when a device was supplied.
    */
   override val exists: Boolean = device != null
   override val isDir: Boolean = true
   override def refresh: Unit = { childs.invalidate() }
   override def timestamp: Long = 0L
  override val parent: MtpPath = null
   override def mkDirs: Boolean = true
   override def delete: Unit = throw new UnsupportedOperationException()
   override def readBytes: Array[Byte] = throw new UnsupportedOperationException()
   override def write(path: FsPath): Nothing = throw new UnsupportedOperationException()
   override def write(bytes: Array[Byte]): Nothing = throw new UnsupportedOperationException()
   override def childNodes: Stream[FsPath] = childs.get.toStream
   override def access[T](func: => T): T = device.access(_ => func)
   // A null parent lets MtpDevice build the top-level path from the name alone.
   override lazy val path = MtpDevice.path(null, name)

  private[io] val childs = Cached(MtpDevice.list(this))
}
