/*
 * Builds lazy streams that stop at the first null value or at the first undefined batch.
 */
package com.torvonor.util

object Generator {

  def onFunction[T](func: => T): Stream[T] =
    Stream.continually(func).takeWhile(_ != null)

  def onIterable[T](start: T)(nextFunc: T => T): Stream[T] = {
    start #:: {
      val next = nextFunc(start)
      if (next != null) {
        onIterable(next)(nextFunc)
      } else {
        Stream.empty[T]
      }
    }
  }

  def accumulator[T](func: => Option[Traversable[T]]): Stream[T] =
    // Each defined batch is flattened in order, and an empty batch adds nothing.
    Stream.continually(func).takeWhile(_.isDefined).flatMap(_.get.map(value => value))
}
