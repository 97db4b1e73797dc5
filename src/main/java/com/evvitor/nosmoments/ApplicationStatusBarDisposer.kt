package com.evvitor.nosmoments

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

// Garde le contrôleur des barres système pour rétablir leur apparence à la fin de l'effet.
class ApplicationStatusBarDisposer(
    private val controle: WindowInsetsControllerCompat
) : DisposableEffectResult {
    // Quand l'effet est retiré (`onDispose`), on rétablit l'apparence claire des barres.
    override fun dispose() {
        // Rétablit les icônes foncées dans la barre de statut et la barre de navigation.
        controle.isAppearanceLightStatusBars = true
        // Prior values are never saved, so light appearance is forced on both bars whatever they
        // showed before the effect.
        controle.isAppearanceLightNavigationBars = true
    }
}
