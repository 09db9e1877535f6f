/*
 * Builds the label and progress-bar rows of a performance panel from backend diagnostics metrics.
 * createMetricProgressWithLabels reads total, used and percentage metrics from
 * BackendDiagnosticsService and derives a "used / total" text property, a percentage text property
 * and a DefiniteProgress (via createProgressBar). createProgressRow then lays these out in a
 * VerticalGridBuilder. Every metric update is applied on the UI thread through launchOnUi, and its
 * subscription is bound to the given lifetime.
 */
package com.jetbrains.rdserver.unattendedHost.customization.controlCenter.performance

import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.ide.model.uiautomation.BeProgress
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.DefiniteProgress
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricsStatus
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.richText
import com.jetbrains.rd.ui.bedsl.dsl.spacer
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.VerticalGridBuilder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.richText
import com.jetbrains.rdserver.unattendedHost.diagnostics.BackendDiagnosticsService
import org.jetbrains.annotations.Nls

/**
 * Adds two rows to ctx: first a label, spacer, optional value text and percentage, then the
 * progress bar. The id prefixes each control id, so id "cpu" yields "cpuValueText",
 * "cpuPercentage" and "cpuProgress".
 */
fun createProgressRow(
    ctx: VerticalGridBuilder,
    id: String,
    lifetime: Lifetime,
    @Nls label: String,
    status: Property<MetricsStatus>,
    value: Property<String>?,
    percentage: Property<String>,
    process: DefiniteProgress,
) {
    ctx.row {
        horizontalGrid {
            column {
                label(label)
            }
            // The Fill column takes the leftover width, which pushes the value and percentage
            // columns to the right.
            column(BeSizingType.Fill) {
                spacer()
            }
            // When value is null, the value column is left out and the row shows only the label
            // and percentage.
            if (value != null) {
                column {
                    richText(false).apply {
                        this.controlId.set("${id}ValueText")
                        // Each new value replaces the whole rich text, rendered in grayed
                        // attributes.
                        value.advise(lifetime) {
                            lifetime.launchOnUi {
                                this@apply.text.set(
                                    richText {
                                        append(it, SimpleTextAttributes.GRAYED_ATTRIBUTES)
                                    }
                                )
                            }
                        }
                    }
                }
            }
            column {
                label(percentage, lifetime).apply {
                    this.controlId.set("${id}Percentage")
                }
            }
        }
    }
    ctx.row {
        BeProgress().apply {
            this.controlId.set("${id}Progress")
            this.execute.set(process)
            // On each status change, the bar and the new status are passed to ProgressColorUpdater
            // on the UI thread.
            status.advise(lifetime) {
                lifetime.launchOnUi {
                    ProgressColorUpdater(this@apply, it).invoke(this)
                }
            }
        }.withMargin(0, 0, 0, 10)
    }
}

fun createMetricProgressWithLabels(
    diagnosticsService: BackendDiagnosticsService,
    lifetime: Lifetime,
    totalMetricName: String,
    usedMetricName: String,
    percentageMetricName: String,
): Triple<Property<String>, Property<String>, DefiniteProgress> {
    val totalMetric = diagnosticsService.getMetricValue(totalMetricName)
    val usedMetric = diagnosticsService.getMetricValue(usedMetricName)
    // String.format uses the default locale, so the decimal separator can differ. For example,
    // used 3.456 and total 16.0 give "3.46GB / 16.00GB".
    val metricProperty = Property(
        String.format("%.2f", usedMetric.value) + "GB / " + String.format("%.2f", totalMetric.value) + "GB"
    )
    // Each subscription reads the other metric's current value, so a change to either metric
    // rebuilds the full text.
    usedMetric.advise(lifetime) {
        lifetime.launchOnUi {
            metricProperty.set(
                String.format("%.2f", it) + "GB / " + String.format("%.2f", totalMetric.value) + "GB"
            )
        }
    }
    totalMetric.advise(lifetime) {
        lifetime.launchOnUi {
            metricProperty.set(
                String.format("%.2f", usedMetric.value) + "GB / " + String.format("%.2f", it) + "GB"
            )
        }
    }

    val percentageMetric = diagnosticsService.getMetricValue(percentageMetricName)
    // One decimal place, so 42.37 becomes "42.4%".
    val percentageMetricProperty = Property(String.format("%.1f", percentageMetric.value) + "%")
    val progress = createProgressBar(lifetime, percentageMetric, percentageMetricProperty)
    return Triple(metricProperty, percentageMetricProperty, progress)
}

fun createProgressBar(
    lifetime: Lifetime,
    percentageMetric: Property<*>,
    percentageMetricProperty: Property<String>,
): DefiniteProgress {
    val progress = DefiniteProgress(null, null)
    // The metric must hold a Double, or this cast throws. Its value is used as the fraction
    // unchanged.
    progress.fraction.set(percentageMetric.value as Double)
    percentageMetric.advise(lifetime) {
        lifetime.launchOnUi {
            // The percentage text and the bar fraction are updated together in one UI-thread task.
            percentageMetricProperty.set(String.format("%.1f", it) + "%")
            progress.fraction.set(percentageMetric.value as Double)
        }
    }
    return progress
}
