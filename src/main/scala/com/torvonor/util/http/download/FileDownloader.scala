/*
 * Fetches a remote URL through an HttpClient and returns the URL paired with its response, or None
 * when the client throws. downloadWithRetry repeats the request once, after a one-second pause,
 * when the status is not NotFound, Ok or MovedPermanently. The companion's helpers then save such
 * a pair. One writes the response bytes, a newline and the URL into a skip file. The other writes
 * the bytes to the local target. An IOException while writing is logged and not rethrown.
 */
package com.torvonor.util.http.download

import java.io.IOException

import com.ixledex.io.log.Log
import com.torvonor.util.ResourceUtil
import com.torvonor.util.http.{HttpClient, HttpClientMultiThreaded, Response, Status}
import com.torvonor.util.io.DrivePath

object State extends Enumeration {
  val Downloaded, Skipped, TryDoublePage, FatalError = Value
}

/**
  * + utilities to download http content
  */
final class FileDownloader(val client: HttpClient = HttpClientMultiThreaded.get) {

  def downloadWithRetry(remote: String, followRedirect: Boolean = false): Option[(String, Response)] =
    download(remote, followRedirect) match {
      // A retry happens only when a response came back; a None from a thrown exception is returned
      // unchanged, and the second attempt's result is returned whatever its status.
      case t if t.isDefined && isRetry(t.get._2) =>
        Log.println(s"Retry once (${t.get._2.statusType}): $remote")
        sleepBetweenRetry
        download(remote, followRedirect)

      case t => t
    }

  def download(remote: String, followRedirect: Boolean = false): Option[(String, Response)] =
    try {
      Some(remote -> client.get(remote, followRedirect))
    } catch {
      // Every Throwable is caught here, errors included, so callers only ever see None on failure.
      case e: Throwable => Log.println(s"$remote = Error: ${e.getMessage}")
        Log.printStack(e)
        None
    }

  private def isRetry(response: Response) =
    !FileDownloader.SuccessTypes.contains(response.statusType)

  private def sleepBetweenRetry = Thread.sleep(FileDownloader.SleepDurationBetweenRetry)
}

object FileDownloader {

  private val SleepDurationBetweenRetry = 1000

  /**
   * Statuses treated as final, so NotFound and MovedPermanently are never retried.
   */
  private val SuccessTypes: List[Status.Status] = List(Status.NotFound, Status.Ok, Status.MovedPermanently)

  def downloadNotFound(http: (String, Response), fSkip: DrivePath, name: String, skip: Boolean = true) {

    val (remote, response) = http
    val raw = response.contentByte

    Log.println(s"$name = Not Found (${if (skip) "skipping" else "stopping"})")

    try {
      ResourceUtil.autoClosable(fSkip.openOut) { os =>
        os.write(raw)
        os.write('\n')
        os.write(remote.getBytes)
      }
    }
    catch {
      case e: IOException =>
        Log.println(s"$name = Error writting end file: ${e.getMessage}")
        Log.printStack(e)
    }
  }

  def downloadOk(http: (String, Response), toLocal: DrivePath, name: String, numSkipped: Int = 0) {

    val raw = http._2.contentByte
    // The size is logged in kilobytes, e.g. 3072 bytes gives 3.00 kb; .html targets log the full
    // path, other files only their name.
    Log.println(f"${if (toLocal.name.endsWith(".html")) toLocal else toLocal.name} = Downloaded (${raw.length / 1024f}%.2f kb)")

    try toLocal.write(raw)
    catch {
      case e: IOException =>
        Log.println(s"$name = Error writting: ${e.getMessage}")
        Log.printStack(e)
    }
  }
}
