package com.evvitor.nosmoments

import java.time.LocalDateTime
import org.junit.Test

/** Les activités ; les souvenirs. */
class ActivitesTest : TestEcran() {
    override fun avantLancement() {
        serveur.pousser(jeton, "events", moment("Vélo", LocalDateTime.now().minusMinutes(1), "done", reel = 90),
            moment("Musée", LocalDateTime.now().minusDays(9), "skipped"))
    }

    @Test
    fun filtrerPuisProgrammer() {
        ouvrir()
        cliquer("Activités")
        voir("8 activités")
        cliquer("dehors")
        voir("3 activités")
        cliquer("15 min max")
        voir("1 activité")
        cliquer("13–17 ans")
        voir("0 activité")
        voir("Rien ne correspond à ces critères.")
        cliquer("Tout afficher")
        voir("8 activités")
        cliquer("gratuit")
        voir("6 activités")
        cliquer("Balade à vélo")
        voir("Déroulement")
        cliquer("Programmer ce moment")
        voir("🚴 D'après l'activité Balade à vélo")
        voir("Balade à vélo")
        cliquer("Activités")
        cliquer("🎲 SURPRENEZ-NOUS")
        voir("Programmer ce moment")
        cliquer("🎲 Une autre idée")
        voir("Programmer ce moment")
    }

    @Test
    fun souvenirs() {
        ouvrir()
        cliquer("Souvenirs")
        voir("❤️ 1 moment ensemble")
        voir("⏱️ 1 h 30 en famille")
        voir("Depuis le début : 1 h 30 au total.")
        voir("Vélo")
        voir("Musée")
        voir("reporté")
    }
}
