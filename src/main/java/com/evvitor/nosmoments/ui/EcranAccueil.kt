/*
 * Builds the home screen from an AppEtat: a greeting, then one headline card chosen by priority (a
 * running moment, else the next planned one, else an invitation to plan one), a weekly progress
 * card, the weekly challenges and two quick-action buttons. Every tap hands off to AppEtat, either
 * by navigating with aller to an Ecran destination or by calling actions such as demarrer,
 * reporter, surprise and pointer. The composables keep no state of their own and simply redraw
 * from what AppEtat exposes. Dates come from LocalDate.now() at each composition, so labels such
 * as "Demain" and the challenge windows follow the device clock.
 */
package com.evvitor.nosmoments.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evvitor.nosmoments.AppEtat
import com.evvitor.nosmoments.Ecran
import com.evvitor.nosmoments.data.Defi
import com.evvitor.nosmoments.data.Moment

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun EcranAccueil(etat: AppEtat) {
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Bonjour ${etat.prefs.prenom} 👋", color = Teintes.encre, fontSize = 20.sp, fontWeight = FontWeight.Bold)

        // Reading each value once into a local lets the when branches use it as non-null, and
        // keeps each branch's test and its card on the same value.
        val enCours = etat.enCours
        val prochain = etat.prochain
        // Branch order decides priority: a running moment hides the next planned one even when
        // both exist, and the empty card appears only when both are null.
        when {
            enCours != null ->
                Carte(
                    couleur = Teintes.nuitProfonde,
                    padding = PaddingValues(24.dp),
                    onClick = { etat.aller(Ecran.EnCours(enCours.uuid)) },
                ) {
                    Column(
                        Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("Moment en cours", color = Teintes.encrePale, fontSize = 12.sp)
                        Text(enCours.titre, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        Text("Revenir à l'écran du moment", color = Teintes.ambre, fontSize = 14.sp)
                    }
                }
            prochain != null -> CarteProchain(etat, prochain)
            else ->
                Carte(couleur = Teintes.carte) {
                    Column(
                        Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("🗓️", fontSize = 32.sp)
                        Text("Aucun moment prévu.", color = Teintes.encre, fontWeight = FontWeight.SemiBold)
                        Text(
                            "Réservez-en un, même court. C'est de le poser dans la semaine qui le fait exister.",
                            color = Teintes.encreDouce,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(4.dp))
                        // Passing no uuid opens an empty form, unlike the Modifier button in
                        // CarteProchain, which passes the moment's uuid.
                        BoutonPrincipal("+ Ajouter un moment") { etat.aller(Ecran.FormMoment()) }
                        BoutonPrincipal("🎲 Surprenez-nous", couleur = Teintes.ambre, couleurTexte = Teintes.ambreEncre) {
                            // surprise() may return null, and then the tap does nothing; otherwise
                            // it opens the detail screen of the returned activity by its id.
                            etat.surprise()?.let { etat.aller(Ecran.DetailActivite(it.id)) }
                        }
                    }
                }
        }

        CarteSemaine(etat)

        // Only weekly challenges appear here, and the whole section, title included, is skipped
        // when there are none.
        val defis = etat.defis.filter { it.estHebdo }
        if (defis.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SousTitre("Défis de la semaine")
                defis.forEach { LigneDefi(etat, it) }
            }
        }

        // These quick actions always show, even beside the empty card that already offers the same
        // two; weight(1f) gives each button an equal half of the row.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            BoutonDiscret("+ Un moment", Modifier.weight(1f)) { etat.aller(Ecran.FormMoment()) }
            BoutonPrincipal("🎲 Surprise", Modifier.weight(1f), Teintes.ambre, Teintes.ambreEncre) {
                etat.surprise()?.let { etat.aller(Ecran.DetailActivite(it.id)) }
            }
        }
    }
}

