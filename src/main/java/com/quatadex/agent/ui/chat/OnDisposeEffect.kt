/*
 * Undoes a DisposableEffect's lifecycle registration by removing the given observer from the
 * owner's lifecycle on dispose, so that observer is the instance that must have been added.
 */
package com.quatadex.agent.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class OnDisposeEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
