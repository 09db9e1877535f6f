/*
 * On hosts other than Windows, this makes sure the IDE home directory is reachable through a
 * symbolic link in a known distribution location. checkPath stops early if the home's parent
 * already is the dist directory or the user-provided links directory. Otherwise it scans the dist
 * directory and then the links directory for a link to the home. Only if neither has one does it
 * create a link in the links directory. Any exception is logged as a warning and never reaches the
 * caller.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import com.intellij.remoteDev.util.RemoteDevPaths

import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.stream.Collectors

import org.jetbrains.annotations.ApiStatus

object CustomInstallPathHelper {
  private val logger = Logger.getInstance(CustomInstallPathHelper::class.java)
  private const val DIST = "dist"

  fun checkPath() {
    try {
      // Windows hosts return here, so no link is ever checked or created there.
      if (SystemInfo.isWindows) return

      val ideInstallPath = Paths.get(PathManager.getHomePath(true))

      if (ideInstallPath.isDefaultInstallationPath()) {
        logger.info("IDE is installed in default dir")
        return
      }
      if (checkLinks(ideInstallPath, getIdeDistDir())) return

      val ideLinksDir = getIdeLinksDir()
      if (checkLinks(ideInstallPath, ideLinksDir)) return

      createLink(ideInstallPath, ideLinksDir)
    }
    catch (t: Throwable) {
      logger.warn("An error occurred while checking install path")
    }
  }

  private fun checkLinks(ideInstallPath: Path, dirToCheck: Path): Boolean {
    logger.info("Checking '$dirToCheck' for link to '$ideInstallPath'")
    if (Files.isDirectory(dirToCheck) && isLinkAlreadyCreated(ideInstallPath, dirToCheck)) {
      logger.info("Link to the IDE is already exists")
      return true
    }
    return false
  }

  private fun Path.isDefaultInstallationPath(): Boolean {
    val ideInstallDir = this.parent
    val defaultInstallPath = getIdeDistDir()
    // Requiring startsWith in both directions means the paths must match component by component,
    // so /opt/dist matches /opt/dist but /opt/dist/sub does not.
    val isDefaultDir = (ideInstallDir.startsWith(defaultInstallPath) && defaultInstallPath.startsWith(ideInstallDir))
    val ideLinksDir = getIdeLinksDir()
    val isLinksDir = (ideInstallDir.startsWith(ideLinksDir) && ideLinksDir.startsWith(ideInstallDir))
    return isDefaultDir || isLinksDir
  }

  private fun isLinkAlreadyCreated(ideInstallPath: Path, dirToCheck: Path): Boolean {
    // A depth of 1 limits the walk to the directory itself and its direct entries, and use closes
    // the stream.
    val links = Files.walk(dirToCheck, 1).use { walk -> walk
      .filter(Files::isSymbolicLink)
      .collect(Collectors.toList()) }
    for (link in links) {
      try {
        val realPath: Path = Files.readSymbolicLink(link)
        // The link target is compared as stored in the link, so a relative target does not match
        // the absolute home path.
        if (realPath == ideInstallPath) return true
      }
      catch (e: IOException) {
        logger.warn("An error occurred while reading link '$link'", e)
      }
    }
    return false
  }

  private fun createLink(ideInstallPath: Path, ideLinksDir: Path) {
    logger.info("Creating link to '$ideInstallPath' in directory '$ideLinksDir'")

    if (!Files.isDirectory(ideLinksDir)) {
      logger.info("Creating links directory '$ideLinksDir'")
      Files.createDirectories(ideLinksDir)
    }

    val linkName = getLinkName(ideInstallPath)
    val link = ideLinksDir.resolve(linkName)
    logger.info("Creating link: '$link' -> '$ideInstallPath'")
    // This throws if an entry with the same name already exists, and checkPath catches it.
    Files.createSymbolicLink(link, ideInstallPath)
  }

  private fun getLinkName(ideInstallPath: Path): String {
    val separator = FileSystems.getDefault().separator
    // For example, a home at /opt/ide gives the link name _opt_ide.
    return ideInstallPath.toAbsolutePath().toString().replace(separator, "_")
  }

  @ApiStatus.Internal
  fun getIdeDistDir(): Path {
    return RemoteDevPaths.getLocalDistDir()
  }

  private fun getIdeLinksDir(): Path {
    return RemoteDevPaths.getUserProvidedDistDir()
  }
}
