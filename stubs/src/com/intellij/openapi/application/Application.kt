// Stand-in for the IDE host: the application (services, message bus, EDT, exit/restart)
package com.intellij.openapi.application

import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.ApplicationInitializedListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ex.ApplicationEx
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import java.awt.EventQueue
import javax.swing.SwingUtilities

interface Application : ComponentManagerEx, Disposable {
  val messageBus: MessageBus
  val isInternal: Boolean
  fun isDispatchThread(): Boolean
  fun invokeLater(runnable: Runnable)
  fun invokeLater(runnable: Runnable, state: ModalityState)
  fun <T> runWriteAction(computation: () -> T): T
  fun exit()
  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean)
}

class ApplicationImpl internal constructor() : ApplicationEx {
  private val services = HashMap<Class<*>, Any>()
  override val messageBus = MessageBus()
  override val isInternal: Boolean get() = System.getProperty("idea.is.internal") == "true"
  override val isRestartCapable: Boolean get() = true

  /** What happens once the application is disposed on exit; the launcher's default ends the process (relaunching it on restart). */
  @Volatile var exitHook: (restart: Boolean) -> Unit = { kotlin.system.exitProcess(0) }

  override fun <T> getService(serviceClass: Class<T>): T = synchronized(services) {
    @Suppress("UNCHECKED_CAST")
    services[serviceClass]?.let { return it as T }
    val implName = PluginDescriptors.serviceImplementations[serviceClass.name] ?: serviceClass.name
    @Suppress("UNCHECKED_CAST")
    val instance = PluginDescriptors.instantiate(implName) as T
    services[serviceClass] = instance as Any
    if (instance is Disposable) Disposer.register(this, instance)
    instance
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T> getServiceIfCreated(serviceClass: Class<T>): T? = synchronized(services) { services[serviceClass] as T? }

  override fun isDispatchThread(): Boolean = EventQueue.isDispatchThread()
  override fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
  /**
   * The modality state is ignored in this stub and the runnable goes straight to the Swing queue,
   * unlike IntelliJ, which holds it back until that modality allows it.
   */
  override fun invokeLater(runnable: Runnable, state: ModalityState) = SwingUtilities.invokeLater(runnable)
  /**
   * The computation runs under a lock on the application object, not under IntelliJ's write lock,
   * so read actions are not shut out while it runs.
   */
  override fun <T> runWriteAction(computation: () -> T): T = synchronized(this) { computation() }

  override fun exit() = exit(false, false, false)
  override fun restart(exitConfirmed: Boolean) = exit(false, exitConfirmed, true)

  /**
   * force and exitConfirmed are ignored in this stub, so nothing asks for confirmation and nothing
   * can veto the exit, unlike IntelliJ, which uses them to skip those checks.
   */
  override fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) {
    Logger.getInstance(ApplicationImpl::class.java).info("Application exit requested (restart: $restart)")
    messageBus.syncPublisher(AppLifecycleListener.TOPIC).beforeAppWillBeClosed(restart)
    Disposer.dispose(this)
    synchronized(services) { services.clear() }
    exitHook(restart)
  }

  override fun dispose() {}

  companion object {
    private val INITIALIZED = ExtensionPointName<ApplicationInitializedListener>("com.intellij.applicationInitializedListener")

    /** Creates the application once and runs the applicationInitializedListener extensions. */
    @Synchronized fun init(): ApplicationImpl {
      ApplicationManager.app?.let { return it }
      val app = ApplicationImpl()
      ApplicationManager.app = app
      INITIALIZED.forEachExtensionSafe { it.execute() }
      return app
    }
  }
}

object ApplicationManager {
  @Volatile internal var app: ApplicationImpl? = null
  @JvmStatic fun getApplication(): Application = app ?: error("Application is not initialized")
}

val application: Application get() = ApplicationManager.getApplication()
