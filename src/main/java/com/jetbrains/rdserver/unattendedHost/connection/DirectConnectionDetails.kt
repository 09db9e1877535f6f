/*
 * An address-and-port pair for direct connections, plus its token.
 */
package com.jetbrains.rdserver.unattendedHost.connection

import java.net.InetAddress

data class DirectConnectionDetails(val address: Pair<InetAddress, Int>, val token: String)
