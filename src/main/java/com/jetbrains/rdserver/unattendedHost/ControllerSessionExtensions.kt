/*
 * Receiver-style shortcuts on Application for the two controller-session lookups. Reading the
 * property throws when no controller is connected.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession

fun Application.getControllerSessionOrNull(): ClientAppSession? = getControllerSessionOrNull(this)

val Application.controllerSession: ClientAppSession
  get() = getControllerSession(this)
