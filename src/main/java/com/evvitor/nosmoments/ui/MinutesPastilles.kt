/*
 * Shows one pastille per reminder delay in the fixed list 0, 5, 10, 15, 30 and 60 minutes, marks
 * the entry equal to the current minutes value, and writes the tapped delay back through
 * choisirMinutes and ecrireEntier. Each label is built from the number itself. Each click lambda
 * is remembered per entry and replaced only when composer.changed(nb) reports that the number
 * changed.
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
 * Pastilles du délai de rappel en minutes ; 0 s'affiche « à l'heure pile ».
 */
internal class MinutesPastilles(private val minutes: MutableState<Int>) :
    Function3<FlowRowScope, Composer, Int, Unit> {
    /**
     * This is a member function, so the remembered lambda captures only nb and this object.
     */
    private fun choisirMinutes(value: Int, state: MutableState<Int>) {
        ecrireEntier(state, value)
    }

    override fun invoke(
        scope: FlowRowScope,
        composer: Composer,
        `$changed`: Int,
    ) {
      // When the change bits and the skipping flag allow it, the whole row is skipped without
      // reading minutes again.
      if ((`$changed` and 0x11) == 16 && composer.skipping) {
          composer.skipToGroupEnd()
      } else {
        if (isTraceInProgress()) {
            traceEventStart(1664272200, `$changed`, -1,
                "com.evvitor.nosmoments.ui.EcranParametres.<anonymous>.<anonymous>.<anonymous> (EcranAutres.kt:421)")
        }
        for (nb in listOf(0, 5, 10, 15, 30, 60)) {
            // For example, 0 becomes à l'heure pile and 15 becomes 15 min.
            val label = if (nb == 0) {
                "à l'heure pile"
            } else {
                nb.toString() + " min"
            }
            // A stored value outside the list, such as 20, leaves every pastille unselected.
            val selectionne = lireEntier(minutes) == nb
            composer.startReplaceGroup(754242238)
            val changed = composer.changed(nb)
            var rememberedValue = composer.rememberedValue()
            if (!changed && rememberedValue != Composer.Empty) {
                composer.endReplaceGroup()
                Pastille(label, selectionne, rememberedValue as () -> Unit, composer, 0)
            } else {
                rememberedValue = { choisirMinutes(nb, minutes) }
                composer.updateRememberedValue(rememberedValue)
                composer.endReplaceGroup()
                Pastille(label, selectionne, rememberedValue as () -> Unit, composer, 0)
            }
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
      }
    }
}
