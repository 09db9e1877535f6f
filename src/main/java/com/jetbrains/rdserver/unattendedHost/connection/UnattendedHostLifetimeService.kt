/*
 * Notifies the controller client that the unattended remote-development host is shutting down,
 * then ends the host's lifetime. The nested Listener runs before the application closes, and acts
 * only on a remote-dev host. It forwards the close to the service's handler. That handler launches
 * the notification inside unattendedLifetime, pumps IDE events until that job completes, and only
 * then terminates the lifetime.
 */
package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.IdeEventQueue
import com.intellij.idea.AppMode
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.impl.pumpEventsForHierarchy
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.helpers.use
import com.intellij.remoteDev.tracing.RDCT
import com.jetbrains.codeWithMe.model.UnattendedHostTerminationReason
import com.jetbrains.rd.platform.util.getApplicationOrNull
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdserver.ui.notification.notifyControllerAboutHostClose
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull

@Service(Service.Level.APP)
internal class UnattendedHostLifetimeService : LifetimedService() {
  /**
   * This is a child of the service lifetime, so it ends with the service at the latest. It also
   * scopes the exit-notification coroutine.
   */
  val unattendedLifetime: LifetimeDefinition = serviceLifetime.createNested()

  class Listener : AppLifecycleListener {
    override fun beforeAppWillBeClosed(isRestart: Boolean) {
      if (!AppMode.isRemoteDevHost()) return

      // getServiceIfCreated does not instantiate the service. If nothing created it earlier, no
      // client is notified on close.
      val service = ApplicationManager.getApplication()
        ?.getServiceIfCreated(UnattendedHostLifetimeService::class.java)
      service?.appWillBeClosed(isRestart)
    }
  }

  private fun appWillBeClosed(isRestart: Boolean) {
    logger<UnattendedHostLifetimeService>().info("Unattended host will be closed soon")

    TelemetryManager.getTracer(RDCT).spanBuilder("rdct.host.shutdown.notifying.client").use {
      // Because the job runs in unattendedLifetime, it is cancelled if that lifetime has already
      // ended or ends first.
      val notifyJob = unattendedLifetime.launch {
        if (System.getProperty("rdct.diagnostic.otlp") != null) {
          logger<UnattendedHostLifetimeService>().info("Flushing the telemetry to the client on app closing")
          TelemetryManager.getInstance().forceFlushMetrics()
        }
        // A restart sends RESTARTED, and any other close sends EXIT.
        notifyClientOnExit(if (isRestart) UnattendedHostTerminationReason.RESTARTED else UnattendedHostTerminationReason.EXIT)
      }

      // Keep dispatching events until the notification job has completed
      val currentEventQueue = IdeEventQueue.getInstance()
      currentEventQueue.pumpEventsForHierarchy(notifyJob::isCompleted)
    }

    // This is reached only after the pump returns, so terminating here cannot cut the notification
    // short. The lifetime may already have been terminated elsewhere.
    if (unattendedLifetime.isAlive) {
      logger<UnattendedHostLifetimeService>().info("Unattended host lifetime is terminated on app closing")
      unattendedLifetime.terminate()
    }
    else {
      logger<UnattendedHostLifetimeService>().info("Unattended host lifetime was already terminated on app closing")
    }
  }

  internal suspend fun notifyClientOnExit(terminationReason: UnattendedHostTerminationReason) {
    // Without an application or a controller session this is null, and the exit notice is skipped.
    val controllerSession = getApplicationOrNull()?.getControllerSessionOrNull()
    if (controllerSession != null) {
      notifyControllerAboutHostClose(controllerSession, unattendedLifetime, terminationReason)
    }
    else {
      logger<UnattendedHostLifetimeService>().warn("Unattended host controller session is not found, client will not be notified about exit")
    }
  }
}
