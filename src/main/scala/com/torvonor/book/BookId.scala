package com.torvonor.book

import config.BookExtension
import com.torvonor.util.io.FsPath

final case class BookNumber(number: Int, subNumber: Option[Int])

final case class BookId(name: String, bookType: Option[BookType], volume: Option[BookNumber])

object BookId {

  /**
   * Matches the whole string with a greedy name, so only the last number counts: "One Piece v12.5"
   * gives name "one piece", Volume, 12, sub-number 5.
   */
  private val BookIdPattern = s"(.*) (${BookType.Volume.char}|${BookType.Chapiter.char})?(\\d+)(.\\d+)?".r
  /*
    Order books using the book id.

    The book id has 3 parts:
    - The book name
    - The book type (optional)
    - The book number relative to book type (optional)

    2 books are compared by comparing their book id parts. The name first, then, if equals, the book type, then if equals the book number.
   */
  def unapply(s: String): BookId =
    s match {
      case BookIdPattern(name, bookType, number, subNumber) =>
        BookId(
          name.toLowerCase,
          Option(bookType).map(BookType.of),
          Some(BookNumber(number.toInt, Option(subNumber).map(_.substring(1).toInt)))
        )
      case _ =>
        // Unnumbered ids sort before numbered ones of the same name, since None precedes Some.
        BookId(s.toLowerCase, None, None)
    }

  /**
   * `v`(volume) is always before `c`(chapiter).
   */
  private implicit val BookTypeOrdering: Ordering[BookType] = (v1: BookType, v2: BookType) => v1.compare(v2)
  private implicit val BookNumberOrdering: Ordering[BookNumber] = Ordering.Tuple2[Int, Option[Int]].on(BookNumber.unapply(_).get)
  implicit val BookIdOrdering: Ordering[BookId] =
    Ordering.Tuple3[String, Option[BookType], Option[BookNumber]].on(BookId.unapply(_).get)

  /**
   * The extension is removed first so it cannot block the number match.
   */
  val BookOrderFromPath: Ordering[FsPath] = Ordering[BookId].on(p => BookId.unapply(BookExtension.removeArchiveExt(p.name)))
  val BookOrderFromString: Ordering[String] = Ordering[BookId].on(BookId.unapply)

}
