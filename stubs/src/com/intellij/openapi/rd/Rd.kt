// Stand-in for the IDE host: bridges between rd lifetimes and disposables
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime

fun Lifetime.createNestedDisposable(debugName: String = "lifetimeToDisposable"): Disposable =
  Disposer.newDisposable(Disposable {}, debugName).also { d -> onTermination { Disposer.dispose(d) } }
