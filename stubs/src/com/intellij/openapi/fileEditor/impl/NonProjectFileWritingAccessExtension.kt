// Stand-in for the IDE host: the extension point allowing edits of files outside the project
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.VirtualFile

interface NonProjectFileWritingAccessExtension {
  fun isWritable(file: VirtualFile): Boolean = false

  companion object {
    val EP_NAME = ExtensionPointName<NonProjectFileWritingAccessExtension>("com.intellij.nonProjectFileWritingAccessExtension")
  }
}
