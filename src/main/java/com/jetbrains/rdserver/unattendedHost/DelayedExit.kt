/*
 * A suspending CoroutineScope block that waits the given number of milliseconds and then calls the
 * application's plain exit. The scope argument goes unused.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

// Exits the application after the given delay
internal class DelayedExit(
  private val delayMillis: Int
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    delay(delayMillis.milliseconds)
    ApplicationManager.getApplication().exit()
  }
}
