/*
 * Runs the host's unattended mode as an application service. initUnattendedMode attaches open
 * projects to the connection manager, starts a direct-connection listener under a fresh lifetime
 * from a sequential chain, and caches the resulting address and token while that lifetime lives.
 * exitUnattendedMode clears the flag and ends that lifetime, which resets the cached details and
 * the published listening address. remoteDevDirectLink turns that address, a single-use token, the
 * certificate fingerprint and build data into a tcp link. Controllers are admitted by token or
 * sent to a password prompt, and guests are always declined.
 */
package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.impl.OpenProjectTask
import com.intellij.ide.impl.ProjectUtil
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.intellij.platform.PlatformProjectOpenProcessor
import com.intellij.platform.split.connection.impl.SelfSignedCertificate
import com.intellij.ui.ExperimentalUI
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.threading.SpinWait
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdserver.connection.ClientAcceptState
import com.jetbrains.rdserver.connection.getRemoteDevHostCertificate
import com.jetbrains.rdserver.startup.RdServerConnectionManager
import com.jetbrains.rdserver.startup.RdServerDirectConnectionsListener
import com.jetbrains.rdserver.startup.RdServerPort
import com.jetbrains.rdserver.startup.SecureClientData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import org.jetbrains.annotations.ApiStatus
import java.net.InetAddress
import java.net.URI
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.CompletableFuture

@Service(Service.Level.APP)
@ApiStatus.Internal
class UnattendedModeManagerImpl {
  companion object {
    private val logger = logger<UnattendedModeManagerImpl>()

    fun getInstance() = service<UnattendedModeManagerImpl>()

    val UNATTENDED_HOST_PROJECT_PATH_KEY = Key<String>("UnattendedHostProjectPathKey")
    val UNATTENDED_HOST_PROJECT_LINK_KEY = Key<String>("UnattendedHostProjectLinkKey")

    /**
     * Reuses an open project whose path key equals projectPath as an exact string, not a
     * normalized path. Otherwise it opens or imports the path in a new frame and tags the result
     * so a later call with the same string finds it. Returns null when opening yields no project.
     */
    private suspend fun prepareProject(projectPath: String): Project? {
      val alreadyOpenProjectForPath = ProjectManager.getInstanceIfCreated()?.openProjects?.firstOrNull {
        it.getUserData(UNATTENDED_HOST_PROJECT_PATH_KEY) == projectPath
      }
      if (alreadyOpenProjectForPath != null) {
        logger.info("Project at path '$projectPath' is already open")
        return alreadyOpenProjectForPath
      }

      val path = Path.of(projectPath)
      val options = OpenProjectTask {
        PlatformProjectOpenProcessor.configureToOpenDotIdeaOrCreateNewIfNotExists(this, path, null)
        forceOpenInNewFrame = true
        beforeOpen = { true }
      }

      logger.info("Opening or importing a project against path ${path}")
      return ProjectUtil.openOrImportAsync(path, options)?.also {
        it.putUserData(UNATTENDED_HOST_PROJECT_PATH_KEY, projectPath)
      } ?: run {
        logger.info("Project is not defined after opening")
        null
      }
    }

    /**
     * Only the exact strings "1"/"true" and "0"/"false" are recognized; null, "TRUE" or "yes" all
     * give null.
     */
    fun String?.toBooleanWithNumerics(): Boolean? = when (this) {
      "1", "true" -> true
      "0", "false" -> false
      else -> null
    }


    /**
     * Read on every access; an unset or unrecognized variable falls back to false.
     */
    val shouldTrustAllProjects: Boolean
      get() = System.getenv("REMOTE_DEV_TRUST_PROJECTS").toBooleanWithNumerics() ?: false

  }

  /**
   * The sequential lifetimes built below are children of this service lifetime, so ending it ends
   * any current unattended session too.
   */
  private val unattendedLifetime: LifetimeDefinition
  private val unattendedModeSequentialLifetimes: SequentialLifetimes

  init {
    val service = service<UnattendedHostLifetimeService>()
    unattendedLifetime = service.unattendedLifetime
    unattendedModeSequentialLifetimes = SequentialLifetimes(unattendedLifetime)
  }

