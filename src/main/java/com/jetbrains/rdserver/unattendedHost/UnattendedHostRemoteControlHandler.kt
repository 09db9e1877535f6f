/*
 * Runs the host side of a remote-control session for an unattended IDE backend. When a controller
 * client's app session starts, MySessionListener hands it to the service. The service's
 * createControlModelOnProtocol then wires the protocol's control and synced-settings models to
 * local state: shutdown and restart, new UI, IDE scale, theme, editor colors, keymap, fonts,
 * client OS, licensing and the built-in web server port. Many settings it changes are snapshotted
 * first and restored when the session lifetime terminates, unless the frontend shares the
 * backend's config directory. Per-project info lists kept in project user data let
 * shouldAcceptGuest ask a controller about incoming guests, and two signals carry URL-open and
 * register requests from the EDT to live sessions.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.editor.colors.FontPreferences
import com.intellij.openapi.editor.colors.impl.FontPreferencesImpl
import com.intellij.util.ui.FontInfo
import com.jetbrains.codeWithMe.model.FontFamily2Size
import com.jetbrains.codeWithMe.model.FontPreferencesModel
import com.intellij.application.options.colors.RainbowColorsInSchemeState
import com.intellij.codeHighlighting.RainbowHighlighter
import com.intellij.codeWithMe.ClientId
import com.intellij.ide.IdeEventQueue
import com.intellij.ide.SaveAndSyncHandler
import com.intellij.ide.actions.QuickChangeLookAndFeel
import com.intellij.ide.browsers.WebBrowser
import com.intellij.ide.ui.LafManager
import com.intellij.ide.ui.NotRoamableUiSettings
import com.intellij.ide.ui.UIDensity
import com.intellij.ide.ui.UISettings
import com.intellij.ide.ui.UITheme
import com.intellij.ide.ui.laf.LafManagerImpl
import com.intellij.ide.ui.laf.UIThemeLookAndFeelInfo
import com.intellij.ide.ui.laf.UiThemeProviderListManager
import com.intellij.ide.ui.laf.darcula.DarculaLaf
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.client.ClientSystemInfo
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.colors.ex.DefaultColorSchemesManager
import com.intellij.openapi.editor.colors.impl.EditorColorsManagerImpl
import com.intellij.openapi.keymap.ex.KeymapManagerEx
import com.intellij.openapi.keymap.impl.DefaultKeymap
import com.intellij.openapi.keymap.impl.KeymapImpl
import com.intellij.openapi.options.Scheme
import com.intellij.openapi.options.SchemeManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.ProjectManagerListener
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.StackingPopupDispatcher
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.registry.EarlyAccessRegistryManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.impl.toolkit.IdeToolkit
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.LicensingFacade
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.popup.StackingPopupDispatcherImpl
import com.intellij.util.application
import com.intellij.util.SystemProperties
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.codeWithMe.model.BuiltInServerPortChange
import com.jetbrains.codeWithMe.model.ClientOSInfo
import com.jetbrains.codeWithMe.model.codeWithMeUnattendedHostControlModel
import com.jetbrains.codeWithMe.model.HostBuiltInServer
import com.jetbrains.codeWithMe.model.HostBuiltInServerState
import com.jetbrains.codeWithMe.model.OpenUrlParameters
import com.jetbrains.codeWithMe.model.RemoteControlEditorColorScheme
import com.jetbrains.codeWithMe.model.RemoteControlGuestJoinRequest
import com.jetbrains.codeWithMe.model.RemoteControlKeymap
import com.jetbrains.codeWithMe.model.RemoteControlProjectInfo
import com.jetbrains.codeWithMe.model.RemoteControlSession
import com.jetbrains.codeWithMe.model.RemoteControlThemeInfo
import com.jetbrains.codeWithMe.model.RemoteControlUiTheme
import com.jetbrains.codeWithMe.model.RemoteRegisterData
import com.jetbrains.codeWithMe.model.syncedSettingsModel
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.framework.util.asCompletableFuture
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ClientPortAttributes
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ClientPortPickingStrategy
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rd.platform.colors.toColor
import com.jetbrains.rd.platform.colors.toKey
import com.jetbrains.rd.platform.daemon.toTextAttributes
import com.jetbrains.rd.protocol.PermittedModalityProtocolEntities
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.connection.ClientAcceptState
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.lux.awt.graphics.RemoteGraphicsEnvironment
import com.jetbrains.rdserver.settings.BackendLanguageAndRegionSettingsListener
import com.jetbrains.rdserver.startup.ConnectionManagerProvider
import com.jetbrains.rdserver.startup.SecureClientData
import com.jetbrains.rdserver.unattendedHost.builtinServer.UnattendedHostBuiltInServerPortCustomizer
import com.jetbrains.rdserver.unattendedHost.customization.SplitModeCustomization

import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicReference

import javax.swing.SwingUtilities

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers

import org.jetbrains.builtInWebServer.BuiltInServerOptions
import org.jetbrains.ide.BuiltInServerManager

/**
 * Builds local font preferences from a guest model, keeping only families installed on this host.
 * Each list that filters down to nothing falls back to the default font name. Example: effective
 * families ["Guest Mono", "Menlo"] where only Menlo is installed gives ["Menlo"]; if neither is
 * installed, it gives [DEFAULT_FONT_NAME]. Sub-families, ligatures and line spacing are copied
 * unchanged.
 */
