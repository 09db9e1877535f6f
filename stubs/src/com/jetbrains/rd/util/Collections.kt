// Stand-in for the IDE host: rd collection helpers
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime

fun <T> MutableList<T>.addUnique(lifetime: Lifetime, value: T) {
  if (!lifetime.isAlive || contains(value)) return
  add(value)
  lifetime.onTermination { remove(value) }
}
