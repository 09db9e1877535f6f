/*
 * Decides how an untrusted server certificate is handled, and returns the choice with a readable
 * reason. A modal prompt is allowed unless the process runs as a remote development host with no
 * controller session, in which case the certificate is rejected. The getter checks the mode and
 * the session again on every read, so the answer follows the current connection state.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.idea.AppMode
import com.intellij.util.application
import com.intellij.util.net.ssl.InitialUntrustedCertificateStrategyProvider
import com.intellij.util.net.ssl.UntrustedCertificateStrategy
import com.intellij.util.net.ssl.UntrustedCertificateStrategyWithReason

/**
 * See [InitialUntrustedCertificateStrategyProvider].
 */
class UnattendedHostInitialUntrustedCertificateStrategyProvider : InitialUntrustedCertificateStrategyProvider {
  /**
   * Checks run in order, host mode first and then the controller session, and the first matching
   * case returns.
   */
  override val strategy: UntrustedCertificateStrategyWithReason
    get() {
      if (!AppMode.isRemoteDevHost()) {
        return UntrustedCertificateStrategyWithReason(
          UntrustedCertificateStrategy.ASK_USER,
          "Host is not in an unattended mode. Allowing modal certificate check")
      }

      // In host mode, only a connected controller can answer a prompt. With no session, a modal
      // check would have nobody to answer it, so the certificate is rejected instead.
      val controllerSession = getControllerSessionOrNull(application)
      if (controllerSession == null) {
        return UntrustedCertificateStrategyWithReason(
          UntrustedCertificateStrategy.REJECT,
          "Controller is not connected. $certificateCheckIsRejectedMessage")
      }

      return UntrustedCertificateStrategyWithReason(
        UntrustedCertificateStrategy.ASK_USER, "Controller is connected. Allowing modal certificate check")
    }

  companion object {
    /**
     * This text is appended to the rejection reason. It explains that no user is connected and
     * lists, for each operating system, where trusted certificates are read from so they can be
     * accepted without a prompt.
     */
    private const val certificateCheckIsRejectedMessage = """Certificate check is rejected. 
We were unable to process modal certificate check request because no user is connected.
Please, follow the instruction below if you want request to be allowed automatically:

- Under Linux all certificates in .crt (PEM) format from the following locations are imported:
  /etc/ssl/certs/*
  /etc/pki/tls/certs/*
  /system/etc/security/cacerts/*
  /etc/ssl/certs/ca-certificates.crt
  /etc/pki/tls/certs/ca-bundle.crt
  /etc/ssl/ca-bundle.pem
  /etc/pki/tls/cacert.pem
  /etc/pki/ca-trust/extracted/pem/tls-ca-bundle.pem
  /etc/ssl/cert.pem
  
  See https://github.com/JetBrains/jvm-native-trusted-roots/blob/trunk/src/main/java/org/jetbrains/nativecerts/linux/LinuxTrustedCertificatesUtil.java
  
- Under Mac OS X, the code calls system functions to get system-wide and user-specific custom trusted certificates.
  See https://github.com/JetBrains/jvm-native-trusted-roots/blob/trunk/src/main/java/org/jetbrains/nativecerts/mac/SecurityFrameworkUtil.java

- Under Windows, the code calls system functions to get system-wide, user-specific or group-policy distributed trusted certificates.
  See https://github.com/JetBrains/jvm-native-trusted-roots/blob/trunk/src/main/java/org/jetbrains/nativecerts/win32/Crypt32Ext.java
"""
  }
}
