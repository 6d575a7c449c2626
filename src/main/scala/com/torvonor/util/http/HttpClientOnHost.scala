/*
 * Prefixes each request path with a fixed base and forwards it to the shared
 * HttpClientMultiThreaded.get instance. All hosts therefore share one pool and one cookie store.
 */
package com.torvonor.util.http

import java.io._

final class HttpClientOnHost(h: String) extends HttpClient {
  val client: HttpClient = HttpClientMultiThreaded.get
  val host: String = if(h.endsWith("/")) h else h + "/"

  @throws[IOException]
  override def close: Unit = {
    // The shared singleton outlives any one host, so it stays open here.
  }

  @throws[IOException]
  override def get(path: String, followRedirect: Boolean = true): Response = client.get(host + path, followRedirect)

  @throws[IOException]
  override def post(path: String, content: String): Response = client.post(host + path, content)

  @throws[IOException]
  override def put(path: String, content: String): Response = client.put(host + path, content)

  @throws[IOException]
  override def delete(path: String): Response = client.delete(host + path)

  override def addCookie(name: String, value: String, domain: String, path: String): Unit = client.addCookie(name, value, domain, path)

  }
