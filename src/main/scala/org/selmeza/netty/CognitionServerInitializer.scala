/*
 * Builds each accepted connection's Netty pipeline: requests are decoded and aggregated into full
 * messages of at most bufferSize bytes, responses are encoded and chunked writes streamed, then
 * optional file and web socket handlers run ahead of ServerHandler.
 */
package org.selmeza.netty

import io.netty.channel.ChannelInitializer
import io.netty.channel.socket.SocketChannel
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpRequestDecoder
import io.netty.handler.codec.http.HttpResponseEncoder
import org.selmeza.handlers.ServerHandler
import io.netty.handler.stream.ChunkedWriteHandler
import org.selmeza.handlers.FileHandler

import org.selmeza.handlers.WebSocketHandler

class CognitionServerInitializer(appService: AppService, shouldEnableFileService: Boolean, documentRoot: String, isDevelopment: Boolean, bufferSize: Int, shouldEnableWebSockets: Boolean) extends ChannelInitializer[SocketChannel] {
  override def initChannel(ch: SocketChannel) {
    val pipeline = ch.pipeline()

    // Caps the initial line at 4096 bytes, headers at 8192 and chunks at 8192, with header
    // validation off.
    pipeline.addLast("decoder", new HttpRequestDecoder(4096, 8192, 8192, false))
    pipeline.addLast("aggregator", new HttpObjectAggregator(bufferSize))
    pipeline.addLast("encoder", new HttpResponseEncoder())
    pipeline.addLast("streamer", new ChunkedWriteHandler())

    // ServerHandler is always added last, behind any enabled file or web socket handler.
    if (!shouldEnableFileService && !shouldEnableWebSockets) {
      pipeline.addLast("handler", new ServerHandler(appService))
    } else {
      if (shouldEnableFileService) {
        pipeline.addLast("fileserverhandler", new FileHandler(true))
      }
      if (shouldEnableWebSockets) {
        pipeline.addLast("websockethandler", new WebSocketHandler(appService))
      }
      pipeline.addLast("handler", new ServerHandler(appService))
    }

  }
}
