/*
 * Declares a controller with one route for each kind of response: HTML, JSON, bytes, a stream,
 * form posts, queries, uploads, cookies, content negotiation and a failing action. It also adds a
 * web socket that echoes. main starts a CognitionServer with this controller and hooks that print
 * each request, its status and any failure.
 */
package org.selmeza.example

import java.io.ByteArrayInputStream

import org.selmeza.{Accepts, AppServiceEventHandler, Request, Response}
import org.selmeza.netty.{CognitionServer, Controller, NettyRequest, NettyResponse}
import org.selmeza.websockets.WebSocket

/** The README's example: one controller with a route of each kind, and a web socket that echoes. */
class ExampleController extends Controller {
  // Routes are added while the controller is built; each action takes the request as implicit, so
  // calls that need it in scope, such as respondTo, find it.
  get("/") { implicit request => render.html("<h1>Hello</h1>") }
  get("/json") { implicit request => render.json(Map("name" -> "selmeza", "tags" -> Seq(1, 2))) }
  get("/binary") { implicit request =>
    val response = render
    response.binBody = Array[Byte](0, 1, 2, (-1).toByte)
    response.headers += "Content-Type" -> "application/octet-stream"
    response
  }
  get("/stream") { implicit request =>
    val response = render
    // A stream body is not sent as one full response; ServerHandler then writes an empty buffer to
    // end it.
    response.streamBody = new ByteArrayInputStream(("line\n" * 5000).getBytes("UTF-8"))
    response
  }
  post("/items") { implicit request =>
    // formParams holds every value of a key and mkString joins them; with no name field, apply
    // throws and dispatch answers 500.
    val response = render.html(s"created ${request.formParams("name").mkString}")
    response.status = 201
    response.headers += "Location" -> "/items/1"
    response
  }
  put("/items") { implicit request => render.html(s"updated ${request.formParams("name").mkString}") }
  delete("/items") { implicit request => render.html("deleted") }
  get("/query") { implicit request => render.json(request.queryParams) }
  post("/upload") { implicit request =>
    // head is the first file sent under the part name file.
    val file = request.multipartParams("file").head
    render.html(s"${request.formParams("title").mkString}: ${scala.io.Source.fromInputStream(file.inputStream).mkString}")
  }
  get("/login") { implicit request =>
    val response = render.html("logged in")
    // Both pairs go out packed in one cookie, and Cookie.encode url-encodes the ';' in dark;blue.
    response.cookies += "user" -> "ann lee" += "theme" -> "dark;blue"
    response
  }
  // Cookies is a map, so it serializes as a JSON object of the pairs the request sent.
  get("/whoami") { implicit request => render.json(request.cookies) }
  // removeCookie only records the key, and that alone makes hasCookies true.
  get("/logout") { implicit request => render.html("logged out").removeCookie("user") }
  /**
   * One action serves two paths. respondTo picks a case from the accepted types or from the .json
   * extension, and ServerTest expects 415 when no case matches.
   */
  val list: Request => Response = { implicit request =>
    respondTo {
      case Accepts.HTML => render.html("<ul><li>a</li></ul>")
      case Accepts.JSON => render.json(Seq("a"))
    }
  }
  get("/list")(list)
  get("/list.json")(list)
  // dispatch catches this, calls onError with the exception and answers 500.
  get("/fail") { implicit request => throw new IllegalStateException("failed on purpose") }

  // ws registers a path that WebSocketHandler upgrades; each text frame gets a reply, since this
  // reply is never empty.
  ws("/echo")(new WebSocket {
    override def onConnect(req: Request): Unit = println(s"web socket opened on /${req.path}")
    override def onMessage(message: String): String = s"echo: $message"
    override def onClose: Unit = println("web socket closed")
  })
}

object ExampleApp {
  def main(args: Array[String]): Unit = {
    val server = new CognitionServer()
    server.register(new ExampleController())
    server.eventHandler(new AppServiceEventHandler[NettyRequest, NettyResponse] {
      override def onRequest(request: NettyRequest): Unit = println(s"${request.method} ${request.url}")
      override def onResponse(request: NettyRequest, response: NettyResponse): Unit = println(s"  -> ${response.status}")
      override def onError(request: NettyRequest, error: Throwable): Unit = println(s"  failed: $error")
    })
    server.start
  }
}
