/*
 * Handles the two remote-mode command-line options, listenOn and port. It describes them for
 * Apache Commons CLI, strips them from an argument list, and reads them to start unattended mode.
 * splitRemoteDevArguments is the one parser: stripRemoteDevArguments keeps its leftover arguments,
 * while start keeps its values and hands the address and port to the unattended-mode manager,
 * which returns the connection details.
 */
package com.jetbrains.rdserver.unattendedHost

import com.jetbrains.rdserver.startup.RdServerPort
import com.jetbrains.rdserver.unattendedHost.connection.DirectConnectionDetails
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options
import java.net.InetAddress

object UnattendedStarterUtil {
  private const val listenOnOption = "listenOn"
  private const val portOption = "port"

  fun buildCommonRemoteModeCliOptions(): Options {
    val options = Options()
    options.addOption(Option.builder()
                        .longOpt(listenOnOption)
                        .desc("Address to listen on for client connections. Default: loopback")
                        .hasArg()
                        .argName("ADDRESS")
                        .build())
    options.addOption(Option.builder()
                        .longOpt(portOption)
                        .desc("Port to listen on for client connections. Default: the first available one")
                        .hasArg()
                        .argName("PORT")
                        .build())
    return options
  }

  // Splits the remote-dev options (`--name value` or `--name=value`) from the rest of the arguments
  private fun splitRemoteDevArguments(args: List<String>): Pair<Map<String, String>, List<String>> {
    val values = HashMap<String, String>()
    val rest = ArrayList<String>()
    val iterator = args.iterator()
    while (iterator.hasNext()) {
      val arg = iterator.next()
      // A name matches only as exactly --port or as --port=…, so a longer word such as --portX
      // stays in the rest. For example, ["--port", "5990", "foo"] gives {port=5990} and [foo].
      val name = listOf(listenOnOption, portOption).firstOrNull { arg == "--$it" || arg.startsWith("--$it=") }
      when {
        name == null -> rest.add(arg)
        arg.contains('=') -> values[name] = arg.substringAfter('=')
        // The next argument is taken as the value even if it starts with --. A bare option at the
        // very end has no value and lands in neither result. When a name repeats, the last value
        // wins.
        iterator.hasNext() -> values[name] = iterator.next()
      }
    }
    return values to rest
  }

  fun stripRemoteDevArguments(args: List<String>): List<String> = splitRemoteDevArguments(args).second

  fun premain() {
    // The JVM reads java.awt.headless when AWT first initializes, so this must run before any AWT
    // use to take effect.
    System.setProperty("java.awt.headless", "true")
  }

  suspend fun start(defaultPort: RdServerPort, args: List<String>): DirectConnectionDetails {
    val values = splitRemoteDevArguments(args).first
    // Without --listenOn the address is null. getByName also resolves host names, and it throws
    // UnknownHostException when it cannot.
    val address = values[listenOnOption]?.let { InetAddress.getByName(it) }
    // A non-numeric port makes toInt throw NumberFormatException. Without --port, the caller's
    // default is used.
    val port = values[portOption]?.let { RdServerPort.Specific(it.toInt()) } ?: defaultPort
    return UnattendedModeManagerImpl.getInstance().initUnattendedMode(address, port)
  }
}
