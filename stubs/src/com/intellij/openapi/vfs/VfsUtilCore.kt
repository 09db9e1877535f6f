// Stand-in for the IDE host: virtual file path helpers
package com.intellij.openapi.vfs

import java.nio.file.Path

object VfsUtilCore {
  fun pathEqualsTo(file: VirtualFile, path: String): Boolean = Path.of(file.path).normalize() == Path.of(path).normalize()
}
