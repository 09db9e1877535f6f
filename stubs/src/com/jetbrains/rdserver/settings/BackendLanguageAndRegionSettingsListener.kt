// Stand-in for the IDE host: sends the host's language and region to a client
package com.jetbrains.rdserver.settings

import com.jetbrains.rd.ide.model.SettingsModel
import java.util.Locale

class BackendLanguageAndRegionSettingsListener {
  object Utils {
    fun sendInitialLanguageAndRegion(model: SettingsModel) = model.languageAndRegion.set(Locale.getDefault().toLanguageTag())
  }
}
