// Stand-in for the IDE host: the platform's common UI strings (messages/CommonBundle.properties)
package com.intellij

object CommonBundle {
  private val bundle = DynamicBundle(CommonBundle::class.java, "messages.CommonBundle")

  @JvmStatic fun message(key: String, vararg params: Any): String = bundle.getMessage(key, *params)
}
