/*
 * Wraps a java.io.File as an FsPath for the local disk, with file operations done through IoAccess
 * and the ioStream helpers. The companion object is the FsPathProvider for local paths and gets
 * its roots from FsDrive. Existence and folder flags are cached per instance, so methods that
 * create or remove the file invalidate them, and refresh is needed after changes made elsewhere.
 */
package com.torvonor.util.io

import java.io._

import com.ixledex.io.log.Log
import com.ixledex.io.{Stream => ioStream}
import com.torvonor.io.IoAccess
import com.torvonor.util.ResourceUtil.autoClosable
import com.torvonor.util.Cached

final class DrivePath(val p: File) extends FsPath {

  def this(p: String) = this(new File(p))

  /**
   * Both flags are read once and reused until invalidated; refresh clears both, while the writing
   * methods clear only existsCache.
   */
  val dirCache = Cached(p.isDirectory)
  val existsCache = Cached(p.exists())

  override def path = p.toString

  override def name = DrivePath.fileName(p)
  /**
   * Read only by toString and left out of equals and hashCode, so a labelled root still equals an
   * unlabelled path to the same file.
   */
  var displayName:Option[String] = Option.empty

  def withDisplayName(displayName: String): DrivePath = {
    this.displayName = Some(displayName)
    this
  }

  override def exists: Boolean = existsCache.get

  override def isDir: Boolean = dirCache.get

  override def refresh(): Unit = {
    dirCache.invalidate
    existsCache.invalidate
  }

  def open(): InputStream = IoAccess.open(p)

  def openOut(): OutputStream = IoAccess.write(p)

  def toFile = p

  def size: Long = p.length()

  /**
   * Built once; it is null at a root, whose File has no parent.
   */
  override lazy val parent: FsPath = {
    val parentName: String = p.getParent
    if(parentName == null) null else new DrivePath(parentName)
  }

  override def timestamp: Long = p.lastModified()

  def timestamp(time: Long): Boolean = p.setLastModified(time)

  def emptyDir() = DrivePath.emptyDir(p)

  def hidden(): Unit = IoAccess.hidden(p)

  def childNodes: Stream[FsPath] = if (!isDir) Stream.empty
  else DrivePath.list(p).map(new DrivePath(_)).toStream

  /**
   * Joins the two path strings with the separator, so a/b resolving c gives a/b/c.
   */
  def resolve(other: FsPath): DrivePath = {
    val file = other match {
      case path: DrivePath => new File(this.path + File.separator + path.p)
      case _ => new File(this.path + File.separator + other.path)
    }
    new DrivePath(file)
  }

  override def relativize(other: FsPath): DrivePath = {
    val stream: ioStream = other match {
      case path: DrivePath => new ioStream(path.path)
      case _ => new ioStream(other.path)
    }
    new DrivePath(stream.relativize(new ioStream(this.path)).getPath)
  }

  /**
   * The cache is cleared before exists is read again, so the result reflects the disk after the
   * call; on failure it logs and returns false.
   */
  def mkDirs(): Boolean = {
    IoAccess.mkdirs(p)
    existsCache.invalidate
    if (!exists) Log.println(s"Err: fail to create directories: ${p}")
    exists
  }

  def delete(): Unit = if (exists) {
    existsCache.invalidate
    IoAccess.delete(p)
  }

  /**
   * A local source is copied file to file; any other source is read fully into memory and passed
   * to write(bytes).
   */
  def write(path: FsPath): Boolean = {
    existsCache.invalidate
    path match {
      case d: DrivePath => ioStream.copy(d.p, p); true
      case _ => write(path.readBytes)
    }
  }

  def write(bytes:Array[Byte]):Boolean = {
    existsCache.invalidate
    autoClosable(openOut)(ioStream.writeBytes(_, bytes))
    true
  }

  def readBytes: Array[Byte] = ioStream.readBytes(p)

  /**
   * Local files need no session, so func just runs.
   */
  def access[T](func: => T): T = func

  final override def hashCode: Int = p.hashCode

  final override def equals(other: Any): Boolean = other match {
    case that: DrivePath => p == that.p
    case _ => false
  }

  override def toString: String = displayName getOrElse name
}

object DrivePath extends FsPathProvider {
  val \ = File.separator

  def removeLastSeparator(s: String) = if (s.endsWith(\)) s.substring(0, s.length - \.length) else s

  private lazy val TmpDir = new File(System.getProperty("java.io.tmpdir"))

  def toDrivePath(p: FsPath): DrivePath = {
    require(p.isInstanceOf[DrivePath])
    p.asInstanceOf[DrivePath]
  }

  def roots = FsDrive.drives.toList

  def create(s: String): Option[DrivePath] = Option(of(s))

  def of(path: String) = new DrivePath(path)

  /**
   * Folds resolve over the elements from the first one, so of(a, b, c) gives a/b/c; at least one
   * element is required, since paths(0) is read directly.
   */
  def of(paths: String*): DrivePath = paths.drop(1).foldLeft(of(paths(0)))(_ resolve _)

  def of(file: File) = new DrivePath(file)

  /**
   * Counts i up from 0 and takes the first name-nanotime-i under java.io.tmpdir that does not
   * exist yet, then creates it and marks it for deletion when the JVM exits.
   */
  def tmpDir(name: String): DrivePath = {
    val tmpDir = Stream.from(0).map(i => new File(TmpDir, "%s-%s-%s" format(name, System.nanoTime(), i))).filter(!_.exists).take(1).head
    tmpDir.delete()
    tmpDir.mkdir()
    tmpDir.deleteOnExit()
    new DrivePath(tmpDir)
  }

  /**
   * Subfolders are emptied before they are deleted; dir itself is kept.
   */
  def emptyDir(dir: File): Unit = list(dir) foreach { file =>
    if (file.isDirectory) emptyDir(file)
    IoAccess.delete(file)
  }

  def list(dir: File): Iterator[File] = IoAccess.list(dir)

  /**
   * C:\ gives C:, while a one-character root such as / is kept whole so the name never becomes
   * empty.
   */
  def fileName(p: File) = {
    val n = p.getName
    if (!n.isEmpty) n
    else {
      // roots have an empty name, so fall back to the path
      val s = p.getPath
      if (s.length > 1) removeLastSeparator(s) else s
    }
  }
}
