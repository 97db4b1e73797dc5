/*
 * Checks the rules behind the screens without showing any screen. It covers the siblings' age
 * range and the activity filter, the real duration counted when a moment ends, the
 * Monday-to-Sunday week and its summary, and how reminder alarms follow the settings and the
 * moment's status. It also covers the update check and download against ServeurApi or a raw
 * socket. Each test works directly on the shared context's database and preferences, and builds
 * its own AppEtat where one is needed.
 */
package com.evvitor.nosmoments

import android.app.Application
import android.app.Notification
import android.os.Looper
import com.evvitor.nosmoments.data.Activite
import com.evvitor.nosmoments.data.Base
import com.evvitor.nosmoments.data.Enfant
import com.evvitor.nosmoments.data.MiseAJour
import com.evvitor.nosmoments.data.Moment
import com.evvitor.nosmoments.data.Prefs
import com.evvitor.nosmoments.data.TrancheAge
import com.evvitor.nosmoments.notif.Rappels
import java.io.File
import java.net.ServerSocket
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ServeurApi

/** Les règles sur lesquelles les écrans reposent. */
@RunWith(RobolectricTestRunner::class)
class ReglesTest {
    private val base = Base(contexte)
    /**
     * Pointing the server setting at an unreachable local port makes any request the state starts
     * fail, so no sync interferes with the data written here.
     */
    private val prefs = Prefs(contexte).apply { serveur = "http://127.0.0.1:1" }

    /**
     * A fresh AppEtat on each call, over the test application.
     */
    private fun etat() = AppEtat(contexte as Application)

    /** Les écritures d'état de Compose sont notifiées sur le fil principal : on le vide avant le test suivant. */
    @After
    fun viderLeFilPrincipal() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun trancheDeLaFratrieEtActivitesQuiConviennent() {
        // An empty family gives no range. Otherwise the range runs from the youngest to the oldest
        // age whatever the order, so 9, 4, 6 gives 4..9.
        assertNull(TrancheAge.pourFratrie(emptyList()))
        assertEquals(4..9, TrancheAge.pourFratrie(listOf(9, 4, 6)))
        listOf(
            Activite(1, "Comptines", ageMin = 0, ageMax = 3, duree = 15, dedans = true, dehors = true),
            Activite(2, "Vélo", ageMin = 6, ageMax = 17, duree = 90, dedans = false, dehors = true),
            Activite(3, "Crêpes", ageMin = 3, ageMax = 17, duree = 45, cout = 5),
        ).forEach { base.enregistrerActivite(it, actif = true) }
        // Born on January 1st five years back, the child is five whatever today's date, which
        // places the family range at 5.
        val annee = LocalDate.now().year
        base.enregistrerEnfant(Enfant("e-1", "Léa", LocalDate.of(annee - 5, 1, 1)))
        val etat = etat().apply { recharger() }
        // Sans tranche : celle de la fratrie (5 ans).
        assertEquals(listOf("Crêpes"), etat.activitesCorrespondantes().map { it.nom })
        // With MOYENS, Crêpes (3–17) and Vélo (6–17) match, while Comptines (0–3) does not.
        assertEquals(listOf("Crêpes", "Vélo"), etat.activitesCorrespondantes(TrancheAge.MOYENS).map { it.nom })
        // A 30-minute limit drops Vélo (90) and Crêpes (45), and Comptines also allows outdoors,
        // so it alone remains.
        assertEquals(listOf("Comptines"), etat.activitesCorrespondantes(TrancheAge.TOUT_PETITS, dureeMax = 30, dehors = true).map { it.nom })
        // gratuit excludes Crêpes, the only activity with a cost, and indoors keeps Comptines.
        assertEquals(listOf("Comptines"), etat.activitesCorrespondantes(TrancheAge.PETITS, gratuit = true, dehors = false).map { it.nom })
    }

    @Test
    fun terminerCompteLaDureeReelle() {
        val etat = etat()
        // Started 47 min 30 s ago and planned for 30, the moment must record the time actually
        // elapsed in whole minutes.
        val commence = Moment("m-1", "Vélo", debut = LocalDateTime.now(), dureePrevue = 30, demarreA = Instant.now().minusSeconds(47 * 60 + 30))
        etat.terminer(commence)
        val fait = base.moment("m-1")!!
        assertEquals(47, fait.dureeReelle)
        assertEquals(Moment.FAIT, fait.statut)
        assertTrue(fait.termineA != null)
        // Never started, the moment falls back to its planned duration, 20.
        etat.terminer(Moment("m-2", "Jamais commencé", debut = LocalDateTime.now(), dureePrevue = 20))
        assertEquals(20, base.moment("m-2")!!.dureeReelle)
        // Started 40 s ago, it still records 1. Together with 47 min 30 s giving 47, this shows
        // whole minutes are counted, with a floor of one.
        etat.terminer(Moment("m-3", "Éclair", debut = LocalDateTime.now(), demarreA = Instant.now().minusSeconds(40)))
        assertEquals(1, base.moment("m-3")!!.dureeReelle)
    }

