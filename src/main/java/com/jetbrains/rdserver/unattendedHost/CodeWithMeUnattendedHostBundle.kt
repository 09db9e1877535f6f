/*
 * Returns localized strings by key from the messages.CodeWithMeUnattendedHostBundle resource
 * bundle, formatted with the given parameters.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.DynamicBundle

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE: String = "messages.CodeWithMeUnattendedHostBundle"

@ApiStatus.Internal
object CodeWithMeUnattendedHostBundle {
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String {
    // The instance property is declared below, but it is set when the object is initialized,
    // before any call can get here.
    return instance.getMessage(key, *params)
  }

  private val instance: DynamicBundle = DynamicBundle(CodeWithMeUnattendedHostBundle::class.java, BUNDLE)
}
