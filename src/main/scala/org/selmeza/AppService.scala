package org.selmeza

/** Lifecycle hooks of the requests an AppService dispatches; each one does nothing unless overridden. */
abstract class AppServiceEventHandler[Req <: Request, Res <: Response] {
  def onRequest(request: Req): Unit = {}
  def onResponse(request: Req, response: Res): Unit = {}
  def onError(request: Req, error: Throwable): Unit = {}
}

/** Dispatches each request to the controller route whose method and path match it. */
abstract class AppService[Req <: Request, Res <: Response](controllers: Seq[Controller]) {
  val eventHandler: AppServiceEventHandler[Req, Res]
  def createResponse(): Res

  private val routes = controllers.flatMap(_.routes)

  def paths: Seq[String] = routes.map(route => s"${route.method} /${route.path}")

  /** The route's response; 404 when no route matches, 415 on UnsupportedMediaType, 500 when the action throws. */
  def dispatch(request: Req): Res = {
    if (eventHandler != null) eventHandler.onRequest(request)
    val response = routes.find(route => route.method == request.method && route.path == request.path) match {
      case None => errorResponse(404, "Not Found")
      case Some(route) =>
        try route.action(request).asInstanceOf[Res]
        catch {
          case _: UnsupportedMediaType => errorResponse(415, "Unsupported Media Type")
          case error: Exception =>
            if (eventHandler != null) eventHandler.onError(request, error)
            errorResponse(500, "Internal Server Error")
        }
    }
    if (eventHandler != null) eventHandler.onResponse(request, response)
    response
  }

  private def errorResponse(status: Int, message: String): Res = {
    val response = createResponse()
    response.status = status
    response.strBody = message
    response.contentType = "text/plain; charset=UTF-8"
    response
  }
}
