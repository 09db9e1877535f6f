/*
 * Prints command-line help for one named unattended-host command, either when this starter
 * launches the application or when a running instance receives the command line. The starter
 * checks that exactly one command name follows its own and matches it against three known
 * starters. It then prints that starter's options through Apache Commons CLI, returning exit code
 * 1 on bad input. The top-level helpers are shared, and one of them pairs the printed help with a
 * parse-failure result.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.application
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Options

class UnattendedHostShowHelp : ModernApplicationStarter() {
  companion object {
    private val logger = Logger.getInstance(UnattendedHostShowHelp::class.java)
  }

  override fun isHeadless() = true
  override fun canProcessExternalCommandLine() = true

  /**
   * args[0] is this command's own name, so valid input has exactly two elements. If the second
   * equals a known starter's command name, that starter's options are printed and the result is
   * code 0 with an empty message.
   */
  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    // 1st argument is the command name
    if (args.size < 2) {
      return CliResult(1, CodeWithMeUnattendedHostBundle.message("cmd.message.specify.command.to.show.help"))
    }

    if (args.size != 2) {
      return CliResult(1, CodeWithMeUnattendedHostBundle.message("cmd.message.invalid.params.number"))
    }

    val helpForCommand = args[1]

    when (helpForCommand) {
      UnattendedHostCacheInvalidatorStarter.commandName -> {
        printHelp(UnattendedHostCacheInvalidatorStarter.cliPrefix, UnattendedHostCacheInvalidatorStarter.cliOptions)
      }

      UnattendedHostStatusStarter.canonicalCommandName -> {
        printHelp(UnattendedHostStatusStarter.cliPrefix, UnattendedHostStatusStarter.cliOptions)
      }

      UnattendedHostStarter.canonicalCommandName -> {
        printHelp(UnattendedHostStarter.cliPrefix, UnattendedHostStarter.cliOptions)
      }

      else -> return CliResult(
        1, CodeWithMeUnattendedHostBundle.message("cmd.message.unknown.command.to.show.help", helpForCommand)
      )
    }

    return CliResult(0, "")
  }

  override suspend fun start(args: List<String>) {
    val cliResult = processExternalCommandLine(args, null)
    logger.info(cliResult.message())
    // Only failures are echoed to stdout, because on success HelpFormatter has already printed the
    // help text.
    if (cliResult.exitCode != 0) println(cliResult.message)

    // The exit is queued through invokeLater on the application rather than called directly inside
    // start.
    application.invokeLater { application.exit(true, true, false) }
  }
}

internal fun printHelp(prefix: String, cliOptions: Options) {
  val formatter = HelpFormatter()
  formatter.printHelp(prefix, cliOptions)
}

fun printHelpAndExitWithError(cliPrefix: String, cliOptions: Options): CliResult {
  printHelp(cliPrefix, cliOptions)
  // Code 3 marks parse failures, apart from the code 1 this file uses for wrong help requests.
  return CliResult(3, CodeWithMeUnattendedHostBundle.message("cmd.message.failed.to.parse"))
}
