// Stand-in for the IDE host: rd task to CompletableFuture bridge
package com.jetbrains.rd.framework.util

import com.jetbrains.rd.framework.impl.RdTask
import java.util.concurrent.CompletableFuture

fun <T> RdTask<T>.asCompletableFuture(): CompletableFuture<T> = future
