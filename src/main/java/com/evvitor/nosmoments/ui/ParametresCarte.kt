package com.evvitor.nosmoments.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvitor.nosmoments.AppEtat
import kotlin.jvm.functions.Function3

/**
 * Reminder settings card with an on/off switch, delay pastilles, a save button and a test alert.
 * Edits stay in actifs and minutes, and reach etat only when Enregistrer is pressed.
 */
internal class ParametresCarte(
    private val etat: AppEtat,
    private val actifs: MutableState<Boolean>,
    private val minutes: MutableState<Int>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Both states are read when the click happens, so the saved values are the ones shown at that
     * moment.
     */
    private fun enregistrer(
        etat: AppEtat,
        actifs: MutableState<Boolean>,
        minutes: MutableState<Int>,
    ) {
        etat.majRappels(lireActifs(actifs), lireMinutes(minutes))
    }

    override fun invoke(
        ColumnScope: ColumnScope,
        composer: Composer,
        `$changed`: Int,
    ) {
      if ((`$changed` and 0x11) == 16 && composer.skipping) {
          composer.skipToGroupEnd()
      } else {
        if (isTraceInProgress()) {
            traceEventStart(-1986705693, `$changed`, -1,
                "com.evvitor.nosmoments.ui.EcranParametres.<anonymous>.<anonymous> (EcranAutres.kt:405)")
        }
        SousTitre("Rappels", null, composer, 6, 2)
        Spacer(Modifier.Companion.height(10.dp), composer, 6)
        val fillMaxWidth = Modifier.Companion.fillMaxWidth()
        val centerVertically = Alignment.Companion.CenterVertically
        val spaceBetween = Arrangement.SpaceBetween
        val state = actifs
        // Ligne libellé + interrupteur, posée directement comme nœud de mise en page
        val rowMeasurePolicy = rowMeasurePolicy(spaceBetween, centerVertically, composer, 54)
        val compositeKeyHash = composer.compositeKeyHash
        val currentCompositionLocalMap = composer.currentCompositionLocalMap
        val materialize = composer.materializeModifier(fillMaxWidth)
        val factory = ComposeUiNode.Companion.Constructor
        if (composer.applier !is Applier<*>) {
            invalidApplier()
        }
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(factory)
        } else {
            composer.useNode()
        }
        val nodeComposer = composer
        Updater<ComposeUiNode>(nodeComposer).set(rowMeasurePolicy,
            ComposeUiNode.Companion.SetMeasurePolicy)
        Updater<ComposeUiNode>(nodeComposer).set(currentCompositionLocalMap,
            ComposeUiNode.Companion.SetResolvedCompositionLocals)
        val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
        // The key hash is written only when the node is new or the stored hash differs, which
        // avoids a redundant node update.
        if (nodeComposer.inserting || nodeComposer.rememberedValue() != compositeKeyHash) {
            nodeComposer.updateRememberedValue(compositeKeyHash)
            nodeComposer.apply(compositeKeyHash, setCompositeKeyHash)
        }
        Updater<ComposeUiNode>(nodeComposer).set(materialize, ComposeUiNode.Companion.SetModifier)
        Text("Me rappeler mes moments", null,
            Teintes.encre, 14.sp, null, null, null,
            0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3462, 0,
            131058)
        val actif = lireActifs(state)
        composer.startReplaceGroup(1583085695)
        val rememberedValue = composer.rememberedValue()
        // This group has no key. The switch callback is built once and reused for the life of the
        // group, and it writes into actifs.
        if (rememberedValue != Composer.Companion.Empty) {
            composer.endReplaceGroup()
            Switch(actif, rememberedValue as Function1<Boolean, Unit>, null, null, false,
                null, null, composer, 48, 124)
        } else {
            val onCheckedChange = fun(`$isChecked`: Boolean) {
                ecrireActifs(state, `$isChecked`)
            }
            composer.updateRememberedValue(onCheckedChange)
            composer.endReplaceGroup()
            Switch(actif, onCheckedChange, null, null, false, null, null, composer, 48, 124)
        }
        composer.endNode()
        Spacer(Modifier.Companion.height(12.dp), composer, 6)
        SousTitre("Combien de temps avant", null, composer, 6, 2)
        Spacer(Modifier.Companion.height(6.dp), composer, 6)
        // Choosing a pastille changes only the local minutes state. Nothing is saved until
        // Enregistrer is pressed.
        FlowRow(null, Arrangement.spacedBy(6.dp), null, 0, 0, null, rememberComposableLambda(1664272200,
                true, MinutesPastilles(minutes), composer, 54), composer, 1572912, 61)
        Spacer(Modifier.Companion.height(10.dp), composer, 6)
        Text("Un rappel avant, un au moment prévu, et plus rien pendant l'activité.",
            null, Teintes.encrePale, 11.sp, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3462,
            0, 131058)
        Spacer(Modifier.Companion.height(14.dp), composer, 6)
        // The save callback is rebuilt only when etat is a different instance. actifs and minutes
        // are not part of this key.
        composer.startReplaceGroup(362538869)
        val changedInstance = composer.changedInstance(etat)
        val etat = etat
        val actifs = actifs
        val minutes = minutes
        var rememberedValue2 = composer.rememberedValue()
        if (!changedInstance && rememberedValue2 != Composer.Companion.Empty) {
            composer.endReplaceGroup()
            BoutonPrincipal("Enregistrer", null, 0L, 0L, false,
                rememberedValue2 as () -> Unit, composer, 6, 30)
            Spacer(Modifier.Companion.height(8.dp), composer, 6)
            // Both branches use the same group key for the test button, so its slot matches
            // whichever branch ran before. Its callback is rebuilt only when etat changes.
            composer.startReplaceGroup(362543272)
            val etatChanged = composer.changedInstance(etat)
            val etatTest = etat
            rememberedValue2 = composer.rememberedValue()
            if (!etatChanged && rememberedValue2 != Composer.Companion.Empty) {
                composer.endReplaceGroup()
                BoutonDiscret("Tester une alerte maintenant", null,
                    rememberedValue2 as () -> Unit, composer, 6, 2)
            } else {
                val onTester = fun() {
                    etatTest.testerRappel()
                }
                composer.updateRememberedValue(onTester)
                composer.endReplaceGroup()
                BoutonDiscret("Tester une alerte maintenant", null, onTester,
                    composer, 6, 2)
            }
        } else {
            val onEnregistrer = fun() {
                enregistrer(etat, actifs, minutes)
            }
            composer.updateRememberedValue(onEnregistrer)
            composer.endReplaceGroup()
            BoutonPrincipal("Enregistrer", null, 0L, 0L, false, onEnregistrer, composer,
                6, 30)
            Spacer(Modifier.Companion.height(8.dp), composer, 6)
            composer.startReplaceGroup(362543272)
            val etatChanged = composer.changedInstance(etat)
            val etatTest = etat
            rememberedValue2 = composer.rememberedValue()
            if (!etatChanged && rememberedValue2 != Composer.Companion.Empty) {
                composer.endReplaceGroup()
                BoutonDiscret("Tester une alerte maintenant", null,
                    rememberedValue2 as () -> Unit, composer, 6, 2)
            } else {
                val onTester = fun() {
                    etatTest.testerRappel()
                }
                composer.updateRememberedValue(onTester)
                composer.endReplaceGroup()
                BoutonDiscret("Tester une alerte maintenant", null, onTester,
                    composer, 6, 2)
            }
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
      }
    }
}
