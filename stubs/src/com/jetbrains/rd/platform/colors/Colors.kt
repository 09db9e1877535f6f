// Stand-in for the IDE host: protocol color converters
package com.jetbrains.rd.platform.colors

import com.intellij.openapi.editor.colors.ColorKey
import com.jetbrains.codeWithMe.model.RdColor
import com.jetbrains.codeWithMe.model.RdColorKey
import java.awt.Color

fun RdColor.toColor(): Color = Color(rgba, true)
fun RdColorKey.toKey(): ColorKey = ColorKey.find(name)
