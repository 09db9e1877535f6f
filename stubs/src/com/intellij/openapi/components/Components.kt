// Stand-in for the IDE host: services (one instance per class, created on first request)
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = []) {
  enum class Level { APP, PROJECT }
}

interface ComponentManager {
  fun <T> getService(serviceClass: Class<T>): T
  fun <T> getServiceIfCreated(serviceClass: Class<T>): T?
}

interface ComponentManagerEx : ComponentManager {
  suspend fun <T : Any> getServiceAsync(serviceClass: Class<T>): T = getService(serviceClass)
  /**
   * This stub delegates to getService, so it does not return null for an undeclared service as
   * IntelliJ does.
   */
  suspend fun <T : Any> getServiceAsyncIfDefined(serviceClass: Class<T>): T? = getService(serviceClass)
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)
