// Stand-in for the IDE host: IDE frames (a headless host has no focused window)
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

interface IdeFrame {
  val project: Project?
}
