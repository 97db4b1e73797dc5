/*
 * Renders a Compose form that creates or edits a scheduled moment. It prefills from the existing
 * moment, then from the originating activity, then from defaults. Each field lives in remembered
 * state: pickers, chips and text fields write into it, and the main button sends everything to
 * etat.enregistrerMoment, passing a null uuid when creating. Deletion is offered only when
 * editing, and the back arrow returns to the week screen without saving.
 */
package com.evvitor.nosmoments.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvitor.nosmoments.AppEtat
import com.evvitor.nosmoments.Ecran
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Créer — ou modifier — un moment. Créé depuis une activité, il hérite de son nom et sa
 *  description, que l'on ajuste. */
@Composable
fun EcranMoment(etat: AppEtat, params: Ecran.FormMoment) {
    val contexte = LocalContext.current
    // When params.uuid is null or etat.moment finds nothing, existant is null and the whole screen
    // behaves in creation mode.
    val existant = params.uuid?.let { etat.moment(it) }
    // L'activité d'origine : soit celle passée, soit celle portée par le moment existant.
    val activite = (params.activiteId ?: existant?.activiteId)?.let { etat.activite(it) }

    // These remember blocks have no keys, so their initial values are computed once per entry into
    // composition; later recompositions keep what the user typed rather than re-reading existant
    // or activite.
    var titre by remember { mutableStateOf(existant?.titre ?: activite?.nom ?: "") }
    var lieu by remember { mutableStateOf(existant?.lieu ?: "") }
    var description by remember { mutableStateOf(existant?.description ?: activite?.description ?: "") }
    // Un créneau par défaut « joli » : la prochaine demi-heure, pour ne jamais être dans le passé.
    val defaut = remember {
        // For example, at 14:10 adding 30 minutes gives 14:40, which rounds down to 14:30; at
        // 14:50 it gives 15:20, which becomes 15:00.
        LocalDateTime.now().plusMinutes(30).withSecond(0).withNano(0).let {
            if (it.minute >= 30) it.withMinute(30) else it.withMinute(0)
        }
    }
    // The existing start wins, then the day passed in params, then the default slot's date.
    var jour by remember { mutableStateOf(existant?.debut?.toLocalDate() ?: params.jour ?: defaut.toLocalDate()) }
    var heure by remember { mutableStateOf(existant?.debut?.toLocalTime() ?: defaut.toLocalTime()) }
    // The duration is in minutes: the moment's own value, else the activity's, else 30.
    var minutes by remember { mutableStateOf(existant?.dureePrevue ?: activite?.duree ?: 30) }
    // When creating, every registered child starts selected.
    var participants by remember { mutableStateOf(existant?.enfants?.toSet() ?: etat.enfants.map { it.uuid }.toSet()) }

    // The current duration is appended so a value outside the presets still shows as a selected
    // chip, e.g. 75 gives 15, 30, 45, 60, 75, 90, 120; distinct drops the duplicate when it
    // already matches a preset.
    val durees = (listOf(15, 30, 45, 60, 90, 120) + minutes).distinct().sorted()

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "‹",
                color = Teintes.encrePale,
                fontSize = 26.sp,
                modifier = Modifier.padding(end = 12.dp).clickable { etat.aller(Ecran.Semaine) }
            )
            Titre(if (existant != null) "Modifier le moment" else "Nouveau moment")
        }

        if (activite != null) {
            Carte(couleur = Teintes.ambrePale) {
                Text("${activite.emoji} D'après l'activité ${activite.nom}", color = Teintes.ambreEncre, fontSize = 13.sp)
            }
        }

        Champ(titre, "Ce qu'on fait", onChange = { titre = it })

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // DatePickerDialog counts months from zero, hence monthValue - 1 going in and m + 1
            // coming back.
            BoutonDiscret(
                jour.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.FRENCH)),
                modifier = Modifier.weight(1f),
                onClick = {
                    DatePickerDialog(
                        contexte, { _, a, m, j -> jour = LocalDate.of(a, m + 1, j) },
                        jour.year, jour.monthValue - 1, jour.dayOfMonth
                    ).show()
                }
            )
            // The picker runs in 24-hour mode, and the label reads like 9h05.
            BoutonDiscret(
                heure.format(DateTimeFormatter.ofPattern("H'h'mm")),
                modifier = Modifier.weight(1f),
                onClick = {
                    TimePickerDialog(contexte, { _, hh, mm -> heure = LocalTime.of(hh, mm) }, heure.hour, heure.minute, true).show()
                }
            )
        }

        Column {
            SousTitre("Durée prévue")
            Spacer(Modifier.height(6.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (d in durees) Pastille(duree(d), selectionne = minutes == d, onClick = { minutes = d })
            }
        }

        Column {
            SousTitre("Avec qui")
            Spacer(Modifier.height(6.dp))
            if (etat.enfants.isEmpty()) {
                Text("Aucun enfant enregistré — ajoutez-les dans « Famille ».", color = Teintes.encrePale, fontSize = 12.sp)
            } else {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (enfant in etat.enfants) {
                        // Tapping toggles the child by building a new set, and assigning that new
                        // set to the state is what triggers recomposition.
                        Pastille(
                            "${enfant.avatar} ${enfant.prenom}",
                            selectionne = enfant.uuid in participants,
                            onClick = { participants = if (enfant.uuid in participants) participants - enfant.uuid else participants + enfant.uuid }
                        )
                    }
                }
            }
        }

        Champ(lieu, "Lieu (facultatif)", onChange = { lieu = it })
        Champ(description, "Commentaire (facultatif)", onChange = { description = it })

        // Saving is possible only with a non-blank title; only the title is trimmed, and the start
        // is rebuilt from the separately chosen day and time.
        BoutonPrincipal(
            if (existant != null) "Enregistrer" else "Réserver ce moment",
            enabled = titre.isNotBlank(),
            onClick = {
                etat.enregistrerMoment(
                    uuid = existant?.uuid,
                    titre = titre.trim(),
                    debut = LocalDateTime.of(jour, heure),
                    duree = minutes,
                    lieu = lieu,
                    description = description,
                    enfantsChoisis = participants.toList(),
                    activiteId = activite?.id
                )
            }
        )
        // Deletion uses the existing moment's uuid, so it is shown only in edit mode.
        if (existant != null) {
            BoutonDiscret("Supprimer ce moment", onClick = { etat.supprimerMoment(existant.uuid) })
        }
    }
}
