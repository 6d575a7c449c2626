/*
 * Memoizes values: Cache computes each key's value once under a lock, and Cached holds one lazily
 * computed value that update replaces and invalidate clears.
 */
package com.torvonor.util

import scala.collection.mutable

trait Cache[K, V] {
	
	private val cache: mutable.HashMap[K, V] = mutable.HashMap.empty
	
	def of(key: K): V = synchronized {
		cache.getOrElseUpdate(key, keyToValue(key))
	}
	
	protected[this] def keyToValue(key: K): V
	
}

final class Cached[T](func: => T) {
	
	@volatile private var cache = Option.empty[T]
	
	implicit def get: T = {
		if (cache.isEmpty) {
			val v = func
			update(v)
			v
		} else cache.get
	}
	
	def update(value: T): Unit = cache = Some(value)
	
	def invalidate(): Unit = cache = None
	
}

object Cached {
	
	def apply[T](func: => T): Cached[T] = new Cached(func)
	
	/**
	 * The value is evaluated once here, so after invalidate, get returns the same initial value
	 * again.
	 */
	def of[T](initialValue: T): Cached[T] = new Cached(initialValue)
	
}
