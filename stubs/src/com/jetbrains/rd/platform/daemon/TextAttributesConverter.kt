// Stand-in for the IDE host: protocol text attributes converter
package com.jetbrains.rd.platform.daemon

import com.intellij.openapi.editor.markup.TextAttributes
import com.jetbrains.codeWithMe.model.RdTextAttributes
import com.jetbrains.rd.platform.colors.toColor

fun RdTextAttributes.toTextAttributes(): TextAttributes = TextAttributes(foreground?.toColor(), background?.toColor(), fontType)
