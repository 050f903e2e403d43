package org.selmeza

import java.io.InputStream

import scala.collection.mutable

/**
 * What an action answers: one body (json, strBody, streamBody or binBody), a status, headers and
 * the cookies to set or remove.
 */
abstract class Response {
  var status: Int = 200
  var contentType: String = "text/html; charset=UTF-8"
  var json: Any = null
  var strBody: String = null
  var streamBody: InputStream = null
  var binBody: Array[Byte] = null
  val headers: mutable.Map[String, String] = mutable.LinkedHashMap[String, String]()
  val cookies: Cookies = new Cookies()
  var cookieKeysToRemove: mutable.Set[String] = null

  def hasCookies: Boolean = cookies.nonEmpty || cookieKeysToRemove != null

  def html(body: String): Response = { strBody = body; this }

  def json(value: Any): Response = { json = value; this }

  def removeCookie(key: String): Response = {
    if (cookieKeysToRemove == null) cookieKeysToRemove = mutable.Set[String]()
    cookieKeysToRemove += key
    this
  }
}
