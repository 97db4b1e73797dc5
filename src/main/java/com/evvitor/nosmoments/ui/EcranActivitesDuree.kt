package com.evvitor.nosmoments.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun FlowRowScope.EcranActivitesDuree(dureeMax: MutableState<Int?>) {
    // A null value means no duration limit.
    Pastille("peu importe", selectionne = dureeMax.value == null, onClick = { dureeMax.value = null })
    // Only these four caps are offered, so any other stored value leaves no chip selected.
    listOf(15, 30, 45, 60).forEach { minutes ->
        Pastille("$minutes min max", selectionne = dureeMax.value == minutes, onClick = { dureeMax.value = minutes })
    }
}
