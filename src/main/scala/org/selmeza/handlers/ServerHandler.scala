package org.selmeza.handlers

import java.time.format.DateTimeFormatter
import java.time.{ZoneOffset, ZonedDateTime}

import com.typesafe.scalalogging.LazyLogging
import io.netty.buffer.Unpooled
import io.netty.channel.{ChannelFuture, ChannelFutureListener, ChannelHandlerContext, SimpleChannelInboundHandler}
import io.netty.handler.codec.http.{FullHttpRequest, FullHttpResponse, HttpHeaders}
import org.selmeza.netty.{AppService, NettyRequest}

/** The pipeline's last handler: answers each request with the response of its controller route. */
class ServerHandler(appService: AppService) extends SimpleChannelInboundHandler[FullHttpRequest] with LazyLogging {

  override def channelRead0(ctx: ChannelHandlerContext, msg: FullHttpRequest): Unit = {
    val request = new NettyRequest(msg)
    val keepAlive = HttpHeaders.isKeepAlive(msg)
    val date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC))
    val response = appService.dispatch(request).build(request, ctx, date, keepAlive)
    HttpHeaders.setKeepAlive(response, keepAlive)
    // a streamed response was written by build, and the empty buffer completes after its body
    val future = ctx.write(response match {
      case full: FullHttpResponse => full
      case _ => Unpooled.EMPTY_BUFFER
    })
    // the form data and upload files are released once the response has gone out
    future.addListener(new ChannelFutureListener {
      override def operationComplete(future: ChannelFuture): Unit = request.destroy()
    })
    if (!keepAlive) future.addListener(ChannelFutureListener.CLOSE)
  }

  // sends what this and the other handlers wrote
  override def channelReadComplete(ctx: ChannelHandlerContext): Unit = ctx.flush()

  override def exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable): Unit = {
    logger.error("Request failed", cause)
    ctx.close()
  }
}
