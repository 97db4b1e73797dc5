/*
 * Renders seven numbered pastilles, 1 through 7, highlights the one equal to the current cible
 * value, and sets cible to the tapped number. For each number a click lambda is remembered inside
 * its own replace group. It is rebuilt only when composer.changed(nb) reports a change, and
 * otherwise the stored lambda is reused.
 */
package com.evvitor.nosmoments.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3

/**
 * Une pastille par cible possible, de 1 à 7.
 */
internal class EcranDefisCible(private val cible: MutableState<Int>) :
    Function3<FlowRowScope, Composer, Int, Unit> {
    override fun invoke(
        scope: FlowRowScope,
        composer: Composer,
        `$changed`: Int,
    ) {
      // If $changed masked with 0x11 equals 16 and the composer is skipping, the group is skipped
      // and the pastilles already emitted stay as they are.
      if ((`$changed` and 0x11) == 16 && composer.skipping) {
          composer.skipToGroupEnd()
      } else {
        if (isTraceInProgress()) {
            traceEventStart(1944651221, `$changed`, -1,
                "com.evvitor.nosmoments.ui.EcranDefis.<anonymous>.<anonymous>.<anonymous> (EcranAutres.kt:329)")
        }
        for (nb in 1..7) {
            // When cible holds 0 or a value above 7, no pastille is selected.
            val selectionne = lireEntier(cible) == nb
            composer.startReplaceGroup(918892841)
            val changed = composer.changed(nb)
            var rememberedValue = composer.rememberedValue()
            if (!changed && rememberedValue != Composer.Empty) {
                composer.endReplaceGroup()
                Pastille(nb.toString(), selectionne, rememberedValue as () -> Unit, composer, 0)
            } else {
                rememberedValue = { cible.value = nb }
                composer.updateRememberedValue(rememberedValue)
                composer.endReplaceGroup()
                Pastille(nb.toString(), selectionne, rememberedValue as () -> Unit, composer, 0)
            }
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
      }
    }
}
