// Stand-in for the IDE host: client permission levels
package com.jetbrains.rd.platform.codeWithMe.permissions

enum class FileAccessLevel { Readonly, FullAccess }

enum class RunAccessLevel { FullAccess }
