// Stand-in for the IDE host: the client's logger model, holding the messages the backend sent it
package com.jetbrains.ide.model.loggers

import com.jetbrains.rd.util.reactive.ViewableList

class RdLogMessage(val message: String, val throwableText: String?)

class LoggerModel {
  val messages = ViewableList<RdLogMessage>()
}
