// Stand-in for the IDE host: the gateway customization protocol model of a client session (in memory)
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTabbedControl
import com.jetbrains.ide.model.uiautomation.IconModel
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

enum class GatewayHostnameDisplayKind { ShowHostnameOnNavbar, ShowNameOnNavbar }

class RdLanguage(val id: String)

class GatewayClientBranding(val productName: String, val icon: IconModel, val hostnameDisplayKind: GatewayHostnameDisplayKind) {
  val hostnameShort = Property("")
  val hostnameShortMaxLength = Property(0)
  val hostnameLong = Property("")
}

class GatewayExitCustomizationInfo(
  val rememberId: String?, val title: String, val body: String, val exitSilently: Boolean,
  val primaryActionButtonText: String?, val secondaryActionButtonText: String?, val thirdActionButtonText: String?,
) {
  val primaryActionWillExit = Property(false)
  val secondaryActionWillExit = Property(false)
  val thirdActionWillExit = Property(false)
}

class BackendControlCenterUi {
  val header = Property<BeControl?>(null)
  val tabs = Property<BeTabbedControl?>(null)
}

class GatewayCustomizationModel {
  val clientBranding = Property<GatewayClientBranding?>(null)
  val backendControlCenterUi = BackendControlCenterUi()
  val exitCustomizationInfo = Property<GatewayExitCustomizationInfo?>(null)
  val exitCall = Signal<Unit>()
  val exitPrimaryAction = Signal<Unit>()
  val exitSecondaryAction = Signal<Unit>()
  val exitThirdAction = Signal<Unit>()
}

val IProtocol.gatewayCustomizationModel: GatewayCustomizationModel
  get() = getOrCreateExtension(GatewayCustomizationModel::class.java) { GatewayCustomizationModel() }
