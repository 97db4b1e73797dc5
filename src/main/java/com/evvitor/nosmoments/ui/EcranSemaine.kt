/*
 * Renders one week of family moments. The header moves the displayed week through AppEtat's
 * navigation methods, keyed on etat.lundi. Each of the seven day cards is built by filtering
 * etat.semaine (moments) and etat.pointagesSemaine (challenge check-ins) by date. The challenge
 * list closes the screen. All data is read from etat, and every tap goes back through its methods:
 * aller to change screen, demarrer to start a moment.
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
import com.evvitor.nosmoments.data.Moment
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun EcranSemaine(etat: AppEtat) {
    // lundi is used as the first day of the shown week and dimanche as the last. The range label
    // pairs lundi's day number with dimanche's month only, so a week from the 28th to the 4th
    // reads "28–4" plus the later month's abbreviation.
    val lundi = etat.lundi
    val dimanche = lundi.plusDays(6)
    val moisFr = DateTimeFormatter.ofPattern("MMM", Locale.FRENCH)
    val jourMois = DateTimeFormatter.ofPattern("EEEE d", Locale.FRENCH)

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // ── Navigation entre semaines ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Fleche("‹") { etat.semainePrecedente() }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // with(DayOfWeek.MONDAY) moves today back, or forward, to the Monday of its
                // Monday-to-Sunday week, so even on a Sunday this matches the week that began six
                // days earlier.
                val label = if (lundi == LocalDate.now().with(DayOfWeek.MONDAY))
                    "CETTE SEMAINE" else "SEMAINE DU"
                Text(label, color = Teintes.encrePale, fontSize = 10.sp, letterSpacing = 0.8.sp)
                Text(
                    "${lundi.dayOfMonth}–${dimanche.dayOfMonth} ${dimanche.format(moisFr)}",
                    color = Teintes.encre, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                )
            }
            Fleche("›") { etat.semaineSuivante() }
        }

        // The same Monday comparison as the header label, so the link back appears exactly when
        // the label reads "SEMAINE DU".
        if (lundi != LocalDate.now().with(DayOfWeek.MONDAY)) {
            Text(
                "revenir à cette semaine",
                color = Teintes.ambreEncre, fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth().clickable { etat.semaineCourante() },
                textAlign = TextAlign.Center,
            )
        }

        // ── Les 7 jours ──
        for (offset in 0..6) {
            val jour = lundi.plusDays(offset.toLong())
            // Moments are placed by the calendar date of their start, so one that runs past
            // midnight appears only on its starting day.
            val momentsDuJour = etat.semaine.filter { it.debut.toLocalDate() == jour }
            val faitsDuJour = etat.pointagesSemaine.filter { it.faitLe == jour }
            // Uses the device's current date, so the amber highlight moves with the system clock
            // and does not depend on the shown week.
            val estAujourdhui = jour == LocalDate.now()

            // Carte du jour
            Carte(padding = PaddingValues(0.dp)) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (estAujourdhui) Teintes.ambrePale else Teintes.gris)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The French pattern yields a lowercase weekday such as "lundi 5", which
                    // replaceFirstChar turns into "Lundi 5".
                    Text(
                        jour.format(jourMois).replaceFirstChar { it.uppercase() },
                        color = if (estAujourdhui) Teintes.ambreEncre else Teintes.encreDouce,
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    )
                    // Opens the moment form with this card's date supplied, for a new moment
                    // rather than an edit.
                    Text(
                        "+ ajouter",
                        color = Teintes.ambreEncre, fontSize = 12.sp,
                        modifier = Modifier.clickable { etat.aller(Ecran.FormMoment(jour = jour)) },
                    )
                }

                // The placeholder shows only when the day has neither moments nor check-ins, so a
                // day with check-ins alone shows no placeholder.
                if (momentsDuJour.isEmpty() && faitsDuJour.isEmpty()) {
                    Text(
                        "Aucun moment prévu",
                        color = Teintes.encrePale, fontSize = 12.sp,
                        modifier = Modifier.padding(14.dp),
                    )
                }

                momentsDuJour.forEach { moment -> LigneMoment(etat, moment) }

                if (faitsDuJour.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // return@forEach only skips this check-in when its defiUuid matches no
                        // challenge in etat.defis; the other chips still render.
                        faitsDuJour.forEach { pointage ->
                            val defi = etat.defis.firstOrNull { it.uuid == pointage.defiUuid } ?: return@forEach
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(Teintes.gris)
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                            ) { Text("${defi.emoji} ${defi.titre}", color = Teintes.encreDouce, fontSize = 11.sp) }
                        }
                    }
                }
            }
        }

        // ── Les défis ──
        Spacer(Modifier.height(4.dp))
        SousTitre("Défis")
        // Challenges are listed in etat.defis order, after all seven days.
        etat.defis.forEach { defi -> LigneDefi(etat, defi) }
    }
}

/**
 * Builds one tappable row for a moment: start time, title with activity emoji, children, duration
 * and optional feeling, plus one action that depends on state. Tapping the row opens the form for
 * editing this moment by uuid.
 */
