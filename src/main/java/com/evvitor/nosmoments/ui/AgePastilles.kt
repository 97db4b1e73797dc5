package com.evvitor.nosmoments.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.evvitor.nosmoments.data.TrancheAge
import java.time.LocalDate
import kotlin.jvm.functions.Function3

/** Une pastille par âge de la tranche ; choisir un âge fixe la naissance au 1er janvier. */
internal class AgePastilles(
    private val age: TrancheAge,
    private val actuelle: Int,
    private val naissance: MutableState<LocalDate?>,
) : Function3<FlowRowScope, Composer, Int, Unit> {
    /**
     * One pastille per age from min to max inclusive, labelled like "5 ans". If min is greater
     * than max, no pastille is drawn.
     */
    override fun invoke(
        scope: FlowRowScope,
        composer: Composer,
        `$changed`: Int,
    ) {
      if ((`$changed` and 0x11) == 16 && composer.skipping) {
          composer.skipToGroupEnd()
      } else {
        if (isTraceInProgress()) {
            traceEventStart(1718679590, `$changed`, -1,
                "com.evvitor.nosmoments.ui.FormulaireEnfant.<anonymous>.<anonymous>.<anonymous> (EcranAutres.kt:246)")
        }
        for (ageEnfant in age.min..age.max) {
            val label = (ageEnfant.toString() + " ans")
            val date = lireNaissance(naissance)
            // Only the year is compared, so any birth date in year actuelle − ageEnfant selects this
            // pastille. A null date selects none.
            val selectionne = date != null && date.year == actuelle - ageEnfant
            composer.startReplaceGroup(878069004)
            val stateChanged = composer.changed(naissance)
            val anneeChanged = composer.changed(actuelle)
            val ageChanged = composer.changed(ageEnfant)
            var rememberedValue = composer.rememberedValue()
            // The lambda is keyed on state, year and age, so the stored lambda writes the date for
            // this pastille. For example, with actuelle = N and age 4, tapping stores 1 January of
            // year N − 4.
            if (!(stateChanged or anneeChanged or ageChanged) && rememberedValue != Composer.Empty) {
                composer.endReplaceGroup()
                Pastille(label, selectionne, rememberedValue as () -> Unit, composer, 0)
            } else {
                rememberedValue = {
                    val premierJour = LocalDate.of(actuelle - ageEnfant, 1, 1)
                    ecrireNaissance(naissance, premierJour)
                }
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
