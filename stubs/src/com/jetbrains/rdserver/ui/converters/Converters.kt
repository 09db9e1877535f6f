// Stand-in for the IDE host: Swing-to-BeDSL conversion (a Swing component becomes a plain control naming it)
package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JComponent

class TrackOptions(val session: ClientAppSession?)

fun JComponent.toBeModel(options: TrackOptions, lifetime: Lifetime): BeControl =
  BeLabel(name ?: javaClass.simpleName, null, false).apply { controlId.set(name ?: javaClass.simpleName) }
