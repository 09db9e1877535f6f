// Stand-in for the IDE host: how an untrusted server certificate is handled before the user is asked
package com.intellij.util.net.ssl

import com.intellij.openapi.extensions.ExtensionPointName

enum class UntrustedCertificateStrategy { ASK_USER, REJECT }

data class UntrustedCertificateStrategyWithReason(val strategy: UntrustedCertificateStrategy, val reason: String)

interface InitialUntrustedCertificateStrategyProvider {
  val strategy: UntrustedCertificateStrategyWithReason

  companion object {
    val EP_NAME = ExtensionPointName<InitialUntrustedCertificateStrategyProvider>("com.intellij.initialUntrustedCertificateStrategyProvider")
  }
}
