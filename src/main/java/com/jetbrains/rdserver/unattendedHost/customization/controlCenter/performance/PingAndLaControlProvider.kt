/*
 * Builds the performance section of the backend control center as a vertical grid with two rows.
 * The first row shows ping and, on non-Windows hosts only, the 1-, 5- and 15-minute load averages.
 * The second row holds network latency and starts hidden. Each load-average label is backed by a
 * string property that is seeded from the current metric value and then reformatted on the UI
 * thread whenever that metric changes, for as long as the given lifetime lasts.
 */
package com.jetbrains.rdserver.unattendedHost.customization.controlCenter.performance

import com.intellij.icons.AllIcons
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.openapi.util.SystemInfo
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.BackendControlCenterHelper
import com.jetbrains.rd.ui.bedsl.dsl.HorizontalGridBuilder
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.unattendedHost.diagnostics.BackendDiagnosticsService

/**
 * The provider's id doubles as the controlId of the root grid, so the panel is tagged with the
 * same string the provider is identified by.
 */
class PingAndLaControlProvider : MetricControlProvider {
  override val id: String = "PingAndLaControlProvider"

  override fun getControl(lifetime: Lifetime): BeControl {
    return verticalGrid {
      row {
        horizontalGrid {
          column { label(SplitBackendBundle.message("backend.control.center.ping")) }
          column {
            // A note icon with empty text that starts hidden; nothing in this class ever shows it.
            label("", AllIcons.General.Note.toModel()).apply {
              controlId.set("NoConnectionLabel")
              visible.set(ControlVisibility.Hidden)
            }
          }
          column {
            label(SplitBackendBundle.message("widget.ping.template.0ms")).apply {
              controlId.set("PingLabel")
            }.withMargin(right = 25)
          }

          // The load-average columns go into the same horizontal grid as ping, so on non-Windows
          // hosts they sit on the ping row.
          insertLaMetricsIfNeeded(lifetime)
        }
      }
      row {
        horizontalGrid {
          column { label(SplitBackendBundle.message("thin.client.network.latency.label")) }
          column {
            label(SplitBackendBundle.message("thin.client.network.latency.status.empty")).apply {
              controlId.set("NetworkLatencyLabel")
            }.withMargin(right = 25)
          }
        }.apply {
          // The whole latency row is hidden from the start; its label holds the empty-status text
          // until it is changed elsewhere.
          controlId.set("NetworkLatencyContainer")
          visible.set(ControlVisibility.Hidden)
        }
      }
    }.apply {
      controlId.set(id)
    }.withMargin(bottom = 25)
  }

  /**
   * Adds five columns: a caption, the 1-minute value with a dot icon, then the 5- and 15-minute
   * values. On Windows it adds nothing.
   */
  private fun HorizontalGridBuilder.insertLaMetricsIfNeeded(
    lifetime: Lifetime,
  ) {
    if (!SystemInfo.isWindows) {
      val (laMetric, laProperty) = createLa1CpuControls(BackendDiagnosticsService.getInstance(), lifetime)
      val otherLaProperties = createOtherLaCpuControls(BackendDiagnosticsService.getInstance(), lifetime)
      column { label(SplitBackendBundle.message("backend.control.center.load.average")) }
      column {
        label(laProperty, lifetime).apply {
          controlId.set("LoadAverageMainLabel")
          // This is a second subscription to the same 1-minute metric. The first one reformats the
          // text, and this one rebuilds the dot icon on each change.
          laMetric.advise(lifetime) { value ->
            lifetime.launchOnUi {
              // Dot colour thresholds scale with the number of available processors
              val availableProcessors = BackendDiagnosticsService.getInstance()
                .getMetricValue("availableProcessors").value as Int

              // With 8 processors, for example, the two thresholds passed to the dot icon are 5.6
              // and 8.0.
              icon.set(
                BackendControlCenterHelper.createDotIcon(
                  value,
                  0.7 * availableProcessors,
                  1.0 * availableProcessors
                ).toModel()
              )
            }
          }
        }
      }

      column { label(otherLaProperties[0], lifetime).apply { controlId.set("LoadAverageSecondLabel") } }
      column { label(otherLaProperties[1], lifetime).apply { controlId.set("LoadAverageThirdLabel") } }
    }
  }

  private fun createLa1CpuControls(
    diagnosticsService: BackendDiagnosticsService,
    lifetime: Lifetime,
  ): Pair<Property<Double>, Property<String>> {
    val laMetric = diagnosticsService.getMetricValue("loadAverage1")

    // The text is seeded before any change arrives. "%.2f" rounds to two places, so 1.236 becomes
    // "1.24", and it uses the default locale's decimal mark.
    val laProperty: Property<String> = Property("%.2f".format(laMetric.value))

    // Updates are posted to the UI thread, and both the subscription and the launch end with the
    // given lifetime.
    laMetric.advise(lifetime) { value ->
      lifetime.launchOnUi {
        laProperty.set("%.2f".format(value))
      }
    }
    // The cast is unchecked, so the element type is not verified at this point.
    @Suppress("UNCHECKED_CAST")
    return Pair(laMetric as Property<Double>, laProperty)
  }

  private fun createOtherLaCpuControls(
    diagnosticsService: BackendDiagnosticsService,
    lifetime: Lifetime,
  ): List<Property<String>> {
    // The list order sets the label mapping: index 0 (5-minute) feeds LoadAverageSecondLabel and
    // index 1 (15-minute) feeds LoadAverageThirdLabel.
    val laProperty5 = createLaMetricProperty(diagnosticsService, lifetime, "loadAverage5")
    val laProperty15 = createLaMetricProperty(diagnosticsService, lifetime, "loadAverage15")

    return listOf(laProperty5, laProperty15)
  }

  /**
   * Does the same seeding and subscription as createLa1CpuControls, but returns only the string
   * property.
   */
  private fun createLaMetricProperty(
    diagnosticsService: BackendDiagnosticsService,
    lifetime: Lifetime,
    metricName: String,
  ): Property<String> {
    val laMetric = diagnosticsService.getMetricValue(metricName)

    val laProperty: Property<String> = Property("%.2f".format(laMetric.value))

    laMetric.advise(lifetime) { value ->
      lifetime.launchOnUi {
        laProperty.set("%.2f".format(value))
      }
    }
    return laProperty
  }
}
