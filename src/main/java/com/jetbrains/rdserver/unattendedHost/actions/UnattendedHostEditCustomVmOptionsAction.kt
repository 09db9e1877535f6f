/*
 * Opens the VM options file found in the distribution's bin directory for editing. A nested
 * writing-access extension allows edits only to that file, and only from the controller session.
 */
package com.jetbrains.rdserver.unattendedHost.actions

import com.intellij.diagnostic.VMOptions
import com.intellij.ide.actions.EditCustomSettingsAction
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.client.currentSession
import com.intellij.openapi.fileEditor.impl.NonProjectFileWritingAccessExtension
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import org.jetbrains.annotations.ApiStatus
import java.nio.file.Path

@ApiStatus.Obsolete
class UnattendedHostEditCustomVmOptionsAction: EditCustomSettingsAction() {
  private object VmPathHolder {
    /**
     * The path is looked up once on first access and shared by the action and the access
     * extension, and it may be null.
     */
    val vmOptionsPath by lazy { PathManager.findBinFile(VMOptions.getFileName()) }
  }

  override fun file(): Path? = VmPathHolder.vmOptionsPath

  /**
   * No template is provided, because the action only opens a file that already exists; calling
   * this throws IllegalStateException.
   */
  override fun template(): String = error("This action is meant to open already existing file ${VmPathHolder.vmOptionsPath}")

  private class AccessExtension : NonProjectFileWritingAccessExtension {
    override fun isWritable(file: VirtualFile): Boolean {
      // Non-controller sessions are refused before any path comparison.
      val isOwner = application.currentSession.isController
      if (!isOwner) return false
      // With no resolved VM options path, no file is writable through this extension.
      return VmPathHolder.vmOptionsPath?.let {
        VfsUtilCore.pathEqualsTo(file, it.toString())
      } ?: false
    }
  }
}
