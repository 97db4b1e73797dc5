/*
 * Two Compose screens for browsing activities: a filterable catalogue and a detail view for one
 * activity. The catalogue keeps four filter values in remembered local state. On every
 * recomposition it passes them to etat.activitesCorrespondantes to build the list, and the
 * surprise button passes the same values to etat.surprise. All navigation goes through etat.aller
 * with an Ecran value: a row or a surprise pick opens DetailActivite by id, and the detail screen
 * leads back to Activites or on to FormMoment. The detail screen looks up its activity by id and
 * shows a fallback with a return button when the lookup yields null.
 */
package com.evvitor.nosmoments.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evvitor.nosmoments.AppEtat
import com.evvitor.nosmoments.Ecran
import com.evvitor.nosmoments.data.TrancheAge
import com.evvitor.nosmoments.ui.Teintes.ambre as Ambre
import com.evvitor.nosmoments.ui.Teintes.encre as Encre
import com.evvitor.nosmoments.ui.Teintes.encreDouce as EncreDouce
import com.evvitor.nosmoments.ui.Teintes.encrePale as EncrePale
import com.evvitor.nosmoments.ui.Teintes.nuitProfonde as NuitProfonde

// ── Catalogue d'activités ───────────────────────────────────────────────────

@Composable
fun EcranActivites(etat: AppEtat) {
    // For three of the filters, null means no constraint is chosen. remember keeps the values
    // across recompositions but drops them once this screen leaves composition.
    var tranche by remember { mutableStateOf<TrancheAge?>(null) }
    var dureeMax by remember { mutableStateOf<Int?>(null) }
    var dehors by remember { mutableStateOf<Boolean?>(null) }
    // gratuit is a non-null Boolean, so false is its reset value, the one "Tout afficher"
    // restores.
    var gratuit by remember { mutableStateOf(false) }
    // The list is recomputed on each recomposition, so changing any chip re-queries with all four
    // current values.
    val list = etat.activitesCorrespondantes(tranche, dureeMax, dehors, gratuit)
    // Children whose age is null are skipped before the range is computed; range itself may be
    // null, which selects the "tous les âges" label.
    val range = TrancheAge.pourFratrie(etat.enfants.mapNotNull { it.age })

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Titre("Trouver une activité")
        BoutonPrincipal(
            texte = "🎲 SURPRENEZ-NOUS",
            couleur = Ambre,
            couleurTexte = NuitProfonde,
        ) {
            // Uses the same filters as the list; when surprise returns null the button does
            // nothing.
            etat.surprise(tranche, dureeMax, dehors, gratuit)?.let { etat.aller(Ecran.DetailActivite(it.id)) }
        }

        // Filtres : âge, durée disponible, lieu / coût.
        Carte {
            SousTitre("Tranche d'âge")
            Spacer(modifier = Modifier.height(6.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // With a range of 3..9 the default chip reads "vos enfants (3–9 ans)".
                ChipsTrancheAge(
                    etiquetteParDefaut = range?.let { "vos enfants (${it.first}–${it.last} ans)" } ?: "tous les âges",
                    trancheActuelle = tranche,
                    onSelect = { tranche = it },
                )
            }
            Spacer(modifier = Modifier.height(14.dp))
            SousTitre("Temps disponible")
            Spacer(modifier = Modifier.height(6.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ChipsDureeMax(actuel = dureeMax, onSelect = { dureeMax = it })
            }
            Spacer(modifier = Modifier.height(14.dp))
            SousTitre("Où et combien")
            Spacer(modifier = Modifier.height(6.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ChipsDehorsGratuit(
                    dehors = dehors,
                    gratuit = gratuit,
                    onDehors = { dehors = it },
                    onGratuit = { gratuit = it },
                )
            }
        }

        Text(
            text = "${list.size} activité${if (list.size > 1) "s" else ""}",
            color = EncrePale,
            fontSize = 12.sp,
        )
        // The reset button writes the default value into every filter state, which recomposes the
        // screen with the unfiltered query.
        if (list.isEmpty()) {
            Vide(
                texte = "Rien ne correspond à ces critères.",
                bouton = "Tout afficher",
                onClick = {
                    tranche = null
                    dureeMax = null
                    dehors = null
                    gratuit = false
                },
            )
        }
        // Rows pass only the id, so the detail screen fetches the activity again through
        // etat.activite.
        list.forEach { activite ->
            Carte(
                padding = PaddingValues(14.dp),
                onClick = { etat.aller(Ecran.DetailActivite(activite.id)) },
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(text = activite.emoji, fontSize = 22.sp)
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = activite.nom, color = Encre, fontSize = 15.sp)
                        Text(
                            text = "${activite.duree} min · ${activite.ageMin}–${activite.ageMax} ans · ${activite.lieuEtiquette} · ${activite.coutEtiquette}",
                            color = EncrePale,
                            fontSize = 11.sp,
                        )
                    }
                    Text(text = "›", color = EncrePale, fontSize = 20.sp)
                }
            }
        }
    }
}

