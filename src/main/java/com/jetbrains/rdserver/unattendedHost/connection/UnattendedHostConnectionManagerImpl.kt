/*
 * Decides, for the remote-dev server, whether an incoming controller or guest is accepted, and
 * supplies password challenges and pins. Every acceptance answer is Declined once the lifetime
 * given at construction has ended. Guests are considered only for projects passed to attachProject
 * first. For those, the unattended-mode manager's automatic decision is asked, and a Declined
 * answer falls back to the remote-control handler's decision. Passing a password challenge marks
 * that client as joined via password.
 */
package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.connection.ClientAcceptState
import com.jetbrains.rdserver.connection.getRemoteDevHostCertificate
import com.jetbrains.rdserver.startup.PasswordChallenge
import com.jetbrains.rdserver.startup.RdServerConnectionManager
import com.jetbrains.rdserver.startup.SecureClientData
import com.jetbrains.rdserver.unattendedHost.UnattendedHostRemoteControlHandler
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

class UnattendedHostConnectionManagerImpl(private val lifetime: LifetimeDefinition) : RdServerConnectionManager {
  /**
   * Nothing here removes entries. A project stays attached, and disposed ones are refused by the
   * isDisposed check instead.
   */
  private val attachedProjects = ConcurrentHashMap.newKeySet<Project>()

  fun attachProject(project: Project) {
    attachedProjects.add(project)
  }

  override fun shouldAcceptController(data: SecureClientData): ClientAcceptState =
    if (lifetime.isAlive) UnattendedModeManagerImpl.getInstance().shouldAutomaticallyAcceptController(data) else ClientAcceptState.Declined

  override fun requestPassword(data: SecureClientData): PasswordChallenge? {
    // Returns null, so no challenge is offered, when the token service creates no request.
    val request = UnattendedHostTokenService.getInstance().createPasswordRequest() ?: return null
    return PasswordChallenge(request.baseSalt, request.tokenSalt) { response ->
      request.checkResponse(response).also { if (it) UnattendedModeManagerImpl.getInstance().setClientJoinedViaPassword(data.clientId) }
    }
  }

  override fun shouldAcceptGuest(project: Project, data: SecureClientData): CompletableFuture<ClientAcceptState> {
    if (!lifetime.isAlive || project.isDisposed || project !in attachedProjects) return CompletableFuture.completedFuture(ClientAcceptState.Declined)
    return UnattendedModeManagerImpl.getInstance().shouldAutomaticallyAcceptGuest(project, data).thenCompose { state ->
      if (state == ClientAcceptState.Declined) UnattendedHostRemoteControlHandler.getInstance().shouldAcceptGuest(project, data)
      else CompletableFuture.completedFuture(state)
    }
  }

  // Six digits both sides can read out and compare: derived from the host's and the client's fingerprints
  override fun getPinString(fingerprint: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest((getRemoteDevHostCertificate().value.fingerprint + fingerprint).toByteArray())
    // The first four digest bytes are read big-endian, made unsigned, reduced mod 1,000,000 and
    // zero-padded. For example, bytes 00 00 00 2A give "000042", and FF FF FF FF give 4294967295 %
    // 1000000 = "967295". The host's fingerprint must come first in the hashed text for both sides
    // to match.
    return "%06d".format((ByteBuffer.wrap(digest).int.toLong() and 0xffffffffL) % 1_000_000)
  }
}
