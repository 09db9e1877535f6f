// Stand-in for the IDE host: the licensing facade, holding only what the client sent (it grants nothing)
package com.intellij.ui

import com.google.gson.JsonObject
import com.google.gson.JsonParser

class LicensingFacade(val data: JsonObject) {
  val licensedTo: String? get() = data.get("licensedTo")?.takeIf { it.isJsonPrimitive }?.asString

  companion object {
    @Volatile private var instance: LicensingFacade? = null
    @JvmStatic fun getInstance(): LicensingFacade? = instance
    @JvmStatic fun setInstance(facade: LicensingFacade?) { instance = facade }
    @JvmStatic fun fromJson(json: String): LicensingFacade = LicensingFacade(JsonParser.parseString(json).asJsonObject)
  }
}
