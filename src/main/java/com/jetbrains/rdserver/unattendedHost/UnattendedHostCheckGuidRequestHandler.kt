/*
 * Answers HTTP GET requests on the built-in server with a random identifier as plain text. The
 * identifier is created once, when the companion is first initialized, so every response from one
 * process carries the same value and a new process carries a new one. isSupported picks out the
 * matching requests and process writes the reply.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.diagnostic.Logger
import io.netty.buffer.ByteBufAllocator
import io.netty.buffer.ByteBufUtil
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import java.nio.CharBuffer
import java.util.UUID
import org.jetbrains.ide.HttpRequestHandler
import org.jetbrains.io.send

internal class UnattendedHostCheckGuidRequestHandler : HttpRequestHandler() {
  override fun isSupported(request: FullHttpRequest): Boolean {
    // A prefix match, so "/codeWithMe/checkGuid?x=1" and longer paths such as
    // "/codeWithMe/checkGuidX" are also accepted.
    return request.method() == HttpMethod.GET && request.uri().startsWith(CHECK_GUID_PREFIX)
  }

  override fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean {
    // The body is the UTF-8 bytes of guid, encoded into a buffer from Netty's default allocator.
    val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                                           ByteBufUtil.encodeString(ByteBufAllocator.DEFAULT, CharBuffer.wrap(guid), Charsets.UTF_8))
          response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain")
          val channel = context.channel()
          response.send(channel, request)
          // Returning true marks the request as handled, so no other handler processes it.
          return true
  }

  companion object {
    private val logger = Logger.getInstance(UnattendedHostCheckGuidRequestHandler::class.java)
    private const val PREFIX = "/codeWithMe"
    private const val CHECK_GUID_PREFIX = "${PREFIX}/checkGuid"
    /**
     * A 36-character random UUID string, fixed for the life of the process.
     */
    val guid: String = UUID.randomUUID().toString()
  }
}
