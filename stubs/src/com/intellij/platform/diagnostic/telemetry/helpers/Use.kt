// Stand-in for the IDE host: running a block inside a telemetry span
package com.intellij.platform.diagnostic.telemetry.helpers

import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanBuilder
import io.opentelemetry.api.trace.StatusCode

inline fun <T> SpanBuilder.use(block: (Span) -> T): T {
  val span = startSpan()
  val scope = span.makeCurrent()
  try {
    return block(span)
  }
  catch (e: Throwable) {
    span.recordException(e)
    span.setStatus(StatusCode.ERROR)
    throw e
  }
  finally {
    scope.close()
    span.end()
  }
}
