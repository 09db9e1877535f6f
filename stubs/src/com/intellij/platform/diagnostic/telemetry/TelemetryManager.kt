// Stand-in for the IDE host: telemetry tracers over the OpenTelemetry API (the global one, no-op unless an SDK registered itself)
package com.intellij.platform.diagnostic.telemetry

import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.trace.SpanBuilder
import io.opentelemetry.api.trace.Tracer

enum class TracerLevel { DEFAULT, DETAILED }

class Scope(val name: String)

class IJTracer(private val delegate: Tracer) : Tracer by delegate {
  /**
   * Level is ignored here; the IDE can skip DETAILED spans.
   */
  fun spanBuilder(spanName: String, level: TracerLevel): SpanBuilder = delegate.spanBuilder(spanName)
}

object TelemetryManager {
  fun getTracer(scope: Scope): IJTracer = IJTracer(GlobalOpenTelemetry.getTracer(scope.name))
  fun getInstance(): TelemetryManager = this
  // the OpenTelemetry API keeps no metrics of its own; an SDK, when registered, exports on its own schedule
  fun forceFlushMetrics() {}
}
