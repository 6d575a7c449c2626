/*
 * Extracts strings such as HTML attribute values and CSS url arguments with regular expressions,
 * returning capture group 1 of every match. CompositeFinder asks its second finder only when the
 * first finds nothing.
 */
package com.torvonor.util

import scala.util.matching.Regex

trait Finder {
	def find(string: String): Seq[String]
}

final class RegexFinder(pattern: Regex) extends Finder {
	override
	def find(string: String): Seq[String] = pattern.findAllMatchIn(string).map(_.group(1)).toSeq
	
	/**
	 * Returns every group of the first match; ImgSrcNoArgFinder on <img src="a.png?x=1"> gives
	 * List("a.png", "?x=1"), and an unmatched optional group yields null.
	 */
	def findFirst(string: String): List[String] = pattern.findFirstMatchIn(string).toList.flatMap(_.subgroups)
	
}

final class CompositeFinder(finder1: Finder, finder2: Finder) extends Finder {
	override def find(string: String): Seq[String] = {
		val s1 = finder1 find string
		if (s1.isEmpty) finder2 find string
		else s1
	}
}

object HtmlRegexFinder {
	
	lazy val AHrefFinder      = new RegexFinder( """<a\s+(?:[^>]*?\s+)?href="([^"]*)"""".r)
	lazy val ImgSrcFinder     = new RegexFinder( """<img\s[^>]*?src="([^"]*)"""".r)
	lazy val ImgSrcNoArgFinder = new RegexFinder( """<img\s[^>]*?src="([^"?]*)([?][^"]*)?"""".r)
	lazy val HrefFinder       = new RegexFinder( """href="([^"]*)"""".r)
	lazy val HrefSingleQuotedFinder = new RegexFinder( """href='([^']*)'""".r)
	lazy val SrcFinder        = new RegexFinder( """src="([^"]*)"""".r)
	lazy val SrcSingleQuotedFinder = new RegexFinder( """src='([^']*)'""".r)
	lazy val UrlFinder        = new RegexFinder( """url[(]"([^"]*)"[)]""".r)
	lazy val UrlSingleQuotedFinder = new RegexFinder( """url[(]'([^']*)'[)]""".r)
	lazy val UrlWithoutSingleQuotesFinder = new RegexFinder( """url[(]([^']*)[)]""".r)
	
}
