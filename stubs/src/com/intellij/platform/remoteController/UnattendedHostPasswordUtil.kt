// Stand-in for the IDE host: salted password hashing (SHA-256 over a random 16-byte salt followed by the password)
package com.intellij.platform.remoteController

import java.security.MessageDigest
import java.security.SecureRandom

object UnattendedHostPasswordUtil {
  fun hashPasswordCreateSalt(password: String): Pair<ByteArray, ByteArray> = hashPasswordCreateSalt(password.toByteArray(Charsets.UTF_8))

  fun hashPasswordCreateSalt(password: ByteArray): Pair<ByteArray, ByteArray> {
    val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
    return MessageDigest.getInstance("SHA-256").apply { update(salt) }.digest(password) to salt
  }
}
