// Stand-in for the IDE host: a file of the local file system
package com.intellij.openapi.vfs

import java.nio.file.Path

class VirtualFile(val path: String) {
  val name: String get() = Path.of(path).fileName?.toString() ?: path
  /**
   * Equal by path here; IntelliJ's VirtualFile compares by identity.
   */
  override fun equals(other: Any?) = other is VirtualFile && other.path == path
  override fun hashCode() = path.hashCode()
  override fun toString() = path
}
