package com.evvitor.nosmoments

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performTextReplacement
import com.evvitor.nosmoments.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

/** Se connecter, créer une famille, la rejoindre. */
class AuthTest : TestEcran(connecte = false) {
    @Test
    fun connexionMontreLErreurPuisOuvreLAccueil() {
        serveur.inscrire()
        ouvrir()
        saisir("Adresse e-mail", " claire@exemple.fr ")
        saisir("Mot de passe", "mauvais!")
        cliquer("Se connecter")
        voir("Adresse e-mail ou mot de passe incorrect.")
        noeud("Mot de passe").performTextReplacement("motdepasse")
        cliquer("Se connecter")
        voir("Bonjour Claire 👋")
        assertNotNull(Prefs(contexte).jeton)
        attendreSynchro()
        assertEquals(8, etat.activites.size)
    }

    @Test
    fun creerUneFamille() {
        ouvrir()
        cliquer("Créer")
        saisir("Prénom", "Paul")
        saisir("Nom de la famille", "Lefèvre")
        saisir("Adresse e-mail", "paul@exemple.fr")
        saisir("Mot de passe", "court")
        noeud("Créer ma famille").assertIsNotEnabled()
        saisir("Mot de passe", "-assez")
        noeud("Créer ma famille").assertIsEnabled()
        cliquer("Créer ma famille")
        voir("Bonjour Paul 👋")
        val famille = serveur.familles.single()
        assertEquals("Lefèvre", famille.nom)
        assert(Regex("LEFEVRE-[A-Z0-9]{5}").matches(famille.code))
        assertEquals(famille.code, Prefs(contexte).familleCode)
    }

    @Test
    fun rejoindreUneFamille() {
        val code = serveur.inscrire().getJSONObject("family").getString("invite_code")
        ouvrir()
        cliquer("Rejoindre")
        saisir("Code famille — ex. MARTIN-74KD8", "martin-zzzzz")
        saisir("Prénom", "Marc")
        saisir("Adresse e-mail", "marc@exemple.fr")
        saisir("Mot de passe", "motdepasse")
        cliquer("Rejoindre", 1)
        voir("Aucune famille ne porte ce code.")
        noeud("MARTIN-ZZZZZ").performTextReplacement(code.lowercase())
        cliquer("Rejoindre", 1)
        voir("Bonjour Marc 👋")
        assertEquals(listOf("Claire", "Marc"), serveur.familles.single().membres.map { it.prenom })
        attendreSynchro()
        assertEquals(2, etat.membres.size)
    }
}
