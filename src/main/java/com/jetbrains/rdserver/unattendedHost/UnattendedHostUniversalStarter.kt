/*
 * Wraps another application starter. It drops the first argument, strips remote-dev arguments,
 * picks a delegate starter by the first remaining argument, and forwards premain, start and
 * external command lines to it. premain and start each repeat the same cleaning and lookup, so the
 * delegate sees the same arguments in both phases. Before delegating, start passes defaultPort and
 * the uncleaned tail of the arguments to UnattendedStarterUtil.start, then calls the
 * beforeDelegatingInStart hook.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.asContextElement
import com.jetbrains.rdserver.startup.RdServerPort
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.EmptyCoroutineContext

open class UnattendedHostUniversalStarter : ModernApplicationStarter() {
  /**
   * The first element is dropped before stripping, so the delegate's own command name becomes
   * element zero of the result.
   */
  private fun getCleanedArguments(args: List<String>) =
    UnattendedStarterUtil.stripRemoteDevArguments(args.drop(1)).toList()

  /**
   * With cleaned args ["inspect", "x"], the starter found for "inspect" is used; an empty list or
   * an unknown name falls back to IdeStarter.
   */
  private fun getDelegateStarter(args: List<String>) =
    args.getOrNull(0)?.let { ApplicationStarter.findStarter(it) } ?: IdeStarter()

  open val defaultPort: RdServerPort = RdServerPort.FirstAvailable.Default

  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    val cleanedArgs = getCleanedArguments(args)
    getDelegateStarter(cleanedArgs).premain(cleanedArgs)
  }

  open suspend fun beforeDelegatingInStart(args: List<String>) {
    // no op
  }

  override suspend fun start(args: List<String>) {
    UnattendedStarterUtil.start(defaultPort, args.drop(1))
    val cleanedArgs = getCleanedArguments(args)
    beforeDelegatingInStart(cleanedArgs)
    val delegate = getDelegateStarter(cleanedArgs)
    // Modern starters suspend in the current context; legacy ones run main in a context chosen
    // from requiredModality.
    if (delegate is ModernApplicationStarter) delegate.start(cleanedArgs)
    else {
      // legacy starters run on the EDT unless they ask otherwise
      val context = when (delegate.requiredModality) {
        ApplicationStarter.NOT_IN_EDT -> EmptyCoroutineContext
        ApplicationStarter.ANY_MODALITY -> Dispatchers.EDT + ModalityState.any().asContextElement()
        else -> Dispatchers.EDT
      }
      withContext(context) { delegate.main(cleanedArgs) }
    }
  }

  override fun isHeadless(): Boolean = false

  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val cleanedArgs = getCleanedArguments(args)
    // Suspends until the command-line processor's result completes.
    return CommandLineProcessor.processExternalCommandLine(cleanedArgs, currentDirectory).future.await()
  }
}
