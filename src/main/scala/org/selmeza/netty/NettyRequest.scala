/*
 * Adapts a Netty HttpRequest to the cognition.Request interface, filling method, query parameters,
 * path, url, headers and cookies when the object is constructed. Form fields and file uploads come
 * from one decoding pass that only POST and PUT requests trigger, and it is forced during
 * construction by formParams. The decoder from that pass is kept in a field so that destroy can
 * release it later. The companion object holds the data factory shared by every request, the
 * cookie header name and the method mapping.
 */
package org.selmeza.netty

import com.typesafe.scalalogging.LazyLogging
import org.selmeza
import org.{selmeza => cognition}
import io.netty.buffer.ByteBufInputStream
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder.{EndOfDataDecoderException, ErrorDataDecoderException}
import io.netty.handler.codec.http.{CookieDecoder, HttpContent, HttpRequest, QueryStringDecoder}
import io.netty.handler.codec.http.multipart.{Attribute, DefaultHttpDataFactory, FileUpload => NettyFileUpload, HttpDataFactory, HttpPostRequestDecoder, InterfaceHttpData}
import io.netty.handler.codec.http.multipart.InterfaceHttpData.HttpDataType

import scala.collection.mutable
import scala.collection.JavaConverters._

object NettyRequest {
  /**
   * One factory instance serves every request that gets decoded.
   */
  private[netty] val factory: HttpDataFactory = new DefaultHttpDataFactory(DefaultHttpDataFactory.MINSIZE) // Disk if larger than 16KB
  private[netty] val cookieHeader = "Cookie"
  private[netty] val method = Map(
    io.netty.handler.codec.http.HttpMethod.DELETE -> cognition.HttpMethod.DELETE,
    io.netty.handler.codec.http.HttpMethod.POST -> cognition.HttpMethod.POST,
    io.netty.handler.codec.http.HttpMethod.GET -> cognition.HttpMethod.GET,
    io.netty.handler.codec.http.HttpMethod.PUT -> cognition.HttpMethod.PUT)
}

class NettyRequest(request: HttpRequest) extends cognition.Request with LazyLogging {

  /**
   * Takes the full URI and keeps every value of a repeated key in order, so "/a?x=1&x=2" yields x
   * -> Buffer(1, 2).
   */
  private[this] def parseParameters(q: String): mutable.Map[String, mutable.Buffer[String]] = (new QueryStringDecoder(q).parameters().asScala map { x => (x._1, x._2.asScala) })

  /**
   * This must be declared before formParams. Its null initializer then runs before decodedForm
   * assigns the decoder, rather than overwriting it afterwards.
   */
  private[this] var decoder: HttpPostRequestDecoder = null

  /** Releases the decoded form data, and deletes the temporary files of large uploads. */
  private[selmeza] def destroy(): Unit = if (decoder != null) decoder.destroy()

  override val method: cognition.HttpMethod = NettyRequest.method(request.getMethod)
  override val queryParams: collection.Map[String, Seq[String]] = parseParameters(request.getUri)
  /**
   * Forces decodedForm at this point, which reads method, so method has to be initialized on an
   * earlier line.
   */
  override val formParams: collection.Map[String, Seq[String]] = decodedForm._1
  override val multipartParams: collection.Map[String, Seq[cognition.FileUpload]] = decodedForm._2
  /**
   * "/users/5?x=1" becomes "users/5".
   */
  override val path: String = request.getUri.drop(1).takeWhile(_ != '?') //drop the first /
  override val url: String = request.getUri
  override val headers: collection.Map[String, String] = {
    val map = mutable.OpenHashMap[String, String]()
    request.headers().entries().asScala foreach { entry  =>
      map += entry.getKey -> entry.getValue
    }
    map
  }
  override val cookies: cognition.Cookies = {
    headers.get(NettyRequest.cookieHeader).map { v =>
      try {
        val combinedCookies = CookieDecoder.decode(v).asScala.mkString
        // Removes everything up to and including the first '='. If the combined string has no '=',
        // tail throws and the empty Cookies below are used.
        cognition.Cookie.decode(combinedCookies.dropWhile(_ != '=').tail)
      }
      catch {
        //TODO change when figured out all cases that can throw exceptions
        //even when cookie present it can be empty producing exception in decoder
        case e : Throwable => {
          new cognition.Cookies()
        }
      }
    }.getOrElse(new cognition.Cookies())
  }

  /**
   * Other methods get empty immutable maps.
   */
  private[this] lazy val decodedForm: (collection.Map[String, Seq[String]], collection.Map[String, Seq[cognition.FileUpload]]) = {
    if (method == cognition.HttpMethod.POST || method == cognition.HttpMethod.PUT) {
      val normalFormData = mutable.OpenHashMap[String, mutable.ArrayBuffer[String]]()
      val multiFormData = mutable.OpenHashMap[String, mutable.ArrayBuffer[cognition.FileUpload]]()

      try {
        decoder = new HttpPostRequestDecoder(NettyRequest.factory, request)
        // multipart bodies that arrive with the request are handed to the decoder
        if(decoder.isMultipart && request.isInstanceOf[HttpContent])
          // Multipart content that came with the request object is fed to the decoder before
          // iteration begins.
          decoder.offer(request.asInstanceOf[HttpContent])
        try {
          while (decoder.hasNext) {
            val data: InterfaceHttpData = decoder.next()
            if (data != null) {
              if (data.getHttpDataType == HttpDataType.Attribute) {
                val attribute = data.asInstanceOf[Attribute]
                val name = attribute.getName
                val value = attribute.getValue
                // Repeated field names accumulate in arrival order, so "a=1&a=2" gives a -> [1,
                // 2].
                if (normalFormData contains name) {
                  normalFormData(name).append(value)
                } else {
                  val buffer = mutable.ArrayBuffer[String]()
                  buffer.append(value)
                  normalFormData += Tuple2(name, buffer)
                }
              } else if (data.getHttpDataType == HttpDataType.FileUpload) {
                val upload = data.asInstanceOf[NettyFileUpload]
                if (upload.isCompleted) {
                  // Wraps the upload's content buffer in a stream under the field name.
                  val file = new cognition.FileUpload(upload.getName, new ByteBufInputStream(upload.getByteBuf))
                  if (multiFormData contains upload.getName) {
                    multiFormData(upload.getName).append(file)
                  } else {
                    val buffer = mutable.ArrayBuffer[cognition.FileUpload]()
                    buffer.append(file)
                    multiFormData += Tuple2(upload.getName, buffer)
                  }
                } else {
                  // This exception is caught by neither handler below, so it propagates out of the
                  // constructor.
                  throw new Exception("File upload continued but should not") //TODO Close
                }
              }
            }
          }
        } catch {
          // A decoding error stops the loop, and the entries collected so far are kept.
          case err: ErrorDataDecoderException => err.printStackTrace() // TODO handle it!
        }
      } catch {
        // Errors from creating or feeding the decoder, and the end of data signalled by hasNext,
        // are silenced. Whatever was decoded up to that point is still returned.
        case err: ErrorDataDecoderException =>
        case err : EndOfDataDecoderException =>
      }
      Tuple2(normalFormData, multiFormData)
    } else {
      Tuple2(Map(), Map())
    }
  }
}
