/*
 * Wraps a UI theme as a look-and-feel entry whose editor scheme id is the supplied color scheme's
 * name, or null when no scheme is given.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.ui.UITheme
import com.intellij.ide.ui.laf.UIThemeLookAndFeelInfoImpl
import com.intellij.openapi.editor.colors.EditorColorsScheme

@Suppress("DEPRECATION")
class ClientThemeLookAndFeelInfo internal constructor(uiTheme: UITheme, private val scheme: EditorColorsScheme?) : UIThemeLookAndFeelInfoImpl(uiTheme) {
  override fun getEditorSchemeId(): String? = scheme?.name
}
