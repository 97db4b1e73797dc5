package com.evvitor.nosmoments.ui

import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvitor.nosmoments.AppEtat
import com.evvitor.nosmoments.Ecran
import kotlin.math.roundToInt

@Composable
fun EcranTrajectoires(etat: AppEtat) {
    // Keyed on Unit, the fetch runs once each time the screen enters composition; only
    // ErreurReseau is caught.
    LaunchedEffect(Unit) {
        try {
            etat.trajectoires = etat.service().lireTrajectoires()
        } catch (e: ErreurReseau) {
            // Rien à afficher : l'écran présentera de toute façon un état vide.
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "‹",
                color = Teintes.encrePale,
                fontSize = 26.sp,
                modifier = Modifier
                    .padding(end = 12.dp)
                    .clickable { etat.aller(Ecran.Accueil) },
            )
            Titre("Trajectoires")
        }
        val intro = if (etat.estEnfant) "Le chemin que tu parcours, un jour après l'autre." else "La trajectoire de chaque enfant : elle s'affine à mesure qu'il grandit."
        SousTitre(intro)
        val liste = etat.trajectoires
        // Null means not loaded yet, and an empty list means loaded with nothing to show; the two
        // must stay distinct.
        if (liste == null) {
            EtatChargement()
        } else if (liste.isEmpty()) {
            SousTitre("Pas encore de trajectoire : vos premiers moments la feront apparaître.")
        } else {
            // Only an adult sees the child's line on each card, since an adult may follow several
            // children.
            liste.forEach { CarteTrajectoire(it, parEnfant = etat.estAdulte) }
            EchellePhases()
        }
    }
}

@Composable
private fun CarteTrajectoire(t: Trajectoire, parEnfant: Boolean) {
    // Used as a fraction of 1: 0.734 shows as "73 %", and the same value colours the title and
    // places the bar.
    val pos = position(t).toFloat()
    Carte {
        if (parEnfant) {
            LigneEnfant(t.enfant)
            Spacer(Modifier.height(12.dp))
        }
        Text(t.phase.libelle, color = encreTrajectoire(pos), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        Barrette(pos)
        Spacer(Modifier.height(10.dp))
        Text(
            "Autonomie moyenne : ${(pos * 100).roundToInt()} %",
            color = Teintes.encrePale,
            fontSize = 12.sp,
        )
    }
}

/** Les quatre balises sous la barrette de trajectoire. */
@Composable
private fun EchellePhases() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // (i + 0.5) / 4 gives 0.125, 0.375, 0.625 and 0.875, the middle of each quarter of the
        // 0..1 scale, so each marker takes the colour the bar has in the middle of its phase.
        listOf("En eau", "Chemin", "Pédale", "S'élance").forEachIndexed { i, mot ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    modifier = Modifier
                        .padding(horizontal = 6.dp)
                        .height(4.dp)
                        .width(18.dp)
                        .clip(RoundedCornerShape(percent = 50))
                        .background(encreTrajectoire((i + 0.5f) / 4f)),
                )
                Text(mot, color = Teintes.encrePale, fontSize = 10.sp)
            }
        }
    }
}

// ═══════════════════════════════════════════════════════════════════════════
//  Paramètres
// ═══════════════════════════════════════════════════════════════════════════

@Composable
fun EcranParametres(etat: AppEtat) {
    val contexte = LocalContext.current
    // Lus une fois à l'ouverture.
    var actifs by remember { mutableStateOf(etat.prefs.rappelsActifs) }
    var minutes by remember { mutableStateOf(etat.prefs.rappelMinutes) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "‹",
                color = Teintes.encrePale,
                fontSize = 26.sp,
                modifier = Modifier
                    .padding(end = 12.dp)
                    .clickable { etat.aller(Ecran.Famille) },
            )
            Titre("Paramètres")
        }
        // The lambdas hand over the current values when they are read, not a copy taken at this
        // point.
        Carte { ParametresRappels(etat, { actifs }, { minutes }) }
        // Le réglage du système qui commande la précision : on ne l'affiche qu'à celui
        // qui a ses rappels, et seulement quand il manque vraiment.
        val alarmes = contexte.getSystemService(AlarmManager::class.java)
        // Below API 31 exact alarms need no grant, and canScheduleExactAlarms() only exists from
        // 31 on, so the short-circuit keeps older devices from calling it.
        val exactes = Build.VERSION.SDK_INT < 31 || alarmes.canScheduleExactAlarms()
        if (!exactes && actifs) {
            Carte(couleur = Teintes.ambrePale) {
                Text(
                    "Vos rappels peuvent arriver avec quelques minutes de retard.",
                    color = Teintes.ambreEncre,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(10.dp))
                BoutonPrincipal("Autoriser les rappels à l'heure exacte") {
                    // The settings action only exists from API 31; the card only appears when
                    // exactes is false, which already implies 31 or later.
                    if (Build.VERSION.SDK_INT >= 31) {
                        contexte.startActivity(
                            Intent(
                                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:${contexte.packageName}"),
                            ),
                        )
                    }
                }
            }
        }
        // La synchronisation : l'expliquer rassure, rien de plus.
        Carte {
            SousTitre("Synchronisation")
            Spacer(Modifier.height(8.dp))
            val derniere = etat.prefs.derniereSynchro
            Text(
                if (etat.synchroEnCours) "Synchronisation en cours…"
                else if (derniere != null) "Dernier échange avec le serveur : ${derniere.take(19).replace('T', ' ')}"
                else "Jamais synchronisé.",
                color = Teintes.encreDouce,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "L'application fonctionne sans réseau : ce qui est saisi hors connexion part au prochain échange.",
                color = Teintes.encrePale,
                fontSize = 11.sp,
            )
            Spacer(Modifier.height(12.dp))
            BoutonDiscret("Synchroniser maintenant") { etat.synchroniser() }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Se déconnecter",
            color = Teintes.encrePale,
            fontSize = 14.sp,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { etat.deconnexion() }
                .padding(vertical = 12.dp),
            textAlign = TextAlign.Center,
        )
    }
}