  /**
   * Stays Terminated until initUnattendedMode assigns the current sequential lifetime.
   */
  var unattendedModeLifetime: Lifetime = Lifetime.Terminated
    private set

  /**
   * Declared after the init block because it reads unattendedLifetime, and Kotlin runs
   * initializers in declaration order. It is nested under the service lifetime, not a session, so
   * it survives exit and re-init.
   */
  private val _connectionManager: UnattendedHostConnectionManagerImpl = UnattendedHostConnectionManagerImpl(unattendedLifetime.createNested())

  val connectionManager: RdServerConnectionManager
    get() = _connectionManager

  var isUnattendedMode: Boolean = false

  /**
   * Volatile so the polling in remoteDevDirectLink sees the writes made by the listener lifetime's
   * bracket.
   */
  @Volatile
  var remoteDevConnectionAddress: Pair<InetAddress, Int>? = null

  /**
   * Non-null only while a listener lifetime is alive; repeated init calls return it unchanged.
   */
  private var currentConnectionDetails: DirectConnectionDetails? = null
  /**
   * Holds only the most recent id; a later password join overwrites it.
   */
  private var lastClientJoinedViaPassword: ClientId? = null

  /**
   * While a session is live this returns the cached details and ignores the new address and port.
   * A still-alive previous lifetime is only logged, and next() then replaces it.
   */
  fun initUnattendedMode(address: InetAddress?, port: RdServerPort): DirectConnectionDetails {
    currentConnectionDetails?.let {
      return it
    }
    logger.info("Host switching to unattended mode, join requests will be denied/accepted programmatically..")

    isUnattendedMode = true

    if (!unattendedModeSequentialLifetimes.isTerminated) {
      logger.error("Attempting to initialize RD mode while previous init lifetime is still alive")
    }

    // Attach to already created projects.
    ProjectManager.getInstanceIfCreated()?.openProjects?.forEach {
      attachToProjectIfNeeded(it)
    }

    val listenerLifetime = unattendedModeSequentialLifetimes.next()
    unattendedModeLifetime = listenerLifetime
    // Clearing the cache on termination lets the next init start a fresh listener instead of
    // returning stale details.
    listenerLifetime.onTermination {
      currentConnectionDetails = null
    }
    // Keeps a coroutine suspended for the whole lifetime; it does nothing but wait to be cancelled
    // when the lifetime ends.
    listenerLifetime.launch(Dispatchers.IO) {
      while (true) {
        awaitCancellation()
      }
    }
    val connectionDetails = createRemoteListener(listenerLifetime, address, port)
    currentConnectionDetails = connectionDetails
    return connectionDetails
  }

  fun attachToProjectIfNeeded(project: Project) {
    if (isUnattendedMode) {
      _connectionManager.attachProject(project)
    }
  }

  /**
   * Terminating the current lifetime runs its termination handlers, which clear
   * currentConnectionDetails and remoteDevConnectionAddress.
   */
  fun exitUnattendedMode() {
    logger.info("Host exiting unattended mode")
    isUnattendedMode = false
    unattendedModeSequentialLifetimes.terminateCurrent()
  }

  fun setClientJoinedViaPassword(clientId: ClientId) {
    lastClientJoinedViaPassword = clientId
  }

  /**
   * Matches only the latest password client; a null stored id never equals a real id.
   */
  fun wasClientJoinedViaPassword(clientId: ClientId): Boolean {
    return clientId == lastClientJoinedViaPassword
  }

  private fun createRemoteListener(currentLifetime: Lifetime, address: InetAddress?, port: RdServerPort): DirectConnectionDetails {
    logger.info("Create remote listener for unattended host")

    // The test token is set before createOrGetSingleUseConnectionToken is called, so that call
    // runs with it already in place.
    System.getenv("CWM_UNATTENDED_HOST_TOKEN")?.let {
      UnattendedHostTokenService.getInstance().setLocalTestToken(it)
    }
    val currentToken = UnattendedHostTokenService.getInstance().createOrGetSingleUseConnectionToken()

    val rdServerDirectConnectionsListener = RdServerDirectConnectionsListener.getInstance()

    val listeningAddress = rdServerDirectConnectionsListener.startListener(currentLifetime, connectionManager, address, port)

    // Publishes the address only if the lifetime is still alive, and resets it to null when the
    // lifetime terminates.
    currentLifetime.bracketIfAlive(
      {
        remoteDevConnectionAddress = listeningAddress
      },
      {
        remoteDevConnectionAddress = null
      }
    )

    return DirectConnectionDetails(listeningAddress, currentToken)
  }

