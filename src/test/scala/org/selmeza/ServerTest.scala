/*
 * Drives the shared TestServer over HTTP, raw sockets and a web socket. It checks status, body and
 * headers for each ExampleController route, static files with 304 and pipelining, cookies, content
 * negotiation, the event hooks, and the start-up refusal of duplicate web socket paths. The tests
 * share one server and one events list, so the tests that read events clear it first. They poll
 * with a deadline when a server thread appends after the reply.
 */
package org.selmeza

import java.net.URI
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.{HttpResponse, WebSocket => ClientSocket}
import java.util.concurrent.{CompletionStage, LinkedBlockingQueue, TimeUnit}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.selmeza.TestServer._
import org.selmeza.netty.{CognitionServer, Controller => NettyController}
import org.selmeza.websockets.WebSocket

/** Each job of the example application, through a running CognitionServer. */
class ServerTest {
  /**
   * Gives null for an absent header, so a failed assertion shows null instead of throwing.
   */
  private def header(response: HttpResponse[_], name: String) = response.headers.firstValue(name).orElse(null)

  @Test def htmlRoute(): Unit = {
    val response = get("/")
    assertEquals((200, "<h1>Hello</h1>", "text/html; charset=UTF-8"), (response.statusCode, response.body, header(response, "Content-Type")))
  }

  @Test def jsonRoute(): Unit = {
    val response = get("/json")
    assertEquals(("""{"name":"selmeza","tags":[1,2]}""", "application/json; charset=UTF-8"), (response.body, header(response, "Content-Type")))
  }

  @Test def binaryRoute(): Unit = {
    val response = client.send(request("/binary").build(), HttpResponse.BodyHandlers.ofByteArray())
    assertArrayEquals(Array[Byte](0, 1, 2, -1), response.body)
  }

  /**
   * 5000 lines of 5 bytes each, 25000 bytes in all, must arrive whole through a streamed body.
   */
  @Test def streamedRouteArrivesWhole(): Unit = assertEquals("line\n" * 5000, get("/stream").body)

  @Test def postWithCustomStatusAndHeader(): Unit = {
    // In form encoding '+' is a space, so name reads "a book".
    val response = send(request("/items", "Content-Type", "application/x-www-form-urlencoded").POST(BodyPublishers.ofString("name=a+book")))
    assertEquals((201, "/items/1", "created a book"), (response.statusCode, header(response, "Location"), response.body))
  }

  @Test def putAndDelete(): Unit = {
    val put = send(request("/items", "Content-Type", "application/x-www-form-urlencoded").PUT(BodyPublishers.ofString("name=pen")))
    assertEquals(("updated pen", "deleted"), (put.body, send(request("/items").DELETE()).body))
  }

  /**
   * A repeated key keeps both values in order, so queryParams serializes as a list.
   */
  @Test def repeatedQueryParameter(): Unit = assertEquals("""{"a":["1","2"]}""", get("/query?a=1&a=2").body)

  @Test def multipartUpload(): Unit = {
    val body = "--XX\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nhello\r\n" +
      "--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nfile bytes\r\n--XX--\r\n"
    val response = send(request("/upload", "Content-Type", "multipart/form-data; boundary=XX").POST(BodyPublishers.ofString(body)))
    assertEquals("hello: file bytes", response.body)
    // an upload above 16 KB goes to a temporary file, which is deleted once the response is out
    def uploadFiles = new java.io.File(System.getProperty("java.io.tmpdir")).list().filter(_.startsWith("FUp_")).toSet
    val before = uploadFiles
    val large = send(request("/upload", "Content-Type", "multipart/form-data; boundary=XX").POST(BodyPublishers.ofString(body.replace("file bytes", "x" * 20000))))
    assertEquals(s"hello: ${"x" * 20000}", large.body)
    val deadline = System.currentTimeMillis + 5000
    // Deleting the temporary file follows the response, so the test polls for up to 5 seconds.
    while (uploadFiles != before && System.currentTimeMillis < deadline) Thread.sleep(20)
    assertEquals(before, uploadFiles)
  }

