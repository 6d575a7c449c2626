package com.torvonor.util.io

import java.nio.charset.Charset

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

  def listDriveAndDevices: List[FsPath] = {
    providers.map(_.roots).flatten
  }
}
