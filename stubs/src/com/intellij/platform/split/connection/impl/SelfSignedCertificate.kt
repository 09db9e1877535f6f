// Stand-in for the IDE host: the host's self-signed certificate data (a key pair and the SHA-256 fingerprint of its public key)
package com.intellij.platform.split.connection.impl

import java.security.KeyPair
import java.security.MessageDigest

object SelfSignedCertificate {
  class SelfSignedCertificateData(val keyPair: KeyPair) {
    val fingerprint: String = MessageDigest.getInstance("SHA-256").digest(keyPair.public.encoded).joinToString("") { "%02x".format(it) }
  }
}
