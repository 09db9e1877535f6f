package com.jetbrains.rdserver.unattendedHost

import org.apache.commons.cli.Option
import org.apache.commons.cli.Options

private const val sshDefaultPort = 22

private const val sshLinkHostOption = "ssh-link-host"
private const val sshLinkUserOption = "ssh-link-user"
private const val sshLinkPortOption = "ssh-link-port"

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
