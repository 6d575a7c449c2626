/*
 * Builds lists of URLs to download. The index-based lister fetches a directory's index page
 * through DownloaderCache, keeps anchor hrefs with an image extension, prefixes them with the
 * directory and sorts them. The paged lister walks numbered pages and fetches each one through the
 * cache. For each page that passes the validator it extracts the validated links, capped by
 * maxNumLinks when that is non-negative. It merges the results from all pages and drops repeated
 * links.
 */
package com.torvonor.util.http.download

import config.BookExtension
import com.torvonor.util.http.Status
import com.torvonor.util.{Finder, Generator, HtmlRegexFinder}

trait UrlLister {

  def downloader: FileDownloader

  def listUrls: List[String]
}

final class UrlListerFromIndex(override val downloader: FileDownloader, remoteDir: String) extends UrlLister {

  override def listUrls: List[String] = {

    val index = indexFromRemoteDir(remoteDir)
    val hrefs =
      // Hrefs are joined as relative names, e.g. directory "dir" and href "p1.jpg" give
      // "dir/p1.jpg".
      for (href <- HtmlRegexFinder.AHrefFinder.find(index) if BookExtension.IMAGES.is(href))
        yield remoteDir + "/" + href

    // The sort is lexicographic, so "dir/p10.jpg" comes before "dir/p2.jpg".
    hrefs.toList.sorted
  }

  private def indexFromRemoteDir(remoteDir: String): String =
    DownloaderCache.cached(remoteDir + "/index.html") {
      // Only an Ok body becomes page content; when nothing is obtained the index is an empty
      // string, which yields an empty list.
      downloader.downloadWithRetry(remoteDir) collect { case (_, response) if response.statusType == Status.Ok => response.contentByte }
    }.map(new String(_)).getOrElse("")
}

/**
 * Bundles how page numbers map to URLs, which fetched pages are accepted, and how links are found
 * and filtered in them.
 */
final class UrlListerFromIndexedPageParam(val pageLink: Int => Option[String],
                                          val pageValidator: (String, Array[Byte]) => Boolean,
                                          val urlFinder: Finder, val urlValidator: String => Boolean)

final class UrlListerFromIndexedPage(override val downloader: FileDownloader, param: UrlListerFromIndexedPageParam,
                                     maxNumLinks: Int) extends UrlLister {

  override def listUrls: List[String] =
    collect { index =>
      for {
        page <- param.pageLink(index)
        bytes <- DownloaderCache.cached(toCachedId(page)) {
          downloader.downloadWithRetry(page) collect { case (_, response) if response.statusType == Status.Ok => response.contentByte }
        }
        if param.pageValidator(page, bytes)
      } yield extractLink(new String(bytes), page)
    }

  /*
   * '?' is removed from the page so that it can serve as a cache id.
   */
  private def toCachedId(page: String) = page.replace("?", "")

  private def extractLink(html: String, htmlLink: String): Iterable[String] = {

    val allLinks = for (url <- param.urlFinder.find(html) if param.urlValidator(url)) yield url
    // A negative limit keeps all links; a limit of 0 keeps none and so fails the require below.
    val links = if (maxNumLinks >= 0) {
      allLinks.toList.take(maxNumLinks)
    } else {
      allLinks.toList
    }
    // An accepted page with no valid link throws IllegalArgumentException instead of contributing
    // nothing.
    require(links.size >= 1, s"no link found for url=$htmlLink")
    links
  }

  // pages are requested with indexes starting at 1
  private def collect[T](links: Int => Option[Traversable[T]]): List[T] = {
    var index = 0
    // distinct removes links that repeat across pages and keeps their first appearance in page
    // order.
    Generator.accumulator {
      index += 1
      links(index)
    }.distinct.toList
  }
}
