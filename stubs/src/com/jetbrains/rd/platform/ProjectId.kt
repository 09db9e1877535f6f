// Stand-in for the IDE host: the protocol id of a project, kept in the project's user data
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.util.concurrent.atomic.AtomicInteger

data class ProjectId(val value: String)

private val PROJECT_ID = Key.create<ProjectId>("rd.projectId")
private val counter = AtomicInteger()

@Synchronized
fun Project.getOrCreateRdProjectId(): ProjectId =
  getUserData(PROJECT_ID) ?: ProjectId("$name-${counter.incrementAndGet()}").also { putUserData(PROJECT_ID, it) }

fun Project.getRdProjectId(): ProjectId = getOrCreateRdProjectId()
