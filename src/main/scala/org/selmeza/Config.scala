package org.selmeza

/**
 * The server's settings: each default below can be overridden by a system property of the same
 * name, e.g. -Dapp.port=9000.
 */
object Config {
  val defaults: Map[String, String] = Map(
    "app.port" -> "8080",
    "app.env" -> "development", // or production: static files are then served from the application's jar
    "app.documentRoot" -> "public",
    "app.fileService" -> "true",
    "app.bufferSize" -> "1048576")

  private def setting(key: String): String = sys.props.getOrElse(key, defaults(key))

  def appPort: Int = setting("app.port").toInt
  def documentRoot: String = setting("app.documentRoot")
  def isProduction: Boolean = setting("app.env") == "production"
  def isDevelopment: Boolean = !isProduction
  def isFileServiceEnabled: Boolean = setting("app.fileService").toBoolean
  def bufferSize: Int = setting("app.bufferSize").toInt
}
