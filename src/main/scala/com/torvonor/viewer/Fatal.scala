/*
 * Runs a block, logging any thrown Exception's stack trace and then exiting the process with
 * status 1.
 */
package com.torvonor.viewer

import com.ixledex.io.log.Log

object Fatal {

  def fatalOnError(func: => Unit): Unit = try { func } catch { case e: Exception => Log printStack e; fatal(e) }
  def fatal(): Unit = System.exit(1)

  private def fatal(e: Exception): Unit = { Log printStack e; fatal() }
}
