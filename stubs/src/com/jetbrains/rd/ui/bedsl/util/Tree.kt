// Stand-in for the IDE host: BeDSL table (tree) column configuration
package com.jetbrains.rd.ui.bedsl.util

import com.jetbrains.ide.model.uiautomation.BeAlignment
import com.jetbrains.ide.model.uiautomation.BeUnitSize

class ColumnDefinition(val header: String, val size: BeUnitSize, val alignment: BeAlignment)

class TreeSettings(val hideRoot: Boolean = true, val keyboardCopy: Boolean = false, val emptyText: String = "")

class TreeConfiguration(val columns: List<ColumnDefinition>, val settings: TreeSettings) {
  companion object {
    fun columnDefinitions(columns: List<ColumnDefinition>, settings: TreeSettings) = TreeConfiguration(columns, settings)
  }
}