  @Test def cookiesAreSetReadAndRemoved(): Unit = {
    val cookie = header(get("/login"), "Set-Cookie")
    assertTrue(cookie.startsWith("cognition="), cookie)
    // The ';' inside the theme value is url-encoded in the packed cookie, so cutting at the first
    // ';' drops only the attributes such as Path.
    val sent = cookie.takeWhile(_ != ';')
    assertEquals("""{"user":"ann lee","theme":"dark;blue"}""", get("/whoami", "Cookie", sent).body)
    // logout answers with a new packed cookie that holds the pairs left after user is removed.
    val remaining = header(get("/logout", "Cookie", sent), "Set-Cookie").takeWhile(_ != ';')
    assertEquals("""{"theme":"dark;blue"}""", get("/whoami", "Cookie", remaining).body)
  }

  @Test def respondToFollowsAcceptOrExtension(): Unit = {
    assertEquals("""["a"]""", get("/list", "Accept", "application/json").body)
    // text/plain has no case, and the next listed type, text/html, wins even though its q is lower
    // than that of application/json.
    assertEquals("<ul><li>a</li></ul>", get("/list", "Accept", "text/plain, text/html;q=0.8, application/json").body)
    // The .json extension of the path selects JSON.
    assertEquals("""["a"]""", get("/list.json").body)
    // No case matches image/png, so the UnsupportedMediaType this raises becomes a 415 in
    // dispatch.
    assertEquals(415, get("/list", "Accept", "image/png").statusCode)
  }

  @Test def unknownPathAndFailingActionAreSeenByTheEventHandler(): Unit = {
    assertEquals(404, get("/nothing").statusCode)
    // GET / has a route but DELETE / does not, because a route must match both method and path.
    assertEquals(404, send(request("/").DELETE()).statusCode)
    events.clear()
    assertEquals(500, get("/fail").statusCode)
    // The hooks fire in order: onRequest, then onError with the exception's message, then
    // onResponse with the 500.
    assertEquals(java.util.List.of("request fail", "error failed on purpose", "response 500"), events)
  }

  @Test def staticFileThenNotModified(): Unit = {
    val response = get("/site.css")
    assertEquals((200, "body{color:red}", "text/css"), (response.statusCode, response.body, header(response, "Content-Type")))
    // Sending Last-Modified back as If-Modified-Since must give 304.
    assertEquals(304, get("/site.css", "If-Modified-Since", header(response, "Last-Modified")).statusCode)
    assertEquals(404, get("/../site.css").statusCode)
    // pipelined on one connection: the file's end marker goes out before the next response
    val socket = new java.net.Socket("localhost", port)
    socket.getOutputStream.write("GET /site.css HTTP/1.1\r\nHost: x\r\n\r\nGET / HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n".getBytes("UTF-8"))
    // Connection: close on the second request makes the server close the socket, so readAllBytes
    // returns.
    val answer = new String(socket.getInputStream.readAllBytes, "UTF-8")
    assertTrue(answer.contains("body{color:red}HTTP/1.1 200 OK") && answer.endsWith("<h1>Hello</h1>"), answer)
  }

  @Test def webSocketEchoesUntilClosed(): Unit = {
    val replies = new LinkedBlockingQueue[String]()
    events.clear()
    val socket = client.newWebSocketBuilder().buildAsync(URI.create(s"ws://localhost:$port/record"), new ClientSocket.Listener {
      override def onText(socket: ClientSocket, data: CharSequence, last: Boolean): CompletionStage[_] = {
        // The client gets no further messages unless the listener calls request(1) again.
        replies.add(data.toString); socket.request(1); null
      }
    }).join()
    socket.sendText("abc", true).join()
    assertEquals("cba", replies.poll(5, TimeUnit.SECONDS))
    socket.sendClose(ClientSocket.NORMAL_CLOSURE, "").join()
    val deadline = System.currentTimeMillis + 5000
    // The close event is added by channelInactive on a server thread after the close handshake, so
    // the test polls for it.
    while (!events.contains("close") && System.currentTimeMillis < deadline) Thread.sleep(20)
    assertEquals(java.util.List.of("connect record", "close"), events)
  }

  @Test def duplicateWebSocketPathsAreRefusedAtStart(): Unit = {
    val server = new CognitionServer()
    for (_ <- 1 to 2) server.register(new NettyController { ws("/chat")(new WebSocket {}) })
    // The message names the path once for each registration.
    assertEquals("Duplicate web socket routes: chat, chat", assertThrows(classOf[Exception], () => server.start).getMessage)
  }
}
