/*
 * Implements HttpClient on Apache HttpClient, with a pooled connection manager, one cookie store,
 * a fixed user agent and a socket read timeout. The companion's lazy get builds one instance on
 * first use, with a null content type, a 60-second timeout and debug off. Each verb method builds
 * a request and hands it to executeRequest. executeRequest reads the reply into a Response and
 * then releases the connection. close shuts down the client and its pool.
 */
package com.torvonor.util.http

import java.io._

import com.ixledex.io.ByteInputStream
import com.ixledex.io.log.Log
import org.apache.http.client.methods._
import org.apache.http.config.SocketConfig
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.{BasicCookieStore, CloseableHttpClient}
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager
import org.apache.http.impl.cookie.BasicClientCookie
import org.apache.http.impl.client.HttpClients

object HttpClientMultiThreaded{

  /**
   * 60 * 1000 ms is 60 seconds, used as the socket read timeout.
   */
  private val TimeOut: Int = 60 * 1000
  private val UserAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.87 Safari/537.36"
  private val Debug = false

  /**
   * Being lazy, the client and its pool are created only when first requested, and later calls
   * reuse that instance.
   */
  lazy val get: HttpClient = new HttpClientMultiThreaded(null, TimeOut, Debug)

}

private final class HttpClientMultiThreaded(contentType: String, timeoutMillis: Int, debug: Boolean) extends HttpClient with Closeable {
  
  import HttpClientMultiThreaded._

  /**
   * Passed to the builder as the default store, so cookies added here and cookies set by servers
   * go out on later requests.
   */
  private val cookieStore: BasicCookieStore = new BasicCookieStore()

  private val client: CloseableHttpClient = HttpClients.custom().setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(timeoutMillis).build()).setConnectionManager(new PoolingHttpClientConnectionManager()).setDefaultCookieStore(cookieStore).setUserAgent(UserAgent).build()

  override def addCookie(name: String, value: String, domain: String, path: String): Unit = {
    val cookie : BasicClientCookie = new BasicClientCookie(name, value)
    cookie.setDomain(domain)
    cookie.setPath(path)
    cookie.setAttribute("domain", domain)
    cookie.setAttribute("path", path)
    cookieStore.addCookie(cookie)
  }

  @throws[IOException]
  override def close(): Unit = {client.close()}

  @throws[IOException]
  override def get(path: String, followRedirect: Boolean = true): Response = {
    val request = new HttpGet(path)
    if(!followRedirect){
      // Turns off redirect handling for this request only, so a 301 or 302 comes back with its
      // Location in Response.location.
      request.getParams().setParameter("http.protocol.handle-redirects", java.lang.Boolean.FALSE)
    }
    executeRequest(request)
  }

  @throws[IOException]
  override def post(path: String, content: String): Response = {
    val input = new StringEntity(content)
    input.setContentType(contentType)
    val request = new HttpPost(path)
    request.setEntity(input)
    executeRequest(request)
  }

  @throws[IOException]
  override def put(path: String, content: String): Response = {
    val input = new StringEntity(content)
    input.setContentType(contentType)
    val request = new HttpPut(path)
    request.setEntity(input)
    executeRequest(request)
  }

  @throws[IOException]
  override def delete(path: String): Response = {
    val request = new HttpDelete(path)
    executeRequest(request)
  }

  private def executeRequest(request: HttpRequestBase): Response = {
    // The body is read fully before the finally block releases the connection back to the pool,
    // which also happens when reading throws.
    try response(client.execute(request))
    finally request.releaseConnection()
  }
  private def response(response: CloseableHttpResponse): Response = {
    val location = Option(response.getFirstHeader("location")).map(_.getValue)

    // A response without an entity gives an empty byte array rather than null.
    val resContent: Array[Byte] = Option(response.getEntity).map(e => ByteInputStream.readFully(e.getContent)).getOrElse(Array.emptyByteArray)
    val r = new Response(response.getStatusLine.getStatusCode, resContent, location)
    if(debug) {
      Log.println(r.toString)
    }
    r
  }
}
