/*
 * Reads the build version from a bundled resource, falling back to "dev".
 */
package com.torvonor.viewer

import com.ixledex.io.ByteInputStream
import com.torvonor.util.ErrorUtil._
import com.torvonor.util.ResourceUtil._

object Version {
  lazy val version: String = errorHide {
    autoClosable(getClass.getResourceAsStream("/bonzai-reader-version.txt"))(
      is => new String(ByteInputStream.readFully(is))
    )
  }.getOrElse("dev")
  /**
   * True when the resource is absent or unreadable, or holds exactly "dev".
   */
  def isDev: Boolean = version == "dev"
  override def toString(): String = version
}
