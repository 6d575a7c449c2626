package com.torvonor.util.io

import java.nio.charset.Charset

/**
 * A file or folder on a disk, an ftp server or a device. Implementations define equals and
 * hashCode, since paths are map keys.
 */
trait FsPath {
  def path: String
  def name: String
  def exists: Boolean
  def isDir: Boolean
  def refresh(): Unit
  def timestamp: Long
  /** null for a root. */
  def parent: FsPath
  def childNodes: Stream[FsPath]
  def resolve(other: FsPath): FsPath
  /** The path of other relative to this one. */
  def relativize(other: FsPath): FsPath
  def readBytes: Array[Byte]
  def mkDirs(): Boolean
  def delete(): Unit
  /** Copies the content of path here; a folder receives it as a child of the same name. */
  def write(path: FsPath): Boolean
  def write(bytes: Array[Byte]): Boolean
  /** Runs func with the storage of this path held open (one device session for MTP). */
  def access[T](func: => T): T

  /** The relative path s goes through FsPath.of, as every relative path does; "" is this path. */
  def resolve(s: String): this.type = (if (s.isEmpty) this else resolve(FsPath.of(s))).asInstanceOf[this.type]

  def write(s: String): Boolean = write(s.getBytes(FsPath.DefaultCharset))

  def readString: String = new String(readBytes, FsPath.DefaultCharset)

  /** True when other is a strict ancestor of this path. */
  def isChildOf(other: FsPath): Boolean =
    Iterator.iterate(parent)(_.parent).takeWhile(_ != null).contains(other)

  /** Every descendant, each folder before its contents. */
  def nodesRec: Stream[FsPath] = childNodes.flatMap(p => p #:: (if (p.isDir) p.nodesRec else Stream.empty))

  def root: FsPath = if (parent == null) this else parent.root
}

object FsPath {
  val DefaultCharset = Charset.forName("UTF-8")

  private var providers: List[FsPathProvider] = Nil

  def register(provider: FsPathProvider): Unit = {
    // Prepended, so the most recently registered provider is tried first in of().
    providers ::= provider
  }

  def of(s: String): FsPath = {
    if (s.isEmpty) {
      return null
    }
    (for (provider <- providers.iterator;
          path <- provider.create(s))
      yield path).toStream.headOption.orNull
  }

  def listDriveAndDevices(): List[FsPath] = {
    providers.map(_.roots).flatten
  }
}
