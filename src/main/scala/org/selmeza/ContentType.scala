package org.selmeza

/** A media type such as text/html; two content types are equal when their types are. */
class ContentType(val mime: String) {
  override def equals(other: Any): Boolean = other match {
    case that: ContentType => that.mime == mime
    case _ => false
  }
  override def hashCode: Int = mime.hashCode
}

object ContentType {
  /** Any type: a request that accepts * / *, or a path whose extension has no known type. */
  class All extends ContentType("*/*")

  /** The content type of a mime type such as "text/html; charset=UTF-8", or None when it is not one. */
  def apply(mime: String): Option[ContentType] = Option(mime).map(_.takeWhile(_ != ';').trim.toLowerCase) collect {
    case "*/*" => new All()
    case m if m.matches("[^/\\s]+/[^/\\s]+") => new ContentType(m)
  }
}

/** The content types that respondTo callbacks match on. */
object Accepts {
  val HTML = new ContentType("text/html")
  val JSON = new ContentType("application/json")
}

class UnsupportedMediaType extends Exception("Unsupported media type")
