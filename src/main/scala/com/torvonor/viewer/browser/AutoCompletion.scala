package com.torvonor.viewer.browser

import com.torvonor.viewer.browser.BookMediaWidget.State
import java.text.Normalizer
import scala.util.matching.Regex

/**
 * Auto completion utilities.
 */
object AutoCompletion {

  /**
   * Return a filter corresponding to the value of input text `input`.
   *
   * The changes of the filter is used for auto completion.
   */
  def getAutoCompletionFilterForInput(input: String): Any => Boolean = {
    // Empty input accepts every element. "#" or "help" keeps only browser options. Other "#"
    // prefixes keep options with a key starting with the input. Anything else matches book names
    // by regex.
    input match {
      case ""               => {case _ => true}
      case "#" | "help"     => {case (_: BrowserOptions.BrowserOption) => true; case _ => false}
      case s if s startsWith "#"  => {
        case option: BrowserOptions.BrowserOption => {
          option.filterKeys.exists(_ startsWith s)
        }
        case _ => false
      }
      case s => {
        val inputRegex = inputToRegex(normalizeString(input))

        {
          // The pattern is matched against the normalized name, so accents and case in the book
          // name do not affect the match.
          case x: BookMediaFilterable => inputRegex.findFirstMatchIn(x.nameNormalized).isDefined
          case _                      => false
        }
      }
    }
  }

  /**
   * Return `true` if the input `input` match one filter of
   * auto completion in `elements`.
   */
  def isInputMatchToAnAutoCompletionFilter(input: String, elements: List[Any]): Boolean = {
    val inputNormalized = normalizeString(input)
    elements.exists(_ match {
      case option: BrowserOptions.BrowserOption =>
        option.filterKeys contains input

      case bookMedia: BookMediaFilterable =>
        inputNormalized == bookMedia.nameNormalized
    })
  }

  /**
   * Return a filter of book media from the input (as String) `s`.
   */
  def getBookMediaStateFilterForInput(s: String): (State) => Boolean = {
    // The input is normalized first, so "  HELP " also keeps every state.
    normalizeString(s) match {
      case ""     => {case _ => true}
      case "#"    => {case _ => true}
      case "help" => {case _ => true}
      // This case comes before the name case, so an option keyword filters by option rather than
      // by book name.
      case x if BrowserOptions.isAnOption(x) => {
        case state => BrowserOptions.accept(x, state)
      }
      case x => {
        val inputRegex = inputToRegex(x)

        {state =>
          val name = normalizeString(state.name)

          inputRegex.findFirstMatchIn(name).isDefined
        }
      }
    }
  }

  /**
   * Return a regex corresponding to the String `input`.
   */
  private def inputToRegex(input: String): Regex = {
    ("(.*)" + input.split(" +", -1).map(Regex.quote).mkString("(.*) (.*)") + "(.*)").r
  }

  /**
   * Normalize the string `s` (used for the auto completion).
   */
  def normalizeString(s: String): String = {
    // NFD splits an accented letter into its base letter plus a combining mark, and dropping
    // non-ASCII keeps only the base, so "Élan" becomes "elan". Characters with no ASCII base
    // disappear entirely, so such a name can normalize to "".
    Normalizer.normalize(s, Normalizer.Form.NFD)
      .replaceAll("[^\\p{ASCII}]", "")
      .trim()
      .toLowerCase();
  }

}
