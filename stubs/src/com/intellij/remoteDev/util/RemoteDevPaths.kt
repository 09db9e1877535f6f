// Stand-in for the IDE host: remote-dev distribution dirs, kept under the host's system dir
package com.intellij.remoteDev.util

import com.intellij.openapi.application.PathManager
import java.nio.file.Path

object RemoteDevPaths {
  fun getLocalDistDir(): Path = PathManager.getSystemDir().resolve("RemoteDev/dist")
  fun getUserProvidedDistDir(): Path = PathManager.getSystemDir().resolve("RemoteDev/userProvidedDist")
}