    @Test
    fun laSemaineVaDuLundiAuDimancheEtSeResume() {
        // with(MONDAY) moves to the Monday of that week, so the window runs from that Monday to
        // the Sunday six days later, both inclusive.
        val lundi = LocalDate.of(2026, 3, 2).with(DayOfWeek.MONDAY)
        // Sunday 23:59 just before the week and the next Monday at 00:00 sit just outside the
        // window, and the deleted moment must not appear either.
        base.enregistrerMoment(Moment("avant", "Avant", debut = lundi.minusDays(1).atTime(23, 59)))
        base.enregistrerMoment(Moment("lundi", "Lundi", debut = lundi.atStartOfDay(), statut = Moment.FAIT, dureeReelle = 50))
        base.enregistrerMoment(Moment("dimanche", "Dimanche", debut = lundi.plusDays(6).atTime(23, 59), statut = Moment.FAIT))
        base.enregistrerMoment(Moment("mardi", "Mardi", debut = lundi.plusDays(1).atTime(10, 0), statut = Moment.REPORTE))
        base.enregistrerMoment(Moment("efface", "Effacé", debut = lundi.plusDays(2).atTime(10, 0)))
        base.supprimerMoment("efface")
        base.enregistrerMoment(Moment("apres", "Après", debut = lundi.plusDays(7).atStartOfDay()))
        // The moments come back in start order.
        assertEquals(listOf("Lundi", "Mardi", "Dimanche"), base.moments(lundi, lundi.plusDays(6)).map { it.titre })
        val resume = base.resumeSemaine(lundi, lundi.plusDays(6))
        // Three are planned, counting the postponed one, and two are done. The 80 minutes are
        // Monday's 50 real minutes plus 30 for Sunday, which is done but has no real duration set.
        assertEquals(3, resume.prevus)
        assertEquals(2, resume.faits)
        assertEquals(80, resume.minutes)
    }

    /**
     * Saves a planned Goûter moment starting the given number of minutes from now.
     */
    private fun prevu(uuid: String, dans: Long) =
        Moment(uuid, "Goûter", debut = LocalDateTime.now().plusMinutes(dans)).also { base.enregistrerMoment(it) }

    @Test
    fun lesRappelsSuiventLeReglage() {
        // 120 minutes out keeps both alarms, while 10 minutes out puts the 15-minute-early one in
        // the past.
        val loin = prevu("loin", 120)
        val proche = prevu("proche", 10)
        prefs.rappelMinutes = 15
        Rappels.replanifierTout(contexte)
        assertEquals(2, alarmesDe("loin").size)
        // Le rappel d'avant serait déjà passé : seul celui du début reste.
        assertEquals(listOf(proche.debutEnMillis()), alarmesDe("proche").map { it.triggerAtMs })

        // A zero lead drops the early alarm, leaving only the one at the start.
        prefs.rappelMinutes = 0
        Rappels.replanifierTout(contexte)
        assertEquals(listOf(loin.debutEnMillis()), alarmesDe("loin").map { it.triggerAtMs })

        // With reminders turned off, replanning clears every alarm.
        prefs.rappelsActifs = false
        Rappels.replanifierTout(contexte)
        assertTrue(alarmes.scheduledAlarms.isEmpty())
    }

    @Test
    fun unMomentReporteOuAnnuleNeSonnePlus() {
        val m = prevu("m-1", 120)
        Rappels.replanifierTout(contexte)
        val poses = alarmesDe("m-1")
        // The status changes after the alarms are set, yet firing them posts nothing, so the
        // status is checked when an alarm goes off.
        base.enregistrerMoment(m.copy(statut = Moment.REPORTE))
        poses.forEach { alarmes.fireAlarm(it) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications.isEmpty())
        // annuler removes a moment's alarms by its uuid.
        Rappels.annuler(contexte, "m-1")
        assertTrue(alarmesDe("m-1").isEmpty())

        base.enregistrerMoment(m)
        Rappels.replanifierTout(contexte)
        // The latest alarm is the one at the start, and its text uses the on-time wording rather
        // than the "Dans 15 min" one.
        alarmes.fireAlarm(alarmesDe("m-1").maxBy { it.triggerAtMs })
        shadowOf(Looper.getMainLooper()).idle()
        val n = notifications.single()
        assertEquals("Goûter", n.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("C'est l'heure"))
    }

    @Test
    fun versionProposeeSeulementSiPlusRecente() = runBlocking {
        // No APK published yet, so no update is offered.
        val serveur = ServeurApi().demarrer()
        try {
            assertNull(MiseAJour.disponible(serveur.adresse))
            serveur.apk = File.createTempFile("maj", ".apk").apply { writeBytes(ByteArray(1000)) }
            // Code 10 is refused and 11 offered, so only a version code above the installed app's
            // counts.
            serveur.versionCode = 10
            assertNull(MiseAJour.disponible(serveur.adresse))
            serveur.versionCode = 11
            serveur.versionNom = "1.3.0"
            val info = MiseAJour.disponible(serveur.adresse)!!
            // The download URL is the one version.json gives, pointing at the published file.
            assertEquals(MiseAJour.Info(11, "1.3.0", "${serveur.adresse}/apk/${serveur.apk!!.name}"), info)
            val vus = mutableListOf<Int>()
            // The progress callback ends at 100, and the saved file holds all 1000 bytes.
            assertEquals(1000L, MiseAJour.telecharger(contexte, info) { vus += it }!!.length())
            assertEquals(100, vus.last())
        } finally {
            serveur.arreter()
        }
    }

    @Test
    fun unTelechargementCourtEstRejete() = runBlocking {
        // Port 0 picks a free port. One thread answers a single request with a header claiming
        // 1000 bytes but sends only 10.
        val socket = ServerSocket(0)
        thread {
            socket.accept().use { c ->
                c.getInputStream().read(ByteArray(4096))
                c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n".toByteArray() + ByteArray(10))
            }
        }
        val info = MiseAJour.Info(11, "1.3.0", "http://127.0.0.1:${socket.localPort}/apk/court.apk")
        // A body shorter than its Content-Length yields null rather than a truncated file.
        assertNull(MiseAJour.telecharger(contexte, info) {})
        socket.close()
    }
}