  suspend fun openProject(projectPath: String): Project {
    return prepareProject(projectPath) ?: error("Failed to initialize project: $projectPath")
  }

  /**
   * Returns null when unattended mode is off or no listening address appears within one second.
   */
  fun remoteDevDirectLink(): String? {

    if (logger.isTraceEnabled)
      logger.trace("Get direct link for Unattended host connection. (unattended mode: $isUnattendedMode)")

    if (!isUnattendedMode) {
      return null
    }

    val joinToken = UnattendedHostTokenService.getInstance().createOrGetSingleUseConnectionToken()

    // Blocks the calling thread, polling for up to 1000 ms until the listener publishes its
    // address.
    SpinWait.spinUntil(Lifetime.Eternal, Duration.ofMillis(1000)) { remoteDevConnectionAddress != null }

    if (logger.isTraceEnabled)
      logger.trace("Got remote host connection address after timeout: ${remoteDevConnectionAddress}")

    val remoteConnectionAddress = remoteDevConnectionAddress ?: return null

    // Casts the certificate value to self-signed data; any other type throws ClassCastException.
    val fingerprint = (getRemoteDevHostCertificate().value as SelfSignedCertificate.SelfSignedCertificateData).fingerprint

    // Build number without the leading product code and dash
    val clientBuild = ApplicationInfo.getInstance().build.toString().trimStart { it.isLetter() || it == '-' }
    val productCode = ApplicationInfo.getInstance().build.productCode
    val jreBuild = getJreBuild()

    // For example, token T, product XY, fingerprint F and build 1.2 give
    // "jt=T&p=XY&fp=F&cb=1.2&newUi=true"; "&jb=…" is appended only when getJreBuild returns
    // non-null.
    val query = "jt=$joinToken&p=$productCode&fp=$fingerprint&cb=$clientBuild&newUi=${ExperimentalUI.isNewUI()}" + (jreBuild?.let { "&jb=$jreBuild" } ?: "")

    // Built from the scheme, host address, port and query with no user info, path or fragment;
    // toASCIIString percent-encodes any non-ASCII characters.
    return URI(
      "tcp",
      null,
      remoteConnectionAddress.first.hostAddress,
      remoteConnectionAddress.second,
      null,
      null,
      query
    ).toASCIIString()
  }

  // Guests are never accepted automatically
  fun shouldAutomaticallyAcceptGuest(
    project: Project,
    data: SecureClientData
  ): CompletableFuture<ClientAcceptState> {
    // Completed immediately, so callers never wait on it.
    return CompletableFuture.completedFuture(ClientAcceptState.Declined)
  }

  /**
   * Checks in order: a token used validly before, then a non-empty single-use token, then a
   * password fallback. Anything left is declined.
   */
  fun shouldAutomaticallyAcceptController(
    data: SecureClientData
  ): ClientAcceptState {
    val tokenService = UnattendedHostTokenService.getInstance()

    if (tokenService.hasClientUsedValidTokenPreviously(data)) {
      return ClientAcceptState.Accepted
    }    

    if (!data.singleUseToken.isNullOrEmpty()) {
      logger.debug { "Controller ${data.userName} is joining with token" }
      if (tokenService.verifySingleUseConnectionToken(data)) {
        logger.debug { "Accepting ${data.userName} because of valid token" }
        return ClientAcceptState.Accepted
      }

      // An invalid token is not final; the client can still be offered the password prompt below.
      logger.warn("Declining invalid token from ${data.userName}")
    }

    // Reached both when no token was sent and when the token failed verification.
    if (tokenService.hasPassword) {     
      logger.debug { "Connecting client provided no valid token, requesting password ${data.userName}" }
      return ClientAcceptState.Password
    }

    logger.warn("No valid token, no password set, declining ${data.userName}")
    return ClientAcceptState.Declined
  }
}
