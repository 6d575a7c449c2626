/*
 * Records the page indices read, in order and with repeats, and a width/height ratio for each page
 * index. `isDoublePage` treats a ratio above 1 as a double page. `onClose` clears only the ratios.
 */
package com.torvonor.viewer.reader

import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable.HashMap
import com.torvonor.manager.BookFile

class ReadingStatistics {
	private val pages = new ArrayBuffer[Int]
	private val pageRatios = new HashMap[Int, Float]

	def onOpen(media: BookFile): Unit = {
		
	}

	def onClose: Unit = {
		pageRatios.clear
	}

	def onPageReading(index: Int): Unit = {
		pages += index
	}

	def onPageSize(index: Int, width: Int, height: Int): Unit = {
		pageRatios += index -> (width.toFloat / height)
	}

	def isDoublePage(index: Int): Boolean = pageRatios.get(index).map(_ > 1).getOrElse(false)
}
