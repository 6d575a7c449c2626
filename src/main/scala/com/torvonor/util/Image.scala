/*
 * Reads and writes textures through the shared TextureIO instance, wrapping raw bytes in a named
 * stream.
 */
package com.torvonor.util

import java.io.ByteArrayInputStream

import com.torvonor.util.ErrorUtil._
import com.ixledex.io.Stream
import com.ixledex.texture.{ITexture, TextureIO, TextureWriterParam}

object Image {

  def read(bytes: Array[Byte], name: String): Option[ITexture] = read(new Stream(new ByteArrayInputStream(bytes), name))

  def read(stream: Stream): Option[ITexture] = tryOption {
    // Sets a global flag, so it affects every later read through TextureIO.
    TextureIO.JPG_CMYK_SUPPORT = true
    TextureIO.get.readTexture(stream)
  }

  def write(dst: ITexture, param: TextureWriterParam): Unit = TextureIO.get.writeTexture(param, dst)
}
