/*
 * Wraps a book media, normalizing its name once so auto completion filters can compare against it.
 */
package com.torvonor.viewer.browser

import com.torvonor.manager.{BookMedia}

/**
 * For auto completion.
 */
case class BookMediaFilterable(bookMedia: BookMedia) {

  /**
   * Accents are stripped, the name is trimmed and it is lowercased.
   */
  val nameNormalized = AutoCompletion.normalizeString(bookMedia.name)

  override def toString = bookMedia.name
}
