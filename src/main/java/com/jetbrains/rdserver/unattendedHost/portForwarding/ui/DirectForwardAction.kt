/*
 * Menu action that, each time it runs, adds a new ForwardedDirectPortUiData built with the
 * action's lifetime to the port-forwarding tab state.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData

class DirectForwardAction(private val state: PortForwardingTabState, private val lifetime: Lifetime, text: String) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) {
    state.addForwardedPort(ForwardedDirectPortUiData(lifetime))
  }
}
