/*
 * Colours a progress bar by metrics status: when invoked as a suspending function, it writes
 * yellow, red or green into the progress model's colour property.
 */
package com.jetbrains.rdserver.unattendedHost.customization.controlCenter.performance

import com.jetbrains.ide.model.uiautomation.BeProgress
import com.jetbrains.ide.model.uiautomation.BeProgressColor
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricsStatus
import kotlinx.coroutines.CoroutineScope

/**
 * Colours the progress bar according to the metric status.
 */
internal class ProgressColorUpdater(
  private val progress: BeProgress,
  private val status: MetricsStatus,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The when is used as a value, so Kotlin requires every status to have a branch; a new status
    // cannot compile without one.
    progress.color.set(
      when (status) {
        MetricsStatus.WARNING, MetricsStatus.WARNING_RESOURCES_LOW -> {
          BeProgressColor.Yellow
        }
        MetricsStatus.DANGER, MetricsStatus.DANGER_RESOURCES_CRITICAL -> {
          BeProgressColor.Red
        }
        MetricsStatus.NORMAL -> {
          BeProgressColor.Green
        }
      }
    )
  }
}
