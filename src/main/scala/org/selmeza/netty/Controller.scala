package org.selmeza.netty

import java.nio.file.{ Files, Paths }

import scala.collection.mutable.ArrayBuffer

import org.selmeza.websockets.WebSocket
import org.selmeza.{ ContentType, ControllerRoute, Request, Response, UnsupportedMediaType }

import io.netty.buffer.{ ByteBuf, Unpooled }

class Controller extends org.selmeza.Controller {
  /**
   * Gets the content type of a file.
   *
   * @param fileName String path to the file (or just the name of the file)
   * @param request instance of Request that will be passed in automatically if defined as an implicit val
   * @return content type of the file
   */
  override def getContentType(fileName: String)(implicit request: Request): String = {
    try {
      // probeContentType can return null when no type is found. Only a thrown error falls back to
      // application/octet-stream.
      Files.probeContentType(Paths.get(fileName))
    } catch {
      case _: Throwable => "application/octet-stream"
    }
  }

  /**
   * Respond to different content types. By default, the accepted content types of the
   * request are checked in order and the callback is called with the first one it is
   * defined for. For instance, to respond differently to HTML or JSON requests, do this:
   *
   * <pre>
   * get("/") { implicit request =>
   *   respondTo {
   *     case Accepts.HTML => render.html("<h1>HTML Response</h1>") // or render.view("htmlview")
   *     case Accepts.JSON => render.json(compact(render("JSONResponse" -> true)))
   *   }
   * }
   * </pre>
   *
   * When the last segment of the path has an extension, the accepted content types are
   * not consulted and the callback must be defined for the content type looked up instead.
   *
   * @param callback partial function taking a ContentType containing case statements for each
   * response type you want to support, written in order of precedence
   * @param request instance of Request that will be passed in automatically if defined as an implicit val
   * @return content as a Response with content type specified
   */
  override def respondTo(callback: PartialFunction[ContentType, Response])(implicit request: Request): Response = {
    // With no slash, lastIndexOf gives -1 and substring(0) keeps the whole path. Example:
    // "/users/list.json" gives "list.json", which splits into "list" and "json".
    val location = request.path.lastIndexOf('/')
    val lastSplattedPath = request.path.substring(location + 1)
    val splitRouteParam = lastSplattedPath.split('.')
    if (splitRouteParam.size > 1) {
      val mime = getContentType(lastSplattedPath)
      val contentType = ContentType(mime).getOrElse(new ContentType.All())
      // Unhandled types raise UnsupportedMediaType rather than a MatchError from the partial
      // function.
      if (!callback.isDefinedAt(contentType)) {
        throw new UnsupportedMediaType()
      }
      callback(contentType)
    } else {
      // The accepted types are tried in the request's order, and the first the callback handles
      // wins. If none match, UnsupportedMediaType is thrown.
      request.accepts.find { mimeType =>
        callback.isDefinedAt(mimeType)
      } match {
        case Some(contentType) =>
          callback(contentType)
        case None =>
          throw new UnsupportedMediaType()
      }
    }
  }

  /**
   * Registers a WebSocket handler for the web socket connections made on the given path.
   * A leading slash is dropped from the path.
   *
   * @param path the path on which to listen for web socket connections
   * @param handler the WebSocket that handles the events of connections on the path
   * @see [[org.selmeza.websockets.WebSocket]]
   */
  def ws(path: String)(handler: WebSocket): Unit = addWebSocketRoute(path, handler)

  private def addWebSocketRoute(path: String, handler: WebSocket): Unit = {
    // Only one leading slash is removed, so "/chat" and "chat" share a key, while "//chat" becomes
    // "/chat". A later handler for the same key replaces the earlier one.
    val fixedPath = if (path.startsWith("/")) path.tail else path
    webSocketRoutes += ((fixedPath, handler))
  }

  override val routes: ArrayBuffer[ControllerRoute] = ArrayBuffer[ControllerRoute]()
  val webSocketRoutes: scala.collection.mutable.Map[String, WebSocket] = scala.collection.mutable.OpenHashMap[String, WebSocket]()

  override def render: Response = new NettyResponse()

  /**
   * Helpers for creating buffers that are written in a raw fashion
   * @return a channel ready buffer
   */
  def createRawBuffer(s: Array[Byte]): ByteBuf = Unpooled.directBuffer().writeBytes(s)

  /**
   * Helpers for creating buffers that are written in a raw fashion
   * @return a channel ready buffer
   */
  def createRawBuffer(s: String): ByteBuf = Unpooled.directBuffer().writeBytes(s.getBytes("UTF-8"))

}
