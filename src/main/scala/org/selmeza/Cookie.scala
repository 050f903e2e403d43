package org.selmeza

import java.net.{URLDecoder, URLEncoder}

import scala.collection.mutable

/**
 * The cookies of a request or response, by key; a response sends them all in one cookie, with the
 * path, domain and max age given here (Long.MinValue: a session cookie).
 */
class Cookies extends mutable.HashMap[String, String] {
  var path: String = "/"
  var domain: String = null
  var maxAge: Long = Long.MinValue
}

/** Packs all pairs into one cookie value, as url-encoded key=value pairs joined by '&'. */
object Cookie {
  def encode(cookies: Cookies): String =
    cookies.map { case (key, value) => URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8") }.mkString("&")

  def decode(value: String): Cookies = {
    val cookies = new Cookies()
    value.split('&').filter(_.contains('=')).foreach { pair =>
      val (key, rest) = pair.splitAt(pair.indexOf('='))
      cookies += URLDecoder.decode(key, "UTF-8") -> URLDecoder.decode(rest.tail, "UTF-8")
    }
    cookies
  }
}
