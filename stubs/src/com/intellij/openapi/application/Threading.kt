// Stand-in for the IDE host: the EDT (the Swing event thread, which works headless) and modality states
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

val Dispatchers.EDT: CoroutineDispatcher get() = Dispatchers.Swing

class ModalityState private constructor(private val name: String) {
  override fun toString() = name
  companion object {
    private val ANY = ModalityState("any")
    private val NON_MODAL = ModalityState("nonModal")
    @JvmStatic fun any(): ModalityState = ANY
    @JvmStatic fun nonModal(): ModalityState = NON_MODAL
    @JvmStatic fun current(): ModalityState = NON_MODAL
  }
}

fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext
