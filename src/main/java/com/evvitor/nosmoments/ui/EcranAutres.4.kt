package com.evvitor.nosmoments.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvitor.nosmoments.AppEtat
import com.evvitor.nosmoments.Ecran
import com.evvitor.nosmoments.data.Defi
import java.util.UUID

// ---- Défis --------------------------------------------------------------------

@Composable
fun EcranDefis(etat: AppEtat) {
    var ajout by remember { mutableStateOf(false) }
    var titre by remember { mutableStateOf("") }
    var emoji by remember { mutableStateOf("⭐") }
    var cible by remember { mutableStateOf(2) }
    var hebdo by remember { mutableStateOf(true) }
    // Each entry is emoji, title, then (count, weekly?); true maps to "week", false to "month".
    val idees = listOf(
        Triple("📖", "Lire une histoire", 3 to true),
        Triple("🎲", "Faire un jeu ensemble", 2 to true),
        Triple("📵", "Une heure sans téléphone", 3 to true),
        Triple("🧠", "Une heure sans penser au travail", 2 to true),
        Triple("🚴", "Une sortie tous ensemble", 2 to false),
        Triple("🍿", "Une soirée film à la maison", 1 to false),
    )
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("‹", color = Teintes.encrePale, fontSize = 26.sp,
                modifier = Modifier.padding(end = 12.dp).clickable { etat.aller(Ecran.Famille) })
            Titre("Défis")
        }
        etat.defis.forEach { d ->
            LigneDefi(etat, d)
            // Each challenge gets its own archive link, drawn just below its row.
            Text("archiver", color = Teintes.encrePale, fontSize = 11.sp,
                modifier = Modifier.padding(start = 8.dp).clickable { etat.archiverDefi(d) })
        }
        // The ideas list shows only while the add form is open.
        if (!ajout) BoutonDiscret("+ Ajouter un défi", onClic = { ajout = true })
        else {
            Carte {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Champ(emoji, "Emoji", Modifier.weight(0.4f), onValeur = { emoji = it })
                    Champ(titre, "Intitulé", Modifier.weight(1f), onValeur = { titre = it })
                }
                Spacer(Modifier.height(12.dp)); SousTitre("Combien de fois")
                Spacer(Modifier.height(6.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The count is limited to 1–7 and starts at 2.
                    listOf(1, 2, 3, 4, 5, 6, 7).forEach { n ->
                        Pastille("$n", cible == n, { cible = n })
                    }
                }
                Spacer(Modifier.height(12.dp)); SousTitre("Sur quelle période")
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Pastille("par semaine", hebdo, { hebdo = true })
                    Pastille("par mois", !hebdo, { hebdo = false })
                }
                Spacer(Modifier.height(14.dp))
                val ok = titre.isNotBlank()
                // Enabled only when the title has non-blank text; the title is saved trimmed.
                // After saving, only the title is cleared, so the emoji, count and period carry
                // over to the next challenge.
                BoutonPrincipal("Ajouter", actif = ok, onClic = {
                    etat.enregistrerDefi(Defi(UUID.randomUUID().toString(), titre.trim(), emoji,
                        if (hebdo) "week" else "month", cible))
                    titre = ""; ajout = false
                })
                Spacer(Modifier.height(8.dp))
                BoutonDiscret("Annuler", onClic = { ajout = false })
            }
            SousTitre("Idées")
            // Tapping an idea saves it at once with its own values and closes the form. It leaves
            // the form fields as they are, so an unfinished title stays for next time.
            idees.forEach { (e, t, cohor) ->
                Carte(fond = Teintes.gris, padding = PaddingValues(12.dp), onClic = {
                    etat.enregistrerDefi(Defi(UUID.randomUUID().toString(), t, e,
                        if (cohor.second) "week" else "month", cohor.first))
                    ajout = false
                }) {
                    // Example: "📖 Lire une histoire · 3 par semaine".
                    Text("$e $t · ${cohor.first} " + (if (cohor.second) "par semaine" else "par mois"),
                        color = Teintes.encreDouce, fontSize = 13.sp)
                }
            }
        }
    }
}