internal fun FontPreferencesModel.fromModelFilteringOutUnsupported(): FontPreferences {
  val newPrefs = FontPreferencesImpl()
  // Computed once here and reused by all three filters below.
  val availableFonts = getAvailableFontsSet()
  val guestEffectiveFamilies = effectiveFontFamilies.filter{ it in availableFonts }
  val effectiveFamilies = guestEffectiveFamilies.ifEmpty { listOf(FontPreferences.DEFAULT_FONT_NAME) }
  newPrefs.effectiveFontFamilies = effectiveFamilies

  val guestRealFamilies = realFontFamilies.filter{ it in availableFonts }
  val realFamilies = guestRealFamilies.ifEmpty { listOf(FontPreferences.DEFAULT_FONT_NAME) }
  newPrefs.realFontFamilies = realFamilies

  val guestFontSizes = fonts2Sizes.filter { f2s ->
    f2s.fontFamily in availableFonts
  }
  // When no sized family is installed, the default font gets the size the guest gave its first
  // real family, read from the unfiltered lists. Example: real families ["Guest Mono"] and sizes
  // [("Guest Mono", 15)], with Guest Mono missing here, give DEFAULT_FONT_NAME at 15.
  val guestSizes = guestFontSizes.ifEmpty {
    // In this branch we line up default font and with the main size coming from guest
    listOf(
      FontFamily2Size(
        FontPreferences.DEFAULT_FONT_NAME,
        expectedPrimarySize()
      )
    )
  }
  guestSizes.forEach { newPrefs.setFontSize(it.fontFamily, it.size) }

  // A null sub-family leaves the value of the fresh FontPreferencesImpl in place rather than
  // clearing it.
  boldSubFamily?.let { newPrefs.boldSubFamily = it }
  regularSubFamily?.let { newPrefs.regularSubFamily = it }
  newPrefs.setUseLigatures(useLigatures)
  newPrefs.lineSpacing = lineSpacing
  return newPrefs
}

/**
 * Looks up the size of the first real family in the unfiltered size list. With no real families,
 * or no size entry for the first one, it returns FontPreferences.DEFAULT_FONT_SIZE.
 */
private fun FontPreferencesModel.expectedPrimarySize(): Float {
  val font = realFontFamilies.firstOrNull()
  return fonts2Sizes.find { it.fontFamily == font }?.size ?: FontPreferences.DEFAULT_FONT_SIZE
}

/**
 * Returns the distinct family names of the fonts FontInfo reports, skipping entries whose font is
 * null. Each call queries FontInfo again, so callers that test several names keep the returned
 * set.
 */
internal fun getAvailableFontsSet(): HashSet<String> {
  val fonts = FontInfo.getAll(false)
  return HashSet(fonts.mapNotNull { it.font?.family })
}

/**
 * Application-level service reached through getInstance. It owns the two signals that outlive any
 * single session. All per-session state lives in locals captured by the handlers in
 * createControlModelOnProtocol and is released with that session's lifetime.
 */
@Service
class UnattendedHostRemoteControlHandler {
    companion object {
        private val logger = Logger.getInstance(UnattendedHostRemoteControlHandler::class.java)

        /**
         * Per-project list of infos, filled by handleProjectAdded and read by shouldAcceptGuest.
         * An empty or absent list means no controller session currently lists this project.
         */
        private val projectInfosKey = Key.create<MutableList<RemoteControlProjectInfo>>("cwm.remoteControlProjectInfo")

        fun getInstance() = service<UnattendedHostRemoteControlHandler>()
        /**
         * Prepended to the base name of every editor color scheme built from a client model. On
         * termination, every scheme whose base name starts with this prefix is removed.
         */
        private const val TEMP_EDITOR_COLOR_SCHEME_PREFIX = "_@client_"
    }

    /**
     * Fired by openUrlOnController on the EDT and forwarded by each session to its client. Only
     * sessions advised at the moment of firing receive it.
     */
    private val openUrlProxySignal = Signal<OpenUrlSignalParameters>()
    /**
     * Follows the same pattern as openUrlProxySignal, but for register requests fired by register.
     */
    private val registerSignal = Signal<RemoteRegisterData>()

    /**
     * Decides whether a Code With Me guest may join the project. It declines at once when no
     * controller session has registered the project, or when the remotedev.allow.cwm.guests
     * registry key is off. Otherwise the returned future completes with the controller's answer.
     */
    fun shouldAcceptGuest(project: Project, data: SecureClientData): CompletableFuture<ClientAcceptState> {
        // Creates and stores an empty list on first use, so this same list instance is later
        // filled by handleProjectAdded.
        val projectInfos = (project.getUserData(projectInfosKey)
                            ?: mutableListOf<RemoteControlProjectInfo>().also { project.putUserData(projectInfosKey, it) })

        if (projectInfos.isEmpty()) {
            logger.info("No remote controllers connected, auto-declining ${data.userName}")
            return CompletableFuture.completedFuture(ClientAcceptState.Declined)
        }

        if (!Registry.`is`("remotedev.allow.cwm.guests")) {
            logger.info("Denying guest ${data.userName} as CWM guests are not allowed in RD")
            return CompletableFuture.completedFuture(ClientAcceptState.Declined)
        }

        // The first registered entry receives the request. With several entries, which one that is
        // depends on the order in which they were registered.
        val randomSession = projectInfos[0]
        logger.debug("Asking remote controller to accept guest ${data.userName}")
        val connectionManager = ConnectionManagerProvider.getConnectionManager(ClientSessionsUtil.getCurrentSession(project))
        // The pin derived from the guest's client fingerprint is sent along with the user name and
        // client id.
        val pinString = connectionManager.getPinString(data.clientFingerprint)
        // The RD task is turned into a CompletableFuture, and its boolean is mapped: true becomes
        // Accepted and false becomes Declined.
        return randomSession.acceptGuest.start(
            RemoteControlGuestJoinRequest(data.userName, data.clientId.value, pinString)
        ).asCompletableFuture().thenApply { accepted -> if (accepted) ClientAcceptState.Accepted else ClientAcceptState.Declined }
    }

