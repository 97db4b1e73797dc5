/*
 * Renders duration-limit chips: one clears the limit with null, and the others pick 15, 30, 45 or
 * 60 minutes as the maximum.
 */
package com.evvitor.nosmoments.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

@Composable
fun FlowRowScope.ChipsDureeMax(actuel: Int?, onSelect: (Int?) -> Unit) {
    Pastille("peu importe", selectionne = actuel == null, onClick = { onSelect(null) })
    listOf(15, 30, 45, 60).forEach { minutes ->
        Pastille("$minutes min max", selectionne = actuel == minutes, onClick = { onSelect(minutes) })
    }
}
