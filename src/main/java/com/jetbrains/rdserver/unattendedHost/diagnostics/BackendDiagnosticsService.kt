/*
 * Application service that gathers metrics from every registered MetricProvider extension into one
 * map keyed by name. On the remote dev host, a loop tied to the service lifetime refreshes the map
 * each second. Elsewhere, the map is filled by the first getter call. Entries are created once and
 * then updated in place, so properties returned by getMetricValue reflect later refreshes.
 */
package com.jetbrains.rdserver.unattendedHost.diagnostics

import com.intellij.codeWithMe.ClientId
import com.intellij.idea.AppMode
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.launchLongBackground
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.Metric
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.providers.MetricProvider
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.unattendedHost.metrics.CpuMetricsProvider
import kotlinx.coroutines.delay
import java.util.concurrent.ConcurrentHashMap

@Service
class BackendDiagnosticsService : LifetimedService() {
  companion object {
    val LOG = Logger.getInstance(CpuMetricsProvider::class.java)
    fun getInstance(): BackendDiagnosticsService {
      val service = BackendDiagnosticsService::class.java
      // Throws instead of returning null, so callers always get an instance; the message records
      // the class loader and the current client id.
      return ApplicationManager.getApplication().getService(service)
             ?: throw RuntimeException(
               "Cannot find service ${service.name} (classloader=${service.classLoader}, client=${ClientId.currentOrNull})")
    }
  }

  /**
   * Concurrent map because the background loop writes entries while other callers read them.
   */
  private val metrics = ConcurrentHashMap<String, Metric>()
  init {
    // Updating metrics every second on the remote dev host
    if (AppMode.isRemoteDevHost()) {
      serviceLifetime.launchLongBackground {
        // The loop has no exit condition; it ends only when its lifetime-bound coroutine is
        // cancelled.
        while (true) {
          update()
          delay(1000)
        }
      }
    }
  }

  override fun dispose() {
    super.dispose()
    metrics.clear()
  }

  private var initialized: Boolean = false

  fun getMetricValue(name: String): Property<*> {
    if (!initialized) {
      // Updating metrics list if not yet initialized
      update()
    }
    return getMetric(name).valueProperty
  }

  fun getMetric(name: String): Metric {
    if (!initialized) {
      // Updating metrics list if not yet initialized
      update()
    }
    // A name that no provider supplied raises IllegalStateException through error.
    return metrics[name] ?: error("Metric $name is not computed")
  }

  fun getAllMetrics(): Collection<Metric> {
    if (!initialized) {
      // Updating metrics list if not yet initialized
      update()
    }
    return metrics.values
  }

  private fun addMetric(name: String, metric: Metric) {
    // The first metric object seen for a name is kept; later ones only copy their value and status
    // into it, so earlier references stay current.
    val newMetric = metrics.getOrPut(name) { metric }
    newMetric.valueProperty.set(metric.valueProperty.value)
    newMetric.statusProperty.set(metric.statusProperty.value)
  }

  private fun update() {
    MetricProvider.EP_NAME.forEachExtensionSafe { provider ->
      for ((name, metric) in provider.getMetrics()) {
        addMetric(name, metric)
      }
    }
    // Once this is set, getters stop refreshing; without the remote-dev-host loop, values stay at
    // those from the first pass.
    initialized = true
  }
}