    /**
     * Wires one controller session's protocol models to the host. Every handler is advised on the
     * given lifetime, and restore actions registered with onTermination run when that lifetime
     * ends. Values such as the initial IDE scale, LAF, UI fonts, density, editor scheme name and
     * keymap are captured before their handlers are attached, so the restores see the state from
     * before the session.
     */
    fun createControlModelOnProtocol(lifetime: Lifetime, session: ClientAppSession) {
        val protocol = session.getProtocol()

        val controlModel = protocol.codeWithMeUnattendedHostControlModel

        // Registers the control model so its traffic may be processed in any modality state for as
        // long as the lifetime lasts.
        PermittedModalityProtocolEntities.getInstance().allowAnyModalityPumpingUnder(lifetime, controlModel)

        // The value is a delay in milliseconds: 0 exits at once, and any other value schedules
        // DelayedExit. Example: 5000 waits five seconds and then exits.
        controlModel.backendShouldShutdown.advise(lifetime) { gracefulShutdown ->
            if (gracefulShutdown != 0) {
                // Launched on the EDT with any modality, so an open modal dialog does not hold it
                // back. Because the coroutine runs on the session lifetime, ending the session
                // before the delay elapses cancels the pending exit.
                lifetime.launch(Dispatchers.EDT + ModalityState.any().asContextElement(), CoroutineStart.DEFAULT,
                                DelayedExit(gracefulShutdown))
            }
            else {
                ApplicationManager.getApplication().exit()
            }
        }
        // Follows the same delay rule as shutdown, but both branches end in the restart form of
        // exit.
        controlModel.backendShouldRestart.advise(lifetime) { restartDelay ->
            if (restartDelay != 0) {
                lifetime.launch(Dispatchers.EDT + ModalityState.any().asContextElement(), CoroutineStart.DEFAULT,
                                DelayedRestart(restartDelay))
            }
            else {
                logger.info("Restart signal received, restart of host is started. Exit confirmed")
                ApplicationManager.getApplication().exit(true, true, true)
            }
        }

        // The host first publishes its own new-UI state and only then listens for the client's
        // value.
        val syncedSettingsModel = protocol.syncedSettingsModel
        syncedSettingsModel.isNewUiEnabledOnBackend.set(ExperimentalUI.isNewUI())
        logger.info("New ui set from host: ${ExperimentalUI.isNewUI()}")

        // The inequality test means that receiving the host's just-published value causes no
        // switch. Only a client value that differs changes the UI, after which syncAndFlush writes
        // the early-access registry.
        syncedSettingsModel.isNewUiEnabledOnBackend.advise(lifetime) { isNewUi ->
            if (isNewUi != ExperimentalUI.isNewUI()) {
                logger.info("New ui: $isNewUi")
                ExperimentalUI.getInstance().setNewUIInternal(isNewUi, false)
                logger.info("Syncing and flushing registry at host")
                EarlyAccessRegistryManager.syncAndFlush()
            }
        }

        // Captured before any client scale arrives, for use by the restore on termination.
        val uiSettings = UISettings.getInstance()
        val initialScale = uiSettings.ideScale
        val initialPMScale = uiSettings.presentationModeIdeScale

        // A value is written and broadcast only if it differs, so a client repeating the current
        // scale triggers no UI-settings event.
        syncedSettingsModel.ideScaleOnBackend.advise(lifetime) { newIdeScaleFromGuest ->
            logger.info("Received IDE scale from client: $newIdeScaleFromGuest")
            if (newIdeScaleFromGuest != uiSettings.currentIdeScale) {
                uiSettings.currentIdeScale = newIdeScaleFromGuest
                uiSettings.fireUISettingsChanged()
            }
        }

        // Pushes the backend's language and region settings to the client's settings model once,
        // at session start.
        BackendLanguageAndRegionSettingsListener.Utils.sendInitialLanguageAndRegion(protocol.settingsModel)

        // When frontend and backend share a config directory, the client's scale is kept.
        // Otherwise both scales are put back on termination.
        if (!backendAndFrontendUseSameConfigDirectory) {
            lifetime.onTermination {
                // These checks only log; the assignments below run unconditionally.
                if (uiSettings.ideScale != initialScale) {
                    logger.info("Restoring original IDE scale: $initialScale")
                }
                if (uiSettings.presentationModeIdeScale != initialPMScale) {
                    logger.info("Restoring original presentation mode IDE scale: $initialPMScale")
                }
                // The effective scale is read before restoring and compared afterwards, so
                // listeners are notified only when the effective value changes. Example: current
                // 1.25 restored to 1.0 fires an event, while a current scale already at 1.0 fires
                // none.
                val currentIdeScale = uiSettings.currentIdeScale
                uiSettings.ideScale = initialScale

                uiSettings.presentationModeIdeScale = initialPMScale
                if (currentIdeScale != uiSettings.currentIdeScale) {
                    uiSettings.fireUISettingsChanged()
                }
            }
        }

        // The session model handed to the client at the end; every per-session handler below
        // advises on it before it is published.
        val remoteControl = RemoteControlSession()

        // Projects already open at session start are registered here, skipping the default
        // project. Projects opened later arrive through the ProjectManager.TOPIC listener.
        ProjectManager.getInstance().openProjects.forEach { project ->
            if (!project.isDefault) {
                // The intersected lifetime ends with whichever of the session and the project ends
                // first, which removes the project's entries.
                handleProjectAdded(lifetime.intersect(project.lifetime), project, remoteControl)
            }
        }

        // The bus connection is tied to a disposable nested in the session lifetime, so the
        // subscription ends with the session.
        application.messageBus.connect(lifetime.createNestedDisposable()).subscribe(ProjectManager.TOPIC, object : ProjectManagerListener {
            override fun projectOpened(project: Project) {
                handleProjectAdded(lifetime.intersect(project.lifetime), project, remoteControl)
            }
        })

        // Each OS report sets all three client flags, so a later report clears any flag an earlier
        // report set.
        remoteControl.clientOsInfo.advise(lifetime) {
            val isMacClient = it == ClientOSInfo.mac
            val isWindowsClient = it == ClientOSInfo.windows
            val isWaylandToolkitClient = it == ClientOSInfo.wayland

            IdeToolkit.getInstance().setMacClient(isMacClient)

            // ClientSystemInfo may be absent, in which case only IdeToolkit is updated.
            ClientSystemInfo.getInstance()?.apply {
                setMacClient(isMacClient)
                setWindowsClient(isWindowsClient)
                setWaylandToolkitClient(isWaylandToolkitClient)
            }
        }

        // Density is captured for the termination restore, which reapplies it only under the new
        // UI.
        val density = UISettings.getInstance().uiDensity
        if (ExperimentalUI.isNewUI()) {
            // Compact mode is wired only if the new UI is on when the session starts.
            remoteControl.setCompactMode.advise(lifetime) { isCompact ->
                ClientId.withExplicitClientId(ClientId.localId) {
                    // Runs as the local client with scheme remembering suspended. Density is
                    // written and applied only when it differs from the target.
                    dontRememberSchemeForLaf {
                        val currentDensity = UISettings.getInstance().uiDensity
                        val targetDensity = if (isCompact) UIDensity.COMPACT else UIDensity.DEFAULT
                        if (currentDensity != targetDensity) {
                            UISettings.getInstance().uiDensity = targetDensity
                            LafManager.getInstance().applyDensity()
                        }
                    }
                }
            }
        }

        // The LAF and UI font state from before any client theme is applied, kept for the
        // termination restore.
        val currentLaf = LafManager.getInstance().currentUIThemeLookAndFeel
        val currentFontState = getCurrentUISettingsFontState()
        // Theme switches run with scheme remembering turned off by dontRememberSchemeForLaf.
        remoteControl.setHostTheme.advise(lifetime) { info ->
            dontRememberSchemeForLaf {
                setHostTheme(info)
            }
        }

        val schemeManager = (EditorColorsManager.getInstance() as EditorColorsManagerImpl).schemeManager
        // Holds the scheme name to restore on termination. The AtomicReference lets the handler
        // below replace that name.
        val originalSchemeName = AtomicReference<String?>(schemeManager.currentSchemeName)
        remoteControl.setHostEditorColorScheme.advise(lifetime) { model ->
            ClientId.withExplicitClientId(ClientId.localId) {
                setHostEditorColorScheme(model)
            }

            // With a shared config directory, the client's base name replaces the saved name.
            // Termination then switches to the non-prefixed scheme of that name, if it exists,
            // instead of the host's earlier scheme.
            if (backendAndFrontendUseSameConfigDirectory) {
                // the scheme from the model is the one to restore on termination
                originalSchemeName.set(model.baseName)
            }
        }

        // Runs as the local client. The original scheme is made current before temp schemes are
        // removed, so a temp scheme that is current gets replaced before it is deleted.
        lifetime.onTermination {
            ClientId.withExplicitClientId(ClientId.localId) {
                if (!backendAndFrontendUseSameConfigDirectory) {
                    applyUISettingsFontState(currentFontState)
                    dontRememberSchemeForLaf {
                        QuickChangeLookAndFeel.switchLafAndUpdateUI(LafManager.getInstance(), currentLaf, false, false, true)
                        if (ExperimentalUI.isNewUI()) {
                            UISettings.getInstance().uiDensity = density
                        }
                    }
                }

                originalSchemeName.get()?.let {
                    // restore original scheme
                    val originalScheme = schemeManager.findSchemeByName(it)
                    // A name that no longer resolves to a scheme leaves the current scheme
                    // untouched.
                    if (originalScheme != null) {
                        schemeManager.setCurrent(originalScheme)
                    }
                }
                // remove temp schemes
                schemeManager.allSchemes.forEach { scheme ->
                    val baseName = Scheme.getBaseName(scheme.name)
                    // Matches on the base name, so every scheme built by
                    // addNewTempEditorColorScheme is removed whichever client model it came from.
                    if (baseName.startsWith(TEMP_EDITOR_COLOR_SCHEME_PREFIX)) {
                        logger.trace("removing ${scheme.name} scheme")
                        schemeManager.removeScheme(scheme)
                    }
                }
            }
        }

        val keymapManager = KeymapManagerEx.getInstanceEx()
        // The keymap that was active before the session, restored on termination when the config
        // directories differ.
        val currentKeymap = keymapManager.activeKeymap
        // Each keymap message terminates the previous keymap lifetime before building the next.
        // When the config directories differ, this removes the keymaps created for the earlier
        // message.
        val keymapLifetimes = SequentialLifetimes(lifetime)
        remoteControl.setHostKeymap.advise(lifetime) { keymapModel ->
            logger.debug { "Received keymaps from controller" }
            val currentKeymapLifetime = keymapLifetimes.next()
            // Returns a locally known keymap of that name unchanged, or builds one together with
            // any parents that are missing.
            val converted = convertKeymapsFromProtocol(currentKeymapLifetime, keymapModel, keymapManager)
            keymapManager.activeKeymap = converted
        }

        if (!backendAndFrontendUseSameConfigDirectory) {
            lifetime.onTermination {
                ClientId.withExplicitClientId(ClientId.localId) {
                    keymapManager.activeKeymap = currentKeymap
                    // Settings are saved after the keymap is restored, subject to the modal checks
                    // in scheduleSaveSettings.
                    scheduleSaveSettings()
                }
            }
        }

        // Graphics, font metrics and the built-in server are attached to the same session lifetime
        // and remote-control model.
        RemoteGraphicsEnvironment.handleNewSession(lifetime, session, remoteControl)
        UnattendedHostFontMetricsManager.initialize(lifetime, session, remoteControl)

        initHostBuiltInServerManager(lifetime, session, remoteControl)

        // Licensing state is replaced from the client's JSON on every update and reset to null
        // when the session ends.
        controlModel.licensingFacadeJson.advise(lifetime) {
            LicensingFacade.setInstance(LicensingFacade.fromJson(it))
        }
        lifetime.onTermination {
            LicensingFacade.setInstance(null)
        }

        // Published only after every handler on remoteControl above has been advised.
        controlModel.session.set(remoteControl)

        PermittedModalityProtocolEntities.getInstance().allowAnyModalityPumpingUnder(lifetime, controlModel)

        // Forwards host-wide URL requests to this session's client, translating the project into
        // its RD id; a null project gives a null id.
        openUrlProxySignal.advise(lifetime) {
            remoteControl.openUrl.fire(
                OpenUrlParameters(
                    it.project?.rdProjectId,
                    it.url,
                    it.browserId
                )
            )
        }

        registerSignal.advise(lifetime) {
            remoteControl.register.fire(it)
        }
    }

