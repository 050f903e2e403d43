/*
 * Base for WebSocket handlers; subclasses override the default callbacks they need.
 */
package org.selmeza.websockets

import org.selmeza.Request

abstract class WebSocket {
  def onConnect(req : Request) : Unit = {}
  def onMessage(message : String) : String = ""
  def onClose : Unit = {}
}
