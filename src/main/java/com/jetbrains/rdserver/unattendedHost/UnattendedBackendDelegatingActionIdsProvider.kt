/*
 * Decides which backend action ids a session may delegate and what file or run access each one
 * needs. Every check first rejects sessions that are not controllers: they get false, empty sets
 * or null. isWhiteListed accepts an id through the base provider, through the internal-only table
 * when the application is internal, or through a registry-backed flag. getActionIds,
 * getDuplicatedActionIds and getAccessRequirements all read the same companion tables, which are
 * built once and shared by every instance. Blacklisting is turned off in both of its forms.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.actions.AccessRequirements.Companion.of
import com.jetbrains.rd.actions.AccessRequirements.Listed
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rdserver.actions.BackendDelegatingActionIdsProvider

internal class UnattendedBackendDelegatingActionIdsProvider : BackendDelegatingActionIdsProvider {
  override fun isWhiteListed(actionId: String, session: ClientAppSession): Boolean {
    // Non-controller sessions are rejected before any table or the base provider is consulted.
    if (!session.isController) return false
    // The id is refused only when all three checks fail. For example, "ShowDemoLuxWindow" in a
    // non-internal application fails the internal check and has no flag entry, so it is refused
    // unless the base provider accepts it. The same id in an internal application passes. A
    // missing flag entry gives null, and `!= true` treats that null like false.
    if (!super.isWhiteListed(actionId, session) &&
        (!ApplicationManager.getApplication().isInternal || !INTERNAL_ACTION_IDS.containsKey(actionId)) &&
        ACTION_IDS_UNDER_FLAG[actionId]?.invoke() != true) {
      return false
    }
    return true
  }

  /**
   * This never blacklists an action by id, for any session.
   */
  override fun isBlackListed(actionId: String, session: ClientAppSession): Boolean = false

  /**
   * This never blacklists an action by shortcut either.
   */
  override fun isBlackListed(actionId: String, shortcut: Shortcut, session: ClientAppSession): Boolean = false

  /**
   * Only keys from ACTION_IDS are offered here; internal and flag-controlled ids are not included.
   */
  override fun getActionIds(session: ClientAppSession): Set<String> = if (session.isController) ACTION_IDS.keys else emptySet()

  override fun getDuplicatedActionIds(session: ClientAppSession): Collection<String> {
    return if (session.isController) DUPLICATED_ACTION_IDS.keys else emptySet()
  }

  /**
   * Looks in ACTION_IDS first, so an id present in both tables takes its main entry. Ids found
   * only in INTERNAL_ACTION_IDS or ACTION_IDS_UNDER_FLAG give null.
   */
  override fun getAccessRequirements(actionId: String, session: ClientAppSession): AccessRequirements? {
    if (!session.isController) return null;
    return (ACTION_IDS[actionId] ?: DUPLICATED_ACTION_IDS[actionId])
  }

  companion object {
    /**
     * Shared requirement values that the table entries below reuse instead of building their own.
     */
    private val WRITE_ACCESS = of(FileAccessLevel.FullAccess)
    private val READ_ACCESS = of(FileAccessLevel.Readonly)
    private val RUN_ACCESS = of(RunAccessLevel.FullAccess)

    /**
     * Main table that maps each action id to the file or run access needed to invoke it.
     */
    private val ACTION_IDS: Map<String, Listed> = mapOf(
      "NotificationTestAction" to WRITE_ACCESS,
      "Refactorings.QuickListPopupAction" to READ_ACCESS,
      "ChangeSignature" to WRITE_ACCESS,
      "ExtractSuperclass" to WRITE_ACCESS,
      "ExtractInterface" to WRITE_ACCESS,
      "MembersPullUp" to WRITE_ACCESS,
      "MemberPushDown" to WRITE_ACCESS,
      "ExtractMethod" to WRITE_ACCESS,
      "IntroduceField" to WRITE_ACCESS,
      "IntroduceParameter" to WRITE_ACCESS,
      "Move" to WRITE_ACCESS,
      "CopyElement" to READ_ACCESS,
      "ChangeTypeSignature" to WRITE_ACCESS,
      "MakeStatic" to WRITE_ACCESS,
      "ConvertToInstanceMethod" to WRITE_ACCESS,
      "MethodDuplicates" to WRITE_ACCESS,
      "RenameFile" to WRITE_ACCESS,
      "TurnRefsToSuper" to WRITE_ACCESS,
      "InheritanceToDelegation" to WRITE_ACCESS,
      "RemoveMiddleman" to WRITE_ACCESS,
      "WrapReturnValue" to WRITE_ACCESS,
      "EncapsulateFields" to WRITE_ACCESS,
      "ReplaceTempWithQuery" to WRITE_ACCESS,
      "ReplaceConstructorWithFactory" to WRITE_ACCESS,
      "ReplaceConstructorWithBuilder" to WRITE_ACCESS,
      "Generify" to WRITE_ACCESS,
      "Migrate" to WRITE_ACCESS,
      "DelegateMethods" to WRITE_ACCESS,
      "ImplementMethods" to WRITE_ACCESS,
      "OverrideMethods" to WRITE_ACCESS,
      "Generate" to WRITE_ACCESS,
      "SurroundWith" to WRITE_ACCESS,
      "SurroundWithLiveTemplate" to WRITE_ACCESS,
      "InsertLiveTemplate" to WRITE_ACCESS,
      "ParameterInfo" to READ_ACCESS,
      "Back" to READ_ACCESS,
      "Forward" to READ_ACCESS,
      "ShowPackageDepsGroup" to READ_ACCESS,
      "ShowPackageDeps" to READ_ACCESS,
      "ShowBackwardPackageDeps" to READ_ACCESS,
      "ShowDependenciesOnTarget" to READ_ACCESS,
      "ShowModulesDependencies" to READ_ACCESS,
      "ShowPackageCycles" to READ_ACCESS,
      "LocalHistory.ShowHistory" to WRITE_ACCESS,
      "LocalHistory.ShowSelectionHistory" to WRITE_ACCESS,
      "LocalHistory.PutLabel" to WRITE_ACCESS,
      "Compare.Selected" to READ_ACCESS,
      "Git.Configure.Remotes" to WRITE_ACCESS,
      "Show.Current.Revision" to READ_ACCESS,
      "Vcs.ShowHistoryForBlock" to READ_ACCESS,
      "Vcs.ShowTabbedFileHistory" to READ_ACCESS,
      "ShowProjectStructureSettings" to WRITE_ACCESS,
      "Coverage" to RUN_ACCESS,
      "CreateRunConfiguration" to WRITE_ACCESS,
      "RunCoverage" to RUN_ACCESS,
      "RunToolbarEditConfigurationAction" to WRITE_ACCESS,
      "editRunConfigurations" to WRITE_ACCESS,
      "Debugger.ShowReferring" to RUN_ACCESS,
      "MemoryView.ShowInstancesFromDebuggerTree" to RUN_ACCESS,
      "PhpListenDebugAction" to RUN_ACCESS,
      "ViewBreakpoints" to READ_ACCESS,
      "ToggleLineBreakpoint" to WRITE_ACCESS,
      "XDebugger.AttachToProcess" to RUN_ACCESS,
      "StructuralSearchPlugin.StructuralReplaceAction" to WRITE_ACCESS,
      "StructuralSearchPlugin.StructuralSearchAction" to READ_ACCESS,
      "StructuralSearchActions" to READ_ACCESS,
    )

    /**
     * Separate table reported through getDuplicatedActionIds; every entry needs full file access.
     */
    private val DUPLICATED_ACTION_IDS: Map<String, Listed> = mapOf(
      "CaptureCPUUsageData" to WRITE_ACCESS,
      "CaptureMemorySnapShot" to WRITE_ACCESS,
      "EditCustomProperties" to WRITE_ACCESS,
      "EditCustomVmOptions" to WRITE_ACCESS,
      "LogDebugConfigure" to WRITE_ACCESS,
      "ShowRegistry" to WRITE_ACCESS,
      "ToggleUiInspectorHierarchyTrace" to WRITE_ACCESS,
      "ShowExperiments" to WRITE_ACCESS,
      "SimulateFreeze" to WRITE_ACCESS,
      "UIFreeze" to WRITE_ACCESS,
      "PooledFreeze" to WRITE_ACCESS,
      "DropAnError" to WRITE_ACCESS,
      "DropAnErrorWithAttachments" to WRITE_ACCESS,
      "DropPluginError" to WRITE_ACCESS,
      "DropAnOutOfMemoryError" to WRITE_ACCESS,
      "DumbMode" to WRITE_ACCESS,
      "Performance.ActivityMonitor" to WRITE_ACCESS,
      "Performance.DumpThreads" to WRITE_ACCESS,
      "performancePlugin.ShowMemoryDialogAction" to WRITE_ACCESS,
      "TestCoroutineProgress" to WRITE_ACCESS,
      "ChooseRuntime" to WRITE_ACCESS,
    )

    /**
     * Consulted by isWhiteListed only when the application runs in internal mode.
     */
    private val INTERNAL_ACTION_IDS: Map<String, Listed> = mapOf(
      "ShowDemoLuxWindow" to WRITE_ACCESS,
      "ShowRegisteredRemoteApis" to WRITE_ACCESS,
    )

    /**
     * The lambdas run on every isWhiteListed call, so a registry change applies without rebuilding
     * the map. These three ids pass this check only while "find.in.files.split.actions" is off.
     */
    private val ACTION_IDS_UNDER_FLAG: Map<String, () -> Boolean> = mapOf(
      "FindInPath" to { !Registry.`is`("find.in.files.split.actions") },
      "ReplaceInPath" to { !Registry.`is`("find.in.files.split.actions") },
      "FindSelectionInPath" to { !Registry.`is`("find.in.files.split.actions") },
    )
  }
}
