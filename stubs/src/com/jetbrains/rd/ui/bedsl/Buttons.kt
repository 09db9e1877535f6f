// Stand-in for the IDE host: BeDSL buttons and links (pressing runs the action while its lifetime is alive)
package com.jetbrains.rd.ui.bedsl

import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeCommonBehavior
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.IconModel
import com.jetbrains.rd.util.lifetime.Lifetime

fun button(text: String, lifetime: Lifetime, action: () -> Unit): BeButton = BeButton(text, null, null) { if (lifetime.isAlive) action() }

fun button(icon: IconModel?, lifetime: Lifetime, text: String, controlId: String = "", action: () -> Unit): BeButton =
  BeButton(text, icon, null) { if (lifetime.isAlive) action() }.apply { this.controlId.set(controlId) }

fun predefinedBehaviorButton(text: String, lifetime: Lifetime, behavior: BeCommonBehavior, action: () -> Unit): BeButton =
  BeButton(text, null, behavior) { if (lifetime.isAlive) action() }

fun link(text: String, lifetime: Lifetime, target: String? = null, external: Boolean = false, action: (() -> Unit)? = null): BeLink =
  BeLink(text, target, external, action?.let { { if (lifetime.isAlive) it() } })
