/*
 * Two Compose screens for a family moment, each looking up the moment by uuid in AppEtat and
 * showing a Vide screen that leads back home if it is gone. The running screen ticks once a second
 * and shows the time left against the planned duration, then counts overtime upwards; its button
 * hands the moment to etat.terminer. The finished screen shows the moment's minutes and the
 * children present, and offers three rating cards that call etat.noter while no ressenti is
 * recorded yet.
 */
package com.evvitor.nosmoments.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvitor.nosmoments.AppEtat
import com.evvitor.nosmoments.Ecran
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay

/** Le chronomètre du moment en famille, avec grand bouton « C'est terminé ». */
@Composable
fun EcranEnCours(etat: AppEtat, uuid: String) {
    // When the uuid no longer resolves, the function returns right after drawing Vide, so nothing
    // below runs.
    val moment = etat.moment(uuid) ?: return Vide("Ce moment n'existe plus.", "Retour à l'accueil") { etat.aller(Ecran.Accueil) }
    // With no start time, the current instant is used; the LaunchedEffect keeps the value captured
    // at its launch, so the count runs from the first composition.
    val demarreA = moment.demarreA ?: Instant.now()
    // dureePrevue is in minutes, so 30 gives 1800 seconds.
    val dureeSec = moment.dureePrevue * 60L

    // Kept across recompositions; it starts at 0, so the first frame shows the full planned
    // duration.
    val ecoule = remember { mutableStateOf(0L) }
    // Keyed on uuid, so the loop restarts only for another moment and stops when the screen leaves
    // composition.
    LaunchedEffect(uuid) {
        while (true) {
            // Recomputed from the clock each tick rather than incremented, so a late delay never
            // adds drift; a start in the future reads as 0.
            ecoule.value = Duration.between(demarreA, Instant.now()).seconds.coerceAtLeast(0)
            delay(1000)
        }
    }
    // Goes negative once the planned duration is passed.
    val restant = dureeSec - ecoule.value
    // The absolute value lets overtime reuse the same format, with depasse telling the two apart.
    val reste = kotlin.math.abs(restant)
    val h = reste / 3600
    val m = reste % 3600 / 60
    val s = reste % 60
    // For 3725 s, h=1, m=2, s=5 gives "1:02:05"; for 125 s, "2:05", with minutes left unpadded
    // when there are no hours.
    val chrono = if (h > 0) "$h:" + m.toString().padStart(2, '0') + ":" + s.toString().padStart(2, '0')
    else "$m:" + s.toString().padStart(2, '0')
    val depasse = restant < 0

    // Keeps the order of etat.enfants; uuids in the moment with no matching child are dropped.
    val presents = etat.enfants.filter { it.uuid in moment.enfants }
    val noms = presents.joinToString(" + ") { it.prenom }
    val activite = moment.activiteId?.let { etat.activite(it) }

    Column(
        Modifier.fillMaxSize().background(Teintes.nuitProfonde).statusBarsPadding().navigationBarsPadding().padding(28.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("MOMENT EN FAMILLE ❤️", color = Teintes.encreDouce, fontSize = 11.sp, letterSpacing = 2.sp)
        Spacer(Modifier.height(26.dp))
        Text("Maintenant, on pose les téléphones.", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(26.dp))
        Text(noms.ifEmpty { "toute la famille" }, color = Teintes.bordure, fontSize = 17.sp)
        Text("${activite?.emoji ?: "❤️"} ${moment.titre}", color = Color.White, fontSize = 17.sp)

        Spacer(Modifier.height(40.dp))
        Text(chrono, color = Color.White, fontSize = 52.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        Text(if (depasse) "temps en plus ❤️" else "temps restant", color = Teintes.encreDouce, fontSize = 13.sp)

        Spacer(Modifier.height(48.dp))
        // Passes the moment read at this composition.
        BoutonPrincipal("C'EST TERMINÉ", onClick = { etat.terminer(moment) }, couleur = Color.White, couleurTexte = Teintes.nuitProfonde)
        Spacer(Modifier.height(18.dp))
        Text("Reposez le téléphone. On compte le temps pour vous.", color = Teintes.encreDouce, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}

/** Bravo! + ressenti (facultatif). */
@Composable
fun EcranTermine(etat: AppEtat, uuid: String) {
    val moment = etat.moment(uuid) ?: return Vide("Ce moment n'existe plus.", "Retour à l'accueil") { etat.aller(Ecran.Accueil) }
    val presents = etat.enfants.filter { it.uuid in moment.enfants }
    val noms = presents.joinToString(" + ") { it.prenom }

    Column(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("❤️", fontSize = 46.sp)
        Text("Bravo", color = Teintes.encre, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Text("Vous venez de passer", color = Teintes.encreDouce, fontSize = 14.sp)
        // Uses the stored minutes of the moment, not the seconds counted on the previous screen.
        Text(duree(moment.minutes), color = Teintes.encre, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Text("ensemble, avec ${noms.ifEmpty { "la famille" }}.", color = Teintes.encreDouce, fontSize = 14.sp, textAlign = TextAlign.Center)

        Spacer(Modifier.height(34.dp))
        // The prompt stays while ressenti is null; once it is set, its emoji is shown instead.
        if (moment.ressenti == null) {
            Text("Vous avez aimé ce moment ?", color = Teintes.encreDouce, fontSize = 14.sp)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Each entry pairs the score sent to noter (3, 2, 1) with its emoji and label.
                listOf(3 to ("❤️" to "Oui"), 2 to ("😐" to "Moyen"), 1 to ("👎" to "Pas vraiment")).forEach { (valeur, libelle) ->
                    Carte(Modifier.weight(1f), onClick = { etat.noter(moment, valeur) }, padding = PaddingValues(vertical = 14.dp)) {
                        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(libelle.first, fontSize = 24.sp)
                            Text(libelle.second, color = Teintes.encreDouce, fontSize = 12.sp)
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Text("Facultatif — ça sert seulement à mieux vous proposer d'autres activités.",
                color = Teintes.encrePale, fontSize = 11.sp, textAlign = TextAlign.Center)
        } else {
            // A null emoji leaves an empty line.
            Text(moment.ressentiEmoji() ?: "", fontSize = 30.sp)
        }
        Spacer(Modifier.height(26.dp))
        BoutonDiscret("Revenir à l'accueil") { etat.aller(Ecran.Accueil) }
    }
}
