/*
 * Upgrades HTTP GETs on registered web socket paths and relays the frames that follow to the
 * matching WebSocket, letting every other message pass to the next handler. acceptInboundMessage
 * decides what reaches channelRead0. The handshake stores the handshaker and socket in fields that
 * later frames and channelInactive read, so these fields hold the state of a single connection.
 */
package org.selmeza.handlers

import io.netty.channel.{ChannelHandlerContext, SimpleChannelInboundHandler}
import io.netty.handler.codec.http.{FullHttpRequest, HttpHeaders, HttpMethod}
import io.netty.handler.codec.http.websocketx._
import org.selmeza.netty.{AppService, NettyRequest}
import org.selmeza.websockets.WebSocket

/**
 * Upgrades a GET on a registered web socket path and hands the socket's events to its WebSocket;
 * every other message goes on to the next handler.
 */
class WebSocketHandler(appService: AppService) extends SimpleChannelInboundHandler[AnyRef] {
  private var handshaker: WebSocketServerHandshaker = _
  private var socket: WebSocket = _

  /**
   * SimpleChannelInboundHandler passes any message refused here on unchanged to the next handler;
   * frames are taken only once a handshake has set socket.
   */
  override def acceptInboundMessage(msg: scala.Any): Boolean = msg match {
    case request: FullHttpRequest => request.getMethod == HttpMethod.GET &&
      "websocket".equalsIgnoreCase(request.headers.get(HttpHeaders.Names.UPGRADE)) &&
      appService.webSocketRoutes.contains(new NettyRequest(request).path)
    case _: WebSocketFrame => socket != null
    case _ => false
  }

  override def channelRead0(ctx: ChannelHandlerContext, msg: AnyRef): Unit = msg match {
    case request: FullHttpRequest =>
      val location = s"ws://${request.headers.get(HttpHeaders.Names.HOST)}${request.getUri}"
      // The factory gets no subprotocols and no extensions, and returns null when it does not
      // support the client's web socket version.
      handshaker = new WebSocketServerHandshakerFactory(location, null, false).newHandshaker(request)
      if (handshaker == null) WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel)
      else {
        handshaker.handshake(ctx.channel, request)
        val nettyRequest = new NettyRequest(request)
        socket = appService.webSocketRoutes(nettyRequest.path)
        socket.onConnect(nettyRequest)
      }
    // retain keeps the frame's buffer alive for the close reply, because
    // SimpleChannelInboundHandler releases the frame after channelRead0 returns.
    case frame: CloseWebSocketFrame => handshaker.close(ctx.channel, frame.retain())
    case frame: PingWebSocketFrame => ctx.writeAndFlush(new PongWebSocketFrame(frame.content.retain()))
    case frame: TextWebSocketFrame =>
      // An empty reply sends no frame back.
      val reply = socket.onMessage(frame.text)
      if (reply.nonEmpty) ctx.writeAndFlush(new TextWebSocketFrame(reply))
    case _ =>
  }

  override def channelInactive(ctx: ChannelHandlerContext): Unit = {
    // onClose runs for any channel that completed a handshake, whether the client closed it or the
    // connection dropped.
    if (socket != null) socket.onClose
    super.channelInactive(ctx)
  }
}
