/*
 * Renders a default chip that selects null, with a caller-given label, then one chip per bracket
 * in TrancheAge.TOUTES; the caller holds the selection.
 */
package com.evvitor.nosmoments.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.evvitor.nosmoments.data.TrancheAge

@Composable
fun FlowRowScope.ChipsTrancheAge(etiquetteParDefaut: String, trancheActuelle: TrancheAge?, onSelect: (TrancheAge?) -> Unit) {
    Pastille(etiquetteParDefaut, selectionne = trancheActuelle == null, onClick = { onSelect(null) })
    TrancheAge.TOUTES.forEach { age ->
        Pastille(
            age.label,
            selectionne = trancheActuelle?.cle == age.cle,
            onClick = { onSelect(age) },
        )
    }
}
