// Stand-in for the IDE host: the application's restart capability
package com.intellij.openapi.application.ex

import com.intellij.openapi.application.Application

interface ApplicationEx : Application {
  val isRestartCapable: Boolean
  fun restart(exitConfirmed: Boolean)
}
