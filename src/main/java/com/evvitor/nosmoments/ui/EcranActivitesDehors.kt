package com.evvitor.nosmoments.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun FlowRowScope.EcranActivitesDehors(dehors: MutableState<Boolean?>, gratuit: MutableState<Boolean>) {
    // These three chips share one tri-state value: null for either, false for home, true for
    // outside.
    Pastille("peu importe", selectionne = dehors.value == null, onClick = { dehors.value = null })
    Pastille("à la maison", selectionne = dehors.value == false, onClick = { dehors.value = false })
    Pastille("dehors", selectionne = dehors.value == true, onClick = { dehors.value = true })
    // This toggles on its own, so it combines with any place choice.
    Pastille("gratuit", selectionne = gratuit.value, onClick = { gratuit.value = !gratuit.value })
}
