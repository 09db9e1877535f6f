/*
 * Builds the Port Forwarding tab of the backend control center: a table of forwarded ports with
 * add/remove actions plus Cancel and Save buttons. Each getControl call creates its own
 * PortForwardingTabState, seeds it with the controller session's user-visible ports and keeps it
 * in sync through a PerClientPortListener subscription. Rows added from the UI stay Pending until
 * save registers them with PerClientPortForwardingManager and persists them for the guessed
 * focused project. Cancel drops Pending rows and resets the rest, while reactive flags on the
 * state enable or disable the two buttons.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.ex.WindowManagerEx
import com.intellij.util.application
import com.jetbrains.ide.model.uiautomation.BeAlignment
import com.jetbrains.ide.model.uiautomation.BeBackendIdeAction
import com.jetbrains.ide.model.uiautomation.BeCommonBehavior
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeUnitSize
import com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortAttributes
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortPickingStrategy
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.ui.bedsl.predefinedBehaviorButton
import com.jetbrains.rd.ui.bedsl.dsl.BeTableAction
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.init
import com.jetbrains.rd.ui.bedsl.dsl.singleSelectionTableWithToolbar
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.util.ColumnDefinition
import com.jetbrains.rd.ui.bedsl.util.TreeConfiguration
import com.jetbrains.rd.ui.bedsl.util.TreeSettings
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.actions.BackendActionsRegistrationHost
import com.jetbrains.rdserver.portForwarding.persist.PerProjectPortForwardingPersistentService
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.getControllerSession
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayControlCenterTabProvider
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData

import kotlinx.coroutines.Dispatchers

import org.jetbrains.annotations.ApiStatus

/**
 * Tab provider for the control center; holds no per-view state, so every control built by
 * getControl owns its own state and subscriptions bound to the passed lifetime.
 */
@ApiStatus.Internal
class PortForwardingGatewayTab : GatewayControlCenterTabProvider {
  companion object {
    private val LOG = Logger.getInstance(PortForwardingGatewayTab::class.java)
  }

  val id: String = "PortForwardingGatewayTab"

  override val title: String = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.title")

  /**
   * The tab is offered for every project only while port forwarding is globally enabled; the
   * project argument is not consulted.
   */
  override fun isAvailable(project: Project): Boolean {
    return GlobalPortForwardingManager.getInstance().isPortForwardingEnabled
  }

  /**
   * Everything created here (state, message bus connection, button bindings) is tied to lifetime,
   * so ending it tears down the whole view.
   */
  override fun getControl(lifetime: Lifetime, project: Project): BeControl {
    // created for each call
    val errorsLifetime = SequentialLifetimes(lifetime)

    // ports which are already forwarded are shown in the table from the start
    val initialForwardPorts = getInitialPorts(lifetime)

    // Rows for already forwarded ports are added before any subscription, so the advise below sees
    // them as the initial list content.
    val state = PortForwardingTabState().apply {
      addForwardedPorts(initialForwardPorts)
    }

    // Later port additions or removals made outside the tab reach the same state object through
    // this listener.
    subscribeOnPortChanges(lifetime, state)
    state.allForwardedPorts.advise(lifetime) {
      // Advancing the sequential lifetime ends the fold subscription from the previous change, so
      // only one error aggregation is live at a time.
      val updatedErrorLifetime = errorsLifetime.next()

      state.hasPorts.set(state.allForwardedPorts.isNotEmpty())
      // A row counts as unsaved while its status is Pending, i.e. it has been added in the UI but
      // not yet forwarded.
      state.hasUnsavedChanges.set(state.allForwardedPorts.any { it.statusProperty.status.value is PortForwardingStatus.Pending })
      with(PortForwardingTabUtils) {
        // Folds every row's hasError flag with logical AND, starting from the current
        // unsaved-changes value. With two pending rows where one has an error, the result is true
        // && !false && !true = false, so Save stays disabled; with no pending rows the start value
        // is false and Save is disabled as well.
        state.allForwardedPorts
          .map { forwardedPortUiData ->
            forwardedPortUiData.hasError
          }
          .fold(lifetime, state.hasUnsavedChanges.valueOrNull ?: false) { noErrors, hasError -> noErrors && !(hasError ?: false) }
          .flowInto(updatedErrorLifetime, state.hasNoInputErrors)
      }
    }

    // The table fills the available height and the Cancel/Save row sits beneath it.
    return verticalGrid {
      row(BeSizingType.Fill) {
        createPortForwardingToolbar(lifetime, project, state)
      }
      row {
        createActionButtons(lifetime, state)
      }
    }.withMargin(10, 0, 10, 5)
  }

