// Stand-in for the IDE host: join decisions, the host certificate and the (absent) http relay links
package com.jetbrains.rdserver.connection

import com.intellij.openapi.components.service
import com.intellij.platform.split.connection.impl.SelfSignedCertificate
import java.security.KeyPairGenerator

enum class ClientAcceptState { Accepted, Declined, Password }

class HttpLinkManager {
  // (uuid, link) of the http relay; the stand-in host has no relay, so there is no http link
  fun getLinks(): Pair<String?, String?>? = null

  companion object {
    fun getInstance(): HttpLinkManager = service<HttpLinkManager>()
  }
}

private val hostCertificate = lazy { SelfSignedCertificate.SelfSignedCertificateData(KeyPairGenerator.getInstance("EC").genKeyPair()) }

fun getRemoteDevHostCertificate(): Lazy<SelfSignedCertificate.SelfSignedCertificateData> = hostCertificate