@Composable
fun EcranDetailActivite(etat: AppEtat, id: Int) {
    // The run block shows the fallback and then returns from the composable, which lets the elvis
    // expression yield a non-null activite for the rest of the function.
    val activite = etat.activite(id) ?: run {
        Vide("Activité introuvable.", "Retour au catalogue", onClick = { etat.aller(Ecran.Activites) })
        return
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The "‹" text acts as the back control and always returns to the catalogue.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "‹",
                color = EncrePale,
                fontSize = 26.sp,
                modifier = Modifier
                    .padding(end = 12.dp)
                    .clickable { etat.aller(Ecran.Activites) },
            )
            // A null category falls back to the generic label.
            Text(text = activite.categorie ?: "Activité", color = EncreDouce, fontSize = 13.sp)
        }
        Carte(padding = PaddingValues(22.dp)) {
            Text(text = activite.emoji, fontSize = 36.sp)
            Spacer(modifier = Modifier.height(8.dp))
            Text(text = activite.nom, color = Encre, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(14.dp))
            // weight(1f) on both entries splits each row into two equal columns.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Detail("Durée", "${activite.duree} minutes", Modifier.weight(1f))
                Detail("Âge", "${activite.ageMin} à ${activite.ageMax} ans", Modifier.weight(1f))
            }
            Spacer(modifier = Modifier.height(10.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Detail("Où", activite.lieuEtiquette, Modifier.weight(1f))
                Detail("Coût", activite.coutEtiquette, Modifier.weight(1f))
            }
            // Material and description are shown only when non-null and not blank. Their spacers
            // sit inside the let, so no gap is left when a field is absent.
            activite.materiel?.takeIf { it.isNotBlank() }?.let {
                Spacer(modifier = Modifier.height(14.dp))
                Detail("Matériel", it)
            }
            activite.description?.takeIf { it.isNotBlank() }?.let {
                Spacer(modifier = Modifier.height(16.dp))
                SousTitre("Déroulement")
                Spacer(modifier = Modifier.height(4.dp))
                Text(text = it, color = EncreDouce, fontSize = 14.sp, lineHeight = 21.sp)
            }
        }
        // Opens the moment form prefilled with this activity's id.
        BoutonPrincipal(
            texte = "Programmer ce moment",
            onClick = { etat.aller(Ecran.FormMoment(activiteId = activite.id)) },
        )
        BoutonDiscret(
            texte = "🎲 Une autre idée",
            onClick = { etat.surprise()?.let { etat.aller(Ecran.DetailActivite(it.id)) } },
        )
    }
}

/**
 * A label stacked above its value; the modifier parameter lets a caller in a Row give it a weight.
 */
@Composable
private fun Detail(libelle: String, valeur: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text(text = libelle, color = EncrePale, fontSize = 11.sp)
        Text(text = valeur, color = Encre, fontSize = 14.sp)
    }
}
