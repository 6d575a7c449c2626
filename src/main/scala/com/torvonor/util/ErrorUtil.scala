/*
 * Wrappers that run a by-name block and catch any exception: errorLog logs and rethrows it,
 * errorCatch logs and drops it, and the Option helpers return None.
 */
package com.torvonor.util

import com.ixledex.io.log.Log

object ErrorUtil {
	def errorLog[A](code: => A): A = {
		try {
			code
		} catch {
			case e @ _ =>
				Log printStack e
				throw e
		}
	}
	
	def errorCatch(code: => Unit): Unit = {
		try {
			code
		} catch {
			case e @ _ => Log printStack e
		}
	}
	
	def tryOption[A](code: => A): Option[A] = {
		try {
			Option(code)
		} catch {
			case e @ _ =>
				Log printStack e
				None
		}
	}
	
	def tryOptionSilent[A](code: => A): Option[A] = {
		try {
			Option(code)
		} catch {
			case _ @ _ => None
		}
	}
	
	/**
	 * Unlike tryOptionSilent, a null result becomes Some(null) rather than None.
	 */
	def errorHide[A](code: => A): Option[A] = {
		try {
			Some(code)
		} catch {
			case _ @ _ => None
		}
	}
}
