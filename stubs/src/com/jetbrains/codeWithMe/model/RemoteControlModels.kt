// Stand-in for the IDE host: the in-memory controller session models (unattended-host control, synced settings, remote control session)
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.platform.ProjectId
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList

class CodeWithMeUnattendedHostControlModel {
  val backendShouldShutdown = Signal<Int>()
  val backendShouldRestart = Signal<Int>()
  val licensingFacadeJson = OptProperty<String>()
  val session = Property<RemoteControlSession?>(null)
}

val IProtocol.codeWithMeUnattendedHostControlModel: CodeWithMeUnattendedHostControlModel
  get() = getOrCreateExtension(CodeWithMeUnattendedHostControlModel::class.java) { CodeWithMeUnattendedHostControlModel() }

class SyncedSettingsModel {
  val isNewUiEnabledOnBackend = OptProperty<Boolean>()
  val ideScaleOnBackend = OptProperty<Float>()
}

val IProtocol.syncedSettingsModel: SyncedSettingsModel
  get() = getOrCreateExtension(SyncedSettingsModel::class.java) { SyncedSettingsModel() }

class RemoteControlSession {
  val textRenderingProperties = OptProperty<RemoteTextRenderingProperties>()
  val additionalFontMetrics = Signal<List<FontMetrics>>()
  val clientOsInfo = OptProperty<ClientOSInfo>()
  val setCompactMode = Signal<Boolean>()
  val setHostTheme = Signal<RemoteControlThemeInfo>()
  val setHostEditorColorScheme = Signal<RemoteControlEditorColorScheme>()
  val setHostKeymap = Signal<RemoteControlKeymap>()
  val openUrl = Signal<OpenUrlParameters>()
  val register = Signal<RemoteRegisterData>()
  val openProjects = ViewableList<RemoteControlProjectInfo>()
  val hostBuiltInServer = Property<HostBuiltInServer?>(null)
}

enum class ClientOSInfo { mac, windows, linux, wayland }
enum class AntiAliasingMode { Off, Greyscale, Subpixel }
enum class FontType { UI, Editor, Monospaced }

class RemoteTextRenderingProperties(val uiAntiAliasingMode: AntiAliasingMode, val editorAntiAliasingMode: AntiAliasingMode,
                                    val uiFractionalMetrics: Boolean, val editorFractionalMetrics: Boolean, val fontMetrics: List<FontMetrics>)
class FontMetricsKey(val fontType: FontType, val style: Int, val fontSize: Float, val monitorScale: Float,
                     val antiAliasing: AntiAliasingMode, val fractionalMetrics: Boolean)
class FontMetrics(val key: FontMetricsKey, val advances: CharacterAdvances)
class CharacterAdvances(val ascii: List<Float>, val hangul: Float, val han: Float)

class FontFamily2Size(val fontFamily: String, val size: Float)
class FontPreferencesModel(val effectiveFontFamilies: List<String>, val realFontFamilies: List<String>, val fonts2Sizes: List<FontFamily2Size>,
                           val boldSubFamily: String?, val regularSubFamily: String?, val useLigatures: Boolean, val lineSpacing: Float)
class FontsRelatedOptions(val fontPreferences: FontPreferencesModel, val consoleFontPreferences: FontPreferencesModel)

class RdColor(val rgba: Int)
class RdColorKey(val name: String)
data class RdColorValue(val key: RdColorKey, val fallbackKey: RdColorKey?, val color: RdColor?)
class RdTextAttributes(val foreground: RdColor?, val background: RdColor?, val fontType: Int)
class RemoteControlEditorColorScheme(val baseName: String, val isDark: Boolean, val textAttributesPairs: List<Pair<String, RdTextAttributes>>,
                                     val colors: List<RdColorValue>, val fontsRelatedOptions: FontsRelatedOptions, val metaProperties: Map<String, String>)

abstract class RemoteControlThemeInfo(val name: String, val uiFontName: String?, val uiFontSize: Float?)
class RemoteControlUiTheme(name: String, uiFontName: String?, uiFontSize: Float?, val themeId: String, val themeJson: String,
                           val editorColorScheme: RemoteControlEditorColorScheme?) : RemoteControlThemeInfo(name, uiFontName, uiFontSize)

class RemoteControlKeymap(val name: String, val parentKeymap: RemoteControlKeymap?, val xmlText: String)

class RemoteControlGuestJoinRequest(val userName: String, val clientId: String, val pinString: String)
data class RemoteControlProjectInfo(val projectId: ProjectId, val name: String, val basePath: String) {
  val acceptGuest = RdCall<RemoteControlGuestJoinRequest, Boolean>()
}

class OpenUrlParameters(val projectId: ProjectId?, val url: String, val browserId: String?)
class RemoteRegisterData(val productDescriptorCode: String?, val licenseeMessage: String, val plugins: Boolean)

class HostBuiltInServerState(val enabled: Boolean, val isController: Boolean, val port: Int)
class BuiltInServerPortChange(val success: Boolean, val port: Int, val errorMessage: String?, val guid: String)
class HostBuiltInServer {
  val getHostBuiltInServerState = RdCall<Unit, HostBuiltInServerState>()
  val hostPort = Property<Int?>(null)
  val hostPortChanged = Signal<BuiltInServerPortChange>()
  val setHostPort = Signal<Int>()
}
