// Stand-in for the IDE host: coroutines on the EDT or in the background bound to a lifetime, and a project's lifetime
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectImpl
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun Lifetime.launchOnUi(block: suspend CoroutineScope.() -> Unit): Job = coroutineScope.launch(Dispatchers.EDT, block = block)

fun Lifetime.launchLongBackground(block: suspend CoroutineScope.() -> Unit): Job = coroutineScope.launch(Dispatchers.Default, block = block)

val Project.lifetime: Lifetime get() = (this as ProjectImpl).lifetime
