// Stand-in for the IDE host: text attributes of an editor scheme entry
package com.intellij.openapi.editor.markup

import java.awt.Color

data class TextAttributes(val foregroundColor: Color?, val backgroundColor: Color?, val fontType: Int)
