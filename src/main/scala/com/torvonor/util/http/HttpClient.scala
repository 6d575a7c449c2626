/*
 * Defines a blocking HTTP client contract whose calls return a Response holding the raw status
 * code, body bytes and an optional redirect target. On construction a Response also derives a
 * Status value and a String body. Status.of maps an integer to one of the listed codes.
 */
package com.torvonor.util.http

import java.io._

trait HttpClient{

  @throws[IOException]
  def close: Unit

  def addCookie(name: String, value: String, domain: String, path: String): Unit

  @throws[IOException]
  def get(path: String, followRedirect: Boolean = true): Response

  @throws[IOException]
  def post(path: String, content: String): Response

  @throws[IOException]
  def put(path: String, content: String): Response

  @throws[IOException]
  def delete(path: String): Response

}

final class Response(val status: Int, val contentByte: Array[Byte], val location: Option[String]){
  val statusType: Status.Status = Status.of(status)
  /**
   * The bytes are decoded with the platform default charset.
   */
  val content: String = new String(contentByte)

  override def toString(): String = status + " " + content
}

object Status extends Enumeration {
  sealed case class Status(status: Int) extends Val(nextId)
  val Ok: Status = Status(200)
  val BadRequest: Status = Status(400)
  val NotFound: Status = Status(404)
  val InternalServerError: Status = Status(500)
  val GatewayTimeOut: Status = Status(504)
  val MovedPermanently: Status = Status(301)
  val Found: Status = Status(302)
  val Unknown: Status = Status(-1)

  /**
   * Linear search over the enumeration values: of(404) gives NotFound, while of(418) matches
   * nothing and falls back to Unknown.
   */
  def of(status: Int): Status = values.find(_.asInstanceOf[Status].status == status).getOrElse(Unknown).asInstanceOf[Status]
}
