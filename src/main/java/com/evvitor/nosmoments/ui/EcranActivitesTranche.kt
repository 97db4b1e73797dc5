package com.evvitor.nosmoments.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evvitor.nosmoments.data.TrancheAge

@Composable
private fun FlowRowScope.EcranActivitesTranche(etiquetteParDefaut: String, tranche: MutableState<TrancheAge?>) {
    // A null tranche means no age filter, and only then is the default chip highlighted.
    Pastille(etiquetteParDefaut, selectionne = tranche.value == null, onClick = { tranche.value = null })
    // Chips match by cle rather than by object, so any TrancheAge with the same cle shows
    // selected.
    TrancheAge.TOUTES.forEach { age ->
        Pastille(
            age.label,
            selectionne = tranche.value?.cle == age.cle,
            onClick = { tranche.value = age },
        )
    }
}
