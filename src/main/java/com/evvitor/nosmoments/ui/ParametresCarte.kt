/*
 * Builds the reminders section of the settings screen: a switch that turns reminders on, a row of
 * delay pastilles, an explanatory note and two buttons. The caller holds the state and supplies
 * the readers actifs and minutes and the setters onActifs and onMinutes. This composable only
 * reads those values and forwards changes, while saving and testing go to etat.
 */
package com.evvitor.nosmoments.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvitor.nosmoments.AppEtat

@Composable
fun ParametresRappels(
    etat: AppEtat,
    actifs: () -> Boolean,
    minutes: () -> Int,
    onActifs: (Boolean) -> Unit,
    onMinutes: (Int) -> Unit,
) {
    SousTitre("Rappels")
    Spacer(Modifier.height(10.dp))
    // Ligne libellé + interrupteur
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text("Me rappeler mes moments", color = Teintes.encre, fontSize = 14.sp)
        Switch(actifs(), onActifs)
    }
    Spacer(Modifier.height(12.dp))
    SousTitre("Combien de temps avant")
    Spacer(Modifier.height(6.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (nb in listOf(0, 5, 10, 15, 30, 60)) {
            // This row uses the same delay list and labels as MinutesPastilles, and each tap
            // forwards its own nb to onMinutes.
            Pastille(if (nb == 0) "à l'heure pile" else "$nb min", minutes() == nb) { onMinutes(nb) }
        }
    }
    Spacer(Modifier.height(10.dp))
    Text("Un rappel avant, un au moment prévu, et plus rien pendant l'activité.", color = Teintes.encrePale, fontSize = 11.sp)
    Spacer(Modifier.height(14.dp))
    // Saving reads both values at click time, so the stored pair reflects the latest switch and
    // delay choices rather than those seen at composition.
    BoutonPrincipal("Enregistrer") { etat.majRappels(actifs(), minutes()) }
    Spacer(Modifier.height(8.dp))
    BoutonDiscret("Tester une alerte maintenant") { etat.testerRappel() }
}
