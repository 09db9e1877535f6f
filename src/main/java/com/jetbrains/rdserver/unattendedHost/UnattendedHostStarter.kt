/*
 * Starts the remote development host from the command line: it parses options with Apache Commons
 * CLI, shows help and exits when no project is given, then starts the host, opens the project and
 * prints connection links. The option set is built once by buildNoLobbyStarterCliOptions and kept
 * in the companion, where both parsing and help use it. printLinks gathers a direct join link, an
 * HTTP link and a Gateway ssh link. Each part it cannot build adds a message to one shared error
 * list, and prettyPrintLinks prints those messages above the links.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rdserver.connection.HttpLinkManager
import com.jetbrains.rdserver.startup.RdServerPort
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException
import java.net.URLEncoder
import java.nio.file.Path
import kotlin.system.exitProcess

/**
 * Used in the help text and as the port whenever --ssh-link-port is not given.
 */
private const val sshDefaultPort = 22

private const val sshLinkHostOption = "ssh-link-host"
private const val sshLinkUserOption = "ssh-link-user"
private const val sshLinkPortOption = "ssh-link-port"

/**
 * Adds ssh link options, help and a test-only welcome-screen flag to the shared remote-mode
 * options; each ssh option takes exactly one argument.
 */
internal fun buildNoLobbyStarterCliOptions(): Options {
  val options = UnattendedStarterUtil.buildCommonRemoteModeCliOptions()
  options.addOption(Option.builder()
                      .longOpt(sshLinkHostOption)
                      .desc("Ssh host address to generate join link")
                      .hasArg()
                      .argName("SSH_HOST_ADDRESS")
                      .build())
  options.addOption(Option.builder()
                      .longOpt(sshLinkUserOption)
                      .desc("Ssh username to generate join link")
                      .hasArg()
                      .argName("SSH_USERNAME")
                      .build())
  options.addOption(Option.builder()
                      .longOpt(sshLinkPortOption)
                      .desc("Ssh port to to generate join link. Default: $sshDefaultPort")
                      .hasArg()
                      .argName("SSH_PORT")
                      .build())
  options.addOption(Option.builder("h").longOpt("help")
                      .desc("Show help")
                      .hasArg(false).argName("HELP").build())
  options.addOption(Option.builder()
                      .longOpt("showWelcomeScreen")
                      .desc("Shows welcome screen instead of opening a project (test only)")
                      .hasArg(false)
                      .build())

  return options
}

/**
 * The link help block and the error messages appear only when linkErrors is non-empty. The join
 * line is always printed, even for an empty string, while the HTTP and Gateway lines are skipped
 * when null.
 */
internal fun prettyPrintLinks(tcpLink: String, httpLink: String?, gatewayLink: String?, linkErrors: MutableList<String>) {
  if (linkErrors.isNotEmpty()) {
    println()

    println("> Link help:")
    println("> bin/remote-dev-server.sh run <path/to/proj> " +
            "--ssh-link-host <host> --ssh-link-user <user> --ssh-link-port <port>\n")
    linkErrors.forEach {
      println(it)
    }

    println()
  }

  println("\n*********************************************************\n")
  println("Join link: $tcpLink\n")
  if (httpLink != null) {
    println("Http link: $httpLink\n")
  }
  if (gatewayLink != null) {
    println("Gateway link: $gatewayLink")
  }
  println("\n*********************************************************\n")
}

open class UnattendedHostStarter : ModernApplicationStarter() {
  companion object {
    private val logger = Logger.getInstance(UnattendedHostStarter::class.java)
    val cliOptions: Options = buildNoLobbyStarterCliOptions()
    const val canonicalCommandName: String = "remoteDevHost"
    const val cliPrefix: String = "bin/remote-dev-server.sh run <path/to/proj>"
  }

  protected open val legacyCommandName: String?
    get() = null

  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
  }

  /**
   * The first argument is dropped before parsing, so options and the project path come from the
   * second element on. A parse failure prints its message and yields null, which leads to the help
   * branch below.
   */
  override suspend fun start(args: List<String>) {
    val cliResult = try {
      DefaultParser().parse(cliOptions, args.drop(1).toTypedArray())
    }
    catch (e: ParseException) {
      println(e.message)
      null
    }
    val showWelcomeScreen = cliResult?.hasOption("showWelcomeScreen") == true
    // Exits with help when parsing failed, when --help is given, or when no positional path is
    // given; with --showWelcomeScreen a missing path is accepted.
    if (cliResult == null || cliResult.hasOption("help") || (!showWelcomeScreen && cliResult.args.isEmpty())) {
      val result = printHelpAndExitWithError(cliPrefix, cliOptions)
      println(result.message)
      exitProcess(result.exitCode)
    }
    legacyCommandName?.let { logger.warn("Command $it is deprecated. Use $canonicalCommandName instead") }

    // The host is started with the same trimmed arguments before any project is opened.
    UnattendedStarterUtil.start(RdServerPort.FirstAvailable.Default, args.drop(1))
    // Only the first positional argument is used, made absolute and normalized: "a/../b" run from
    // /w becomes "/w/b".
    val projectPath = cliResult.args.firstOrNull()?.let { Path.of(it).toAbsolutePath().normalize().toString() }
    if (!showWelcomeScreen && projectPath != null) {
      UnattendedModeManagerImpl.getInstance().openProject(projectPath)
    }
    CustomInstallPathHelper.checkPath()
    printLinks(cliResult, projectPath)
  }

  private fun printLinks(cliResult: CommandLine, projectPath: String?) {
    val linkErrors = mutableListOf<String>()
    val tcpLink = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()
    // A missing direct link is reported here and later printed as an empty string.
    if (tcpLink == null) linkErrors.add("Failed to build the join link: the host is not listening for connections")
    val httpLink = HttpLinkManager.getInstance().getLinks()?.second

    // An explicit option value wins; otherwise the default supplier runs, and any throwable it
    // raises becomes an error naming the option, with null as the result.
    fun sshPart(option: String, name: String, default: () -> String): String? =
      cliResult.getOptionValue(option) ?: try {
        default()
      }
      catch (t: Throwable) {
        linkErrors.add("Failed to get the ssh $name for the gateway link (${t.message}): specify --$option")
        null
      }
    val sshHost = sshPart(sshLinkHostOption, "host address") { getSshHostAddress() }
    val sshUser = sshPart(sshLinkUserOption, "user name") { getUserName() }
    // An absent option falls back to "22"; a non-numeric value such as "abc" gives null and an
    // error.
    val sshPort = (cliResult.getOptionValue(sshLinkPortOption) ?: sshDefaultPort.toString()).toIntOrNull()
    if (sshPort == null) linkErrors.add("Invalid ssh port for the gateway link: specify a number with --$sshLinkPortOption")
    // Built only when host, user and port are all known. The project path is URL-encoded as UTF-8,
    // so "/w/my proj" becomes "%2Fw%2Fmy+proj".
    val gatewayLink = if (sshHost == null || sshUser == null || sshPort == null) null
    else "jetbrains-gateway://connect#type=ssh&deploy=false&host=$sshHost&port=$sshPort&user=$sshUser" +
         (projectPath?.let { "&projectPath=" + URLEncoder.encode(it, Charsets.UTF_8) } ?: "")

    prettyPrintLinks(tcpLink.orEmpty(), httpLink, gatewayLink, linkErrors)
  }
}
