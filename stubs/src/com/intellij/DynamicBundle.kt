// Stand-in for the IDE host: message bundles read from properties resources
package com.intellij

import java.text.MessageFormat
import java.util.Locale
import java.util.ResourceBundle

open class DynamicBundle(private val owner: Class<*>, private val bundleName: String) {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(bundleName, Locale.ROOT, owner.classLoader) }

  fun getMessage(key: String, vararg params: Any): String {
    val pattern = bundle.getString(key)
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }
}
