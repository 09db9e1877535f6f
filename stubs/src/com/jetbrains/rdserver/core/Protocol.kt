// Stand-in for the IDE host: the protocol of a session in property form
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.framework.IProtocol

val ClientAppSession.protocol: IProtocol get() = rdProtocol
