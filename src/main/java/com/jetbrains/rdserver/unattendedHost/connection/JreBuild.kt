/*
 * Reads the running JVM's runtime version; returns null when the property is unset.
 */
package com.jetbrains.rdserver.unattendedHost.connection

fun getJreBuild(): String? = System.getProperty("java.runtime.version")
