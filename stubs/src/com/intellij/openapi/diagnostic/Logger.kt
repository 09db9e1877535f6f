// Stand-in for the IDE host: loggers writing to <log dir>/idea.log (warnings and errors also to stderr; errors to the MessagePool)
package com.intellij.openapi.diagnostic

import com.intellij.diagnostic.LogMessage
import com.intellij.diagnostic.MessagePool
import com.intellij.openapi.application.PathManager
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.LocalDateTime

abstract class Logger {
  abstract val isDebugEnabled: Boolean
  open val isTraceEnabled: Boolean get() = isDebugEnabled
  abstract fun debug(message: String?, t: Throwable? = null)
  fun debug(message: String?) = debug(message, null)
  fun trace(message: String?) { if (isTraceEnabled) debug(message) }
  abstract fun info(message: String?)
  abstract fun warn(message: String?, t: Throwable? = null)
  fun warn(message: String?) = warn(message, null)
  abstract fun error(message: String?, t: Throwable? = null)
  fun error(message: String?) = error(message, null)
  fun error(t: Throwable) = error(t.message, t)

  companion object {
    @JvmStatic fun getInstance(category: String): Logger = FileLogger(category)
    @JvmStatic fun getInstance(cls: Class<*>): Logger = FileLogger("#" + cls.name)
  }
}

private class FileLogger(private val category: String) : Logger() {
  /**
   * One system property turns debug on for every category at once, unlike IntelliJ, which sets
   * debug per category in its log settings.
   */
  override val isDebugEnabled: Boolean get() = System.getProperty("idea.log.debug") == "true"

  override fun debug(message: String?, t: Throwable?) { if (isDebugEnabled) write("DEBUG", message, t) }
  override fun info(message: String?) = write("INFO", message, null)
  override fun warn(message: String?, t: Throwable?) = write("WARN", message, t)
  override fun error(message: String?, t: Throwable?) {
    write("ERROR", message, t)
    MessagePool.getInstance().addIdeFatalMessage(LogMessage(message ?: t?.toString() ?: "", t))
  }

  private fun write(level: String, message: String?, t: Throwable?) {
    val trace = t?.let { StringWriter().also { w -> it.printStackTrace(PrintWriter(w)) }.toString() } ?: ""
    val line = "${LocalDateTime.now()} [$level] $category - $message\n$trace"
    if (level == "WARN" || level == "ERROR") System.err.print(line)
    synchronized(FileLogger::class.java) {
      // idea.log only grows here and write failures are dropped silently, whereas IntelliJ rotates
      // its log files.
      runCatching { File(PathManager.getLogPath(), "idea.log").apply { parentFile.mkdirs() }.appendText(line) }
    }
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

fun Any.thisLogger(): Logger = Logger.getInstance("#" + javaClass.name.removeSuffix("\$Companion"))

inline fun Logger.debug(message: () -> String) { if (isDebugEnabled) debug(message(), null) }

inline fun Logger.trace(message: () -> String) { if (isTraceEnabled) debug(message(), null) }
