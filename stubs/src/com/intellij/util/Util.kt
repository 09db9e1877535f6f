// Stand-in for the IDE host: the application accessor and system properties
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: Application get() = ApplicationManager.getApplication()

object SystemProperties {
  @JvmStatic fun getBooleanProperty(key: String, defaultValue: Boolean): Boolean = System.getProperty(key)?.toBoolean() ?: defaultValue
  @JvmStatic fun getUserHome(): String = System.getProperty("user.home")
}
