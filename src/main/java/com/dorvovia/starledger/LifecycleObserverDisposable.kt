/*
 * Returned from a DisposableEffect so that, once the effect leaves composition, the registered
 * observer stops receiving the owner's lifecycle events.
 */
package com.dorvovia.starledger

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// 释放时从生命周期中移除观察者
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() { lifecycleOwner.lifecycle.removeObserver(observer) }
}
