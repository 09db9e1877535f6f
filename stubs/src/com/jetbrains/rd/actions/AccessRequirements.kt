// Stand-in for the IDE host: what a client must be allowed to run an action
package com.jetbrains.rd.actions

import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel

sealed class AccessRequirements {
  data class Listed(val fileAccess: FileAccessLevel?, val runAccess: RunAccessLevel?) : AccessRequirements()

  companion object {
    fun of(level: FileAccessLevel): Listed = Listed(level, null)
    fun of(level: RunAccessLevel): Listed = Listed(null, level)
  }
}
