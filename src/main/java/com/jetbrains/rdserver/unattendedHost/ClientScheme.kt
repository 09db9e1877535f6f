package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.editor.colors.impl.EditorColorsSchemeImpl

// A temporary editor color scheme built from the client's one: it lives only while the controller is connected and is never saved
internal class ClientScheme : EditorColorsSchemeImpl("") {
  override val isPersistent: Boolean get() = false
}
