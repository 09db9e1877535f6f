/*
 * Builds the control-center settings tab that lets the user edit the backend's maximum heap size.
 * getControl seeds a shared text property from the currently configured value and binds it to a
 * text box. It also wires two buttons that pass the edited text to changeXmx, and the second
 * button then asks the application to restart. A value is written only when it parses as an
 * integer of at least 200.
 */
package com.jetbrains.rdserver.unattendedHost.customization.controlCenter.tab

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ex.ApplicationEx
import com.intellij.openapi.project.Project
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeFontSize
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.rd.ui.bedsl.button
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.scrollablePanel
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.richText
import com.jetbrains.rd.ui.bedsl.dsl.withCustomTextSize
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bindable.views.utils.wrapToHtmlWrap
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.richText as protocolRichText
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.diagnostics.BackendOptionsManipulator
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayControlCenterTabProvider

class SettingsGatewayTab : GatewayControlCenterTabProvider {

  val id = "SettingsGatewayTab"

  override val title = SplitBackendBundle.message("backend.control.center.settings.tab")

  /**
   * Backing text for the heap box, held by the tab instance rather than per call; an empty string
   * marks it as not yet loaded.
   */
  private val xmxProperty = Property("")

  override fun getControl(lifetime: Lifetime, project: Project): BeControl {
    //Initialize xmx value
    if (xmxProperty.value.isBlank()) {
      // Loads only when blank, so text typed but not saved is kept when the control is built again
      // for the same tab instance.
      xmxProperty.set(BackendOptionsManipulator.readCurrentXmxValue().toString())
    }
    val ui = verticalGrid {
      row {
        scrollablePanel(null, BeScrollbarPolicy.NONE) {
          label(SplitBackendBundle.message("backend.control.center.maximum.heap.size.definition").wrapToHtmlWrap(), null, true)
        }
      }
      row {

        withMargin(
          horizontalGrid {
            column { label(SplitBackendBundle.message("backend.control.center.maximum.heap.size")) }
            // The text box gets xmxProperty itself, and both buttons read its value at click time.
            column { textBox(xmxProperty, lifetime) }
            column { label(SplitBackendBundle.message("backend.control.center.heap")) }
          },
          topMargin = 20,
          bottomMargin = 10)
      }
      row {
        richText(false).apply {
          text.set(protocolRichText {
            append(SplitBackendBundle.message("backend.control.center.heap.size.tip"), SimpleTextAttributes.GRAYED_ATTRIBUTES)
          })
        }.withCustomTextSize(BeFontSize.SMALLER)
      }
      row {
        horizontalGrid {
          column {
            button(SplitBackendBundle.message("backend.control.center.save"), lifetime) {
              changeXmx(xmxProperty.value)
            }
          }
          column {
            button(SplitBackendBundle.message("backend.control.center.save.and.restart"), lifetime) {
              // The value is saved before the restart is requested, because a restart may end the
              // process.
              changeXmx(xmxProperty.value)
              restartIfPossible()
            }
          }
        }
      }
    }
    return ui.withMargin(topMargin = 25, bottomMargin = 25,
                         leftMargin = 25, rightMargin = 25)
  }


  private fun changeXmx(newValue: String) {
    if (isValidValue(newValue)) {
      BackendOptionsManipulator.setXmxValue(newValue.toInt())
    }
  }

  private fun isValidValue(newValue: String): Boolean {
    // Example: "1024" gives 1024 and passes; "150" parses but fails the bound; "2g" or "" fail
    // parsing and yield false, so changeXmx writes nothing.
    return newValue.toIntOrNull()?.let { it >= 200 } ?: false
  }

  private fun restartIfPossible() {
    val app = ApplicationManager.getApplication() as ApplicationEx
    // When the application reports it cannot restart, nothing happens here beyond the save already
    // done.
    if (app.isRestartCapable) { app.restart(true) }
  }
}
