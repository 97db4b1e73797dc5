/*
 * Renders filter chips in a flow row: a three-way outdoor choice, where null means no preference,
 * and a separate free toggle, each reporting clicks to the caller.
 */
package com.evvitor.nosmoments.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

@Composable
fun FlowRowScope.ChipsDehorsGratuit(dehors: Boolean?, gratuit: Boolean, onDehors: (Boolean?) -> Unit, onGratuit: (Boolean) -> Unit) {
    Pastille("peu importe", selectionne = dehors == null, onClick = { onDehors(null) })
    Pastille("à la maison", selectionne = dehors == false, onClick = { onDehors(false) })
    Pastille("dehors", selectionne = dehors == true, onClick = { onDehors(true) })
    // Sends the negated flag, so the chip only changes once the caller stores the new value.
    Pastille("gratuit", selectionne = gratuit, onClick = { onGratuit(!gratuit) })
}
