package com.jetbrains.rdserver.unattendedHost

import org.apache.commons.cli.Option
import org.apache.commons.cli.Options

internal fun buildStatusStarterCliOptions(): Options {
  val options = Options()
  options.addOption(
    Option.builder("w").longOpt("writeJson")
      .desc("Additionally write status json to file system")
      .hasArg().argName("/path/to/file").build()
  )
  options.addOption(Option.builder("h").longOpt("help")
                      .desc("Show help")
                      .hasArg(false).argName("HELP").build())
  return options
}
