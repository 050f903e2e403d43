/*
 * Renders a Response's body, cookies and headers into a Netty HTTP/1.1 response for one request.
 * build picks the body by precedence (JSON, then string, then stream, then byte array) and throws
 * if none is set. Full bodies go into a buffer whose byte length later becomes Content-Length. A
 * stream body instead writes a header-only response and a chunked input to the context. Cookies,
 * custom headers, Date and Server are then set on the returned response, using header names and
 * values held by the companion object.
 */
package org.selmeza.netty

import io.netty.buffer.{ByteBuf, Unpooled}
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.HttpHeaders.Names
import io.netty.handler.codec.http._
import io.netty.handler.stream.ChunkedStream
import org.selmeza.json.Json
import org.selmeza.{Cookie, Request, Response}

class NettyResponse extends Response {
  private[selmeza] var async = false

  def build(request: Request, ctx: ChannelHandlerContext, date: CharSequence, shouldKeepAlive: Boolean): HttpResponse = {

    var response: HttpResponse = null
    var size: Int = 0

    if (json == null) {
      if (strBody == null) {
        if (streamBody == null) {
          if (binBody == null)
            throw new Exception("Nothing to render")
          else {
            size = binBody.length
            // The byte array is copied into a new direct buffer, and size is the array length.
            response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status), Unpooled.directBuffer.writeBytes(binBody), false);
            response.headers.set(NettyResponse.CONTENT_TYPE, contentType)
          }
        } else {

          // Streamed bodies are written straight to the channel as chunks
          response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK)
          HttpHeaders.setTransferEncodingChunked(response)
          response.headers().set(NettyResponse.CONTENT_TYPE, contentType)
          // The headers and the chunked stream are queued with write, not flushed, and the same
          // header object is still returned to the caller.
          ctx.write(response)

          val httpChunkedInput = new HttpChunkedInput(new ChunkedStream(streamBody))
          ctx.write(httpChunkedInput)

        }
      } else {

        // size counts encoded bytes, not characters: "héllo" has 5 characters but 6 UTF-8 bytes.
        val convertedBody = strBody.getBytes("UTF-8")
        size = convertedBody.length
        val buf: ByteBuf = ctx.alloc.buffer(size).writeBytes(convertedBody)
        response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status), buf, false);
        response.headers.set(NettyResponse.CONTENT_TYPE, contentType)
      }

    }
    else {

      val jsonBytes = Json.write(json)
      size = jsonBytes.length
      val buf: ByteBuf = ctx.alloc.buffer(size).writeBytes(jsonBytes)

      response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status), buf, false);
      response.headers().set(NettyResponse.CONTENT_TYPE, NettyResponse.TYPE_JSON)
    }

    val responseHeaders = response.headers

    if (hasCookies) {

      // Merging runs only when the response added cookies or marked some for removal. Request
      // cookies fill in keys the response lacks, then removals apply: request a=1,b=2 with
      // response b=3 and removal a leaves just b=3.
      if (cookies.size > 0 || cookieKeysToRemove != null) {

        // Keep request cookies that the response does not override
        for (x: Tuple2[String, String] <- request.cookies if x != null) {

          if (!cookies.contains(x._1)) {
            cookies += x
          }
        }

        if (cookieKeysToRemove != null) {

          cookieKeysToRemove.foreach(key => {
            if (cookies.contains(key))
              cookies -= key
          }
          )
        }
      }

      // All cookie pairs are encoded into the value of one cookie named cognition, which takes its
      // path, domain and max age from the cookie collection.
      val cookie = new DefaultCookie("cognition", Cookie.encode(cookies))
      cookie.setPath(cookies.path)
      cookie.setDomain(cookies.domain)
      cookie.setMaxAge(cookies.maxAge)

      responseHeaders.add(Names.SET_COOKIE, ServerCookieEncoder.encode(cookie))

    }

    val it = headers.iterator

    while (it.hasNext) {

      val header = it.next()
      // set replaces any earlier value, so a custom header overrides the Content-Type chosen
      // above.
      responseHeaders.set(header._1, header._2)
    }

    responseHeaders.set(NettyResponse.DATE_ENTITY, date)
    responseHeaders.set(NettyResponse.SERVER_ENTITY, NettyResponse.SERVER_NAME)
    // Content-Length is written only for keep-alive connections, and not for a chunked stream.
    if (shouldKeepAlive && streamBody == null) {
      // size is the body byte count from whichever body branch ran above.
      responseHeaders.set(NettyResponse.CONTENT_LENGTH_ENTITY, size)
    }

    response
  }

}

object NettyResponse {
  final private val DATE: String = "Date"
  final private val SERVER_HEADER: String = "Server"
  final private val CONTENT_LENGTH: String = "Content-Length"
  final private val CONTENT_TYPE: String = "Content-Type"

  final private val TYPE_HTML = HttpHeaders.newEntity("text/html; charset=UTF-8")
  final private val TYPE_XML = HttpHeaders.newEntity("text/xml; charset=UTF-8")
  final private val TYPE_PLAIN = HttpHeaders.newEntity("text/plain; charset=UTF-8")
  final private val TYPE_JSON = HttpHeaders.newEntity("application/json; charset=UTF-8")

  final private val SERVER_NAME = HttpHeaders.newEntity("Netty")

  final private val CONTENT_TYPE_ENTITY = HttpHeaders.newEntity("Content-Type")
  final private val DATE_ENTITY = HttpHeaders.newEntity(DATE)
  final private val CONTENT_LENGTH_ENTITY = HttpHeaders.newEntity(CONTENT_LENGTH)
  final private val SERVER_ENTITY = HttpHeaders.newEntity(SERVER_HEADER)

}
