/*
 * Runs tasks on lazily built fixed-size pools of named threads, wrapping each in
 * ErrorUtil.errorLog, and exposes each pool as an ExecutionContext. Work queues without bound when
 * every thread is busy, and waitAndStop shuts the pool down for good.
 */
package com.torvonor.util.async

import java.util.concurrent.{Callable, LinkedBlockingDeque, ThreadFactory, ThreadPoolExecutor, TimeUnit, Future => JFuture}

import com.torvonor.util.ErrorUtil

import scala.concurrent.duration.Duration
import scala.concurrent.{Await, ExecutionContext, ExecutionContextExecutorService, Future}
import scala.language.implicitConversions

object Threading {
  @inline implicit def toExecutionContext(t: Threading): ExecutionContextExecutorService = t.executionContext

  /**
   * A single daemon thread, so tasks submitted here run one at a time.
   */
  val global: ExecutionContext = new Threading("global", 1, deamon = true)

  /**
   * Blocks without timeout until f completes, rethrowing its failure.
   */
  def now[T](f: Future[T]): T = Await.result(f, Duration.Inf)
}

final class Threading(name: String, val numThreads: Int, deamon: Boolean) {

  /**
   * Core and maximum size are equal, so the zero keep-alive never retires threads.
   */
  private lazy val executor: ThreadPoolExecutor = {
    val factory = new ThreadFactory {
      private var threadId = 0

      override def newThread(r: Runnable): Thread = {
        threadId += 1
        val t = new Thread(r, name + "-thread-" + threadId)
        t.setDaemon(deamon)
        t.setPriority(Thread.NORM_PRIORITY)
        t
      }
    }
    new ThreadPoolExecutor(numThreads, numThreads, 0, TimeUnit.SECONDS, new LinkedBlockingDeque[Runnable](), factory) {
      override def submit[T](task: Callable[T]): JFuture[T] = {
        super.submit[T](new Callable[T] {
          override def call(): T = {
            ErrorUtil.errorLog {
              task.call()
            }
          }
        })
      }
    }
  }

  lazy private val executionContext: ExecutionContextExecutorService = ExecutionContext.fromExecutorService(executor)

  /**
   * runnable is by-name, so its body is evaluated on a pool thread, not the caller's.
   */
  def submit(runnable: => Unit): Unit =
    submitRunnable(() => runnable)

  def submitRunnable(runnable: Runnable): Unit = {
    val logDecorator: Runnable = () => {
      ErrorUtil.errorLog {
        runnable.run()
      }
    }
    executionContext.submit(logDecorator)
  }

  def waitAndStop: Unit = {
    executionContext.shutdown()
    executionContext.awaitTermination(Long.MaxValue, TimeUnit.MILLISECONDS)
  }

  /**
   * Counts only queued tasks; tasks already running are ignored.
   */
  def isWaiting: Boolean = executor.getQueue.isEmpty

  def numWaiting: Int = executor.getQueue.size

}
