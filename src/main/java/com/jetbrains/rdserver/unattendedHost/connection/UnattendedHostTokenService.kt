/*
 * Manages the two credentials an unattended remote dev host accepts: a stored password hash and an
 * in-memory single-use connection token. On construction, a password in the CWM_HOST_PASSWORD
 * environment variable is hashed with a fresh salt, kept, and written to cwm-passwd in the config
 * directory; without it, that file is loaded if it exists. A token is created lazily and handed
 * out until a client presents a matching one, which clears it and records that client's
 * fingerprint and id. Password checks go through PasswordRequest, which holds the expected
 * response.
 */
package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.codeWithMe.ClientId
import com.intellij.idea.AppMode
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.remoteController.UnattendedHostPasswordUtil
import com.jetbrains.rdserver.startup.SecureClientData
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

@Service
class UnattendedHostTokenService {
  companion object {
    fun getInstance(): UnattendedHostTokenService = service<UnattendedHostTokenService>()

    private val mapper = Json {
      ignoreUnknownKeys = true
      prettyPrint = true
    }

    private val logger = logger<UnattendedHostTokenService>()
  }

  @Serializable
  private data class StoredPasswordData(val version: Int, val hash: ByteArray, val salt: ByteArray)
  /**
   * The expected response stays private, and checkResponse compares with MessageDigest.isEqual,
   * which does not stop at the first differing byte.
   */
  class PasswordRequest(private val targetResponse: ByteArray, val baseSalt: ByteArray, val tokenSalt: ByteArray) {
    fun checkResponse(response: ByteArray) : Boolean = MessageDigest.isEqual(response, targetResponse)
  }

  private data class Token(val token: String) {
    val tokenBytes = token.toByteArray(Charsets.UTF_8)
  }

  private var storedPassword: StoredPasswordData? = null

  init {
    val path = PathManager.getConfigDir().resolve("cwm-passwd")

    val environmentPass = System.getenv("CWM_HOST_PASSWORD")
    // The environment variable takes priority and overwrites any existing file on every start
    // where it is set.
    if (!environmentPass.isNullOrEmpty()) {
      logger.info("Setting new RemoteDev password from env vav")
      val hashed = UnattendedHostPasswordUtil.hashPasswordCreateSalt(environmentPass)
      val data = StoredPasswordData(1, hashed.first, hashed.second)
      storedPassword = data
      path.toFile().writeText(mapper.encodeToString(StoredPasswordData.serializer(), data))
    }
    else if (Files.exists(path)) {
      logger.info("Loading RemoteDev password from $path")
      val data = mapper.decodeFromString(StoredPasswordData.serializer(), path.toFile().readText())
      // Files with any other version are ignored, so hasPassword stays false.
      if (data.version == 1) {
        storedPassword = data
      }
    }
  }

  private val currentTokenRef: AtomicReference<Token?> = AtomicReference(null)

  fun setLocalTestToken(token: String) {
    require(AppMode.isRemoteDevHost())
    currentTokenRef.set(Token(token))
  }

  private fun createSingleUseConnectionToken(): Token {
    require(AppMode.isRemoteDevHost())
    return Token(UUID.randomUUID().toString())
  }

  fun createOrGetSingleUseConnectionToken(): String {
    require(AppMode.isRemoteDevHost())

    val current = currentTokenRef.get()
    if (current != null) return current.token

    val newToken = createSingleUseConnectionToken()
    // compareAndExchange returns null when this call installed newToken, otherwise the token
    // another thread installed first, so concurrent callers all get the same token.
    return currentTokenRef.compareAndExchange(null, newToken)?.token ?: newToken.token
  }

  fun verifySingleUseConnectionToken(data: SecureClientData) : Boolean {
    val current = currentTokenRef.get()
    val token = data.singleUseToken?.toByteArray(Charsets.UTF_8)

    if (current == null || token == null) return false
    if (MessageDigest.isEqual(token, current.tokenBytes)) {
      // compareAndSet clears the token only if it is still the one just matched, so a token set
      // meanwhile by setLocalTestToken is kept.
      currentTokenRef.compareAndSet(current, null)
      lastClientFingerprintToUseValidToken = data.clientFingerprint
      lastClientIdToUseValidToken = data.clientId
      return true
    }

    return false
  }

  /**
   * Only the most recent successful client is remembered; each successful verification overwrites
   * both fields.
   */
  private var lastClientFingerprintToUseValidToken : String? = null
  private var lastClientIdToUseValidToken : ClientId? = null
  fun hasClientUsedValidTokenPreviously(data: SecureClientData) = data.clientFingerprint == lastClientFingerprintToUseValidToken
  fun wasClientJoinedViaToken(client: ClientId) = client == lastClientIdToUseValidToken

  val hasPassword: Boolean
    get() = storedPassword != null

  fun createPasswordRequest(): PasswordRequest? {
    val password = storedPassword ?: return null

    // The expected response is the stored hash hashed again with a fresh salt
    val token = UnattendedHostPasswordUtil.hashPasswordCreateSalt(password.hash)
    // Both salts go out with the request; each call makes a fresh tokenSalt and therefore a
    // different expected response.
    return PasswordRequest(token.first, password.salt, token.second)
  }
}
