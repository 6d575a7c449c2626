/*
 * Converts float sizes between octets, kilo-octets and mega-octets. Each unit object converts from
 * itself in steps of 1024 and names itself with a short lowercase symbol.
 */
package com.torvonor.util

object OCTET extends SizeUnit {
  override def toOctet(d: Float): Float = d
  override def toKiloOctet(d: Float): Float = d / 1024F
  /**
   * For example, 2097152 octets give 2 mega-octets.
   */
  override def toMegaOctet(d: Float): Float = d / (1024F * 1024F)
  override def toString: String = "o"
}
object KILO_OCTET extends SizeUnit {
  override def toOctet(d: Float): Float = d * 1024F
  override def toKiloOctet(d: Float): Float = d
  override def toMegaOctet(d: Float): Float = d / 1024F
  override def toString: String = "ko"
}
object MEGA_OCTET extends SizeUnit {
  override def toOctet(d: Float): Float = d * 1024F * 1024F
  override def toKiloOctet(d: Float): Float = d * 1024F
  override def toMegaOctet(d: Float): Float = d
  override def toString: String = "mo"
}

trait SizeUnit {
  def toOctet(d: Float): Float
  def toKiloOctet(d: Float): Float
  def toMegaOctet(d: Float): Float
}
