// Stand-in for the IDE host: activities run when a project opens (EP com.intellij.initProjectActivity)
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface InitProjectActivity {
  suspend fun run(project: Project)
}
