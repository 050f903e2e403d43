/*
 * Starts one CognitionServer for all tests, lazily on the first use of port. It picks a free port,
 * writes site.css into a temporary document root, and points the settings at both. It then
 * registers ExampleController, a web socket on /record, and event hooks that all append to events.
 * request, send and get build and send HttpClient calls to that port, and each one first forces
 * port, so the server is running before any request goes out.
 */
package org.selmeza

import java.net.{ServerSocket, Socket, URI}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Path}
import java.util.concurrent.CopyOnWriteArrayList

import org.selmeza.example.ExampleController
import org.selmeza.netty.{CognitionServer, NettyRequest, NettyResponse, Controller => NettyController}
import org.selmeza.websockets.WebSocket

/** The example controller on a CognitionServer of its own, started once on a free port, with what its hooks saw. */
object TestServer {
  val events = new CopyOnWriteArrayList[String]() // appended to by the server's threads
  val documentRoot: Path = Files.createTempDirectory("public")
  Files.write(documentRoot.resolve("site.css"), "body{color:red}".getBytes("UTF-8"))

  lazy val port: Int = {
    // Binding port 0 lets the system pick a free port, closed at once so the server can bind it.
    val port = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
    // System properties override Config's defaults, so they are set before the server is built.
    sys.props ++= Map("app.port" -> port.toString, "app.documentRoot" -> documentRoot.toString)
    val server = new CognitionServer()
    server.register(new ExampleController())
    server.register(new NettyController {
      ws("/record")(new WebSocket {
        override def onConnect(req: Request): Unit = events.add(s"connect ${req.path}")
        override def onMessage(message: String): String = message.reverse
        override def onClose: Unit = events.add("close")
      })
    })
    server.eventHandler(new AppServiceEventHandler[NettyRequest, NettyResponse] {
      override def onRequest(request: NettyRequest): Unit = events.add(s"request ${request.path}")
      override def onResponse(request: NettyRequest, response: NettyResponse): Unit = events.add(s"response ${response.status}")
      override def onError(request: NettyRequest, error: Throwable): Unit = events.add(s"error ${error.getMessage}")
    })
    // start blocks while the server runs, so it gets a daemon thread that does not keep the JVM
    // alive after the tests.
    val thread = new Thread(() => server.start)
    thread.setDaemon(true)
    thread.start()
    // Connecting until one attempt succeeds waits for the server to listen before any test sends
    // to it.
    while (scala.util.Try(new Socket("localhost", port).close()).isFailure) Thread.sleep(50)
    port
  }

  val client: HttpClient = HttpClient.newHttpClient()

  def request(path: String, headers: String*): HttpRequest.Builder =
    // headers are taken as name, value pairs in turn, e.g. ("Accept", "text/html") adds one
    // header.
    headers.grouped(2).foldLeft(HttpRequest.newBuilder(URI.create(s"http://localhost:$port$path")))((builder, header) => builder.header(header(0), header(1)))

  def send(request: HttpRequest.Builder): HttpResponse[String] = client.send(request.build(), HttpResponse.BodyHandlers.ofString())

  def get(path: String, headers: String*): HttpResponse[String] = send(request(path, headers: _*))
}
