package com.torvonor.util.async

import java.lang.ref.SoftReference
import java.util.concurrent.TimeoutException

import com.torvonor.util.ErrorUtil

import scala.collection.mutable
import scala.concurrent.duration.Duration
import scala.concurrent.{CanAwait, ExecutionContext, Future, Promise}
import scala.util.{Success, Try}

/**
  * A Soft Future holds a future and a promise which is not fulfilled yet like a [[CancelableFuture]] , but also
  * wraps the inner data in a soft reference. That means calling get can return None if the data is not loaded
  * or the reference is garbage collected. Accessing the data with the future interface returns a new future of
  *  the data of the inner future, so it will ether return the current data or request the future again.
  *
  *  This is useful for futures with big data sets which we want to cash, but still allow garbage collection
  *  to clean it up. We still need to make sure we do not load the data too often. That means we could miss cash on
  *  calling get, but if we use the future interface we always reload the cash.
  *
  *  WARNING: Unlike regular futures which calculate the data right away you need to constantly access the data if you
  *  still need it.
  */

object SoftFuture {
  /**
    * Creates a Soft Future.
    *
    * The given construct is used to create the future when needed. Like [[scala.concurrent.Future$#apply]].
    */
  def softFuture[T](f: => Future[T]): SoftFuture[T] = new SoftFuture[T](f)
}

/**
 * The value is held in a SoftReference, so the GC may clear it; the next access through future
 * then evaluates construct again.
 */
final class SoftFuture[T](construct: => Future[T]) extends Future[T] {
  type OnLoadFunc = T => Unit

  @volatile private var p: Promise[SoftReference[T]] = _
  @volatile private var f: Future[SoftReference[T]] = _
  private val loadListeners = mutable.ListBuffer[OnLoadFunc]()

  /**
    * Gets the data if the future is loaded or its reference not collected by the gc.
    *
    * If the future was not loaded, or the reference cleared it will not start the data request and
    * return None.
    */
  def get: Option[T] = {
    if (f == null) None
    else {
      getOrRequest
    }
  }

  /**
    * Gets the data if the future is loaded or its reference not collected by the gc.
    *
    * If the future was not loaded, or the reference cleared it will request the data again and put it
    * into an new reference.
    */
  def getOrRequest: Option[T] = {
    // x.get is null once the reference is cleared, which maps to None.
    future.value.flatMap(_.toOption).flatMap(x => Option(x.get))
  }

  /**
    * Gets the future.
    */
  private def future: Future[SoftReference[T]] = synchronized {
    // Also true after a successful value was collected, so this reloads instead of returning the
    // stale future.
    if (isInvalid) {
      // The SoftReference is built without a reference queue.
      val fut = ErrorUtil.errorLog(construct.map(new SoftReference[T](_, null))(Threading.global))
      p = Promise()
      f = Future.firstCompletedOf(Seq(p.future, fut))(Threading.global)
      flushLoadListeners
    }
    f
  }

  /**
    * Checks if the future is invalid and needs to be requested again.
    * Either because it was never started or the value is not referenced any more.
    */
  private def isInvalid = {
    if (f == null) true
    else {
      f.value match {
        // Only a success with a cleared reference counts as invalid; failures and pending futures
        // stay until cancel.
        case Some(Success(v)) => v.get == null
        case _ => false
      }
    }
  }

  /**
    * Cancels the future.
    */
  def cancel: Unit = synchronized {
    if (p != null) {
      p.tryFailure(new InterruptedException("Cancelled"))
      p = null
    }
    f = null
  }

  /**
    * Adds an even handler to handle then the future is loaded.
    */
  def onLoad(func: OnLoadFunc)(implicit executor: ExecutionContext): Option[T] = synchronized {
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
          case x => listener(x.get)
        }(Threading.global)
      }
      // clear listeners because we don't want to add listeners after the future has been loaded
      loadListeners.clear()
    }
  }

  override def onComplete[U](func: (Try[T]) => U)(implicit executor: ExecutionContext): Unit = {
    future.onComplete(trySoft => func(trySoftConvert(trySoft)))
  }

  override def isCompleted: Boolean = {
    // Calling future reloads a collected value, so this can return false again after having been
    // true.
    if (f == null) false
    else future.isCompleted
  }

  override def value: Option[Try[T]] = {
    // Returns None instead of starting the request.
    if (f == null) None
    else future.value.map(soft => trySoftConvert(soft))
  }

  @throws[InterruptedException](classOf[InterruptedException])
  @throws[TimeoutException](classOf[TimeoutException])
  override def ready(atMost: Duration)(implicit permit: CanAwait): this.type = {
    future.ready(atMost)(permit)
    this
  }

  override def result(atMost: Duration)(implicit permit: CanAwait): T = {
    future.result(atMost)(permit).get
  }

  /**
    *  Converts Soft reference data to its inner data value to use the future interface on it
    */
  private def trySoftConvert[U](soft: Try[SoftReference[T]]): Try[T] = {
    // A reference cleared after loading gives Success(null), not a failure.
    soft.map(_.get)
  }

  override def transform[S](f: (Try[T]) => Try[S])(implicit executor: ExecutionContext): Future[S] = {
    future.transform(trySoft => f(trySoftConvert(trySoft)))
  }

  override def transformWith[S](f: (Try[T]) => Future[S])(implicit executor: ExecutionContext): Future[S] = {
    future.transformWith(trySoft => f(trySoftConvert(trySoft)));
  }
}
