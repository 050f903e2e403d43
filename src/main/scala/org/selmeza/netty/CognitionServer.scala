package org.selmeza.netty

import com.typesafe.scalalogging.LazyLogging
import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.PooledByteBufAllocator
import io.netty.channel.ChannelOption
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.nio.NioServerSocketChannel
import org.selmeza.Config
import org.selmeza.AppServiceEventHandler

class CognitionServer extends LazyLogging {
  private var _eventHandler: AppServiceEventHandler[NettyRequest, NettyResponse] = _
  private var controllers = Vector[Controller]()
  /**
   * _eventHandler is still null at this point. start replaces this instance, so this one only
   * covers use before start.
   */
  private var appService = new AppService(Vector[Controller](), _eventHandler)

  def register(controller: Controller) = {
    // Controllers registered after start are not served, because start builds the AppService from
    // the vector as it is then.
    controllers :+= controller
  }

  /**
   * Supply a custom event handler to be notified of lifecycle events.
   *
   * @param handler the event handler whose callbacks should be invoked
   */
  def eventHandler(handler: AppServiceEventHandler[NettyRequest, NettyResponse]) = {
    // Takes effect only if called before start, which hands _eventHandler to the AppService it
    // builds.
    _eventHandler = handler
  }

  /**
   * Starts the HTTP server. Intercepts any incoming requests and passes them on to the
   * registered controllers to be handled. Binds the port given by Config.
   *
   * @note This blocks indefinitely (you can close the underlying channel to stop the server)
   */
  def start = {
    // Duplicate web socket paths throw here, before any event loop is created or port bound.
    appService = new AppService(controllers, _eventHandler)

    val isFileServiceEnabled = Config.isFileServiceEnabled
    val documentRoot = Config.documentRoot
    val isDevelopment = Config.isDevelopment
    val bufferSize = Config.bufferSize

    // The web socket handler is added to the pipeline only when at least one controller registered
    // a ws route.
    val shouldEnableWebSockets = appService.webSocketRoutes.size > 0

    // format: OFF
    logger.info("Defaults:"); Config.defaults.map { case (k, v) => logger.info(s"$k - $v") }
    // Sorted so that the route log lists paths in the same order on every start.
    logger.debug("Routes:"); appService.paths.sortBy(identity).map { path => logger.debug(s"$path") }
    // format: ON

    /* NioEventLoopGroup is a multithreaded event loop that handles I/O operation.
     * Two NioEventLoopGroups are used here.
     * The first one, often called 'boss', accepts an incoming connection.
     * The second one, often called 'worker', handles the traffic of the accepted connection once the boss
     * accepts the connection and registers the accepted connection to the worker.
     */
    val bossGroup = new NioEventLoopGroup()
    val workerGroup = new NioEventLoopGroup()

    // The finally clause shuts both groups down whether bind fails or the channel later closes.
    try {
      // ServerBootstrap is a helper class that sets up a server
      val b = new ServerBootstrap()
        .option(ChannelOption.SO_BACKLOG, Int.box(1024))
        .childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
        .group(bossGroup, workerGroup)
        /* Here, we specify to use the NioServerSocketChannel class which is used
         * to create a new channel to accept an incoming connection. */
        .channel(classOf[NioServerSocketChannel])
        /* Here, the event handler is set to a newly instantiated CognitionServerInitializer which is used to
         * initialize the server to setup a new channel. */
        .childHandler(new CognitionServerInitializer(appService, isFileServiceEnabled, documentRoot, isDevelopment, bufferSize, shouldEnableWebSockets))

      // start the server
      val ch = b.bind(Config.appPort).sync().channel()

      // block indefinitely until the channel is closed
      ch.closeFuture().sync()
    } finally {
      bossGroup.shutdownGracefully()
      workerGroup.shutdownGracefully()
    }
  }
}
