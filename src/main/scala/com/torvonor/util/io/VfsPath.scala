package com.torvonor.util.io

import com.torvonor.util.{Cache, Cached}
import com.ixledex.io.ByteInputStream
import java.io.InputStream
import org.apache.commons.vfs2.provider.GenericFileName
import org.apache.commons.vfs2.{FileObject, FileSystemOptions, FileType, VFS}

object VfsPath extends Cache[FileObject, VfsPath] with FsPathProvider {
  override def roots: Nil.type = Nil
  override def create(s: String): Option[FsPath] =
    // Option turns a null result from of into None.
    if (!s.startsWith("ftp://")) None else Option(of(VFS.getManager.resolveFile(s, new FileSystemOptions())))
  override protected[this] def keyToValue(vfsFile: FileObject): VfsPath = new VfsPath(vfsFile)
}

final class VfsPath private(private[io] val vfsFile: FileObject) extends FsPathWithInputStream {
  @inline override val path: String = vfsFile.getName.getPath
  /**
   * A server root has an empty base name, so the full URI is used instead.
   */
  @inline override val name: String = {
    val vfsName = vfsFile.getName
    val baseName = vfsName.getBaseName
    if (baseName.isEmpty) vfsName.getURI else baseName
  }
  @inline override def exists: Boolean = vfsFile.exists
  /**
   * Read once; because refresh does nothing, the type and the child listing are never re-read.
   */
  @inline override lazy val isDir: Boolean = vfsFile.getType == FileType.FOLDER
  override def refresh: Unit = {}
  override def timestamp: Long = vfsFile.getContent.getLastModifiedTime

  private val parentCached = Cached {
    val parent = vfsFile.getParent
    if (parent == null) null else VfsPath.of(parent)
  }

  /**
   * Non-folders get an empty stream without asking VFS for children.
   */
  private[io] val childs = Cached{if (!isDir) Stream.empty[VfsPath] else vfsFile.getChildren.toStream.map(VfsPath.of)}
  override lazy val parent: FsPath = parentCached.get
  override def childNodes: Stream[FsPath] = childs.get
  /**
   * VFS resolves the other path relative to this file; a null result is passed through as null.
   */
  override def resolve(other: FsPath): this.type = {
    val resolved = vfsFile.resolveFile(other.path)
    (if (resolved == null) null else VfsPath.of(resolved)).asInstanceOf[this.type]
  }
  /**
   * Example: base "/pub", other "/pub/a/b.txt" gives prefix "/pub/" and FsPath.of("a/b.txt");
   * other equal to base, or outside it, fails require with IllegalArgumentException.
   */
  override def relativize(other: FsPath): FsPath = {
    val basePath = path
    val otherPath = other.path
    val prefix = if (basePath.endsWith("/")) basePath else basePath + "/"
    require(otherPath.startsWith(prefix))
    FsPath.of(otherPath.substring(prefix.length))
  }
  override def readBytes: Array[Byte] = ByteInputStream.readFully(open)
  override def open: InputStream = vfsFile.getContent.getInputStream
  @inline override def mkDirs: Boolean = throw new UnsupportedOperationException()
  @inline override def delete: Nothing = throw new UnsupportedOperationException()
  @inline override def write(path: FsPath): Nothing = throw new UnsupportedOperationException()
  @inline override def write(bytes: Array[Byte]): Nothing = throw new UnsupportedOperationException()
  @inline override def access[T](func: => T): T = func
  @inline final override def hashCode(): Int = vfsFile.getURL.hashCode
  @inline final override def equals(other: Any): Boolean = other match {
    case vfsPath: VfsPath =>
      vfsFile.getURL == vfsPath.vfsFile.getURL
    case _ => false
  }
  /**
   * Prefers the base name, then the host name for an ftp root, then the full URI.
   */
  override def toString(): String = {
    val vfsName = vfsFile.getName
    val baseName = vfsName.getBaseName
    if (!baseName.isEmpty) baseName else
      vfsName match {
        case gfn: GenericFileName if vfsName.getScheme == "ftp" => (gfn: GenericFileName).getHostName
        case _ => vfsName.getURI
    }
  }
}
