/*
 * Drives the settings screen end to end against the ServeurApi test server, with one event two
 * hours ahead pushed before launch so that alarms exist from the start. One test turns reminders
 * off and back on and saves each time, checking that the server user, the local preferences and
 * the scheduled alarms follow. Another removes the session token to leave a dirty row, then
 * restores it and syncs by hand. The last fires an event's two alarms and checks that none remain
 * once the moment is started.
 */
package com.evvitor.nosmoments

import android.app.Notification
import android.provider.Settings
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.evvitor.nosmoments.data.Base
import com.evvitor.nosmoments.data.Prefs
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Les paramètres ; la synchro ; les rappels. */
class ParametresTest : TestEcran() {
    /**
     * Two hours ahead keeps both the 15-minute-early alarm and the start alarm in the future when
     * they are checked.
     */
    private val gouter = moment("Goûter", LocalDateTime.now().plusHours(2).withSecond(0).withNano(0))

    /**
     * The event is on the server before the app starts, so the first sync after launch already
     * brings it in.
     */
    override fun avantLancement() {
        serveur.pousser(jeton, "events", gouter)
    }

    @Test
    fun rappelsEnregistresEtTestes() {
        // With exact alarms refused, the screen offers the permission button, and that button must
        // open the system's exact-alarm request screen.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        ouvrir()
        cliquer("Famille")
        cliquer("Paramètres")
        cliquer("Autoriser les rappels à l'heure exacte")
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(compose.activity).nextStartedActivity.action)
        // onNode needs exactly one match, so the reminders switch is the only toggleable node.
        // Turning it off must hide the delay warning.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        assertTrue(absent("Vos rappels peuvent arriver avec quelques minutes de retard."))
        cliquer("30 min")
        cliquer("Enregistrer")
        voir("Rappels mis à jour.")
        // The save reaches the server asynchronously, so the test waits up to five seconds for the
        // 30-minute value to arrive.
        compose.waitUntil(5_000) { serveur.utilisateurs.first().rappelMinutes == 30 }
        assertFalse(serveur.utilisateurs.first().notifications)
        assertFalse(Prefs(contexte).rappelsActifs)
        assertTrue(alarmesDe(gouter.getString("uuid")).isEmpty())
        // With reminders off, the test button refuses and asks for reminders to be enabled and
        // saved first.
        cliquer("Tester une alerte maintenant")
        voir("Activez d'abord les rappels, puis enregistrez.")

        // Switched back on and saved, the test alert is scheduled under the uuid "test" about five
        // seconds out. The 3 to 5 second window leaves slack for the time spent between scheduling
        // and this check.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        cliquer("Enregistrer")
        cliquer("Tester une alerte maintenant")
        voir("Rappel de test dans 5 secondes.")
        val essai = alarmesDe("test").single()
        assertTrue(essai.triggerAtMs - System.currentTimeMillis() in 3_000..5_000)
        // Idling the main looper after firing lets the receiver post its notification before the
        // list is read.
        alarmes.fireAlarm(essai)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("Rappel de test", notifications.single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun erreurDeSynchroPuisSynchroniserMaintenant() {
        ouvrir()
        // Without its token, every request fails as unauthenticated, so the child saved next stays
        // dirty locally.
        val claire = serveur.jetons.remove(jeton)!!
        cliquer("Famille")
        cliquer("+ Ajouter un enfant")
        saisir("Prénom", "Léa")
        cliquer("Enregistrer")
        voir("Session expirée, reconnectez-vous.")
        assertEquals(1, Base(contexte).sales("enfants").size)

        // Restoring the token and pushing a new event lets the manual sync both send the dirty
        // child and pull the event, which becomes the next one.
        serveur.jetons[jeton] = claire
        serveur.pousser(jeton, "events", moment("Cinéma", LocalDateTime.now().plusHours(1)))
        cliquer("Paramètres")
        voir("Dernier échange avec le serveur : ", exact = false)
        cliquer("Synchroniser maintenant")
        attendreSynchro()
        assertEquals("Léa", serveur.lignes("children").single().getString("first_name"))
        assertTrue(Base(contexte).sales("enfants").isEmpty())
        assertEquals("Cinéma", etat.prochain!!.titre)
    }

    @Test
    fun unRappelAvantUnAuDebutPuisPlusRien() {
        ouvrir()
        val uuid = gouter.getString("uuid")
        // start_datetime is UTC with a trailing Z. Dropping the Z and reattaching the UTC zone
        // gives the epoch millis the alarms use.
        val debut = LocalDateTime.parse(gouter.getString("start_datetime").removeSuffix("Z"))
            .atZone(ZoneId.of("UTC")).toInstant().toEpochMilli()
        val poses = alarmesDe(uuid)
        // With a 15-minute lead there are two alarms: one at 15 × 60 000 ms before the start, and
        // one at the start itself.
        assertEquals(listOf(debut - 15 * 60_000, debut), poses.map { it.triggerAtMs }.sorted())
        poses.forEach { alarmes.fireAlarm(it) }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf("Goûter", "Goûter"), notifications.map { it.extras.getString(Notification.EXTRA_TITLE) })
        assertTrue(notifications.any { it.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Dans 15 min") })

        // Starting the moment must cancel whatever alarms it still has.
        cliquer("COMMENCER NOTRE MOMENT")
        voir("temps restant")
        assertTrue(alarmesDe(uuid).isEmpty())
    }
}
