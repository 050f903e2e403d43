/*
 * Serves static files for Netty HTTP GET requests, from the document root or, in production, from
 * classpath resources. `acceptInboundMessage` claims a request only when its sanitized path names
 * an existing, non-directory resource, and lets every other message pass along the pipeline.
 * `channelRead0` builds a file or jar resource for that path and hands it to `sendFile`.
 * `sendFile` answers 304 on a matching If-Modified-Since, or otherwise writes headers, body and an
 * end marker. The MIME table is read once into bytes and shared by every response.
 */
package org.selmeza.handlers

import java.io._
import java.net.{URI, URLDecoder}
import java.text.{ParseException, SimpleDateFormat}
import java.util.regex.Pattern
import java.util.{Calendar, Date, GregorianCalendar, Locale, TimeZone}
import javax.activation.MimetypesFileTypeMap

import io.netty.channel.{ChannelFutureListener, ChannelHandlerContext, DefaultFileRegion, SimpleChannelInboundHandler}
import io.netty.handler.codec.http._
import io.netty.handler.stream.{ChunkedFile, ChunkedStream}
import org.apache.commons.io.IOUtils
import org.selmeza.Config

import scala.util.Try

object FileHandler{

  /**
   * `matches` must cover the whole string, so the leading and trailing `.*` reject any path
   * containing <, >, & or a double quote anywhere.
   */
  private val INSECURE_URI = Pattern.compile(".*[<>&\"].*")

  private val HTTP_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz"
  private val HTTP_DATE_GMT_TIMEZONE = "GMT"
  private val HTTP_CACHE_SECONDS = 60

  //get mime types from a custom mime types file (document root first, then classpath)
  private val mimeTypesAsByteArray: Array[Byte] = {
    // A missing document-root file makes the constructor throw, so `recover` falls back to the
    // classpath copy, which is null when absent; null then selects the default MIME table.
    val inputStream = Try(new FileInputStream(new File(s"${Config.documentRoot}/META-INF/mime.types")))
      .recover{case _ => getClass.getResourceAsStream("/META-INF/mime.types")}
      .getOrElse(null)

    if(inputStream != null) try IOUtils.toByteArray(inputStream) finally inputStream.close() else null
  }

  /**
   * Returns a platform-separator path, or null when decoding fails, the path is not absolute, or
   * it has dot segments or flagged characters: "/img/a.png" passes, "/a/../b" fails on "/.",
   * "/%zz" fails decoding.
   */
  def sanitizeUri(unsanitizedUri: String): String = {

    // Decode the path.
    var uri = try URLDecoder.decode(unsanitizedUri, "UTF-8")
    catch {
      case e: UnsupportedEncodingException =>
        try URLDecoder.decode(unsanitizedUri, "ISO-8859-1")
        catch {
          case e1: Throwable => null
        }
      case e: IllegalArgumentException => null
    }

    // Rejecting null and relative paths here keeps the dot checks below anchored to a leading
    // separator.
    if (uri == null || !uri.startsWith("/")) return null
    // Convert file separators.
    uri = uri.replace('/', File.separatorChar)

    // Simplistic dumb security check.
    // You will have to do something serious in the production environment.
    if (uri.contains(File.separator + '.') || uri.contains('.' + File.separator) || uri.startsWith(".")
      || uri.endsWith(".") || INSECURE_URI.matcher(uri).matches) return null

    uri
  }

