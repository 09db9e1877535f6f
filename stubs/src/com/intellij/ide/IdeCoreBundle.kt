// Stand-in for the IDE host: the core IDE message bundle
package com.intellij.ide

import com.intellij.DynamicBundle

object IdeCoreBundle {
  private val bundle = DynamicBundle(IdeCoreBundle::class.java, "messages.IdeCoreBundle")
  fun message(key: String, vararg params: Any): String = bundle.getMessage(key, *params)
}
