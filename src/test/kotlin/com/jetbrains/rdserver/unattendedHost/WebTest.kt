/*
 * Runs end-to-end HTTP checks against a remote-dev host booted once inside the test JVM. The
 * companion's startHost sets the status token property, boots HostFixture, starts the
 * remoteDevHost starter on a new project directory and saves the built-in server's port, which get
 * then uses for every request to 127.0.0.1. The tests cover the token-guarded status endpoint, the
 * checkGuid endpoint and the toolbox status JSON, and the last test asks the host to exit and then
 * to restart, watching HostFixture.exits. Test order matters: the exit test is forced to run last,
 * so the earlier tests still see no recorded exits.
 */
package com.jetbrains.rdserver.unattendedHost

import com.google.gson.JsonParser
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.ModernApplicationStarter
import kotlinx.coroutines.runBlocking
import org.jetbrains.ide.BuiltInServerManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files

@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class WebTest {
  companion object {
    private const val TOKEN = "s3cret"
    /**
     * Zero until startHost stores the built-in server's port; every request URL is built from it,
     * so no test can run before startHost.
     */
    private var port = 0
    private val projectDir by lazy { HostFixture.root.resolve("webProject") }

    @JvmStatic
    @BeforeAll
    fun startHost() {
      // Set before the host boots; the status tests expect exactly this value to be accepted and
      // any other token to be refused.
      System.setProperty("CWM_HOST_STATUS_OVER_HTTP_TOKEN", TOKEN)
      HostFixture.boot()
      // The cast assumes the remoteDevHost starter is a ModernApplicationStarter, whose start is a
      // suspend function, hence the runBlocking call below.
      val starter = ApplicationStarter.findStarter("remoteDevHost") as ModernApplicationStarter
      Files.createDirectories(projectDir)
      runBlocking { starter.start(listOf("remoteDevHost", projectDir.toString())) }
      port = BuiltInServerManager.getInstance().port
    }
  }

  private val client = HttpClient.newHttpClient()

  private fun get(path: String): HttpResponse<String> =
    client.send(HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path")).build(), HttpResponse.BodyHandlers.ofString())

  @Test
  fun `status with the right token lists the project`() {
    val response = get("/codeWithMe/unattendedHostStatus?token=$TOKEN")
    assertEquals(200, response.statusCode())
    val status = JsonParser.parseString(response.body()).asJsonObject
    // The host runs in the test JVM, so its reported pid must equal this process's own pid.
    assertEquals(ProcessHandle.current().pid(), status["pid"].asLong)
    assertTrue(status["unattendedMode"].asBoolean)
    // single() fails the test unless exactly one project is open, the one started in startHost.
    val project = status["perProject"].asJsonArray.single().asJsonObject
    assertEquals("webProject", project["projectName"].asString)
    assertTrue(project["link"].asString.startsWith("tcp://"))
  }

  @Test
  fun `status with a wrong or missing token is forbidden`() {
    assertEquals(403, get("/codeWithMe/unattendedHostStatus?token=wrong").statusCode())
    assertEquals(403, get("/codeWithMe/unattendedHostStatus").statusCode())
    // An empty token combined with exit=1 must also be refused, and the check below confirms that
    // no exit was recorded.
    assertEquals(403, get("/codeWithMe/unattendedHostStatus?token=&exit=1").statusCode())
    assertTrue(HostFixture.exits.isEmpty())
  }

  @Test
  fun `checkGuid answers the same guid each time`() {
    val first = get("/codeWithMe/checkGuid")
    assertEquals(200, first.statusCode())
    assertEquals("text/plain", first.headers().firstValue("content-type").get())
    assertEquals(first.body(), get("/codeWithMe/checkGuid").body())
    // 36 characters is the length of a hyphenated UUID string: 32 hex digits plus 4 hyphens.
    assertEquals(36, first.body().length)
  }

  @Test
  fun `toolbox status reports the remote dev host and its project`() {
    val response = JsonParser.parseString(get("/api/toolbox/status").body()).asJsonObject
    assertEquals("accepted", response["status"].asString)
    assertEquals(ProcessHandle.current().pid(), response["pid"].asLong)
    val ideStatus = response["ideStatus"].asJsonObject
    assertEquals("RemoteDev", ideStatus["appMode"].asString)
    assertTrue(ideStatus["directLink"].asString.startsWith("tcp://"))
    val project = ideStatus["openedProjects"].asJsonArray.single().asJsonObject
    assertEquals("webProject", project["name"].asString)
    assertEquals(projectDir.toString(), project["path"].asString)
  }

  /**
   * Order(Int.MAX_VALUE) runs this test after the unannotated ones, which JUnit gives a middle
   * default order, so exits is still empty when the forbidden-token test runs.
   */
  @Test
  @Order(Int.MAX_VALUE)
  fun `exit and restart are requested over http`() {
    assertEquals(200, get("/codeWithMe/unattendedHostStatus?token=$TOKEN&exit=1").statusCode())
    // The 200 answer can arrive before the exit is recorded, so the test polls exits rather than
    // checking it at once.
    HostFixture.waitUntil { HostFixture.exits.size >= 1 }
    // A plain exit records false; the second request, with restart=1, appends true.
    assertEquals(listOf(false), HostFixture.exits)
    assertEquals(200, get("/codeWithMe/unattendedHostStatus?token=$TOKEN&exit=1&restart=1").statusCode())
    HostFixture.waitUntil { HostFixture.exits.size >= 2 }
    assertEquals(listOf(false, true), HostFixture.exits)
  }
}