  /**
   * Builds the single-selection table bound to state.allForwardedPorts and state.selectedPort,
   * with an add dropdown and a remove button in its toolbar.
   */
  private fun createPortForwardingToolbar(lifetime: Lifetime, project: Project, state: PortForwardingTabState): BeControl {
    val staticColumns = initTableColumns()

    val treeSettings = TreeSettings(
      hideRoot = false,
      keyboardCopy = true,
      emptyText = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.empty")
    )

    val treeConfiguration = TreeConfiguration.columnDefinitions(
      columns = staticColumns,
      settings = treeSettings
    )
    // Extra columns contributed through an extension are passed to each row when it renders its
    // cells.
    val dynamicColumns = PortForwardingTabUtils.readColumnsFromExtension()

    val tableWithToolbar = singleSelectionTableWithToolbar(
      itemVal = state.selectedPort,
      items = state.allForwardedPorts,
      parent = lifetime,
      configuration = treeConfiguration
    ) { lt, portData, _ ->
      portData.asLineInTable(lt, dynamicColumns)
    }
    val addForwardingActionButtons = createAddForwardingActionButtons(lifetime, project, state)
    tableWithToolbar.init {
      addItem(addForwardingActionButtons)
      // Removal updates the table, then unregisters the port from the controller session's manager
      // and drops its persisted entry; a row that was never forwarded has no port value and is
      // only removed from the table.
      buttonWithAction(BeTableAction.REMOVE, actionCallback = {
        val removedFwd = state.removeForwardedPortAt(it)
        val removedPort = removedFwd?.forwardedPortProperty?.value
        if (removedPort != null) {
          PerClientPortForwardingManager.getInstance(getControllerSession(application)).removePort(removedPort)

          // Persistence is per project, so removal is applied to whichever project
          // tryGuessFocusedProject picks, not necessarily the project this tab was built for.
          val focusedProject = tryGuessFocusedProject()
          if (focusedProject != null) {
            PerProjectPortForwardingPersistentService.getInstance(focusedProject).deletePersistedPort(removedPort)
          }
        }
      })
    }
    return tableWithToolbar
  }

  /**
   * Wraps the direct and reverse add actions in a popup group and registers it as an anonymous
   * backend action, so the frontend shows a single dropdown button.
   */
  private fun createAddForwardingActionButtons(lifetime: Lifetime, project: Project, state: PortForwardingTabState): BeBackendIdeAction {
    /** Actions for adding a direct and a reverse forwarding, shown in the "dropdown button" */
    val actionDirectForward = DirectForwardAction(state, lifetime, SplitBackendBundle.message("backend.control.center.port.forwarding.tab.add.forwarding.direct.text"))
    val actionReverseForward = ReverseForwardAction(lifetime, state, SplitBackendBundle.message("backend.control.center.port.forwarding.tab.add.forwarding.reverse.text"))

    // Create a DefaultActionGroup
    val group = DefaultActionGroup(SplitBackendBundle.message("backend.control.center.port.forwarding.tab.add.action.group.name"), "", AllIcons.General.Add)
    group.templatePresentation.isPopupGroup = true

    // Add actions to the group
    group.addAll(actionDirectForward, actionReverseForward)

    // Get the action model for the Port Forwarding tab
    val session = ClientSessionsUtil
      .getCurrentSession(project)
      .appSession
    // If no registration host exists for the session, the model is null and the action is created
    // without one.
    val frontendActionModel = BackendActionsRegistrationHost.getInstance(session)?.createModel(group, isAnonymous = true)

    return BeBackendIdeAction(frontendActionModel)
  }

  /**
   * Cancel is enabled only while there are unsaved changes; Save follows hasNoInputErrors, which
   * the fold in getControl computes.
   */
  private fun createActionButtons(lifetime: Lifetime, state: PortForwardingTabState): BeGrid {
    val cancelButton = predefinedBehaviorButton(
      SplitBackendBundle.message("backend.control.center.port.forwarding.tab.cancel"),
      lifetime,
      BeCommonBehavior.DIALOG_CANCEL_BUTTON
    ) {
      cancel(state)
    }
      .apply {
        state.hasUnsavedChanges.flowInto(lifetime, enabled)
      }

    val applyButton = predefinedBehaviorButton(
      SplitBackendBundle.message("backend.control.center.port.forwarding.tab.save"),
      lifetime,
      BeCommonBehavior.DIALOG_ACCEPT_BUTTON
    ) {
      // save is a suspend function, so it runs in a coroutine on the EDT; ModalityState.any() lets
      // it run even while a modal dialog is open.
      lifetime.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
        save(state)
      }
    }.apply {
      state.hasNoInputErrors.flowInto(lifetime, enabled)
    }