    /**
     * Sets LafManager.rememberSchemeForLaf to false around the action and back to true in a
     * finally block, so the flag is reset even if the action throws.
     */
    private fun dontRememberSchemeForLaf(action: () -> Unit) {
        val lafManager = LafManager.getInstance()
        lafManager.rememberSchemeForLaf = false
        try {
            action()
        } finally {
            lafManager.rememberSchemeForLaf = true
        }
    }

    /**
     * Must be called on the EDT. Each live controller session forwards the request to its client;
     * when no session is subscribed, firing reaches no one.
     */
    fun openUrlOnController(project: Project?, url: String, browser: WebBrowser?)
    {
        ThreadingAssertions.assertEventDispatchThread()

        openUrlProxySignal.fire(OpenUrlSignalParameters(project, url, browser?.id?.toString()))
    }

    /**
     * Must be called on the EDT. The data is forwarded as is through each live session's register
     * signal.
     */
    fun register(data: RemoteRegisterData)
    {
        ThreadingAssertions.assertEventDispatchThread()

        registerSignal.fire(data)
    }

    private fun scheduleSaveSettings() {
        // Skip saving while in a modal context or under a modal progress.
        if (!LaterInvocator.isInModalContext()
            && !ProgressManager.getInstance().hasModalProgressIndicator()) {
            SaveAndSyncHandler.getInstance().scheduleSave(SaveAndSyncHandler.SaveTask(null, true))
        }
    }

