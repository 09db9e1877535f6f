/*
 * Which label the navbar shows for the host.
 */
package com.jetbrains.rdserver.unattendedHost.customization.controlCenter

enum class GatewayHostnameDisplayKind { ShowHostnameOnNavbar, ShowNameOnNavbar }
