/*
 * Prints a message with the calling thread's name appended in brackets, e.g. "started [main]".
 */
package com.torvonor.util

import com.ixledex.io.log.Log

object Logger {
  def log[A](s: String) = Log.println("%s [%s]".format(s, Thread.currentThread().getName))
}
