package com.evvitor.nosmoments

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import com.evvitor.nosmoments.data.Prefs
import java.time.LocalDate
import java.time.Period
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** La famille ; les défis. */
class FamilleTest : TestEcran() {
    @Test
    fun ajouterModifierRetirerUnEnfant() {
        ouvrir()
        cliquer("Famille")
        voir(Prefs(contexte).familleCode)
        voir("a créé la famille")
        voir("Un seul parent dans la famille pour l'instant. Partage le code ci-dessus pour que l'autre te rejoigne.")
        cliquer("+ Ajouter un enfant")
        saisir("Prénom", "Léa")
        cliquer("🦊")
        // Chaque tranche ne propose que ses propres âges.
        assertEquals(1, compose.onAllNodesWithText("1 an").fetchSemanticsNodes().size)
        cliquer("7 ans")
        cliquer("Enregistrer")
        voir("Profil enregistré.")
        val age = Period.between(LocalDate.of(LocalDate.now().year - 7, 6, 1), LocalDate.now()).years
        voir("$age ans")
        attendreSynchro()
        val envoye = serveur.lignes("children").single()
        assertEquals("Léa", envoye.getString("first_name"))
        assertEquals("🦊", envoye.getString("avatar"))
        cliquer("Léa")
        noeud("Léa", 1).performTextReplacement("Zoé")
        cliquer("Enregistrer")
        voir("Zoé")
        cliquer("Zoé")
        cliquer("Retirer")
        voir("Profil retiré.")
        attendreSynchro()
        assertFalse(serveur.lignes("children").single().isNull("deleted_at"))
        assertTrue(absent("Zoé"))
    }

    @Test
    fun defis() {
        ouvrir()
        cliquer("Famille")
        cliquer("Les défis")
        cliquer("+ Ajouter un défi")
        saisir("Intitulé", "Ranger ensemble")
        cliquer("3")
        cliquer("par mois")
        cliquer("Ajouter")
        voir("0/3 par mois")
        cliquer("+")
        voir("1/3 par mois")
        cliquer("+ Ajouter un défi")
        cliquer("📖 Lire une histoire · 3 par semaine")
        voir("0/3 par semaine")
        attendreSynchro()
        cliquer("archiver", 1) // les défis vont par ordre alphabétique : « Ranger ensemble » est le second
        voir("Défi archivé.")
        attendreSynchro()
        assertTrue(absent("Ranger ensemble"))
        val defis = serveur.lignes("goals").associateBy { it.getString("title") }
        assertEquals("month", defis.getValue("Ranger ensemble").getString("period"))
        assertFalse(defis.getValue("Ranger ensemble").getBoolean("active"))
        assertTrue(defis.getValue("Lire une histoire").getBoolean("active"))
        assertEquals(1, serveur.lignes("goal_logs").size)
    }
}
