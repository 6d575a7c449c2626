package com.torvonor.viewer.ui

/**
 * Told of a step (-1 or +1) on an IncrementWidget; returns the new value to show.
 */
trait IncrementListener[T] {
  def onIncrementAction(increment: Int): T
}
