// Stand-in for the IDE host: the rd platform's message bundle (messages/PlatformSplitBundle.properties)
package com.jetbrains.rd.platform.codeWithMe

import java.text.MessageFormat
import java.util.ResourceBundle

object PlatformSplitBundle {
  private val bundle by lazy { ResourceBundle.getBundle("messages.PlatformSplitBundle") }

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
