package com.evvitor.nosmoments.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import com.evvitor.nosmoments.data.Enfant

@Composable
fun EcranFamille(etat: AppEtat) {
    // Quelle fiche enfant est ouverte en edition, et si le formulaire d'ajout l'est, dans cet ecran.
    var enfantEdite by remember { mutableStateOf<Enfant?>(null) }
    var formulaireOuvert by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Titre(etat.prefs.familleNom.ifEmpty { "Ma famille" })

        // Le code partage
        Carte(containerColor = Teintes.nuit, contentPadding = PaddingValues(20.dp)) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("CODE FAMILLE", color = Teintes.encrePale, fontSize = 10.sp, letterSpacing = 0.8.sp)
                Spacer(Modifier.height(6.dp))
                // A dash stands in while the family code is still empty.
                Text(
                    etat.prefs.familleCode.ifEmpty { "—" },
                    color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    letterSpacing = 2.sp
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "L'autre parent installe l'application, choisit « Rejoindre » et saisit ce code.",
                    color = Teintes.encrePale, fontSize = 11.sp, textAlign = TextAlign.Center
                )
            }
        }

        SousTitre("Les parents")
        for (membre in etat.membres) {
            Carte(contentPadding = PaddingValues(14.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(Teintes.gris),
                        contentAlignment = Alignment.Center
                    ) {
                        // An empty first name gives an empty string here, leaving the circle blank
                        // rather than failing.
                        Text(
                            membre.prenom.take(1).uppercase(),
                            color = Teintes.encreDouce, fontWeight = FontWeight.Bold
                        )
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(membre.prenom, color = Teintes.encre, fontSize = 15.sp)
                        Text(membre.email, color = Teintes.encrePale, fontSize = 11.sp)
                    }
                    // Only the exact role string "admin" gets the label; any other role shows
                    // nothing.
                    if (membre.role == "admin") {
                        Text("a créé la famille", color = Teintes.encrePale, fontSize = 10.sp)
                    }
                }
            }
        }
        // Also shown when the member list is empty, not only with a single parent.
        if (etat.membres.size < 2) {
            Carte(containerColor = Teintes.ambrePale) {
                Text(
                    "Un seul parent dans la famille pour l'instant. Partage le code ci-dessus pour que l'autre te rejoigne.",
                    color = Teintes.encreDouce, fontSize = 12.sp
                )
            }
        }

        SousTitre("Les enfants")
        for (enfant in etat.enfants) {
            // Tapping a card switches the form from adding to editing this child; clearing
            // formulaireOuvert makes enfantEdite alone decide that the form stays open.
            Carte(contentPadding = PaddingValues(14.dp), onClick = { enfantEdite = enfant; formulaireOuvert = false }) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(enfant.avatar, fontSize = 22.sp)
                    Column(modifier = Modifier.weight(1f)) {
                        Text(enfant.prenom, color = Teintes.encre, fontSize = 15.sp)
                        // Read once into a local so the null check smart-casts and the same value
                        // is shown; a child with no age gets no age line.
                        val age = enfant.age
                        if (age != null) {
                            Text("$age ans", color = Teintes.encrePale, fontSize = 11.sp)
                        }
                    }
                    Text("✎", color = Teintes.encrePale)
                }
            }
        }

        // The form is shown when a child card was tapped or the add button was pressed; every exit
        // path clears both flags, so the add button comes back once the form closes.
        if (enfantEdite == null && !formulaireOuvert) {
            // With enfantEdite left null, the form opens empty and saving creates a new child.
            BoutonDiscret("+ Ajouter un enfant") { formulaireOuvert = true; enfantEdite = null }
        } else {
            // The form gets a null child when adding, so onSupprimer is also null then and
            // deletion is only offered for an existing child. After a delete, only enfantEdite is
            // cleared, which is enough because opening a card already set formulaireOuvert to
            // false.
            FormulaireEnfant(
                enfant = enfantEdite,
                onEnregistrer = { enfant ->
                    etat.enregistrerEnfant(enfant)
                    enfantEdite = null
                    formulaireOuvert = false
                },
                onSupprimer = enfantEdite?.let { fiche -> { etat.supprimerEnfant(fiche); enfantEdite = null } },
                onAnnuler = { enfantEdite = null; formulaireOuvert = false }
            )
        }

        Spacer(Modifier.height(4.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            BoutonDiscret("Les défis", modifier = Modifier.weight(1f)) { etat.aller(Ecran.Defis) }
            BoutonDiscret("Paramètres", modifier = Modifier.weight(1f)) { etat.aller(Ecran.Parametres) }
        }
    }
}
