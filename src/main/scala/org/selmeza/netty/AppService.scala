/*
 * Netty-bound AppService: plugs in the given event handler, creates NettyResponse objects, and at
 * construction merges all controllers' web socket routes, throwing on any path claimed twice.
 */
package org.selmeza.netty

import scala.collection.mutable
import scala.collection.mutable.OpenHashMap

import org.selmeza.AppServiceEventHandler

import org.selmeza.websockets.WebSocket

class AppService(controllers: Vector[Controller], customEventHandler: AppServiceEventHandler[NettyRequest, NettyResponse]) extends org.selmeza.AppService[NettyRequest, NettyResponse](controllers) {
  override val eventHandler: AppServiceEventHandler[NettyRequest, NettyResponse] = customEventHandler
  def createResponse(): NettyResponse = new NettyResponse()

  // merges the web socket routes of all controllers, refusing paths registered more than once
  val webSocketRoutes: mutable.Map[String, WebSocket] = {
    val paths = controllers.map(controller => controller.webSocketRoutes.keys).flatten
    if (paths.size != paths.distinct.size) {
      // Repeats are listed once per occurrence: paths a, b, a give "a, a".
      val duplicatePaths = paths.filter(x => paths.filter(y => y == x).size > 1)
      throw new Exception("Duplicate web socket routes: " + duplicatePaths.mkString(", "))
    }

    val maps = controllers.map(controller => controller.webSocketRoutes)
    // reduceLeft throws on an empty collection, so no controllers yields an empty map.
    if (maps.size > 0) {
      maps.reduceLeft(_ ++ _)
    } else {
      OpenHashMap[String, WebSocket]()
    }
  }
}
