/*
 * Copies read states from an external manager's snapshot into the book manager, starting as soon
 * as an instance is built. Each snapshot id is resolved to a local book file, and the local state
 * is replaced only when the external one compares greater. Counters record the outcomes, and
 * progressCallback gets this instance after each step so callers can read progress.
 */
package com.torvonor.manager

import scala.concurrent._
import scala.util.Failure

import com.torvonor.util.async._
import com.ixledex.io.log.Log

final class ReadStateUpdater(externalManagerDir: ExternalBookManager,
                             manager: BookManager,
                             progressCallback: ReadStateUpdater => Unit) {
    @inline private implicit def ec: ExecutionContext = BookManager.IoAsync
    /**
     * Starting at 1 keeps progress at 0/1 = 0 before the snapshot arrives, rather than NaN.
     */
    private var count = 1
    private var done, updated, upToDate, notInManager = 0

    def progress: Float = done.toFloat / count.toFloat

    private def printStatus: Unit =
        Log.println("Read status synchro: " + updated + " updated, " +
                    upToDate + " up to date, " + notInManager + " not in manager")

    ReadStateHelper.snapshot(externalManagerDir).map { x =>
        // The extra 1 counts the snapshot itself: 4 entries give count 5, and done 1 reports 0.2.
        count = x.size + 1
        done = 1
        progressCallback(this)
        // If any lookup fails, no entry is applied; the failure is logged and progress completes.
        Future.sequence(
            for ((relId, readState) <- x)
                yield manager.idToMedia(relId).map(_ -> readState)
        ).andThen {
            case Failure(e) =>
                Log.println("Read status synchro failed: " + e)
                // Jumps progress to 1.0 so listeners see completion on failure.
                done = count
                progressCallback(this)
                printStatus
        }(ExecutionContext.global).onSuccess {
            case readStates =>
                for ((bookFileOpt, readState) <- readStates) {
                    bookFileOpt match {
                        case Some(bookFile) =>
                            // Blocks until the current read state is known
                            val curReadState = manager.getReadState(bookFile).getOrWait.get
                            // Only raises the local state; an equal or lower external state is
                            // counted as up to date.
                            if (readState > curReadState) {
                                updated += 1
                                manager.setReadState(bookFile, readState)
                            } else {
                                upToDate += 1
                            }
                        case None =>
                            notInManager += 1
                    }
                    // After the last entry, done equals count and progress reaches 1.0.
                    done += 1
                    progressCallback(this)
                }
                printStatus
        }(ExecutionContext.global)
    }
}
