// Stand-in for the IDE host: cache invalidation, deleting the cache directories under the system dir
package com.intellij.ide

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.io.File

/** Clears some caches; [description] is null for the plain cache invalidator, a checkbox text for the optional ones. */
class CachesInvalidator(val description: String?, private vararg val dirs: String) {
  fun invalidateCaches() = dirs.forEach { File(PathManager.getSystemPath(), it).deleteRecursively() }
}

object InvalidateCacheService {
  private val invalidators = listOf(CachesInvalidator(null, "caches", "index"),
                                    CachesInvalidator("Clear downloaded shared indexes", "shared-index"))

  fun invalidateCaches(filter: (CachesInvalidator) -> Boolean) {
    invalidators.filter(filter).forEach {
      Logger.getInstance(InvalidateCacheService::class.java).info("Invalidating caches: ${it.description ?: "caches and indexes"}")
      it.invalidateCaches()
    }
  }
}
