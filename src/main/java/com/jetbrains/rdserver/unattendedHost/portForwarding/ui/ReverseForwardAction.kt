/*
 * Menu action that, each time it runs, adds a new ForwardedReversePortUiData built with the
 * action's lifetime to the tab state. Its constructor takes the lifetime before the state, in the
 * reverse order from DirectForwardAction.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedReversePortUiData

class ReverseForwardAction(private val lifetime: Lifetime, private val state: PortForwardingTabState, text: String) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) {
    state.addForwardedPort(ForwardedReversePortUiData(lifetime))
  }
}
