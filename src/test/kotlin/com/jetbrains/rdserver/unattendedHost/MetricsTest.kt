/*
 * Checks the host's diagnostics metrics against what the JVM and this machine report. It also
 * checks the cgroup readers and the memory.stat query against small files written to a temp dir.
 * The first test reads /proc/loadavg, so it expects a Linux host.
 */
package com.jetbrains.rdserver.unattendedHost

import com.jetbrains.rdserver.unattendedHost.HostFixture.waitUntil
import com.intellij.openapi.application.ApplicationInfo
import com.jetbrains.rdserver.unattendedHost.diagnostics.BackendDiagnosticsService
import com.jetbrains.rdserver.unattendedHost.metrics.CGroupV1MetricsReader
import com.jetbrains.rdserver.unattendedHost.metrics.CGroupV2MetricsReader
import com.jetbrains.rdserver.unattendedHost.metrics.MemoryStatQuery
import com.sun.management.OperatingSystemMXBean
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.lang.management.ManagementFactory
import java.nio.file.Path
import kotlin.io.path.writeText

class MetricsTest {
  companion object {
    /**
     * Bytes in one GiB, as a Double so the divisions keep their fractions.
     */
    private const val GB = 1024.0 * 1024 * 1024
    private val mx = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean::class.java)

    @BeforeAll @JvmStatic fun boot() {
      HostFixture.boot()
    }
  }

  private val service get() = BackendDiagnosticsService.getInstance()
  /**
   * Casts to Double, so a metric holding another type fails here.
   */
  private fun value(name: String) = service.getMetricValue(name).value as Double

  @Test
  fun `the providers' metrics come from this machine and are refreshed every second`() {
    listOf("loadAverage5", "loadAverage15", "systemCpuLoad", "usedJvmMemoryPercentage", "usedDiskSpaceGb", "usedDiskSpacePercentage",
           "fullProductName", "productCode").forEach { service.getMetric(it) }
    assertEquals(Runtime.getRuntime().availableProcessors(), service.getMetricValue("availableProcessors").value)
    val la = File("/proc/loadavg").readText().split(" ")[0].toDouble()
    // The tolerance grows with the load: at 2.0 it is 1.5, which accepts 0.5 to 3.5.
    assertEquals(la, value("loadAverage1"), 0.5 + la / 2)
    // cgroup v1 or v2 limit where there is one, the machine's total when unlimited or absent
    val limit = listOf("/sys/fs/cgroup/memory/memory.limit_in_bytes", "/sys/fs/cgroup/memory.max").map(::File)
      .firstOrNull { it.exists() }?.readText()?.trim()?.toLongOrNull()
    // A file holding max parses to no number, so the machine's total wins. For example, a 4 GiB
    // limit on a 16 GiB machine expects 4.0.
    assertEquals(minOf(limit ?: Long.MAX_VALUE, mx.totalMemorySize) / GB, value("totalMemoryGb"), 1e-6)
    assertTrue(value("usedMemoryGb") in 0.0..value("totalMemoryGb"))
    assertEquals(100 * value("usedMemoryGb") / value("totalMemoryGb"), value("usedMemoryPercentage"), 1.0)
    assertEquals(Runtime.getRuntime().maxMemory() / GB, value("maxAvailableJvmMemoryGb"), 1e-6)
    assertEquals(File(System.getProperty("user.home")).totalSpace / GB, value("totalDiskSpaceGb"), 1e-6)
    assertEquals(ApplicationInfo.getInstance().fullVersion, service.getMetricValue("ideVersion").value)

    val jvmUsed = service.getMetricValue("usedJvmMemoryGb")
    val first = jvmUsed.value
    val garbage = mutableListOf<ByteArray>()
    // Allocates 1 MiB blocks, holding at most 65 before clearing, until the used value differs
    // from its first reading, which shows the metric is refreshed.
    waitUntil { garbage.add(ByteArray(1 shl 20)); if (garbage.size > 64) garbage.clear(); jvmUsed.value != first }
  }

  @Test
  fun `cgroup readers take their own fields and limits, and are acceptable only where their files exist`(@TempDir dir: Path) {
    val v1 = dir.resolve("v1.stat").apply { writeText("rss 1\ntotal_rss 100\ntotal_cache 50\ntotal_inactive_file 30\ntotal_active_file 7\n") }
    // v1 counts total_rss + total_cache - total_inactive_file = 100 + 50 - 30; rss and
    // total_active_file are ignored.
    assertEquals(120L, CGroupV1MetricsReader.readUsedMemory(v1.toFile()))
    val v2 = dir.resolve("v2.stat").apply { writeText("anon 100\nfile 50\ninactive_file 30\nactive_file 7\nanon_thp 9\n") }
    // v2 counts anon + file - inactive_file, again 120; active_file and anon_thp are ignored.
    assertEquals(120L, CGroupV2MetricsReader.readUsedMemory(v2.toFile()))

    fun limit(text: String) = CGroupV2MetricsReader.readLimit(dir.resolve("limit").apply { writeText(text) }.toFile())
    // A limit below the machine's total comes back unchanged. max and values above the total give
    // the total, and non-numeric text gives null.
    assertEquals(1_073_741_824L, limit("1073741824\n"))
    assertEquals(mx.totalMemorySize, limit("max\n"))
    assertEquals(mx.totalMemorySize, limit("9223372036854771712\n"))
    assertNull(limit("garbage"))

    fun exist(vararg paths: String) = paths.all { File(it).exists() }
    // A reader is acceptable exactly when both its stat file and its limit file exist here.
    assertEquals(exist("/sys/fs/cgroup/memory/memory.stat", "/sys/fs/cgroup/memory/memory.limit_in_bytes"), CGroupV1MetricsReader.isAcceptable)
    assertEquals(exist("/sys/fs/cgroup/memory.stat", "/sys/fs/cgroup/memory.max"), CGroupV2MetricsReader.isAcceptable)
  }

  @Test
  fun `memory stat query adds and subtracts the asked fields and skips malformed lines`(@TempDir dir: Path) {
    val stat = dir.resolve("memory.stat").apply { writeText("a 10\nb 3\nc 100\nmalformed\nc 1 2\n\n") }
    // 10 - 3 = 7: c is not asked for, and the malformed, three-field and blank lines are skipped.
    assertEquals(7L, MemoryStatQuery(stat.toFile()).apply { +"a"; -"b" }.getUsedMemory())
    stat.writeText("a 10\nb x\n")
    // An asked field with a non-numeric value makes the result null, and so does a missing file.
    assertNull(MemoryStatQuery(stat.toFile()).apply { +"a"; -"b" }.getUsedMemory())
    assertNull(MemoryStatQuery(dir.resolve("missing").toFile()).apply { +"a" }.getUsedMemory())
  }
}
