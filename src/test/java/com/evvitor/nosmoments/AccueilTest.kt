package com.evvitor.nosmoments

import com.evvitor.nosmoments.data.Prefs
import java.time.LocalDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** L'accueil ; la déconnexion. */
class AccueilTest : TestEcran() {
    override fun avantLancement() {
        serveur.pousser(jeton, "events", moment("Goûter au parc", LocalDateTime.now().plusMinutes(5)))
        serveur.pousser(jeton, "goals", JSONObject().put("uuid", "defi-1").put("title", "Lire une histoire")
            .put("emoji", "📖").put("period", "week").put("target", 3).put("active", true))
    }

    @Test
    fun prochainMomentDefisEtResume() {
        ouvrir()
        voir("PROCHAIN MOMENT FAMILLE")
        voir("❤️ Goûter au parc")
        voir("moment vécu sur 1 prévu")
        voir("Défis de la semaine")
        cliquer("+")
        voir("1/3 par semaine")
        attendreSynchro()
        assertEquals("defi-1", serveur.lignes("goal_logs").single().getString("goal_uuid"))
        cliquer("Pas cette fois")
        voir("Ce sera pour une prochaine fois.")
        voir("Aucun moment prévu.")
        attendreSynchro()
        assertEquals("skipped", serveur.lignes("events").single().getString("status"))
        cliquer("+ Un moment")
        voir("Nouveau moment")
    }

    @Test
    fun seDeconnecter() {
        ouvrir()
        assertTrue(alarmes.scheduledAlarms.isNotEmpty())
        cliquer("Famille")
        cliquer("Paramètres")
        cliquer("Se déconnecter")
        voir("Se connecter")
        assertNull(Prefs(contexte).jeton)
        assertTrue(serveur.jetons.isEmpty())
        assertTrue(etat.activites.isEmpty())
        // Les rappels des moments de l'ancien compte ne sonnent plus.
        assertTrue(alarmes.scheduledAlarms.isEmpty())
    }
}
