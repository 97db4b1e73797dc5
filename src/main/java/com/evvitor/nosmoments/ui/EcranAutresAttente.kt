package com.evvitor.nosmoments.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Message affiché tant que le second parent n'a pas rejoint. */
@Composable
internal fun ColumnScope.EcranAutresAttente() {
    // The text points to the code shown above it, so this must follow that code in the column.
    Text("Le second parent n'a pas encore rejoint. Transmettez-lui le code ci-dessus.", color = Teintes.ambreEncre, fontSize = 12.sp)
}
