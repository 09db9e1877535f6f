/*
 * Groups three reactive Property values: a short hostname, a numeric limit paired with it, and a
 * long hostname.
 */
package com.jetbrains.rdserver.unattendedHost.customization.controlCenter

import com.jetbrains.rd.util.reactive.Property

/**
 * Default arguments are evaluated per constructor call, so each instance gets its own Property
 * objects.
 */
data class GatewayAdditionalInfo(
    val hostnameShort: Property<String> = Property("..."),
    val hostnameShortMaxLength: Property<Int> = Property(22),
    val hostnameLong: Property<String> = Property("..."),
)
