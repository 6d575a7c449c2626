/*
 * Defines the named page-loading profiles, each setting how many earlier pages to keep, how many
 * later pages to preload and a size limit.
 */
package com.torvonor.reader

import com.torvonor.util.Size

object BookLoader extends Enumeration{
  import Size._

  /**
   * Finds a profile by the name of its val, such as "DefaultProfile"; withName throws for a name
   * that matches no profile.
   */
  def of (s:String)= withName(s).asInstanceOf[Profile]

  final case class Profile private(prevPagesToKeep:Int, nextPagesToPreload:Int, maxSize:Size) extends Val

  val VeryLowMemoryProfile = Profile(prevPagesToKeep = 0, nextPagesToPreload = 1, maxSize = 0 megaOctet)

  val LowMemoryProfile = Profile(prevPagesToKeep = 1, nextPagesToPreload = 2, maxSize = 0 megaOctet)

  val DefaultProfile = Profile(prevPagesToKeep = 2, nextPagesToPreload = 4, maxSize = 196 megaOctet)

  val HighDefaultProfile = Profile(prevPagesToKeep = 2, nextPagesToPreload = 4, maxSize = 512 megaOctet)
}
