package com.evvitor.nosmoments

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.assertIsDisplayed
import com.evvitor.nosmoments.data.Prefs
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** L'ouverture, sans session. */
class DemarrageTest : TestEcran(connecte = false) {
    @Test
    fun premiereOuvertureDuJourPuisConnexion() {
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(compose.activity).lastRequestedPermission.requestedPermissions[0])
        assertNotNull(contexte.getSystemService(NotificationManager::class.java).getNotificationChannel("rappels"))
        compose.mainClock.advanceTimeBy(4_900)
        compose.onNodeWithContentDescription("Nos Moments").assertIsDisplayed()
        compose.mainClock.advanceTimeBy(200)
        voir("Connexion"); voir("Créer"); voir("Rejoindre")
        assertEquals(LocalDate.now().toString(), Prefs(contexte).jourDerniereAffiche)
    }
}

/** Une session gardée, déjà ouverte aujourd'hui : 2 s d'image, puis l'accueil et la synchro. */
class RetourTest : TestEcran() {
    override fun avantLancement() {
        Prefs(contexte).jourDerniereAffiche = LocalDate.now().toString()
        serveur.pousser(jeton, "events", moment("Pique-nique", LocalDate.now().plusDays(1).atTime(12, 0)))
    }

    @Test
    fun sessionGardeeOuvreAccueilSynchronise() {
        compose.mainClock.advanceTimeBy(2_100)
        assertFalse(etat.presentation)
        voir("Bonjour Claire 👋")
        voir("❤️ Pique-nique")
        assertTrue(etat.activites.size == 8)
    }
}
