// Stand-in for the IDE host: the application when it exists
package com.jetbrains.rd.platform.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

fun getApplicationOrNull(): Application? = runCatching { ApplicationManager.getApplication() }.getOrNull()