    return horizontalGrid {
      column {
        cancelButton
      }
      column {
        applyButton
      }
    }
  }

  /**
   * Walks the table rows and forwards each newly added one; rows already backed by a forwarded
   * port are only inspected, not reconfigured.
   */
  private suspend fun save(state: PortForwardingTabState) {
    if (LOG.isDebugEnabled) {
      LOG.debug("Forwarding Port Tab. Start saving all ports from Ports tab in Backend Control Center")
    }

    val visiblePortsInTableInBeDsl = state.allForwardedPorts

    val perClientPortFwdMgr = PerClientPortForwardingManager.getInstance(getControllerSession(application))

    // The flag is raised for the whole loop; PortForwardingTabState may use it to tell changes
    // made by save apart from outside changes.
    state.isSaving = true

    // Iterates over a copied array because a failed forwarding removes its row from the live list
    // in the middle of the loop.
    for (forwardPortData in visiblePortsInTableInBeDsl.toTypedArray()) {
      val hostLoopbackPort = forwardPortData.getPortToForwardOrNull()

      if (LOG.isDebugEnabled) {
        LOG.debug("Forwarding Port Tab. Processing port: $hostLoopbackPort, kind: ${forwardPortData.name}")
      }
      if (hostLoopbackPort != null) {
        // A row with no forwardedPort value exists only in the UI and must be forwarded now;
        // changing an existing forwarding means removing it and adding it again.
        if (forwardPortData.forwardedPortProperty.value == null) {
          // this is New Port
          // New port means that user forwards port manually from UI, means that this forwarded port is unknown to Platform
          // otherwise, this port already registered in PerClientPortForwardingManager and if user want to change settings for this forwarding
          // user shall remove this port first and then add it back with required settings
          // attempt to create the forwarding
          val serverSocket = forwardPortData.getPreferedServerSocketPortNumberOrNull() ?: hostLoopbackPort
          // The preferred server socket port falls back to the host port, and REASSIGN_WHEN_BUSY
          // lets the manager pick another one if it is taken, e.g. preferred 8080 may be bound as
          // a different free port.
          val serverSocketPortAttr = ServerSocketPortAttributes(serverSocket, ServerSocketPortPickingStrategy.REASSIGN_WHEN_BUSY)
          when (val result = perClientPortFwdMgr.tryForwardPort(
            hostLoopbackPort,
            type = PortType.TCP,
            direction = with(ForwardPortUiDataFactory) { forwardPortData.toPortDirectionType() },
            portTags = emptySet(),
            serverSocketPortAttrs = serverSocketPortAttr,
            presentation = {
              name = forwardPortData.nameProperty.value
              description = forwardPortData.descriptionProperty.value
            }
          )) {
            is PortForwardingResult.Success -> {
              // Only successful forwardings are persisted, using the port object returned by the
              // manager so the stored data matches what was actually assigned.
              val project = tryGuessFocusedProject()
              if (project != null) {
                PerProjectPortForwardingPersistentService.getInstance(project).persistPort(result.port)
              }
              // Attaching the port turns the row into a forwarded one, so a later save takes the
              // else branch for it; reset then clears its pending edits.
              forwardPortData.forwardedPortProperty.set(result.port)
              forwardPortData.reset()
            }

            is PortForwardingResult.Error -> {
              // A failed row is dropped from the table rather than kept with an error.
              state.removeForwardedPort(forwardPortData)
            }
          }
        }
        else {
          // already registered port: look up its direct forwarding and the server socket port assigned to it
          val serverSocketPortNumber = forwardPortData.getPreferedServerSocketPortNumberOrNull()
          // Among the ports registered for this host port, only the first per-client direct
          // forwarding is considered, and its server socket port is read only when its state is
          // Assigned.
          perClientPortFwdMgr.getPorts(hostLoopbackPort).firstOrNull { it.configuration.isPerClientDirectForwardedPort() }?.let { registeredPort ->
            val assignedServerSocketPort = (registeredPort.configuration as? PortConfiguration.PerClientTcpDirectForwarding)?.serverSocketPortState.let {
              (it as? ServerSocketPortState.Assigned)?.port
            }
            if (serverSocketPortNumber != null) {
              if (assignedServerSocketPort == null || assignedServerSocketPort != serverSocketPortNumber) {
              }
            }
          }
        }
      }
      else {
        // Rows without a host port are skipped and stay in the table unchanged.
        LOG.info("Unable to continue with forwarding. Host port is not defined for: <${forwardPortData.nameProperty.value}>. Ignore.")
      }
    } // for

    state.isSaving = false
    // Cleared after the loop regardless of individual failures, which disables Cancel.
    state.hasUnsavedChanges.set(false)
  }


  /**
   * Pending rows are removed from every list the state keeps, and the remaining rows then discard
   * their edits through reset.
   */
  private fun cancel(state: PortForwardingTabState) {
    state.allListsForForwardedPorts.forEach {
      it.removeIf { portData ->
        portData.statusProperty.status.value is PortForwardingStatus.Pending
      }
    }
    state.allForwardedPorts.forEach {
      it.reset()
    }
  }

  /**
   * Subscribes on [PerClientPortListener] and updates shared tab [data] accordingly.
   */
  private fun subscribeOnPortChanges(lifetime: Lifetime, data: PortForwardingTabState) {
    // The connection is disposed with a nested disposable of lifetime, so the listener stops
    // receiving events once the tab is gone.
    application.messageBus.connect(lifetime.createNestedDisposable())
      .subscribe(PerClientPortListener.TOPIC, PortForwardingTabStateUpdater(lifetime, data))
  }

  /**
   * Builds UI data for the ports already forwarded for the controller session, so they are shown
   * in the Table in the 1st place.
   */
  private fun getInitialPorts(lifetime: Lifetime): List<ForwardedPortUiData> {
    // Reads the ports of the controller session at the moment the tab is built; later changes
    // arrive only through the listener.
    val forwardedPorts = PerClientPortForwardingManager.getInstance(getControllerSession(application)).ports
    // User doesn't need to know about internal ports
    return forwardedPorts
      .filter {
        // Ports classified as non-user TCP ports are hidden from the table.
        !ForwardedPortUtil.isNonUserTcpPort(it)
      }
      .map { forwardedPort ->
        ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime = lifetime, port = forwardedPort)
      }
  }

  private fun initTableColumns(): List<ColumnDefinition> {
    val staticColumns = PortForwardingTabUtils.filterPortForwardingColumns(
      ColumnDefinition(SplitBackendBundle.message("backend.control.center.port.forwarding.tab.status"), BeUnitSize(BeSizingType.Fit), BeAlignment.Stretch),

      ColumnDefinition(SplitBackendBundle.message("backend.control.center.port.forwarding.tab.forwarded.port.prefix"), BeUnitSize(BeSizingType.Fit), BeAlignment.Right),
      ColumnDefinition(SplitBackendBundle.message("backend.control.center.port.forwarding.tab.forwarded.port"), BeUnitSize(BeSizingType.Fill), BeAlignment.Stretch),
      ColumnDefinition(SplitBackendBundle.message("backend.control.center.port.forwarding.tab.forward.arrow"), BeUnitSize(BeSizingType.Fit), BeAlignment.Stretch),
      ColumnDefinition(SplitBackendBundle.message("backend.control.center.port.forwarding.tab.forwarded.to.prefix"), BeUnitSize(BeSizingType.Fit), BeAlignment.Right),
      ColumnDefinition(SplitBackendBundle.message("backend.control.center.port.forwarding.tab.forwarded.to"), BeUnitSize(BeSizingType.Fill), BeAlignment.Stretch),
      ColumnDefinition(SplitBackendBundle.message("backend.control.center.port.forwarding.tab.name"), BeUnitSize(BeSizingType.Fill), BeAlignment.Stretch)

    )
    // The filter may return null for a column it drops, so those entries are removed before the
    // list is used.
    return staticColumns.filterNotNull()
  }

  /**
   *  Logic inside:
   * - if there are no initialized and not disposed Projects => return null
   * - if the most recently focused window is a frame of one of these Projects => return it
   * - otherwise => return the 1st available
   */
  private fun tryGuessFocusedProject(): Project? {
    // Projects that are still initializing or already disposed are excluded, so the persistence
    // service is never requested for them.
    val allOpenedProjects = ProjectManager.getInstance().openProjects
      .filter { it.isInitialized && !it.isDisposed }

    return if (allOpenedProjects.isEmpty()) {
      null
    }
    else {
      // The most recently focused window counts only if it is an IdeFrame whose project is in the
      // filtered list; otherwise the first open project is used.
      val focusedProject = (WindowManagerEx.getInstanceEx().mostRecentFocusedWindow as? IdeFrame)?.project
      if (focusedProject != null && allOpenedProjects.contains(focusedProject)) {
        focusedProject
      }
      else {
        // default, just return 1st project
        allOpenedProjects.first()
      }
    }
  }
}
