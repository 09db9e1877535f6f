package com.jetbrains.rdserver.unattendedHost.customization

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.jetbrains.rd.util.reactive.Property

/** Whether the frontend was started by this backend (and shares its config dir). */
@Service
class SplitModeCustomization {
  val frontendStartedFromBackend = Property(false)

  val isFrontendStartedFromBackend: Boolean get() = frontendStartedFromBackend.value

  companion object {
    fun getInstance(): SplitModeCustomization = service()
  }
}