  def sendFile(ctx: ChannelHandlerContext, request: HttpRequest, resource: Resource, useSendFile: Boolean): Unit = {
    // Cache Validation
    val isNotModified = shouldWriteNotModifiedHeader(request, resource.lastModified)
    // A 304 carries only a Date header and no body, and the connection closes after it even for
    // keep-alive clients.
    if (isNotModified) {
      val response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_MODIFIED)
      setDateHeader(response)
      // Close the connection as soon as the response is sent.
      ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE)
      return
    }
    // Content-Length is taken from `resource.size`, so it must equal the bytes the body writes
    // below produce.
    val length = resource.size
    val response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK)
    HttpHeaders.setContentLength(response, length)
    setContentTypeHeader(response, resource.path)
    setDateAndCacheHeaders(response, resource.lastModified)
    if (HttpHeaders.isKeepAlive(request)) response.headers.set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE)

    // Write the initial line and the header.
    ctx.write(response)

    // Write the content.
    resource match{
      case e: FileResource =>
        val raf = new RandomAccessFile(resource.path, "r")
        if(useSendFile)
          // With `useSendFile` the file goes out as a zero-copy region; otherwise `ChunkedFile`
          // reads it in 8192-byte chunks, which needs a `ChunkedWriteHandler` in the pipeline.
          ctx.write(new DefaultFileRegion(raf.getChannel, 0, length), ctx.newProgressivePromise)
        else
          ctx.write(new ChunkedFile(raf, 0, length, 8192), ctx.newProgressivePromise)
      // Non-file resources are streamed from their input stream through `ChunkedStream` with its
      // default chunk size.
      case _ => ctx.write(new ChunkedStream(resource.inputStream))
    }

    // Write the end marker right behind the body, so that it goes out before any later response
    val lastContentFuture = ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT)

    // Decide whether to close the connection or not.
    if (!HttpHeaders.isKeepAlive(request)) lastContentFuture.addListener(ChannelFutureListener.CLOSE)

  }

  /**
   * The comparison is in whole seconds because HTTP dates carry none: 1700000000999 ms and a
   * header of 1700000000000 ms both give 1700000000 and count as not modified. Only equality
   * counts, so a later header date still gets the full file.
   */
  private def shouldWriteNotModifiedHeader(request: HttpRequest, lastModified: Long): Boolean = {
    val ifModifiedSince = request.headers.get(HttpHeaders.Names.IF_MODIFIED_SINCE)

    if (ifModifiedSince == null || ifModifiedSince.isEmpty) return false

    // A new formatter per call, because `SimpleDateFormat` keeps mutable state and this handler
    // may run on several event loops.
    val dateFormatter = new SimpleDateFormat(HTTP_DATE_FORMAT, Locale.US)
    // A malformed header counts as no header.
    val ifModifiedSinceDate = try dateFormatter.parse(ifModifiedSince) catch { case _: ParseException => return false }

    val ifModifiedSinceDateSeconds = ifModifiedSinceDate.getTime / 1000
    val fileLastModifiedSeconds = lastModified / 1000

    ifModifiedSinceDateSeconds == fileLastModifiedSeconds
  }

  private def setContentTypeHeader(response: HttpResponse, file: File): Unit = setContentTypeHeader(response, file.getPath)

  /**
   * The map is rebuilt from the cached bytes on each call and resolves the type from the path's
   * extension.
   */
  private def setContentTypeHeader(response: HttpResponse, path: String): Unit = {

    val mimeTypesMap = if(mimeTypesAsByteArray != null)
      new MimetypesFileTypeMap(new ByteArrayInputStream(mimeTypesAsByteArray))
    else
      new MimetypesFileTypeMap()

    response.headers.set(HttpHeaders.Names.CONTENT_TYPE, mimeTypesMap.getContentType(path))
  }

  private def setDateAndCacheHeaders(response: HttpResponse, fileToCache: File): Unit = {
    setDateAndCacheHeaders(response, fileToCache.lastModified)
  }

  /**
   * Sets Date to now and Expires to now plus HTTP_CACHE_SECONDS, both in GMT, with a matching
   * max-age of 60 and Last-Modified from the given millisecond timestamp.
   */
  private def setDateAndCacheHeaders(response: HttpResponse, lastModified: Long): Unit = {
    val dateFormatter = new SimpleDateFormat(HTTP_DATE_FORMAT, Locale.US)
    dateFormatter.setTimeZone(TimeZone.getTimeZone(HTTP_DATE_GMT_TIMEZONE))

    // Date header
    val time =new GregorianCalendar
    response.headers.set(HttpHeaders.Names.DATE, dateFormatter.format(time.getTime))

    // Add cache headers
    time.add(Calendar.SECOND, HTTP_CACHE_SECONDS)
    response.headers.set(HttpHeaders.Names.EXPIRES, dateFormatter.format(time.getTime))
    response.headers.set(HttpHeaders.Names.CACHE_CONTROL, "private, max-age=" + HTTP_CACHE_SECONDS)
    response.headers.set(HttpHeaders.Names.LAST_MODIFIED, dateFormatter.format(new Date(lastModified)))
  }

  private def setDateHeader(response: FullHttpResponse): Unit = {
    val dateFormatter = new SimpleDateFormat(HTTP_DATE_FORMAT, Locale.US)
    dateFormatter.setTimeZone(TimeZone.getTimeZone(HTTP_DATE_GMT_TIMEZONE))
    val time = new GregorianCalendar
    response.headers.set(HttpHeaders.Names.DATE, dateFormatter.format(time.getTime))
  }
}

/**
  * A simple handler that serves incoming HTTP requests to send their respective
  * HTTP responses.
  */
class FileHandler(useSendFile: Boolean) extends SimpleChannelInboundHandler[HttpObject] {

  import FileHandler._

  override def acceptInboundMessage(msg: scala.Any): Boolean = msg match{
    case request: HttpRequest if request.getMethod == HttpMethod.GET =>
      val path = sanitizeUri(request.getUri)

      if (path == null) false
      else if(Config.isProduction){
        // Production looks the path up as a classpath resource. `available() > 0` serves as the
        // existence test, so an empty resource is declined. The stream is closed in `finally`
        // whichever way the test goes.
        val resourceAsStream = try getClass.getResourceAsStream(path)catch{case _: Throwable => null}

        try if(resourceAsStream != null && resourceAsStream.available() > 0){ //the isDirectory() method is not supported for InputStream of classPath resources
          true
        }
        else false
        finally if (resourceAsStream != null) resourceAsStream.close()
      }
      else{
        val file = new File(s"${Config.documentRoot}$path")
        // Development mode resolves the path under `Config.documentRoot` and declines hidden files
        // and directories.
        if(!file.isHidden && file.exists && !file.isDirectory) true else false
      }

    case _ => false
  }

  override def channelRead0(ctx: ChannelHandlerContext, msg: HttpObject): Unit = msg match {
    case request: HttpRequest =>
      val path = sanitizeUri(request.getUri)

      val resource = if(Config.isProduction) {
        // The code-source location is the jar path, which is URL-decoded and joined to the
        // resource path with "!" to form a jar: URL.
        val p = getClass.getProtectionDomain.getCodeSource.getLocation.getPath
        val decodedPath = "file:" + URLDecoder.decode(p, "UTF-8") + "!" + path

        // the scheme-specific part is quoted here, so spaces in the jar's location or the path are kept
        new JarResource(new URI("jar", decodedPath, null).toURL)
      } else{
        val file = new File(s"${Config.documentRoot}$path")

        FileResource(file.toURI.toURL)
      }

      // A response is written only when the resource passes these checks again.
      if (resource.doesExist && !resource.isHidden && !resource.isDirectory) {
        sendFile(ctx, request, resource, useSendFile)
        return
      }

    case _ =>
  }

}
