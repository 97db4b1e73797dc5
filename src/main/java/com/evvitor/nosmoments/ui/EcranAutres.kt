package com.evvitor.nosmoments.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvitor.nosmoments.AppEtat
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun EcranHistorique(etat: AppEtat) {
    val fmt = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Titre("Souvenirs")
        // Totaux de la semaine.
        Carte(teinte = Teintes.nuit, padding = PaddingValues(20.dp)) {
            Text("CETTE SEMAINE", color = Teintes.encrePale, fontSize = 10.sp, letterSpacing = 0.8.sp)
            Spacer(Modifier.height(10.dp))
            // The plural "s" is added only above one, so both 0 and 1 read "moment", as in French.
            Text("❤️ ${etat.resume.faits} moment${if (etat.resume.faits > 1) "s" else ""} ensemble", color = Color.White, fontSize = 16.sp)
            Text("⏱️ ${duree(etat.resume.minutes)} en famille", color = Color.White, fontSize = 16.sp)
            Text("📵 ${duree(etat.resume.minutes)} sans téléphone", color = Color.White, fontSize = 16.sp)
            Spacer(Modifier.height(10.dp))
            // Only moments marked as done count towards the all-time total. Postponed ones add no
            // minutes.
            val tout = etat.historique.filter { it.estFait }.sumOf { it.minutes }
            Text("Depuis le début : ${duree(tout)} au total.", color = Teintes.encrePale, fontSize = 12.sp)
        }
        if (etat.historique.isEmpty()) Vide("Rien encore. Le premier moment vécu apparaîtra ici.")
        etat.historique.forEach { moment ->
            val enfants = etat.enfants.filter { it.uuid in moment.enfants }.joinToString(" + ") { it.prenom }
            val activite = moment.activiteId?.let { etat.activite(it) }
            Carte(padding = PaddingValues(14.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // With no activity, or an unknown one, the heart is shown instead.
                    Text(activite?.emoji ?: "❤️", fontSize = 22.sp)
                    Column(Modifier.weight(1f)) {
                        // French day names format in lowercase, so only the first letter is
                        // raised: "lundi 3 mars" becomes "Lundi 3 mars".
                        Text(moment.debut.format(fmt).replaceFirstChar { it.uppercase() }, color = Teintes.encrePale, fontSize = 11.sp)
                        Text(moment.titre, color = Teintes.encre, fontSize = 15.sp)
                        // An empty name list means the moment was for the whole family.
                        Text(enfants.ifEmpty { "toute la famille" }, color = Teintes.encreDouce, fontSize = 12.sp)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // A moment not done shows "reporté" in place of a duration and feeling.
                        if (moment.estFait) {
                            Text(duree(moment.minutes), color = Teintes.encreDouce, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            moment.ressentiEmoji()?.let { Text(it, fontSize = 16.sp) }
                        } else {
                            Text("reporté", color = Teintes.encrePale, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
}
