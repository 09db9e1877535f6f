// Stand-in for the IDE host: the product's identity
package com.intellij.openapi.application

class BuildNumber(val productCode: String, val baselineVersion: Int, private val rest: String) {
  override fun toString() = "$productCode-$baselineVersion.$rest"
}

/**
 * The build and version are fixed here, whereas IntelliJ reads them from the product's own
 * application info.
 */
class ApplicationInfo private constructor() {
  val build = BuildNumber("IU", 253, "20000")
  val fullVersion: String = "2025.3"
  val fullApplicationName: String get() = "${ApplicationNamesInfo.getInstance().fullProductName} $fullVersion"

  companion object {
    private val instance = ApplicationInfo()
    @JvmStatic fun getInstance(): ApplicationInfo = instance
  }
}

class ApplicationNamesInfo private constructor() {
  val fullProductName: String = "IntelliJ IDEA"
  val scriptName: String = "remote-dev-server.sh"

  companion object {
    private val instance = ApplicationNamesInfo()
    @JvmStatic fun getInstance(): ApplicationNamesInfo = instance
  }
}
