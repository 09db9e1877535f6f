/*
 * Serves host status through the IDE's built-in HTTP server for GET requests under
 * /codeWithMe/unattendedHostStatus, with each request traced in a telemetry span. The expected
 * token is read once, from a system property or else an environment variable. The handler is
 * accessible only when that token is set, and a request without a matching token query parameter
 * gets 403. A request carrying an exit parameter gets 200 and schedules application exit; any
 * other request receives the status JSON.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.TracerLevel
import com.intellij.platform.diagnostic.telemetry.helpers.use
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.util.application
import com.intellij.util.text.nullize
import io.netty.buffer.ByteBufAllocator
import io.netty.buffer.ByteBufUtil
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import java.nio.CharBuffer
import java.security.MessageDigest
import org.jetbrains.ide.HttpRequestHandler
import org.jetbrains.io.send

class UnattendedHostStatusHandler : HttpRequestHandler() {
  private val PREFIX = "/codeWithMe"
  private val STATUS_PREFIX = "$PREFIX/unattendedHostStatus"
  private val TOKEN_VARIABLE_NAME = "CWM_HOST_STATUS_OVER_HTTP_TOKEN"

  /**
   * nullize(true) treats blank values as absent, so a blank property falls back to the environment
   * variable and a blank variable leaves the token null.
   */
  private val token: ByteArray? = (System.getProperty(TOKEN_VARIABLE_NAME).nullize(true)
                                   ?: System.getenv(TOKEN_VARIABLE_NAME).nullize(true))
    ?.toByteArray(Charsets.UTF_8)

  override fun isSupported(request: FullHttpRequest) = request.method() == HttpMethod.GET && request.uri().startsWith(STATUS_PREFIX)
  override fun isAccessible(request: HttpRequest) = token?.isNotEmpty() == true

  override fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean =
    TelemetryManager.getTracer(RDCT)
      .spanBuilder("rdct.reportHostStatus", TracerLevel.DEFAULT)
      .setAttribute("type", "http.json")
      .use {
    val urlParams = urlDecoder.parameters()

    val incomingToken = urlParams?.get("token")?.firstOrNull().nullize(true)?.toByteArray(Charsets.UTF_8)
    // MessageDigest.isEqual compares the whole arrays rather than stopping at the first differing
    // byte.
    if (incomingToken == null || token == null || !MessageDigest.isEqual(incomingToken, token)) {
      val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN)
      response.send(context.channel(), request)
      return@use true
    }

    // Exit is triggered by an exit parameter with at least one value, whatever that value is.
    val isExit = urlParams?.get("exit")?.isNotEmpty() == true
    if (isExit) {
      // The 200 response goes out before shutdown is scheduled, so the caller gets its answer.
      val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK)
      response.send(context.channel(), request)

      // The first task may run under any modality and closes open modal dialogs. The second runs
      // only in a non-modal state, so exit follows once the dialogs are gone, and it restarts when
      // a restart parameter is present.
      application.invokeLater({
                                LaterInvocator.forceLeaveAllModals("UnattendedHostStatusHandler requested exit")
                              }, ModalityState.any())

      application.invokeLater({
                                val isRestart = urlParams?.get("restart")?.isNotEmpty() == true
                                application.exit(true, true, isRestart)
                              }, ModalityState.nonModal())

      return@use true
    }

    // The status text is encoded as UTF-8 into a Netty buffer that becomes the response body.
    val statusInfo = UnattendedStatusUtil.getStatusJson()
    val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, ByteBufUtil.encodeString(
      ByteBufAllocator.DEFAULT, CharBuffer.wrap(statusInfo), Charsets.UTF_8
    ))
    response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json")
    response.send(context.channel(), request)
    return@use true
  }
}
