package org.selmeza.handlers

import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.{DefaultHttpContent, HttpContent, LastHttpContent}
import io.netty.handler.stream.ChunkedInput

private[handlers] class ChunkedInputAdapter(input: ChunkedInput[ByteBuf]) extends ChunkedInput[HttpContent]{
  /**
   * Flips to true once, when the empty last content is handed out; from then on the adapter
   * reports end of input.
   */
  var sentLastChunk = false
  /**
    * Returns {@code true} if and only if the end of the input has been reached.
    */
  override def isEndOfInput(): Boolean = if (input.isEndOfInput) this.sentLastChunk else false

  /**
    * Releases the resources associated with the input.
    */
  override def close(): Unit = input.close()

  /**
    * Fetches a chunked data from the stream. Once this method returns the last chunk
    * and thus the stream has reached at its end, any subsequent {@link #isEndOfInput()}
    * call must return {@code true}.
    *
    * @param ctx
    * @return the fetched chunk. {@code null} if there is no data left in the stream.
    *         Please note that {@code null} does not necessarily mean that the stream has reached at its end.
    *         In a slow stream, the next chunk might be unavailable just momentarily.
    */
  override def readChunk(ctx: ChannelHandlerContext): HttpContent = {
    // After the wrapped input ends, exactly one EMPTY_LAST_CONTENT is returned to terminate the
    // chunked body; every later call returns null.
    if(input.isEndOfInput){
      if(sentLastChunk) null else {
        sentLastChunk = true
        LastHttpContent.EMPTY_LAST_CONTENT
      }
    }
    else {
      val buf = input.readChunk(ctx)
      new DefaultHttpContent(buf)
    }
  }
}
