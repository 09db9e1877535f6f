// Stand-in for the IDE host: the built-in web server, a Netty HTTP server on loopback that dispatches to the registered handlers
package org.jetbrains.ide

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.ide.ApplicationInitializedListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Disposer
import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.*
import io.netty.util.concurrent.DefaultThreadFactory
import org.jetbrains.io.send
import java.net.InetAddress

abstract class HttpRequestHandler {
  abstract fun isSupported(request: FullHttpRequest): Boolean
  /**
   * Every request is let through by default in this stub, unlike IntelliJ, whose default check
   * refuses requests that don't come from a local origin.
   */
  open fun isAccessible(request: HttpRequest): Boolean = true
  abstract fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean

  companion object {
    val EP_NAME = ExtensionPointName<HttpRequestHandler>("com.intellij.httpRequestHandler")
  }
}

interface ToolboxServiceHandler<T> {
  val requestName: String
  fun parseRequest(request: JsonElement): T
  fun handleToolboxRequest(lifetime: Disposable, request: T, onResult: (JsonElement) -> Unit)
  fun isMethodSupported(method: HttpMethod): Boolean = method == HttpMethod.POST

  companion object {
    val EP_NAME = ExtensionPointName<ToolboxServiceHandler<*>>("com.intellij.toolboxServiceHandler")
  }
}

class BuiltInServerStarter : ApplicationInitializedListener {
  override fun execute() {
    BuiltInServerManager.getInstance().start()
  }
}

class BuiltInServerManager {
  private val group = MultiThreadIoEventLoopGroup(1, DefaultThreadFactory("built-in-server", true), NioIoHandler.newFactory())
  private val bootstrap = ServerBootstrap().group(group).channel(NioServerSocketChannel::class.java)
    .childHandler(object : ChannelInitializer<SocketChannel>() {
      override fun initChannel(ch: SocketChannel) {
        ch.pipeline().addLast(HttpServerCodec(), HttpObjectAggregator(1 shl 20), Dispatcher())
      }
    })
  private var channel: Channel? = null
  private var originalPort = 0

  val port: Int get() = (channel?.localAddress() as? java.net.InetSocketAddress)?.port ?: 0

  @Synchronized
  fun start() {
    if (channel != null) return
    // Port 0 lets the system pick a free port, unlike IntelliJ, which tries its fixed default
    // built-in server port first and then the ports after it.
    channel = bootstrap.bind(InetAddress.getLoopbackAddress(), 0).sync().channel()
    originalPort = port
    LOG.info("Built-in server started on port $port")
  }

  /** Binds the server to [port]; on success the old port is released. */
  @Synchronized
  fun rebind(port: Int): Boolean {
    if (port == this.port) return true
    val future = bootstrap.bind(InetAddress.getLoopbackAddress(), port).awaitUninterruptibly()
    if (!future.isSuccess) {
      LOG.warn("Built-in server cannot bind port $port: ${future.cause()}")
      return false
    }
    channel?.close()
    channel = future.channel()
    LOG.info("Built-in server rebound to port $port")
    return true
  }

  fun overridePort(port: Int?) {
    rebind(port ?: originalPort)
  }

  private class Dispatcher : SimpleChannelInboundHandler<FullHttpRequest>() {
    override fun channelRead0(context: ChannelHandlerContext, request: FullHttpRequest) {
      val decoder = QueryStringDecoder(request.uri())
      if (decoder.path().startsWith(TOOLBOX_PREFIX)) return toolbox(decoder.path().removePrefix(TOOLBOX_PREFIX), context, request)
      if (HttpRequestHandler.EP_NAME.extensionList.none { it.isSupported(request) && it.isAccessible(request) && it.process(decoder, request, context) }) {
        respond(context, request, HttpResponseStatus.NOT_FOUND)
      }
    }

    private fun toolbox(name: String, context: ChannelHandlerContext, request: FullHttpRequest) {
      @Suppress("UNCHECKED_CAST")
      val handler = ToolboxServiceHandler.EP_NAME.extensionList.firstOrNull { it.requestName == name } as ToolboxServiceHandler<Any?>?
        ?: return respond(context, request, HttpResponseStatus.NOT_FOUND)
      if (!handler.isMethodSupported(request.method())) return respond(context, request, HttpResponseStatus.METHOD_NOT_ALLOWED)
      val body = request.content().toString(Charsets.UTF_8)
      val parsed = handler.parseRequest(if (body.isBlank()) JsonObject() else JsonParser.parseString(body))
      val lifetime = Disposer.newDisposable(ApplicationManager.getApplication(), "toolbox request $name")
      handler.handleToolboxRequest(lifetime, parsed) { result ->
        Disposer.dispose(lifetime)
        val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.copiedBuffer(result.toString(), Charsets.UTF_8))
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json")
        response.send(context.channel(), request)
      }
    }

    private fun respond(context: ChannelHandlerContext, request: FullHttpRequest, status: HttpResponseStatus) =
      DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status).send(context.channel(), request)

    override fun exceptionCaught(context: ChannelHandlerContext, cause: Throwable) {
      LOG.warn("Built-in server request failed", cause)
      DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR).send(context.channel(), null)
    }
  }

  companion object {
    private const val TOOLBOX_PREFIX = "/api/toolbox/"
    private val LOG = logger<BuiltInServerManager>()

    fun getInstance(): BuiltInServerManager = service()
  }
}
