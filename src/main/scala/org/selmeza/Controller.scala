package org.selmeza

import scala.collection.mutable.ArrayBuffer

case class ControllerRoute(method: HttpMethod, path: String, action: Request => Response)

/**
 * Holds the routes of an application: get("/path") { implicit request => render.html("...") }, and
 * likewise post, put and delete. A leading slash is dropped from the path, as Request.path has none.
 */
abstract class Controller {
  def routes: ArrayBuffer[ControllerRoute]
  def render: Response
  def getContentType(fileName: String)(implicit request: Request): String
  def respondTo(callback: PartialFunction[ContentType, Response])(implicit request: Request): Response

  def get(path: String)(action: Request => Response): Unit = addRoute(HttpMethod.GET, path, action)
  def post(path: String)(action: Request => Response): Unit = addRoute(HttpMethod.POST, path, action)
  def put(path: String)(action: Request => Response): Unit = addRoute(HttpMethod.PUT, path, action)
  def delete(path: String)(action: Request => Response): Unit = addRoute(HttpMethod.DELETE, path, action)

  private def addRoute(method: HttpMethod, path: String, action: Request => Response): Unit =
    routes += ControllerRoute(method, path.stripPrefix("/"), action)
}
