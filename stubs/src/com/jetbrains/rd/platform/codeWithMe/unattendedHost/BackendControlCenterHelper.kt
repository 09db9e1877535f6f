// Stand-in for the IDE host: control-center helpers of the rd platform (status dot icons)
package com.jetbrains.rd.platform.codeWithMe.unattendedHost

import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricsStatus
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.providers.MetricProvider
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object BackendControlCenterHelper {
  class DotIcon(val color: Color) : Icon {
    override fun getIconWidth() = 8
    override fun getIconHeight() = 8
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      g.color = color
      g.fillOval(x, y, iconWidth, iconHeight)
    }
  }

  fun createDotIcon(value: Double, warn: Double, danger: Double): Icon = DotIcon(
    when (MetricProvider.calculateMetricStatus(value, warn, danger)) {
      MetricsStatus.NORMAL -> Color(0x5FB865)
      MetricsStatus.WARNING, MetricsStatus.WARNING_RESOURCES_LOW -> Color(0xF2A33A)
      MetricsStatus.DANGER, MetricsStatus.DANGER_RESOURCES_CRITICAL -> Color(0xE55757)
    })
}
