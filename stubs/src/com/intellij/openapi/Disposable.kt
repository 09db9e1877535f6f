// Stand-in for the IDE host: disposables
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
