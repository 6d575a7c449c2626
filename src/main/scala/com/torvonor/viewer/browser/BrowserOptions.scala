/*
 * An enumeration of filter tags for the book browser: each option has one or more tag keys, a
 * display text and a predicate over BookMediaWidget.State. Lookups find the option whose key list
 * holds a given string, and accept then runs that option's predicate.
 */
package com.torvonor.viewer.browser

import com.torvonor.util.i18n.LangString
import com.torvonor.viewer.Text

object BrowserOptions extends Enumeration {
  type StatePredicate = (BookMediaWidget.State => Boolean)

  /**
   * Only the first key is shown, so Read prints as "#read - " followed by its text.
   */
  sealed case class BrowserOption(filterKeys: List[String], lang: LangString, stateFunc: StatePredicate) extends super.Val() {
    override def toString(): String = filterKeys(0) + " - " + lang.toString
  }

  private def option(key: String, lang: LangString)(func: StatePredicate): BrowserOption = option(List(key), lang)(func)
  private def option(keys: List[String], lang: LangString)(func: StatePredicate): BrowserOption = new BrowserOption(keys, lang, func)

  // Every value of this enumeration is a BrowserOption
  def options: List[BrowserOption] = values.toList.asInstanceOf[List[BrowserOption]]

  def isAnOption(s: String): Boolean = {
    of(s).isDefined
  }

  def of(s: String): Option[BrowserOption] = {
    options.find(_.filterKeys.contains(s))
  }

  def accept(option: String, state: BookMediaWidget.State): Boolean = {
    // An unknown tag gives false instead of an error, so it filters out every state.
    of(option).fold(false)(_.stateFunc(state))
  }

  val Read = option(List("#read", "#readen"), Text.ReadOption)(_.isReadComplete)
  val Unread = option(List("#unread", "#notread", "#!read"), Text.UnreadOption)(_.isReadNotStarted)
  val Reading = option("#reading", Text.ReadingOption)(_.isReading)
  /**
   * onDevice is an Option, so a state with None matches neither OnDevice nor NotOnDevice.
   */
  val OnDevice = option("#ondevice", Text.OnDeviceOption)(_.onDevice == Some(true))
  val NotOnDevice = option(List("#notondevice", "#!ondevice"), Text.NotOnDeviceOption)(_.onDevice == Some(false))
}
