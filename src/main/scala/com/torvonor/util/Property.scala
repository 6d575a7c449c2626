/*
 * Reads a system property, or its default when unset, once on first access and caches it.
 */
package com.torvonor.util

final case class Property(name: String, defaultValue: String) {
  def get: String = value

  private lazy val value = System.getProperty(name, defaultValue)

  override def toString: String = get
}
