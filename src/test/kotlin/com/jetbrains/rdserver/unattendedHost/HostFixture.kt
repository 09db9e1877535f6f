package com.jetbrains.rdserver.unattendedHost

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationImpl
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.SwingUtilities

/** Boots the stand-in host from plugin.xml, as the launcher does, in temp config/system dirs (each test class runs in its own JVM). */
object HostFixture {
  /** The restart flag of every Application.exit that reached the end of the shutdown (the process stays alive in tests). */
  val exits = CopyOnWriteArrayList<Boolean>()
  /**
   * Each JVM gets its own temp root, and nothing here deletes it.
   */
  val root: Path = Files.createTempDirectory("unattended-host-test")
  private val clients = AtomicInteger()

  /**
   * ApplicationImpl.init reads these properties, so they must be set first. Because the property
   * is lazy, every test entry point can call boot.
   */
  val app: ApplicationImpl by lazy {
    System.setProperty("idea.remote.dev.host", "true")
    System.setProperty("idea.home.path", Path.of("stubs").toAbsolutePath().toString())
    System.setProperty("idea.config.path", root.resolve("config").toString())
    System.setProperty("idea.system.path", root.resolve("system").toString())
    System.setProperty("idea.log.path", root.resolve("log").toString())
    // The hook records the restart flag instead of ending the process.
    ApplicationImpl.init().also { it.exitHook = { restart -> exits.add(restart) } }
  }

  fun boot(): ApplicationImpl = app

  fun openProject(name: String = "project"): Project {
    boot()
    return ProjectManagerImpl.getInstanceImpl().openProject(root.resolve(name))
  }

  /** Connects a client session as the host's connection listener does for an accepted client. */
  fun addClient(controller: Boolean = true, name: String = "client"): ClientAppSession {
    boot()
    // The counter gives every session a distinct id (client-1, client-2, ...), while the name may
    // repeat.
    val session = ClientAppSession(ClientId("client-${clients.incrementAndGet()}"), name, controller, LifetimeDefinition())
    ClientSessionsManager.addSession(session)
    return session
  }

  /** Waits for [condition], failing when it does not hold within [timeoutMs]. */
  fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // The condition is polled every 20 ms. A condition that already holds passes even with a
    // timeoutMs of 0.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "Timed out" }
      Thread.sleep(20)
    }
  }

  fun <T> onEdt(action: () -> T): T {
    var result: Result<T>? = null
    // runCatching carries an exception from the EDT back to the caller's thread, where getOrThrow
    // rethrows it.
    SwingUtilities.invokeAndWait { result = runCatching(action) }
    return result!!.getOrThrow()
  }
}
