/*
 * Draws one selectable pastille per string in avatars inside a FlowRow, marks the one equal to the
 * value read from the avatar state, and writes the tapped value back through choisirAvatar. Each
 * pastille's click lambda is remembered in its own replace group and rebuilt only when the state
 * object or the value changes, so recomposition normally reuses the stored lambda.
 */
package com.evvitor.nosmoments.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3

/** Pastilles d'avatar pour le formulaire d'enfant. */
internal class AvatarPastilles(
    private val avatars: List<String>,
    private val avatar: MutableState<String>,
) : Function3<FlowRowScope, Composer, Int, Unit> {
    /**
     * Passes the arguments to ecrireAutreTexteFormulaire in that helper's order: state first, then
     * the value.
     */
    private fun choisirAvatar(value: String, state: MutableState<String>) {
        ecrireAutreTexteFormulaire(state, value)
    }

    override fun invoke(
        scope: FlowRowScope,
        composer: Composer,
        `$changed`: Int,
    ) {
      if ((`$changed` and 0x11) == 16 && composer.skipping) {
          composer.skipToGroupEnd()
      } else {
        if (isTraceInProgress()) {
            traceEventStart(-850167385, `$changed`, -1,
                "com.evvitor.nosmoments.ui.FormulaireEnfant.<anonymous>.<anonymous> (EcranAutres.kt:228)")
        }
        for (value in avatars) {
            // Selection is plain string equality, so duplicate entries in avatars would all show
            // as selected together.
            val selectionne = lireAvatar(avatar) == value
            composer.startReplaceGroup(59165501)
            val stateChanged = composer.changed(avatar)
            val valueChanged = composer.changed(value)
            var rememberedValue = composer.rememberedValue()
            // When neither key changed and a lambda is already stored, that lambda is reused, so
            // its identity stays stable across recompositions.
            if (!(stateChanged or valueChanged) && rememberedValue != Composer.Empty) {
                composer.endReplaceGroup()
                Pastille(value, selectionne, rememberedValue as () -> Unit, composer, 0)
            } else {
                rememberedValue = { choisirAvatar(value, avatar) }
                composer.updateRememberedValue(rememberedValue)
                composer.endReplaceGroup()
                Pastille(value, selectionne, rememberedValue as () -> Unit, composer, 0)
            }
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
      }
    }
}
