// Stand-in for the IDE host: why the unattended host goes away, as told to its controller
package com.jetbrains.codeWithMe.model

enum class UnattendedHostTerminationReason { EXIT, RESTARTED }
