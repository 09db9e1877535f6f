// Stand-in for the IDE host: the rd platform's backend metric model
package com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics

import com.jetbrains.rd.util.reactive.Property

enum class MetricType { PERFORMANCE, OTHER }

// Ordered from best to worst
enum class MetricsStatus { NORMAL, WARNING, WARNING_RESOURCES_LOW, DANGER, DANGER_RESOURCES_CRITICAL }

open class Metric(val type: MetricType, status: MetricsStatus, value: Any) {
  val valueProperty: Property<Any> = Property(value)
  val statusProperty: Property<MetricsStatus> = Property(status)
  override fun toString(): String = valueProperty.value.toString()
}

object MetricStatusCalculator {
  fun calculateMessageAndStatus(metrics: Collection<Metric>): Pair<String, MetricsStatus> {
    val failed = metrics.filter { it.statusProperty.value != MetricsStatus.NORMAL }
    return failed.joinToString(", ") to (failed.maxOfOrNull { it.statusProperty.value } ?: MetricsStatus.NORMAL)
  }
}