    /**
     * Resolves a protocol keymap to a local KeymapImpl by name. A name the manager already knows
     * is reused, and nothing is added. Otherwise the parent is resolved the same way, recursively,
     * or falls back to the platform default keymap. A RemoteKeymapImpl built from the XML text is
     * then added to the scheme manager. Example: client keymap "Custom" with parent "Custom Base",
     * neither known locally, builds "Custom Base" over the default and then "Custom" over it.
     */
    private fun convertKeymapsFromProtocol(lifetime: Lifetime, model: RemoteControlKeymap, manager: KeymapManagerEx): KeymapImpl {
        val thisMapInManager = manager.getKeymap(model.name)
        if (thisMapInManager != null) {
            logger.debug { "Keymap ${model.name} found locally, using it" }
            return thisMapInManager as KeymapImpl
        }
        // Throws IllegalStateException only when the model has no parent keymap and the default
        // keymap is missing or not a KeymapImpl.
        val parentMap = model.parentKeymap?.let { convertKeymapsFromProtocol(lifetime, it, manager) }
            ?: manager.getKeymap(DefaultKeymap.getInstance().defaultKeymapName) as? KeymapImpl
                    ?: throw IllegalStateException("Can't get default keymap")
        logger.debug { "Creating a new keymap for ${model.name}" }
        val newMap = RemoteKeymapImpl(model.name, model.xmlText, parentMap)
        assert(manager.schemeManager.findSchemeByName(newMap.name) == null) { "Existing keymap for id ${model.name} would be overridden" }
        manager.schemeManager.addScheme(newMap, false)

        // Every keymap built in one conversion shares the caller's lifetime, so parent and child
        // keymaps are removed together.
        if (!backendAndFrontendUseSameConfigDirectory) {
            lifetime.onTermination {
                logger.debug { "Removing previously-created keymap ${model.name}" }
                manager.schemeManager.removeScheme(newMap)
            }
        }
        return newMap
    }

    /**
     * Re-read from SplitModeCustomization on every access.
     */
    private val backendAndFrontendUseSameConfigDirectory
        get() = SplitModeCustomization.getInstance().isFrontendStartedFromBackend

    /**
     * Snapshot of the UI font settings restored on termination. The overrideLafFonts flag is
     * stored in NotRoamableUiSettings, not in UISettings.
     */
    private data class UISettingsFontState(
        val fontFace: String?,
        val fontSize2D: Float,
        val overrideLafFonts: Boolean
    )

    private fun getCurrentUISettingsFontState() = UISettings.getInstance().let {
        UISettingsFontState(
            it.fontFace,
            it.fontSize2D,
            it.overrideLafFonts
        )
    }

