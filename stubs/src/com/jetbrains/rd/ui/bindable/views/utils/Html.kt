// Stand-in for the IDE host: html wrapping of label texts
package com.jetbrains.rd.ui.bindable.views.utils

fun String.wrapToHtmlWrap(): String = if (startsWith("<html>")) this else "<html>$this</html>"
