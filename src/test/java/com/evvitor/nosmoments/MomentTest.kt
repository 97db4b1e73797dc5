package com.evvitor.nosmoments

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** Programmer, modifier et supprimer un moment. */
class MomentTest : TestEcran() {
    private val heure = SemanticsMatcher("une heure") { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { Regex("\\d{1,2}h\\d{2}").matches(it.text) } == true
    }

    @Test
    fun programmerModifierSupprimer() {
        ouvrir()
        cliquer("+ Un moment")
        saisir("Ce qu'on fait", "Atelier crêpes")
        val jour = LocalDate.now().plusDays(2)
        cliquer(LocalDateTime.now().plusMinutes(30).format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.FRENCH)))
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(jour.year, jour.monthValue - 1, jour.dayOfMonth); getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        compose.onNode(heure).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(20, 15); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        voir("20h15")
        cliquer("45 min")
        saisir("Lieu (facultatif)", "Cuisine")
        cliquer("Réserver ce moment")
        voir("Moment enregistré.")
        attendreSynchro()
        val envoye = serveur.lignes("events").single()
        assertEquals("Atelier crêpes", envoye.getString("title"))
        assertEquals(45, envoye.getInt("planned_duration"))
        assertEquals("Cuisine", envoye.getString("location"))
        assertEquals(jour.atTime(20, 15), etat.moment(envoye.getString("uuid"))!!.debut)

        cliquer("Accueil")
        cliquer("Modifier")
        voir("Modifier le moment")
        noeud("Atelier crêpes").performTextReplacement("Crêpes party")
        cliquer("Enregistrer")
        attendreSynchro()
        assertEquals("Crêpes party", serveur.lignes("events").single().getString("title"))

        cliquer("Accueil")
        cliquer("Modifier")
        cliquer("Supprimer ce moment")
        voir("Moment supprimé.")
        attendreSynchro()
        assertFalse(serveur.lignes("events").single().isNull("deleted_at"))
        cliquer("Accueil")
        voir("Aucun moment prévu.")
    }
}
