/*
 * Tests the HTTP client, the retrying downloader, the download cache and the URL listers against a
 * real `HttpServer` on a free loopback port. Each test instance registers its own handlers and
 * starts its server in the constructor, and stops it after the test. Every handler bumps the
 * shared `hits` counter before answering, so tests can count the requests that reached the server.
 * The companion object sets the "download.cache" property once, before any client exists, and the
 * tests share that cache folder.
 */
package com.torvonor.util.http

import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import com.torvonor.util.HtmlRegexFinder
import com.torvonor.util.http.download._
import com.torvonor.util.io.{DrivePath, FsPath}
import org.junit.Assert._
import org.junit.{After, Test}

object HttpTest {
  FsPath.register(DrivePath)
  /** Config.DOWNLOAD_CACHE is read once, so every test shares this cache. */
  val downloadCache = Files.createTempDirectory("download-cache").toFile
  // Runs on first access to the object, which the `cache` field of each instance triggers before
  // the client is built.
  System.setProperty("download.cache", downloadCache.getPath)
}

class HttpTest {
  private val cache = HttpTest.downloadCache
  private val hits = new AtomicInteger
  /**
   * Port 0 lets the system pick a free port; `base` reads it back after creation.
   */
  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
  private val base = s"http://127.0.0.1:${server.getAddress.getPort}"
  private val client = new HttpClientOnHost(base)

  /**
   * Registers a handler for a path prefix; `hits` is counted before answering, so a handler that
   * reads it sees its own request.
   */
  private def reply(path: String)(answer: HttpExchange => (Int, String)): Unit = server.createContext(path, { ex: HttpExchange =>
    hits.incrementAndGet()
    val (status, body) = answer(ex)
    // A length of -1 tells the server that no body follows, which is how an empty reply is sent.
    ex.sendResponseHeaders(status, if (body.isEmpty) -1 else body.getBytes.length)
    ex.getResponseBody.write(body.getBytes)
    ex.close()
  })

  reply("/page")(_ => 200 -> "hello")
  reply("/moved") { ex => ex.getResponseHeaders.add("Location", "/page"); 302 -> "" }
  reply("/post")(ex => 200 -> new String(ex.getRequestBody.readAllBytes))
  reply("/missing")(_ => 404 -> "no")
  reply("/empty")(_ => 204 -> "")
  // Fails only when this is the first request the server has counted, so the first try gets 500
  // and a retry gets 200.
  reply("/flaky")(_ => if (hits.get == 1) 500 -> "busy" else 200 -> "ok")
  reply("/dir")(_ => 200 -> """<a href="2.jpg">2</a> <a class="x" href="10.jpg">10</a> <a href="notes.txt">n</a>""")
  // The context is a prefix, so "/pages/1" and "/pages/2" both land here, each page naming an
  // image after its own path plus one image common to both.
  reply("/pages/")(ex => 200 -> s"""<img src="${ex.getRequestURI.getPath}.png"> <img src="same.png">""")
  server.start()

  @After
  def stop(): Unit = server.stop(0)

  @Test
  def clientSendsAndFollowsRedirectsOnRequest(): Unit = {
    assertEquals("hello", client.get("page").content)
    val moved = client.get("moved", followRedirect = false)
    // With redirects off, the 302 is returned as is, with its Location header.
    assertEquals((Status.Found, Some("/page")), (moved.statusType, moved.location))
    // `toString` gives the status code, a space and the content.
    assertEquals("200 hello", client.get("moved").toString)
    assertEquals("abc", client.post("post", "abc").content)
    // A code with no named status maps to `Unknown`.
    assertEquals(Status.Unknown, Status.of(201))
  }

  /** A 204 has no body at all, and is still an answer. */
  @Test
  def answerWithoutBodyGivesItsStatus(): Unit =
    assertEquals("204 ", client.delete("empty").toString)

  @Test
  def downloaderRetriesServerErrorsOnce(): Unit = {
    val downloader = new FileDownloader(client.client)
    // The first request gets 500 and the retry gets "ok", so two hits are counted before the
    // reset.
    assertEquals(Some(s"$base/flaky" -> "ok"), downloader.downloadWithRetry(s"$base/flaky").map(r => r._1 -> r._2.content))
    assertEquals(2, hits.getAndSet(0))
    // a 404 is an answer, and no answer is None
    assertEquals(Some(Status.NotFound), downloader.downloadWithRetry(s"$base/missing").map(_._2.statusType))
    // A 404 is returned without a retry: one hit.
    assertEquals(1, hits.get)
    // Nothing listens on port 1, so no answer comes back and the result is `None`.
    assertEquals(None, downloader.downloadWithRetry("http://127.0.0.1:1/x"))
  }

  @Test
  def cacheKeepsDownloadsByUrlAndRemembersIgnored(): Unit = {
    val dir = DrivePath.of(Files.createTempDirectory("cache").toFile)
    val downloads = new DownloaderCache(dir)
    val url = s"$base/a%20b/c.jpg"
    // The first call runs the block and stores its bytes; the second must answer from disk without
    // running it.
    assertEquals(Some("x"), downloads.cached(url)(Some("x".getBytes)).map(new String(_)))
    assertEquals(Some("x"), downloads.cached(url){ fail("downloaded twice"); None }.map(new String(_)))
    // The cache file lies under "host:port" followed by the URL path with "%20" decoded to a
    // space.
    assertEquals(dir.resolve(s"127.0.0.1:${server.getAddress.getPort}/a b/c.jpg"), downloads.resolveFileInCache(url))
    assertEquals(None, downloads.cachedWithAction(s"$base/ignored")(Some(CacheIgnore)))
    // An ignore mark is remembered, so the second call returns `None` without running the block.
    assertEquals(None, downloads.cachedWithAction(s"$base/ignored"){ fail("ignored twice"); None })
    // Another scheme, a query string or a ".." segment cannot map to a cache file and must be
    // refused.
    for (bad <- Seq("ftp://h/a", s"$base/a?b=1", s"$base/../a"))
      try { downloads.resolveFileInCache(bad); fail(bad) } catch { case _: IllegalArgumentException => }
    dir.emptyDir()
  }

  @Test
  def listersCollectImageLinks(): Unit = {
    val downloader = new FileDownloader(client.client)
    // Only the image links are kept, resolved against the index URL; the text link is dropped.
    assertEquals(List(s"$base/dir/10.jpg", s"$base/dir/2.jpg"), new UrlListerFromIndex(downloader, s"$base/dir").listUrls)
    // the index is read from the cache (Config.DOWNLOAD_CACHE) the second time
    assertEquals(2, new UrlListerFromIndex(downloader, s"$base/dir").listUrls.size)
    // The second lister read the index from the cache, so the server saw only the first request.
    assertEquals(1, hits.get)
    // Page URLs exist for 1 and 2 only, any non-empty body counts as a page, and only links ending
    // in ".png" are kept.
    val pages = new UrlListerFromIndexedPageParam(i => if (i <= 2) Some(s"$base/pages/$i") else None,
      (_, bytes) => bytes.nonEmpty, HtmlRegexFinder.ImgSrcFinder, _.endsWith(".png"))
    // "same.png" appears on both pages but is listed once.
    assertEquals(List("/pages/1.png", "same.png", "/pages/2.png"), new UrlListerFromIndexedPage(downloader, pages, -1).listUrls)
    // Empties the shared cache so that another test downloads these URLs again.
    DrivePath.emptyDir(cache)
  }
}