@Composable
private fun LigneMoment(etat: AppEtat, moment: Moment) {
    // Hour without padding and minutes with it: 9:05 becomes "9h05", 14:30 becomes "14h30".
    val heure = moment.debut.format(DateTimeFormatter.ofPattern("H'h'mm"))
    // Names follow the order of etat.enfants, not moment.enfants, and uuids with no matching child
    // are dropped; two children give "A + B".
    val enfants = etat.enfants.filter { moment.enfants.contains(it.uuid) }
    val prenoms = enfants.joinToString(" + ") { it.prenom }
    // The activity is looked up only when activiteId is set; otherwise the title falls back to a
    // heart emoji.
    val activite = moment.activiteId?.let { etat.activite(it) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { etat.aller(Ecran.FormMoment(uuid = moment.uuid)) }
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(heure, color = Teintes.encreDouce, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Column(Modifier.weight(1f)) {
            Text("${activite?.emoji ?: "❤️"} ${moment.titre}", color = Teintes.encre, fontSize = 14.sp)
            // With no known children, 45 minutes and no feeling this reads "toute la famille · 45
            // min"; a feeling emoji adds " · " and the emoji at the end.
            Text(
                "${prenoms.ifEmpty { "toute la famille" }} · ${moment.minutes} min${
                    moment.ressentiEmoji()?.let { " · $it" } ?: ""}",
                color = Teintes.encrePale, fontSize = 11.sp,
            )
        }
        // Action selon l'état du moment.
        when {
            // Branch order decides overlapping states: a moment flagged both done and in progress
            // shows "vécu", and REPORTE wins over estManque. Only the final branch starts the
            // moment, and the in-progress badge opens its dedicated screen.
            moment.estFait -> Etiquette("vécu", Teintes.vertPale, Teintes.vertEncre)
            moment.estEnCours ->
                Box(
                    Modifier.clip(RoundedCornerShape(12.dp)).background(Teintes.nuitProfonde)
                        .clickable { etat.aller(Ecran.EnCours(moment.uuid)) }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                ) { Text("en cours", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold) }
            moment.statut == Moment.REPORTE -> Text("reporté", color = Teintes.encrePale, fontSize = 10.sp)
            moment.estManque -> Etiquette("à replacer", Teintes.gris, Teintes.encreDouce)
            else -> Box(
                Modifier.clip(RoundedCornerShape(12.dp)).background(Teintes.ambre)
                    .clickable { etat.demarrer(moment) }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) { Text("commencer", color = Teintes.nuitProfonde, fontSize = 10.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * A static pill with no click handler of its own, so a tap on it reaches the enclosing row's
 * clickable.
 */
@Composable
private fun Etiquette(texte: String, fond: Color, encre: Color) {
    Box(
        Modifier.clip(RoundedCornerShape(12.dp)).background(fond)
            .padding(horizontal = 9.dp, vertical = 5.dp),
    ) { Text(texte, color = encre, fontSize = 10.sp, fontWeight = FontWeight.SemiBold) }
}

@Composable
private fun Fleche(symbole: String, action: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the touch ripple follow the
    // rounded 14dp corners of the 40dp square.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Teintes.carte)
            .clickable(onClick = action),
        contentAlignment = Alignment.Center,
    ) { Text(symbole, color = Teintes.encreDouce, fontSize = 20.sp) }
}