    private fun applyUISettingsFontState(state:UISettingsFontState) {
        UISettings.getInstance().apply {
            fontFace = state.fontFace
            fontSize2D = state.fontSize2D
        }
        NotRoamableUiSettings.getInstance().overrideLafFonts = state.overrideLafFonts
    }

    /**
     * Applies the client's UI font first, then its theme. When uiFontName is null, the font step
     * is skipped, leaving face, size and override flag untouched. A named font that is not
     * installed falls back to LafManagerImpl's default family, and to a size-only change when that
     * family is unavailable.
     */
    private fun setHostTheme(theme: RemoteControlThemeInfo) {
        logger.debug { "Setting host theme and font to ${theme.name}" }

        val uiSettings = UISettings.getInstance()
        theme.uiFontName?.let {
            val availableFonts = getAvailableFontsSet()
            if (availableFonts.contains(it)) {
                setCurrentFontWithSize(uiSettings, it, theme.uiFontSize)
            } else {
                logger.trace { "Font \"${it}\" was not found among available fonts: $availableFonts" }
                // The cast yields null for LafManager implementations other than LafManagerImpl,
                // which leads to the warning branch.
                val defaultFont = (LafManager.getInstance() as? LafManagerImpl)?.defaultFont?.family
                if (defaultFont != null) {
                    setCurrentFontWithSize(uiSettings, defaultFont, theme.uiFontSize)
                } else {
                    logger.warn("Can't find default font to set it with correct size.")
                    setCurrentFontWithSize(uiSettings, null, theme.uiFontSize)
                }
            }
        }

        // Only RemoteControlUiTheme is handled; any other subtype fails through error with an
        // IllegalStateException.
        @Suppress("DialogTitleCapitalization")
        when (theme) {
            is RemoteControlUiTheme -> {
                // A locally registered theme with the same id supplies the class loader passed to
                // loadFromJsonWithParent; without one, DarculaLaf's class loader is used.
                val foundLaf = UiThemeProviderListManager.getInstance().findThemeById(theme.themeId)
                val uiTheme = UITheme.loadFromJsonWithParent(
                    theme.themeJson,
                    theme.themeId,
                    foundLaf?.providerClassLoader
                        ?: DarculaLaf::class.java.classLoader,
                    null
                )
                // temporary editor color scheme of the theme
                val colorScheme = theme.editorColorScheme?.let {
                    logger.debug { "Adding theme's color scheme ${theme.editorColorScheme}" }
                    val schemeManager = (EditorColorsManager.getInstance() as EditorColorsManagerImpl).schemeManager
                    addNewTempEditorColorScheme(it, schemeManager)
                }

                // The wrapper reports the temp scheme's name as the editor scheme id, or null when
                // the theme carries no scheme.
                val laf: UIThemeLookAndFeelInfo =
                    ClientThemeLookAndFeelInfo(uiTheme, colorScheme)

                logger.debug { "Calling switchLafAndUpdateUI to set $laf" }
                QuickChangeLookAndFeel.switchLafAndUpdateUI(
                    LafManager.getInstance(),
                    laf,
                    true,
                    false,
                    true
                )
            }
            else -> error("Unknown remote theme type ${theme.javaClass.name}")
        }
    }

    /**
     * Sets face and size independently; the override flag is true if either was given. Example:
     * ("Inter", null) changes only the face and sets the flag, while (null, null) changes nothing
     * but clears the flag.
     */
    private fun setCurrentFontWithSize(uiSettings: UISettings, fontName: String?, size: Float?) {
        var fontOverridden = false
        fontName?.let {
            uiSettings.fontFace = it
            fontOverridden = true
        }
        size?.let {
            uiSettings.fontSize2D = it
            fontOverridden = true
        }
        NotRoamableUiSettings.getInstance().overrideLafFonts = fontOverridden
    }

    /**
     * Builds a temp scheme from the model and makes it current; the previously current scheme
     * stays in the manager.
     */
    private fun setHostEditorColorScheme(editorColorSchemeModel: RemoteControlEditorColorScheme) {
        val schemeManager = (EditorColorsManager.getInstance() as EditorColorsManagerImpl).schemeManager
        val scheme = addNewTempEditorColorScheme(editorColorSchemeModel, schemeManager)
        schemeManager.setCurrent(scheme)
    }

    /**
     * Builds a scheme named with the temp prefix over a bundled default parent, copies attributes,
     * colors, filtered fonts and rainbow flags from the model, and registers it. Example: baseName
     * "Solar" gives "_@client_Solar".
     */
    private fun addNewTempEditorColorScheme(schemeModel: RemoteControlEditorColorScheme, schemeManager:SchemeManager<EditorColorsScheme>): EditorColorsScheme {
        logger.trace("[!] createEditorColorScheme called")
        val schemeName = "${TEMP_EDITOR_COLOR_SCHEME_PREFIX}${schemeModel.baseName}"
        val oldScheme = schemeManager.activeScheme?.name

        // If the active scheme already has this temp name, the new scheme is made current after
        // being added, so a repeated message keeps the client scheme active.
        val wasActive = oldScheme == schemeName

        val scheme = ClientScheme()
        scheme.name = schemeName
        scheme.parent = getDefaultScheme(schemeModel.isDark)
        // Attributes are looked up by their external key name; TextAttributesKey.find registers a
        // key when none exists yet.
        schemeModel.textAttributesPairs.forEach { (key, textAttributes) ->
            scheme.setAttributes(TextAttributesKey.find(key), textAttributes.toTextAttributes())
        }
        // The middle element of each color entry is ignored, and a null color is set as null.
        schemeModel.colors.forEach { (colorKey, _, color) ->
            scheme.setColor(colorKey.toKey(), color?.toColor())
        }
        // Editor and console fonts are both filtered to installed families through
        // fromModelFilteringOutUnsupported.
        schemeModel.fontsRelatedOptions.let {
            val tempFontPreferences = it.fontPreferences.fromModelFilteringOutUnsupported()
            val tempConsoleFontPreferences = it.consoleFontPreferences.fromModelFilteringOutUnsupported()
            scheme.fontPreferences = tempFontPreferences
            scheme.consoleFontPreferences = tempConsoleFontPreferences
        }
        var hasRainbowFlags = false
        // Only rainbow-highlighting keys are copied; all other meta properties of the model are
        // dropped.
        schemeModel.metaProperties.forEach {
            if (RainbowHighlighter.isRainbowKey(it.key)) {
                // propagating of the rainbow flags
                scheme.metaProperties.setProperty(it.key, it.value)
                hasRainbowFlags = true
            }
        }
        // Added with the replace flag set, so a later model with the same base name takes the
        // place of the earlier temp scheme.
        schemeManager.addScheme(scheme, true)
        if (wasActive) {
            schemeManager.setCurrent(scheme)
        }
        if (hasRainbowFlags) {
            // we added meta properties, now needs to trigger the color highlights update
            application.runWriteAction {
                RainbowColorsInSchemeState.updateRainbowMarkup(scheme, this)
            }
        }
        return scheme
    }

