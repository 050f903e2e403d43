/*
 * Checks, through NettyRequest, two rules that requests rest on. The packed cookie decodes back to
 * exactly the pairs Cookie.encode packed, even with '=', '&', ';', quotes and non-ASCII text in
 * keys and values. Accept header types keep their written order, lose their parameters, and are
 * left out when malformed.
 */
package org.selmeza

import io.netty.handler.codec.http.{DefaultFullHttpRequest, HttpMethod => NettyMethod, HttpVersion}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.selmeza.netty.NettyRequest

/** The rules that requests rest on: the packed cookie and the Accept header. */
class RulesTest {
  private def request(headers: (String, String)*) = {
    val request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, NettyMethod.GET, "/list")
    headers.foreach { case (name, value) => request.headers.add(name, value) }
    new NettyRequest(request)
  }

  @Test def packedCookieKeepsSeparatorsAndUnicode(): Unit = {
    val cookies = new Cookies()
    cookies ++= Map("a=b&c" -> "x;y, z=\"q\"", "name" -> "Zoë")
    assertEquals(cookies, request("Cookie" -> s"cognition=${Cookie.encode(cookies)}").cookies)
    // A cookie value with no '=' in it yields an empty Cookies rather than an error.
    assertEquals(new Cookies(), request("Cookie" -> "cognition").cookies)
  }

  @Test def acceptsKeepsOrderAndDropsParametersAndInvalidTypes(): Unit = {
    // q=0.9 goes with the parameters, so order stays as written; bogus has no slash and is left
    // out, and Application/JSON is lowered to match Accepts.JSON.
    assertEquals(Seq(Accepts.HTML, new ContentType.All(), Accepts.JSON),
      request("Accept" -> "text/html;q=0.9, */* ,bogus, Application/JSON").accepts)
    assertEquals(Seq(), request().accepts)
  }
}
