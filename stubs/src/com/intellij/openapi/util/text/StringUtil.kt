// Stand-in for the IDE host: string helpers
package com.intellij.openapi.util.text

object StringUtil {
  fun join(items: Collection<String>, separator: String): String = items.joinToString(separator)
}