    /**
     * Picks the first bundled scheme whose name contains Darcula or Default, ignoring case, and
     * falls back to the manager's first scheme. Example: isDark false matches a name such as
     * "Default".
     */
    private fun getDefaultScheme(isDark: Boolean): EditorColorsScheme {
        val prefix = if (isDark) "Darcula" else "Default"
        val defaultScheme = DefaultColorSchemesManager.getInstance().allSchemes.firstOrNull {
            it.name.contains(prefix, ignoreCase = true)
        }
        return defaultScheme ?: DefaultColorSchemesManager.getInstance().firstScheme
    }

    /**
     * Publishes one project to the session's openProjects and to the project's own info list. Both
     * entries are tied to a lifetime that ends with the session or the project, and addUnique
     * removes each entry when that lifetime ends. A project without a base path reports an empty
     * string.
     */
    private fun handleProjectAdded(sessionLifetime: Lifetime,
                                   project: Project,
                                   remoteControl: RemoteControlSession) {
        val lifetime = sessionLifetime.intersect(project.lifetime)
        val projectInfo = RemoteControlProjectInfo(
            project.getOrCreateRdProjectId(),
            project.name,
            project.basePath ?: ""
        )
        remoteControl.openProjects.addUnique(lifetime, projectInfo)
        (project.getUserData(projectInfosKey)
         ?: mutableListOf<RemoteControlProjectInfo>().also { project.putUserData(projectInfosKey, it) }
        ).addUnique(lifetime, projectInfo)
    }

    // Closes the topmost projected popups one by one while they allow closing on a click outside.
    private fun onMousePressedOnNonProjectedUi() {
        // Stops at the first popup that is absent, repeats the previous one, has no window,
        // refuses to close or ignores outside clicks.
        logger.debug("on mousePressedOnNonProjectedUi called")
        val lastPopupStack = (StackingPopupDispatcher.getInstance() as? StackingPopupDispatcherImpl)

        if (lastPopupStack == null) {
            logger.warn("on mousePressedOnNonProjectedUi: can't cast current StackingPopupDispatcher to StackingPopupDispatcherImpl. The current one is ${StackingPopupDispatcher.getInstance()}")
            return
        }

        // prevPopup ends the loop when cancel leaves the same popup on top. When assertions are
        // enabled, the assert caps the loop at 100 iterations.
        var prevPopup: JBPopup? = null
        var iterations = 0
        while (true) {
            assert(iterations++ < 100) { "on mousePressedOnNonProjectedUi: iterations limit was exceeded. abort" }
            val popup = lastPopupStack.findPopup()

            if (popup == null) {
                logger.trace("on mousePressedOnNonProjectedUi: popups stack is empty. return")
                return
            }

            if (popup == prevPopup) {
                logger.debug("on mousePressedOnNonProjectedUi: popup == prevPopup. return")
                return
            }

            // Popup content with no window ancestor is treated as not projected, which ends the
            // loop.
            if (SwingUtilities.getWindowAncestor(popup.content) == null) {
                logger.trace("on mousePressedOnNonProjectedUi: popup is not projected. return")
                return
            }

            if (!popup.canClose()) {
                logger.trace("on mousePressedOnNonProjectedUi: popup can not to be closed. return")
                return
            }

            if (popup is AbstractPopup && !popup.isCancelOnClickOutside) {
                logger.trace("on mousePressedOnNonProjectedUi: popup shouldn't be closed on click outside. return")
                return
            }

            logger.debug("on mousePressedOnNonProjectedUi: popup can be closed. Closing it.")
            popup.cancel()
            prevPopup = popup
        }
    }

    private fun onCloseAllPopups()
    {
        logger.debug("on closeAllPopups: trying to close all popups")
        IdeEventQueue.getInstance().popupManager.closeAllPopups()
    }

