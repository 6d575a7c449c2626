/*
 * Defines the two book types, 'v' and 'c', parses a one-letter string into one, and orders them
 * with 'v' first.
 */
package com.torvonor.book

sealed class BookType private(val char: Char) extends Ordered[BookType] {
  /**
   * The comparison is negated, so Volume.compare(Chapiter) is negative and 'v' sorts before 'c'.
   */
  override def compare(other: BookType): Int = -this.char.compareTo(other.char)
}

object BookType {
  val Volume = new BookType('v')
  val Chapiter = new BookType('c')

  def of(s: String): BookType =
    // Throws NoSuchElementException for anything other than "v" or "c".
    ofOption(s).get

  def ofOption(s: String): Option[BookType] =
    if (s.length == 1) {
      s.charAt(0) match {
        case Volume.char => Some(Volume)
        case Chapiter.char => Some(Chapiter)
        case _ => None
      }
    } else None

}
