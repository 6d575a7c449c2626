package com.torvonor.util.i18n

trait LangString {
  /** The lang key of this string */
  def key: String

  private var text = Option.empty[String]

  /** Called by [[LangSupport]] to set the actual language string */
  private[i18n] def set(value: String): Unit = {
    text = Some(value)
  }

  /**
   * Returns the key itself until set is called.
   */
  def get: String =
    text.getOrElse(key)

  /**
   * Without text, the key is returned unformatted and args are ignored.
   */
  def get(args: Any*): String =
    text.map(_.format(args: _*)).getOrElse(key)
}

object LangCode extends Enumeration {
  /** AutoDetect uses the default environment [[java.util.Locale]] */
  val En, Fr, AutoDetect, Dev = Value
}
