// Stand-in for the IDE host: property form of the project's protocol id
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project

val Project.rdProjectId: ProjectId get() = getOrCreateRdProjectId()
