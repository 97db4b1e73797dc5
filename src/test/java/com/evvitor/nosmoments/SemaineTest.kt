/*
 * Walks the week screen with one event starting now, a three-times-a-week goal and one log of it
 * for today. It then lives a moment from start to rating and checks the row the server receives.
 */
package com.evvitor.nosmoments

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** La semaine ; vivre un moment. */
class SemaineTest : TestEcran() {
    override fun avantLancement() {
        serveur.pousser(jeton, "events", moment("Rando", LocalDateTime.now().withSecond(0)))
        serveur.pousser(jeton, "goals", JSONObject().put("uuid", "defi-1").put("title", "Lire une histoire")
            .put("emoji", "📖").put("period", "week").put("target", 3).put("active", true))
        serveur.pousser(jeton, "goal_logs", JSONObject().put("uuid", "p-1").put("goal_uuid", "defi-1")
            .put("done_on", LocalDate.now().toString()))
    }

    @Test
    fun naviguerEtCommencer() {
        ouvrir()
        cliquer("Semaine")
        voir("CETTE SEMAINE")
        voir("❤️ Rando")
        voir("📖 Lire une histoire")
        // One log against a target of 3 shows as 1/3.
        voir("1/3 par semaine")
        cliquer("‹")
        voir("SEMAINE DU")
        voir("revenir à cette semaine")
        cliquer("›"); cliquer("›")
        voir("SEMAINE DU")
        cliquer("revenir à cette semaine")
        voir("CETTE SEMAINE")
        // The add buttons are indexed from Monday, so dayOfWeek minus one picks today's button.
        cliquer("+ ajouter", LocalDate.now().dayOfWeek.value - 1)
        voir(LocalDate.now().format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.FRENCH)))
        cliquer("Semaine")
        cliquer("commencer")
        voir("MOMENT EN FAMILLE ❤️")
        assertEquals("running", etat.enCours!!.statut)
    }

    @Test
    fun vivreUnMomentPuisLeNoter() {
        ouvrir()
        cliquer("COMMENCER NOTRE MOMENT")
        voir("temps restant")
        attendreSynchro()
        cliquer("C'EST TERMINÉ")
        voir("Bravo")
        // Ended right after starting, the moment counts one minute, which reaches the server as
        // actual_duration.
        voir("1 min")
        cliquer("Oui")
        voir("Merci — c'est noté.")
        voir("Bonjour Claire 👋")
        attendreSynchro()
        val envoye = serveur.lignes("events").single()
        assertEquals("done", envoye.getString("status"))
        // Answering Oui is sent as rating 3.
        assertEquals(3, envoye.getInt("rating"))
        assertEquals(1, envoye.getInt("actual_duration"))
    }
}
