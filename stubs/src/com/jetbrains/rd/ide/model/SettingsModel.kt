// Stand-in for the IDE host: the settings model of a client protocol (language and region sent to the client)
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.OptProperty

class SettingsModel {
  val languageAndRegion = OptProperty<String>()
}

val IProtocol.settingsModel: SettingsModel get() = getOrCreateExtension(SettingsModel::class.java) { SettingsModel() }
