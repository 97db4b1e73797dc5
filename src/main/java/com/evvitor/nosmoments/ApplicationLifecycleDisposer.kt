package com.evvitor.nosmoments

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

// Garde le cycle de vie et son observateur pour pouvoir détacher ce dernier plus tard.
class ApplicationLifecycleDisposer(
    private val cycle: Lifecycle,
    private val observateur: LifecycleEventObserver
) : DisposableEffectResult {
    // Quand l'effet est retiré (`onDispose`), on détache l'observateur.
    override fun dispose() {
        // Without this removal, the observer stays attached and keeps receiving lifecycle events
        // after the effect leaves composition.
        cycle.removeObserver(observateur)
    }
}
