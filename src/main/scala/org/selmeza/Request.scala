package org.selmeza

import java.io.InputStream

sealed trait HttpMethod

object HttpMethod {
  case object GET extends HttpMethod
  case object POST extends HttpMethod
  case object PUT extends HttpMethod
  case object DELETE extends HttpMethod
}

class FileUpload(val name: String, val inputStream: InputStream)

abstract class Request {
  val method: HttpMethod
  val queryParams: collection.Map[String, Seq[String]]
  val formParams: collection.Map[String, Seq[String]]
  val multipartParams: collection.Map[String, Seq[FileUpload]]
  /** The path without its leading slash and query string. */
  val path: String
  val url: String
  val headers: collection.Map[String, String]
  val cookies: Cookies

  /**
   * The types of the Accept header in the order given, without their parameters; lazy, because
   * the headers are set by the subclass after this class is built.
   */
  lazy val accepts: Seq[ContentType] = headers.collectFirst { case (name, value) if name.equalsIgnoreCase("Accept") => value }
    .map(_.split(',').toSeq.flatMap(ContentType(_)))
    .getOrElse(Seq())
}
