/*
 * String-level URL helpers: percent-decoding and percent-encoding for a fixed set of characters,
 * turning HTML-escaped link text into URL form, and resolving or splitting URLs by slicing.
 */
package com.torvonor.util

import java.util.regex.Pattern

object HtmlHelper {
  /**
   * Decoding applies these pairs in order, so "%25" goes last; otherwise "%2520" would decode to a
   * space instead of "%20".
   */
  private val UrlCodes = List(
    "%20" -> " ",
    "%26" -> "&",
    "%27" -> "'",
    "%28" -> "(",
    "%29" -> ")",
    "%2C" -> ",",
    "%3A" -> ":",
    "%3D" -> "=",
    "%3F" -> "?",
    "%40" -> "@",
    "%5B" -> "[",
    "%5D" -> "]",
    "%25" -> "%")

  /**
   * "%" comes first so the percent signs added by later codes are not escaped again, and "&amp;"
   * is matched before "&".
   */
  private val HtmlCodes = List("%" -> "%25", "[" -> "%5B", "]" -> "%5D", "&amp;" -> "%26", "&" -> "%26", " " -> "%20")

  def urlDecode(param: String): String = UrlCodes.foldLeft(param)(decode)

  /**
   * Encoding runs the list reversed so that "%" is escaped before the other codes add percent
   * signs; for example, "a b%" becomes "a%20b%25".
   */
  def urlEncode(param: String): String = UrlCodes.reverse.foldLeft(param)(encode)

  def htmlToUrl(param: String): String = HtmlCodes.foldLeft(param)(decode)

  @inline private def decode(s: String, t: (String, String)) = replaceIngoreCase(s, t._1, t._2)

  @inline private def encode(s: String, t: (String, String)) = replaceIngoreCase(s, t._2, t._1)

  /**
   * The search text is quoted and matched case-insensitively, so "%2c" decodes like "%2C".
   */
  @inline private def replaceIngoreCase(s: String, s1: String, s2: String) = s.replaceAll("""(?i)""" + Pattern.quote(s1), s2)
}

object UrlHelper {

  val Http = "http://"
  val Https = "https://"
  val Mailto = "mailto:"

  /**
    * @param parent url de la page parent
    * @param link   lien de la page. Peut être une url complete ou relative
    * @return url complete
    */
  def urlFromParent(parent: String, link: String): String = {
    if (link.startsWith(Http) || link.startsWith(Https)) {
      link
    } else if (link.startsWith("//")) {
      "http:" + link // protocol-relative link
    } else if (link.startsWith("/")) {
      (if (parent.startsWith(Https)) Https else Http) + urlHost(parent) + link
    } else {
      urlDir(parent) + link
    }
  }

  def urlHost(url: String): String = {
    val scheme = if (url.startsWith(Https)) Https else Http
    // Throws IllegalArgumentException, with the URL as its message, when the URL starts with
    // neither scheme.
    require(url.startsWith(scheme), url)
    val index = url.indexOf("/", scheme.length)
    if (index >= 0) {
      url.substring(scheme.length, index)
    } else {
      url.substring(scheme.length)
    }
  }

  def urlDepth(url: String): Int = url.replace("//", "/").count(_ == '/') - 1

  private def urlDir(url: String): String = url.substring(0, url.lastIndexOf("/") + 1)

  def urlFile(url: String): Option[String] = {
    val i = url lastIndexOf "/"
    if (i > Http.length && i < url.length - 1) {
      Some(url.substring(i + 1))
    } else {
      None
    }
  }

  def urlFileExt(url: String): Option[String] = {
    for {
      file <- urlFile(url)
      dot = file lastIndexOf "."
      arg = file indexOf("?", dot)
      if dot >= 0 && dot < file.length
    } yield {
      // A query string after the dot is cut off, so "a.png?x=1" gives "png".
      if (arg > 0) {
        file.substring(dot + 1, arg)
      } else {
        file.substring(dot + 1)
      }
    }
  }
}
