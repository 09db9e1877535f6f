// Stand-in for the IDE host: UI freeze notifications (an EDT watchdog) and the VM options file name
package com.intellij.diagnostic

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.application.PathManager
import com.intellij.util.messages.Topic
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.concurrent.thread

interface IdePerformanceListener {
  fun uiFreezeStarted(reportDir: Path) {}
  fun uiFreezeFinished(durationMs: Long, reportDir: Path?) {}

  companion object {
    @JvmField val TOPIC = Topic(IdePerformanceListener::class.java)

    /**
     * In this stub, loading the companion starts a watcher thread; in the IntelliJ Platform,
     * reading TOPIC is a plain constant access and starts nothing.
     */
    init {
      FreezeWatcher.start()
    }
  }
}

/** Publishes a freeze when the EDT does not answer within [FREEZE_MS], with the EDT's stack written to the report dir. */
private object FreezeWatcher {
  const val FREEZE_MS = 2000L

  fun start() = thread(isDaemon = true, name = "EDT freeze watcher") {
    while (true) {
      val answered = CountDownLatch(1)
      val posted = System.currentTimeMillis()
      SwingUtilities.invokeLater { answered.countDown() }
      if (!answered.await(FREEZE_MS, TimeUnit.MILLISECONDS)) {
        val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(IdePerformanceListener.TOPIC)
        val reportDir = Files.createDirectories(Path.of(PathManager.getLogPath(), "threadDumps-freeze-${System.currentTimeMillis()}"))
        val edt = Thread.getAllStackTraces().entries.firstOrNull { it.key.name.startsWith("AWT-EventQueue") }?.value
        Files.writeString(reportDir.resolve("threadDump.txt"), edt.orEmpty().joinToString("\n"))
        publisher.uiFreezeStarted(reportDir)
        answered.await()
        publisher.uiFreezeFinished(System.currentTimeMillis() - posted, reportDir)
      }
      Thread.sleep(500)
    }
  }
}

object VMOptions {
  fun getFileName(): String = ApplicationNamesInfo.getInstance().scriptName.substringBefore('.') + "64.vmoptions"
}
