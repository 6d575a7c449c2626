package com.torvonor.util

final case class Size(value: Float, unit: SizeUnit) extends Ordered[Size] {
  /**
   * Returns this unchanged when already in octets, skipping conversion.
   */
  def toOctet: Size = if (unit == OCTET) this else Size(unit.toOctet(value), OCTET)
  def toKiloOctet: Size = if (unit == KILO_OCTET) this else Size(unit.toKiloOctet(value), KILO_OCTET)
  def toKo: Size = toKiloOctet
  def toMegaOctet: Size = if (unit == MEGA_OCTET) this else Size(unit.toMegaOctet(value), MEGA_OCTET)
  def toMo: Size = toMegaOctet

  def *(factor: Float) = Size(value * factor, unit)

  def unary_- = Size(-value, unit)

  /**
   * Result is always in octets, whatever units the operands use.
   */
  def +(that: Size): Size = Size(toOctet.value + that.toOctet.value, OCTET)

  /**
   * Compares via octet values, so sizes in different units order correctly.
   */
  def compare(that: Size): Int = toOctet.value compareTo that.toOctet.value

  override def toString: String = value + " " + unit

  /**
   * Sizes in different units are equal when their octet values match; this must agree with
   * hashCode.
   */
  override def equals(other: Any): Boolean = other match {
    case that: Size =>
      toOctet.value == that.toOctet.value
    case _ => super.equals(other)
  }

  /** The hash code of a size is the hash code
    * of its value in octets.
    */
  override def hashCode: Int = toOctet.value.##
}

object Size {
  def octet = Size(1, OCTET)
  def kiloOctet = Size(1, KILO_OCTET)
  def megaOctet = Size(1, MEGA_OCTET)

  @inline implicit def convertToSize(x: Float): SizeConversion = new SizeConversion(x)
}

/**
  * Provides extension methods to `Float`, that allow the convenient creation of [[Size]] instances.
  *
  * {{{
  * import com.torvonor.util.Size._
  *
  * val a = 42.octet
  * val b = 32 toKo
  * val c = 0.megaOctet
  * }}}
  */
final class SizeConversion(val value: Float) extends AnyVal {
  def octet = Size(value, OCTET)
  def toKo = Size(value, KILO_OCTET)
  def megaOctet = Size(value, MEGA_OCTET)
}
