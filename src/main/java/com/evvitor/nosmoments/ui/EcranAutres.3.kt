package com.evvitor.nosmoments.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvitor.nosmoments.data.Enfant
import com.evvitor.nosmoments.data.TrancheAge
import java.time.LocalDate

/* ---- Famille (enfants) ---- */

@OptIn(ExperimentalLayoutApi::class)
@Composable private fun FormulaireEnfant(
    enfant: Enfant?,
    onEnregistrer: (Enfant) -> Unit,
    onSupprimer: (() -> Unit)?,
    onAnnuler: () -> Unit,
) {
    // Keyed on enfant, so passing another child (or null) resets the fields instead of keeping the
    // previous edits.
    var prenom by remember(enfant) { mutableStateOf(enfant?.prenom ?: "") }
    var avatar by remember(enfant) { mutableStateOf(enfant?.avatar ?: "🙂") }
    var naissance by remember(enfant) { mutableStateOf(enfant?.naissance) }
    val avatars = listOf("🙂", "😃", "🦊", "🐼", "🦁", "🐧", "🦄", "🐢", "🌟", "🚀", "🌸", "⚽")

    Carte {
        Champ(prenom, "Prénom") { prenom = it }
        Spacer(Modifier.height(12.dp))
        SousTitre("Avatar")
        Spacer(Modifier.height(6.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            avatars.forEach { a ->
                val selected = avatar == a
                Box(
                    Modifier
                        .size(36.dp)
                        .clip(Shape.pill)
                        .background(if (selected) Teintes.jadeTerre else Teintes.pierre)
                        .border(BorderStroke(if (selected) 2.dp else 1.dp, if (selected) Teintes.jadeSauge else Teintes.brume), Shape.pill)
                        .clickable { avatar = a },
                    contentAlignment = Alignment.Center,
                ) { Text(a, fontSize = 18.sp) }
            }
        }
        Spacer(Modifier.height(12.dp))
        SousTitre("Âge — sert à proposer les bonnes activités")
        Spacer(Modifier.height(6.dp))
        val annee = LocalDate.now().year
        TrancheAge.TOUTES.forEach { t ->
            Text("${t.label} — ${t.nom}", color = Teintes.encrePale, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (0..t.maxAns).forEach { a ->
                    val dn = LocalDate.of(annee - a, 6, 1)
                    // Selection is exact date equality, so a stored date that is not 1 June of one
                    // of these years highlights no pill. Each tranche lists ages from 0, so one
                    // date can highlight pills in several tranches.
                    val selected = naissance == dn
                    Pilule(
                        texte = "${a} an${if (a > 1) "s" else ""}",
                        selected = selected,
                        couleur = Teintes.jadeSauge,
                        corps = Teintes.pierreFonce,
                    ) { naissance = dn }
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        // Whitespace-only names keep the button disabled. The saved name is trimmed.
        BoutonPrincipal("Enregistrer", enabled = prenom.isNotBlank()) {
            // A new child gets a random UUID. An existing one keeps its uuid and any fields not
            // set here through copy.
            onEnregistrer((enfant ?: Enfant(uuid = java.util.UUID.randomUUID().toString(), prenom = prenom)).copy(
                prenom = prenom.trim(), naissance = naissance, avatar = avatar))
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            BoutonDiscret("Annuler", modifier = Modifier.weight(1f), onClick = onAnnuler)
            // Removal is offered only when a callback is supplied.
            if (onSupprimer != null) BoutonDiscret("Retirer", modifier = Modifier.weight(1f), onClick = onSupprimer)
        }
    }
}