@Composable
private fun CarteProchain(etat: AppEtat, moment: Moment) {
    // Locale.FRENCH gives French day and month names; the first letter is uppercased below because
    // these names are lowercase in French.
    val fmt = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)
    // The evening test must come before the plain same-day test, so a moment today at 18:30 gives
    // "Ce soir" while one today at 10:00 gives "Aujourd'hui"; a past date falls through to the
    // formatted day.
    val quand = when {
        moment.debut.toLocalDate() == LocalDate.now() && moment.debut.hour >= 17 -> "Ce soir"
        moment.debut.toLocalDate() == LocalDate.now() -> "Aujourd'hui"
        moment.debut.toLocalDate() == LocalDate.now().plusDays(1) -> "Demain"
        else -> moment.debut.format(fmt).replaceFirstChar { it.uppercase() }
    }
    // Hour without a leading zero, a literal h, then two-digit minutes: 18:05 becomes "18h05" and
    // 9:30 becomes "9h30".
    val heure = moment.debut.format(DateTimeFormatter.ofPattern("H'h'mm"))
    // Names follow the order of etat.enfants, not moment.enfants, and uuids matching no child are
    // dropped; an empty result is shown as "toute la famille" below.
    val prenoms = etat.enfants.filter { it.uuid in moment.enfants }.joinToString(" + ") { it.prenom }
    // The heart is used when the moment has no activiteId or when etat.activite yields nothing for
    // it.
    val emoji = moment.activiteId?.let { etat.activite(it) }?.emoji ?: "❤️"

    Carte(couleur = Teintes.nuit, padding = PaddingValues(22.dp)) {
        Text("PROCHAIN MOMENT FAMILLE", color = Teintes.encrePale, fontSize = 11.sp, letterSpacing = 0.8.sp)
        Spacer(Modifier.height(6.dp))
        Text("$quand — $heure", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(14.dp))
        Text("$emoji ${moment.titre}", color = Color.White, fontSize = 18.sp)
        Text(prenoms.ifEmpty { "toute la famille" }, color = Teintes.bordure, fontSize = 14.sp)
        // The place segment is added only when lieu is set, e.g. 45 and "parc" give "⏱️ 45 minutes
        // · 📍 parc".
        Text(
            "⏱️ ${moment.dureePrevue} minutes" + (moment.lieu?.let { " · 📍 $it" } ?: ""),
            color = Teintes.encrePale,
            fontSize = 13.sp,
        )
        Text("📵 Téléphones posés", color = Teintes.encrePale, fontSize = 13.sp)

        Spacer(Modifier.height(18.dp))
        BoutonPrincipal(
            "COMMENCER NOTRE MOMENT",
            couleur = Teintes.ambre,
            couleurTexte = Teintes.nuitProfonde,
        ) { etat.demarrer(moment) }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The clip comes before background and clickable so the fill and the touch ripple both
            // follow the rounded corners, and the padding comes after clickable so the whole
            // padded area responds to taps.
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0x22FFFFFF))
                    .clickable { etat.aller(Ecran.FormMoment(moment.uuid)) }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) { Text("Modifier", color = Teintes.bordure, fontSize = 13.sp) }
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0x22FFFFFF))
                    .clickable { etat.reporter(moment) }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) { Text("Pas cette fois", color = Teintes.encrePale, fontSize = 13.sp) }
        }
    }
}

@Composable
private fun CarteSemaine(etat: AppEtat) {
    // Forcing the goal to at least 1 avoids dividing by zero below when the preference is 0 or
    // negative, and the text then shows 1.
    val objectif = etat.prefs.objectifMoments.coerceAtLeast(1)
    // Float division gives the filled share of the bar: 2 done against a goal of 3 gives about
    // 0.67, while 5 against 3 is capped at 1.
    val part = (etat.resume.faits.toFloat() / objectif).coerceIn(0f, 1f)
    Carte {
        SousTitre("Cette semaine")
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
            Text("${etat.resume.faits}", color = Teintes.encre, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            // Only counts above 1 take the plural s, which follows French usage: "1 moment vécu
            // sur 3 prévus" and "0 moment vécu sur 1 prévu".
            Text(
                "moment${if (etat.resume.faits > 1) "s" else ""} vécu${if (etat.resume.faits > 1) "s" else ""} " +
                    "sur ${etat.resume.prevus} prévu${if (etat.resume.prevus > 1) "s" else ""}",
                color = Teintes.encreDouce,
                fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 4.dp),
            )
        }
        Spacer(Modifier.height(10.dp))
        // Barre de progression vers l'objectif.
        Box(
            Modifier
                .fillMaxWidth()
                .height(10.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Teintes.gris),
        ) {
            // The green fill takes the fraction part of the grey track's width, so a part of 0
            // leaves the track empty.
            Box(
                Modifier
                    .fillMaxWidth(part)
                    .height(10.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Teintes.vert),
            )
        }
        Spacer(Modifier.height(6.dp))
        Text("Objectif de la famille : $objectif moments par semaine.", color = Teintes.encrePale, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        // The same minute total is shown twice, once as time together and once as time without
        // phones.
        Text(
            "⏱️ ${duree(etat.resume.minutes)} ensemble · 📵 autant sans téléphone",
            color = Teintes.encreDouce,
            fontSize = 13.sp,
        )
    }
}

@Composable
fun LigneDefi(etat: AppEtat, defi: Defi) {
    // with(DayOfWeek.MONDAY) stays inside the current Monday-to-Sunday week, so on a Sunday it
    // goes back six days, and the window ends six days after that Monday.
    val lundi = LocalDate.now().with(DayOfWeek.MONDAY)
    val (debut, fin) = if (defi.estHebdo) {
        lundi to lundi.plusDays(6)
    } else {
        LocalDate.now().withDayOfMonth(1) to
            LocalDate.now().withDayOfMonth(LocalDate.now().lengthOfMonth())
    }
    // Only the number of records returned for the window is used.
    val faits = etat.comptePointages(defi, debut, fin).size
    // Reaching or passing cible counts as met, which turns both the progress text and the button
    // green.
    val atteint = faits >= defi.cible

    Carte(padding = PaddingValues(horizontal = 14.dp, vertical = 12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(defi.emoji, fontSize = 20.sp)
            Column(Modifier.weight(1f)) {
                Text(defi.titre, color = Teintes.encre, fontSize = 14.sp)
                Text(
                    "$faits/${defi.cible} ${defi.periodeEtiquette}",
                    color = if (atteint) Teintes.vertEncre else Teintes.encrePale,
                    fontSize = 12.sp,
                )
            }
            // Each tap records one more entry through pointer, and the button stays active after
            // the goal is reached.
            Box(
                Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(if (atteint) Teintes.vert else Teintes.nuit)
                    .clickable { etat.pointer(defi) },
                contentAlignment = Alignment.Center,
            ) { Text("+", color = Color.White, fontSize = 20.sp) }
        }
    }
}
