/*
 * Reports whether the backend's UI thread is frozen or showing a modal dialog. On a remote dev
 * host, construction subscribes to IDE performance events, which set a shared volatile flag when a
 * UI freeze starts and clear it when it ends. checkMainThreadStatus checks the EDT directly or
 * posts a task to it and waits.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.diagnostic.IdePerformanceListener
import com.intellij.idea.AppMode
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.application
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

@Service
class UnattendedHostUiDiagnosticsService : Disposable {

    companion object {
        /**
         * Volatile so that reads through the instance property on other threads see the flag set
         * by freeze callbacks without delay.
         */
        @Volatile
        var isBackendUnresponsive = false

        fun getInstance(): UnattendedHostUiDiagnosticsService {
            return application.service<UnattendedHostUiDiagnosticsService>()
        }
    }

    val isBackendUnresponsive: Boolean
        get() = Companion.isBackendUnresponsive

    /**
     * Returns (modal dialog open, main thread frozen).
     * The EDT is considered frozen if it does not respond within 5 seconds.
     */
    fun checkMainThreadStatus(): Pair<Boolean, Boolean> {
        if (application.isDispatchThread()) {
            return Pair(isModalDialogOpenedImpl(), false)
        } else {
            val future = CompletableFuture<Boolean>()
            // ModalityState.any() lets the probe run while a modal dialog is open, so an open
            // dialog alone does not look like a freeze.
            application.invokeLater({ future.complete(isModalDialogOpenedImpl()) }, ModalityState.any())
            try {
                return Pair(future.get(5L, TimeUnit.SECONDS), false)
            } catch (ex: TimeoutException) {
                // On timeout the modal state is unknown, so false is returned alongside frozen.
                return Pair(false, true)
            }
        }
    }

    private fun isModalDialogOpenedImpl(): Boolean {
        return ModalityState.current() != ModalityState.nonModal()
    }

    init {
        if (AppMode.isRemoteDevHost()) {
            register()
        }
    }

    private fun register() {
        // connect(this) ties the subscription to this service and ends it when the service is
        // disposed.
        application.messageBus.connect(this).subscribe(IdePerformanceListener.TOPIC, object: IdePerformanceListener {
            override fun uiFreezeStarted(reportDir: Path) {
                Companion.isBackendUnresponsive = true
            }

            override fun uiFreezeFinished(durationMs: Long, reportDir: Path?) {
                Companion.isBackendUnresponsive = false
            }
        })
    }

    override fun dispose() {
        /* no op */
    }
}
