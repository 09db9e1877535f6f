/*
 * Looks up the controller's app session. One function returns null when no controller is
 * connected; the other throws instead.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.sessions

/**
 * When several controller sessions exist, the first one listed is taken.
 */
fun getControllerSessionOrNull(app: Application): ClientAppSession? = app.sessions(ClientKind.CONTROLLER).firstOrNull()

fun getControllerSession(app: Application): ClientAppSession = getControllerSessionOrNull(app) ?: error("Controller is not connected")
