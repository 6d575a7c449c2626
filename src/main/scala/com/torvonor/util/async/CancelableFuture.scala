package com.torvonor.util.async

import java.util.concurrent.TimeoutException

import com.torvonor.util.ErrorUtil

import scala.collection.mutable
import scala.concurrent.duration.Duration
import scala.concurrent.{Await, CanAwait, ExecutionContext, Future, Promise}
import scala.util.Try
/**
  * A Cancelable Future holds a future and a promise which is not fulfilled yet
  * calling cancel will cancel the future by failing the promise and awaiting the future return immediately
  * Also multiple onLoad functions can be added which will be executed after the future is officially finished,
  * and will not be alterable after that.
  */

object CancelableFuture {
  /**
    * Creates a Cancelable [[Future]].
    *
    * The given construct is used to create the future when needed. Like [[scala.concurrent.Future#apply]].
    */
  def cancelableFuture[T](f: => Future[T]): CancelableFuture[T] = new CancelableFuture(f)
}

/**
 * construct is by-name and is evaluated again whenever f is null, so after cancel the next access
 * starts a fresh request.
 */
final class CancelableFuture[T](construct: => Future[T]) extends Future[T] {
  type OnLoadFunc = T => Unit

  @volatile private var p: Promise[T] = _
  @volatile private var f: Future[T] = _
  private val loadListeners = mutable.ListBuffer[OnLoadFunc]()

  /**
    * Get the data if the future is loaded.
    *
    * If the future was not loaded, it will not start the request and return None.
    */
  def get: Option[T] = {
    // Checking f first keeps this from evaluating construct.
    if (f == null) None
    else {
      getOrRequest
    }
  }

  /**
    * Get the data if the future is loaded.
    *
    * If the future was not loaded, it will start request its value.
    */
  def getOrRequest: Option[T] = {
    future.value.flatMap(_.toOption)
  }

  /**
    * Get the data if the future is loaded.
    *
    * If the future was not loaded, it request it and wait until it available.
    */
  def getOrWait: Option[T] = {
    // Returns None if the future failed or was cancelled meanwhile.
    Await.ready(future, Duration.Inf)
    get
  }

  /**
    * Get the future.
    */
  private def future: Future[T] = synchronized {
    if (f == null) {
      // If construct yields null, f stays null and later calls evaluate construct again.
      val fut = ErrorUtil.errorLog(construct)
      if (fut != null) {
        p = Promise()
        // Racing fut against p lets cancel complete f at once with InterruptedException while fut
        // may still run.
        f = Future.firstCompletedOf(Seq(p.future, fut))(Threading.global)
        // Listeners queued before the first request are attached to this f and then dropped from
        // the list.
        flushLoadListeners
      }
    }
    f
  }

  /**
    * Cancel the previous future and set a new loaded future.
    */
  def set(res: T): Unit = synchronized {
    cancel
    // p is null after cancel, so a later cancel only clears this value.
    f = Future.successful(res)
  }

  /**
    * Cancels the future.
    */
  def cancel: Unit = synchronized {
    if (p != null) {
      // tryFailure does nothing if f already completed.
      p.tryFailure(new InterruptedException("Cancelled"))
      p = null
    }
    f = null
  }

  /**
    * Add an even handler to handle then the future is loaded.
    */
  def onLoad(func: OnLoadFunc)(implicit executor: ExecutionContext): Option[T] = synchronized {
    // func runs on the caller's executor; getOrRequest starts the request if none exists, which
    // flushes the list.
    loadListeners.append(t => executor.execute(() => func(t)))
    val res = getOrRequest
    flushLoadListeners
    res
  }

  private def flushLoadListeners: Unit = {
    val loaded = f
    if (loaded != null) {
      for (listener <- loadListeners) {
        loaded.onSuccess {
          case x => listener(x)
        }(Threading.global)
      }
      // clear listeners because we don't want to add listeners after the future has been loaded
      loadListeners.clear()
    }
  }

  override def onComplete[U](func: (Try[T]) => U)(implicit executor: ExecutionContext): Unit = {
    future.onComplete(func)
  }

  override def isCompleted: Boolean = {
    // Returns false instead of starting the request.
    if (f == null) false
    else future.isCompleted
  }

  override def value: Option[Try[T]] = {
    if (f == null) None
    else future.value
  }

  @throws[InterruptedException](classOf[InterruptedException])
  @throws[TimeoutException](classOf[TimeoutException])
  override def ready(atMost: Duration)(implicit permit: CanAwait): CancelableFuture.this.type = {
    future.ready(atMost)(permit)
    this
  }

  override def result(atMost: Duration)(implicit permit: CanAwait): T = {
    future.result(atMost)(permit)
  }

  override def transform[S](f: (Try[T]) => Try[S])(implicit executor: ExecutionContext): Future[S] = {
    future.transform(f)
  }

  override def transformWith[S](f: (Try[T]) => Future[S])(implicit executor: ExecutionContext): Future[S] = {
    future.transformWith(f);
  }
}