    /**
     * Builds this session's HostBuiltInServer model. It answers state queries, tracks port changes
     * coming from the local customizer and from the client, and undoes the port override and
     * forwarding when the session ends. Only a controller session may change the port.
     */
    private fun initHostBuiltInServerManager(lifetime: Lifetime, session: ClientAppSession, remoteControlSession: RemoteControlSession) {
        val hostBuiltInServerModel = HostBuiltInServer()
        // Reports the server as enabled unless the idea.builtin.server.disabled system property is
        // true, together with the controller flag and the current port.
        hostBuiltInServerModel.getHostBuiltInServerState.set { _, _ ->
            RdTask.fromResult(
                HostBuiltInServerState(!SystemProperties.getBooleanProperty("idea.builtin.server.disabled", false),
                                       session.isController,
                                       BuiltInServerManager.getInstance().port))
        }

        val portCustomizer = UnattendedHostBuiltInServerPortCustomizer.getInstance()
        // A local port change is mirrored to the client only when the model has no port yet or
        // holds a different one. Example: with the model at 8080, an event for 8080 is skipped,
        // while an event for 8081 updates the model, announces the change and forwards the port.
        portCustomizer.portChangedEvent.advise(lifetime) { _port ->
            if (!session.isController) {
                logger.debug { "Host built-in server port change is allowed under controller user only. Skip port change event." }
                return@advise
            }

            val currentPort = hostBuiltInServerModel.hostPort.value

            if (currentPort == null || _port != currentPort) {
                hostBuiltInServerModel.hostPort.set(_port)
                hostBuiltInServerModel.hostPortChanged.fire(BuiltInServerPortChange(true,
                                                                                    _port,
                                                                                    null,
                                                                                    UnattendedHostCheckGuidRequestHandler.guid))
                forwardBuiltInServerPort(session, _port, hostBuiltInServerModel)
            }
            else {
                logger.debug { "Host built-in server port is already set to desired port number <${_port}>. Skip port change event." }
            }
        }

        hostBuiltInServerModel.setHostPort.advise(lifetime) { _port ->
            logger.debug { "Received a built-in server port change event to value: $_port" }
            if (!session.isController) {
                logger.debug { "Host built-in server port change is allowed under controller user only. Skip port change." }
                return@advise
            }
            // The client's requested port is applied through the customizer, and the change event
            // fires whatever the outcome. On failure, the event reports the server's current port
            // and a localized unable-to-bind message.
            val isPortUpdated = rebindBuiltInServerPort(_port)

            hostBuiltInServerModel.hostPortChanged.fire(BuiltInServerPortChange(isPortUpdated,
                                                                                if (isPortUpdated) _port else BuiltInServerManager.getInstance().port,
                                                                                if (!isPortUpdated) SplitBackendBundle.message("message.builtinserver.port.unableToBind",
                                                                                                                               _port)
                                                                                else null,
                                                                                UnattendedHostCheckGuidRequestHandler.guid))
            // Only after a successful rebind are the override and the saved options updated and
            // the port forwarded.
            if (isPortUpdated) {
                updateBuiltInServerPortAndSettings(_port)
                hostBuiltInServerModel.hostPort.set(_port)
                forwardBuiltInServerPort(session, _port, hostBuiltInServerModel)
            }
        }

        lifetime.onTermination {
            // Read before the model is cleared, because it names the forwarded port to remove.
            val currentHostBuiltInServerPort = hostBuiltInServerModel.hostPort.value
            logger.debug { "Reset built-in server port and restore it to original value." }
            // Passing null drops the override and saves the server's own port back to the options.
            updateBuiltInServerPortAndSettings(null)
            hostBuiltInServerModel.hostPort.set(null)
            logger.debug { "Closing forwarding for built-in server port: " + currentHostBuiltInServerPort }
            val manager = PerClientPortForwardingManager.getInstance(session)
            if (currentHostBuiltInServerPort != null) {
                // Removes only the first forwarded entry for that port; nothing happens if the
                // port was never forwarded.
                manager.getPorts(currentHostBuiltInServerPort).firstOrNull { it.configuration.isForwardedPort() }?.let {
                    manager.removePort(it)
                }
                logger.debug { "Forwarded built-in server port $currentHostBuiltInServerPort is closed." }
            }
        }

        // The model is published after all of its handlers are attached.
        remoteControlSession.hostBuiltInServer.set(hostBuiltInServerModel)
    }

    /**
     * Stores the port as the customizer's custom port and returns whether rebinding to it
     * succeeded.
     */
    private fun rebindBuiltInServerPort(port: Int): Boolean {
        logger.info("Update port for built-in server to $port")
        val customPortManager = UnattendedHostBuiltInServerPortCustomizer.getInstance()
        customPortManager.setCustomPort(port)

        return customPortManager.rebindCurrentPort()
    }

    private fun updateBuiltInServerPortAndSettings(port: Int?) {
        val builtInServer = BuiltInServerManager.getInstance()
        builtInServer.overridePort(port)
        // Example: port 8081 saves 8081, while null saves whatever port the server reports once
        // the override is cleared.
        val realPort = port ?: builtInServer.port
        BuiltInServerOptions.getInstance().builtInServerPort = realPort
        logger.info("Updated built-in server port number to value $realPort")
    }

    private fun forwardBuiltInServerPort(session: ClientAppSession, port: Int, hostBuiltInServerModel: HostBuiltInServer) {
        val manager = PerClientPortForwardingManager.getInstance(session)
        // Skipped when forwarding is disabled for the session. The client side is asked for the
        // same port number with ERROR_WHEN_BUSY as the picking strategy.
        if (manager.isPortForwardingEnabled) {
            manager.forwardPort(port,
                                PortType.NON_USER_TCP,
                                setOf("built-in server"),
                                ClientPortAttributes(port, ClientPortPickingStrategy.ERROR_WHEN_BUSY))
        }
    }

    private class OpenUrlSignalParameters(val project: Project?, val url: String, val browserId: String?)

    /**
     * Attaches the control model to controller sessions only; other sessions return without one.
     */
    class MySessionListener : RemoteClientSessionListener {
        override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
            if (!session.isController) return
            getInstance().createControlModelOnProtocol(lifetime, session)
        }
    }

}
