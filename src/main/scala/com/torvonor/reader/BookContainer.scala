/*
 * Models a book as a container of image elements, either an archive file or a folder holding
 * images, and lets callers list those elements and read them lazily. BookContainer.of picks the
 * kind by checking archive extensions first, then whether a folder has image files directly inside
 * it. Archive containers open their decompressor on first use and share it across all their
 * elements until closed, while folder containers read each file directly.
 */
package com.torvonor.reader

import java.io.Closeable
import java.io.IOException

import com.torvonor.util.ErrorUtil
import com.torvonor.util.compress.Decompress
import com.torvonor.util.io.FsPath
import config.BookExtension._

/**
 * Book container: archive, directory, ...
 */
trait BookContainer extends Closeable {

  /**
   * Container id: archive path, directory path, ...
   */
  def id: String

  /**
   * Container name: archive or directory name without special extension
   */
  def name: String

  /**
   * List all elements in this container
   *
   * @param elementCallback called on each element
   */
  def listElements(elementCallback: ContainerElement => Unit): Unit

}

private[reader] trait CompressedBookContainer extends BookContainer {

  /**
   * Guarded by synchronized in archive and close; close drops the handle, so the next call to
   * archive reopens it via open.
   */
  @volatile
  private var _archive = Option.empty[Decompress]

  def open: Decompress

  override def close(): Unit = synchronized {
    _archive.foreach(_.close())
    _archive = None
  }

  def archive: Decompress = synchronized {
    if (_archive.isEmpty) {
      _archive = Some(open)
    }
    _archive.get
  }

}

object BookContainer {

  def of(p: FsPath): Option[BookContainer] = {
    if (ArchiveContainer.isSupported(p)) {
      Some(ArchiveContainer(p))
    } else if (FolderContainer.isSupported(p)) {
      Some(FolderContainer(p))
    } else {
      None
    }
  }

  def isSupported(p: FsPath): Boolean = {
    ArchiveContainer.isSupported(p) || FolderContainer.isSupported(p)
  }

  @inline
  private[reader] def imageFilter(p: FsPath) = IMAGES.is(p.name)

  @inline
  private[reader] def imageFilter(name: String) = IMAGES.is(name)

}

object BookContainerHelper {
  /**
   * Maps each of the two container kinds back to the file or directory it was built from.
   */
  def containerToPath(container: BookContainer) = container match {
    case a: ArchiveContainer => a.file
    case f: FolderContainer => f.dir
  }
}

/**
 * Book container element
 */
trait ContainerElement {

  def name: String

  def read: Array[Byte]

  def readOptional: Option[Array[Byte]] = ErrorUtil.tryOption(read)

}

private case class ArchiveContainer(file: FsPath) extends CompressedBookContainer {
  require(ArchiveContainer.isSupported(file), "Not an archive container: " + file)

  override def id = file.path

  override def name = removeArchiveExt(file.name)

  override def open = Decompress.decompress(file)

  override def listElements(elementCallback: ContainerElement => Unit): Unit = {
    // Only entries whose names pass the image filter reach the callback, and the function handed
    // to inspect returns false for every entry.
    archive.inspect { entryName =>
      if (BookContainer.imageFilter(entryName)) {
        elementCallback(new ZipElement(entryName))
      }
      false
    }
  }

  private[this] class ZipElement(entryName: String) extends ContainerElement {
    override def name = entryName
    /**
     * Calls .get on the extract result, so an entry that yields nothing throws instead of
     * returning empty bytes.
     */
    @throws[IOException]
    override def read = archive.extract(entryName).get
  }

}

private object ArchiveContainer {
  /**
   * Compares against the lowercased name, so VOL.CBZ counts, but a directory named like an archive
   * does not.
   */
  def isSupported(p: FsPath) = {
    val name = p.name.toLowerCase
    (name.endsWith(".zip") || name.endsWith(".cbz") ||
      name.endsWith(".rar") || name.endsWith(".cbr") ||
      name.endsWith(".7z") || name.endsWith(".cb7")) &&
      !p.isDir
  }
}

private case class FolderContainer(dir: FsPath) extends BookContainer {
  require(FolderContainer.isSupported(dir), "Not a folder container: " + dir)

  override def id = dir.path

  override def name = dir.name

  override def close(): Unit = ()

  override def listElements(elementCallback: ContainerElement => Unit): Unit = {
    for {
      p <- dir.childNodes if !p.isDir && BookContainer.imageFilter(p.path)
    } elementCallback(new FileElement(p))
  }

  private[this] class FileElement(file: FsPath) extends ContainerElement {
    override def name = file.name
    override def read = file.readBytes
  }

}

private object FolderContainer {
  /**
   * True only when at least one direct child is a non-directory image; subfolders are not
   * searched.
   */
  def isSupported(p: FsPath) = p.childNodes.filter(p => !p.isDir && BookContainer.imageFilter(p)).nonEmpty
}
