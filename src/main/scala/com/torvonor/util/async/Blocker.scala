package com

package torvonor.util.async

/**
  * This is a synchronization class.
  * It stops threads that call pause until resume is called.
  */

final class Blocker {
  private val state = new java.util.concurrent.atomic.AtomicBoolean(false);

  /**
    * This Method blocks Threads
    */
  def pause: Unit = {
    state.synchronized {
      while (!state.get) state.wait()
      // Closing the gate again makes each resume admit one pause; an earlier resume lets the next
      // pause pass immediately.
      state.set(false)
    }
  }

  /**
    * allows the opening of the gate from outside and the resumption of queued threads
    */
  def resume: Unit = {
    state.synchronized {
      state.set(true)
      state.notify()
    }
  }
}
