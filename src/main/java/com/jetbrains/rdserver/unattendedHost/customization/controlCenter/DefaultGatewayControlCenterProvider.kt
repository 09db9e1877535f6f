/*
 * Builds the default control-centre UI for a remote backend as BeControl models: a header with
 * product name and version, an optional blog link, an actions toolbar, a more button and a
 * user/host label, followed by a tab strip. The provider class only forwards to companion
 * functions, so other code can build the same pieces without an instance. getControl stacks the
 * header above a tabs row, and the tabs row is only added once a tab filter from the customization
 * service has been received. Tabs come from extension-point providers, filtered per project and by
 * that filter.
 */
package com.jetbrains.rdserver.unattendedHost.customization.controlCenter

import com.intellij.icons.AllIcons
import com.intellij.ide.IdeCoreBundle
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.client.currentSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.loadSmallApplicationIcon
import com.intellij.ui.scale.ScaleContext
import com.intellij.util.application
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEmptyText
import com.jetbrains.ide.model.uiautomation.BeFontSize
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeTabbedControl
import com.jetbrains.ide.model.uiautomation.HeaderStyle
import com.jetbrains.rd.ui.bedsl.button
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.ui.bedsl.dsl.VerticalGridBuilder
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.tabbedControl
import com.jetbrains.rd.ui.bedsl.dsl.spacer
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.header
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdserver.BackendUserSettings
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.unattendedHost.CodeWithMeUnattendedHostBundle
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.tab.GatewayControlCenterTabFilter
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.tab.GatewayControlCenterTabFilterCustomization
import com.jetbrains.rdserver.unattendedHost.diagnostics.BackendDiagnosticsService

/**
 * Registry key holding the URL that the "what's new" link opens.
 */
private const val RD_BLOG_URL_KEY = "rdct.blog.link.url"

/**
 * Registry key whose integer is compared with the running build's baseline version to decide
 * whether the blog link is shown.
 */
private const val RD_BLOG_BASE_VERSION_KEY = "rdct.blog.link.version"

/**
 * Registry key that, when true, shows the blog link whatever the build version.
 */
private const val RD_BLOG_ALWAYS_SHOW_KEY = "rdct.blog.link.always.show"

internal class DefaultGatewayControlCenterProvider : GatewayControlCenterProvider {
    /**
     * Returns the placeholder token unchanged; nothing in this class substitutes it.
     */
    override val hostnameShort: String
        get() = "#GTW_CLIENT_HOSTNAME#"
    /**
     * Same token, prefixed with the backend user name and "@".
     */
    override val hostnameLong: String
        get() = "${BackendUserSettings.hostUserName}@#GTW_CLIENT_HOSTNAME#"
    override val hostnameDisplayKind: GatewayHostnameDisplayKind
        get() = GatewayHostnameDisplayKind.ShowHostnameOnNavbar

    override fun getControl(lifetime: Lifetime, additionalInfo: GatewayAdditionalInfo, project: Project): BeControl {
        return Companion.getControl(lifetime, additionalInfo, project)
    }

    override fun getHeader(lifetime: Lifetime, additionalInfo: GatewayAdditionalInfo): BeControl {
        return Companion.getHeader(lifetime, additionalInfo)
    }

    override fun getTabs(lifetime: Lifetime, project: Project, filter: GatewayControlCenterTabFilter): BeTabbedControl {
        return Companion.getTabs(lifetime, project, filter)
    }

    companion object {
        /**
         * The grid calls whatever builder the property holds at the moment it is built. If no
         * filter has been delivered by then, the empty default adds no tabs row, and later filter
         * changes do not rebuild this grid.
         */
        internal fun getControl(lifetime: Lifetime, additionalInfo: GatewayAdditionalInfo, project: Project): BeControl {
            // Replaced with a tabs row whenever the tab filter is published
            val tabsControlBuilder = Property<VerticalGridBuilder.() -> Unit> {}
            service<GatewayControlCenterTabFilterCustomization>().advise(lifetime) {
                tabsControlBuilder.value = {
                    row { getTabs(lifetime, project, it) }
                }
            }

            return verticalGrid {
                row { getHeader(lifetime, additionalInfo) }
                tabsControlBuilder.value(this)
            }
        }

        internal fun getHeader(lifetime: Lifetime, additionalInfo: GatewayAdditionalInfo): BeControl {
            // Each metric is read once through .value while the header is built, so the header
            // text does not follow later changes to the metric.
            val diagnostics = BackendDiagnosticsService.getInstance()

            val icon = loadSmallApplicationIcon(ScaleContext.create())

            val productName = diagnostics.getMetricValue("fullProductName")
            val ideVersion = diagnostics.getMetricValue("ideVersion")

            return verticalGrid {
                row {
                    horizontalGrid {
                        column {
                            header("${productName.value} ${ideVersion.value}", icon.toModel(), HeaderStyle.BOLD)
                        }
                        column(BeSizingType.Fill) {
                            spacer()
                        }
                        // The link column appears when the baseline matches the registry version
                        // or the always-show flag is set. For example, baseline 233 with a
                        // registry value of 233 shows it, and 233 against 232 hides it unless the
                        // flag is on.
                        if (ApplicationInfo.getInstance().build.baselineVersion == Registry.intValue(RD_BLOG_BASE_VERSION_KEY) || Registry.`is`(RD_BLOG_ALWAYS_SHOW_KEY, false)) {
                            column {
                                link(CodeWithMeUnattendedHostBundle.message("what.s.new.in.rd"), lifetime, Registry.stringValue(RD_BLOG_URL_KEY), external = true).apply {
                                    settings.fontSize.set(BeFontSize.BIGGER)
                                }
                            }
                        }
                        column {
                            // Requires that this action id is registered as an ActionGroup; the
                            // cast throws otherwise. The Swing toolbar is converted to a model
                            // tied to the current client session and to the lifetime.
                            val actionToolbarComponent = (ActionManager.getInstance().getAction("UnattendedHostImportantActionsGroup") as ActionGroup).let {
                                ActionManagerEx.getInstanceEx().createActionToolbar("BCC_IMPORTANT", it, true).component
                                    .toBeModel(TrackOptions(application.currentSession), lifetime)
                            }
                            actionToolbarComponent
                        }
                        column {
                            val model = AllIcons.Actions.More.toModel()
                            // The controlId gives other code a fixed name for finding this button.
                            button(model, lifetime, "", controlId = "ControlCenterMoreButton") {}
                        }
                    }.withMargin(25, 10, 25, 0)
                }

                row {
                    // The "..." text is only initial; the flowInto below overwrites it with the
                    // host string and keeps it in sync for the lifetime.
                    label("...").apply {
                        controlId.set("UsernameAndHost")
                    }.apply {
                        additionalInfo.hostnameLong.flowInto(lifetime, text)
                    }.withMargin(25, 5, 25, 10)
                }
            }
        }

        internal fun getTabs(lifetime: Lifetime, project: Project, filter: GatewayControlCenterTabFilter): BeTabbedControl {
            // Keeps extension order and drops providers that are unavailable for this project or
            // rejected by the filter. When none remain, the tabbed control shows the "nothing to
            // show" text.
            val tabs = GatewayControlCenterTabProvider.EP_NAME.extensionList.filter { it.isAvailable(project) && filter.shouldShowTab(it) }
            return tabbedControl(lifetime, BeEmptyText(toRichText(IdeCoreBundle.message("message.nothingToShow")))) {
                tabs.forEach {
                    // Each tab's content comes from its provider, created with the same lifetime
                    // as the whole control.
                    tab(it.title) { it.getControl(lifetime, project) }
                }
            }
        }
    }
}
