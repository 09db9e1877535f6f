// Stand-in for the IDE host: application lifecycle listeners and command-line results
package com.intellij.ide

import com.intellij.util.messages.Topic

interface AppLifecycleListener {
  fun beforeAppWillBeClosed(isRestart: Boolean) {}

  companion object {
    @JvmField val TOPIC = Topic(AppLifecycleListener::class.java)
  }
}

/** Run once when the host's application is initialized (EP com.intellij.applicationInitializedListener). */
interface ApplicationInitializedListener {
  fun execute()
}

class CliResult(val exitCode: Int, val message: String?) {
  fun message(): String? = message
  override fun toString() = "CliResult($exitCode, $message)"

  companion object {
    @JvmField val OK = CliResult(0, null)
  }
}
