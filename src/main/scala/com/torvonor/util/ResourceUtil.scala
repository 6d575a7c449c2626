/*
 * Runs a function on a resource and closes it afterwards, even if the function throws.
 */
package com.torvonor.util

object ResourceUtil {
  def autoClosable[A <: AutoCloseable, B](resource: => A)
                                         (onResource: A => B): B = {
    // The by-name argument is evaluated once, so close() reaches the same instance the function
    // used.
    val r = resource
    try { onResource(r) }
    finally { r.close() }
  }
}
