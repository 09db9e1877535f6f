/*
 * For each controller project session, pushes the Gateway client customization into the session's
 * protocol model: branding, the control center header and tabs, and optional exit dialog
 * information. Customization values are observed through advise, so each emitted
 * GatewayClientCustomization value repeats the publishing under the same session lifetime.
 * Hostname values go from the customization into a GatewayAdditionalInfo on the UI thread and flow
 * from there into the branding object. Exit action handlers run on a single-thread scheduler that
 * is created once per session and bound to its lifetime.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.rd.util.launchOnUi
import com.jetbrains.rd.ide.model.GatewayClientBranding
import com.jetbrains.rd.ide.model.GatewayExitCustomizationInfo
import com.jetbrains.rd.ide.model.gatewayCustomizationModel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.unattendedHost.customization.GatewayClientCustomization
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayAdditionalInfo
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayHostnameDisplayKind
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.tab.GatewayControlCenterTabFilterCustomization
import com.jetbrains.rd.ide.model.GatewayHostnameDisplayKind as ProtocolGatewayHostnameDisplayKind

class ControlCenterListener : RemoteClientSessionListener {
  override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
    // Only the controlling client gets a control center, and nothing is set on the model for other
    // sessions.
    if (!session.isController()) {
      return
    }
    createControlCenter(lifetime, session)
  }

  private fun createControlCenter(lifetime: Lifetime, projectSession: ClientProjectSession) {
    val customizationModel = projectSession.protocolModel.gatewayCustomizationModel

    // The scheduler is created once per session rather than per customization value, and it stops
    // with the session lifetime.
    val backgroundScheduler = SingleThreadScheduler(lifetime, "RemoteControlBackgroundScheduler")
    service<GatewayClientCustomization>().advise(lifetime) { customization ->
      val icon = customization.icon.toModel() ?: run {
        customizationModel.thisLogger().error("Failed to protocol icon for customization")
        return@advise
      }
      val controlCenter = customization.controlCenter

      val additionalInfo = GatewayAdditionalInfo()
      // These sets run later on the UI thread, and the flowInto bindings made below forward them
      // into the branding once they arrive.
      lifetime.launchOnUi {
        additionalInfo.hostnameShort.set(controlCenter.hostnameShort)
        additionalInfo.hostnameShortMaxLength.set(controlCenter.hostnameShortMaxLength)
        additionalInfo.hostnameLong.set(controlCenter.hostnameLong)
      }

      val productName = customization.title
      // Maps the display kind one to one onto the protocol enum; the when is exhaustive, so a new
      // constant in either enum needs a branch here.
      val hostnameDisplayKind = when(controlCenter.hostnameDisplayKind) {
        GatewayHostnameDisplayKind.ShowHostnameOnNavbar -> ProtocolGatewayHostnameDisplayKind.ShowHostnameOnNavbar
        GatewayHostnameDisplayKind.ShowNameOnNavbar -> ProtocolGatewayHostnameDisplayKind.ShowNameOnNavbar
      }
      val branding = GatewayClientBranding(productName, icon, hostnameDisplayKind)
      additionalInfo.hostnameShort.flowInto(lifetime, branding.hostnameShort)
      additionalInfo.hostnameShortMaxLength.flowInto(lifetime, branding.hostnameShortMaxLength)
      additionalInfo.hostnameLong.flowInto(lifetime, branding.hostnameLong)
      customizationModel.clientBranding.set(branding)
      customizationModel.backendControlCenterUi.header.set(controlCenter.getHeader(lifetime, additionalInfo))
      
      // The tabs list is rebuilt for this session's project and replaced whenever the filter
      // service emits a filter.
      service<GatewayControlCenterTabFilterCustomization>().advise(lifetime) { filter -> 
        customizationModel.backendControlCenterUi.tabs.set(controlCenter.getTabs(lifetime, projectSession.project, filter))
      }
      
      val exitCustomizationService = customization.exitCustomization
      // When exit customization is disabled, no exit info is set and the exit signals get no
      // handlers from this listener.
      if (exitCustomizationService.isEnabled) {
        val exitCustomizationInfo = GatewayExitCustomizationInfo(
          exitCustomizationService.rememberId,
          exitCustomizationService.title,
          exitCustomizationService.body,
          exitCustomizationService.exitSilently,
          exitCustomizationService.primaryActionButtonText,
          exitCustomizationService.secondaryActionButtonText,
          exitCustomizationService.thirdActionButtonText,
        )
        // These are the initial will-exit flags; the exitCall handler below asks the service
        // again, so the client sees its answers at exit time.
        exitCustomizationInfo.primaryActionWillExit.set(exitCustomizationService.primaryActionWillExit())
        exitCustomizationInfo.secondaryActionWillExit.set(exitCustomizationService.secondaryActionWillExit())
        exitCustomizationInfo.thirdActionWillExit.set(exitCustomizationService.thirdActionWillExit())

        customizationModel.exitCall.advise(lifetime) {
          exitCustomizationInfo.primaryActionWillExit.set(exitCustomizationService.primaryActionWillExit())
          exitCustomizationInfo.secondaryActionWillExit.set(exitCustomizationService.secondaryActionWillExit())
          exitCustomizationInfo.thirdActionWillExit.set(exitCustomizationService.thirdActionWillExit())
        }

        // This is published after the initial flags are set, so the client receives the info with
        // its flags already filled in.
        customizationModel.exitCustomizationInfo.set(exitCustomizationInfo)

        // The scheduler is set before the handlers are attached, so the three exit callbacks run
        // one at a time on the background thread.
        customizationModel.exitPrimaryAction.setScheduler(backgroundScheduler)
        customizationModel.exitSecondaryAction.setScheduler(backgroundScheduler)
        customizationModel.exitThirdAction.setScheduler(backgroundScheduler)

        // Each client signal calls the matching action of the exit customization service.
        customizationModel.exitPrimaryAction.advise(lifetime) { exitCustomizationService.primaryAction() }
        customizationModel.exitSecondaryAction.advise(lifetime) { exitCustomizationService.secondaryAction() }
        customizationModel.exitThirdAction.advise(lifetime) { exitCustomizationService.thirdAction() }
      }
    }
  }
}
